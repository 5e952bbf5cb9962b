/*
 * Lets the user pick which kind of sensor to add from seven images. Every image shares one click
 * listener, which maps the tapped view's id to a sensor type code and sends the host action 2 with
 * that code as the "sensorType" byte. These type codes are the same ones SensorPairingFragment
 * checks. When building the view, the remote image is disabled if the static sensor list already
 * holds two or more remotes (type 22).
 */
package com.velvalia.sensor;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import camera.protocol.Message2;

import com.velvalia.wizard.WizardActionListener;

import java.util.List;

import jp.co.optex.optexvision.R;

public class SensorSelectFragment extends Fragment {
    WizardActionListener callback = null;
    private ImageView maglockImage = null;
    private ImageView pirImage = null;
    private ImageView remoterImage= null;
    private ImageView sirenImage = null;
    private ImageView powerSwitchImage = null;
    private ImageView smokeDetectorImage = null;
    private ImageView doorChimeImage = null;
    /**
     * Taken once when the fragment is created, so it keeps the list object sensorList held at that
     * moment; it must be non-null by onCreateView, where hasMultipleRemoters iterates it.
     */
    private List<Message2> sensors = FragmentActivitySensorSetup.sensorList;


    View.OnClickListener sensorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Bundle args = new Bundle();
            args.putInt("action", 2);

            // The default branch is reached only for a view id not listed here, and then type 16
            // is sent.
            switch (view.getId()) {
                case R.id.setup_select_gate_pir:
                    args.putByte("sensorType", (byte) 17);
                    break;
                case R.id.setup_select_gate_maglock:
                    args.putByte("sensorType", (byte) 16);
                    break;
                case R.id.setup_select_remoter:
                    args.putByte("sensorType", (byte) 22);
                    break;
                case R.id.setup_select_indoor_siren:
                    args.putByte("sensorType", (byte) 37);
                    break;
                case R.id.setup_select_power_switch:
                    args.putByte("sensorType", (byte) 38);
                    break;
                case R.id.setup_select_smoke_detector:
                    args.putByte("sensorType", (byte) 55);
                    break;
                case R.id.setup_select_door_chime:
                    args.putByte("sensorType", (byte) 40);
                    break;
                default:
                    args.putByte("sensorType", (byte) 16);
            }
            callback.handleAction(args);
        }
    };

    /**
     * Counts entries of type 22; for example, a list with types 22, 16, 22 gives a count of 2 and
     * returns true, while one remote returns false.
     */
    private boolean hasMultipleRemoters() {
        int count = 0;
        for (Message2 m : sensors) {
            if (m.type == 22) {
                count ++;
            }
         }
        if (count >= 2) {
            return true;
        }
        return false;
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onActivityCreated(Bundle b) {
        super.onActivityCreated(b);
    }
    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        // Throws ClassCastException unless the host is FragmentActivitySensorSetup.
        callback = (FragmentActivitySensorSetup) a;
    }
    @Override
    public View onCreateView(LayoutInflater i, ViewGroup c, Bundle b) {
        View v= i.inflate(R.layout.setting_sensor_select_devices, c, false);
        maglockImage = (ImageView)v.findViewById(R.id.setup_select_gate_maglock);
        pirImage = (ImageView)v.findViewById(R.id.setup_select_gate_pir);
        remoterImage = (ImageView)v.findViewById(R.id.setup_select_remoter);
        sirenImage = (ImageView)v.findViewById(R.id.setup_select_indoor_siren);
        powerSwitchImage = (ImageView)v.findViewById(R.id.setup_select_power_switch);
        smokeDetectorImage = (ImageView)v.findViewById(R.id.setup_select_smoke_detector);
        doorChimeImage = (ImageView)v.findViewById(R.id.setup_select_door_chime);
        maglockImage.setOnClickListener(sensorClickListener);
        pirImage.setOnClickListener(sensorClickListener);
        remoterImage.setOnClickListener(sensorClickListener);
        sirenImage.setOnClickListener(sensorClickListener);
        powerSwitchImage.setOnClickListener(sensorClickListener);
        smokeDetectorImage.setOnClickListener(sensorClickListener);
        doorChimeImage.setOnClickListener(sensorClickListener);

        if (hasMultipleRemoters()) {
            // Disabled rather than hidden, so the image still appears but no longer handles taps.
            remoterImage.setEnabled(false);
        }

        return v;
    }
}
