/*
 * First naming step for a new sensor. It shows an icon and an editable default name for the type
 * passed in the "sensorType" argument. The next button sends action 3, with the typed name and
 * that type, to the hosting activity through callback.handleAction. The default name ends with the
 * setup activity's currentSensor.id minus 3, so currentSensor must be set before this view is
 * created.
 */
package com.velvalia.sensor;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.velvalia.wizard.WizardActionListener;

import jp.co.optex.optexvision.R;

public class SensorSetupFragment extends Fragment {
    WizardActionListener callback = null;

    private EditText nameEdit;
    private ImageView typeIcon;
    private ImageView nextButton;

    /**
     * Stays 0 when no arguments are given, since Bundle.getByte returns 0 for a missing key; 0
     * matches no listed type, so the generic name is used.
     */
    private byte sensorType = 0;

    View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // The name is sent exactly as typed, so an empty field sends an empty string.
            String name = SensorSetupFragment.this.nameEdit.getText().toString();

            final Bundle bundle = new Bundle();
            bundle.putInt("action", 3);
            bundle.putString("sensorName", name);
            bundle.putByte("sensorType", SensorSetupFragment.this.sensorType);

            SensorSetupFragment.this.callback.handleAction(bundle);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // The cast requires the host to be FragmentActivitySensorSetup; any other activity throws
        // ClassCastException here.
        this.callback = (FragmentActivitySensorSetup)activity;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.setting_sensor_setup, container, false);

        // View
        this.typeIcon = (ImageView)v.findViewById(R.id.sensorSetupType);
        this.nextButton = (ImageView)v.findViewById(R.id.sensorSetupNext);
        this.nameEdit = (EditText)v.findViewById(R.id.sensorSetupEditName);

        // Get Params
        final Bundle bundle = this.getArguments();
        if (bundle != null) {
            this.sensorType = bundle.getByte("sensorType");
        }

        // Kept when the type matches none of the codes below, together with the layout's own icon.
        String defaultName = "Sensor#";

        // Sensor type codes
        if (this.sensorType == 16) {
            this.typeIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.img_mag01_sensorsetup));
            defaultName = "MAG#";
        } else if (this.sensorType == 17) {
            this.typeIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.img_pir01_sensorsetup));
            defaultName = "PIR#";
        } else if (this.sensorType == 38) {
            this.typeIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.img_power01_sensorsetup));
            defaultName = "POWER_SW#";
        } else if (this.sensorType == 37) {
            this.typeIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.img_indoor_siren01_sensorsetup));
            defaultName = "SIREN#";
        } else if (this.sensorType == 55) {
            this.typeIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.img_smork_detect01_sensorsetup));
            defaultName = "SMOKE#";
        } else if (this.sensorType == 22) {
            this.typeIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.img_remoter01_sensorsetup));
            defaultName = "REMOTE#";
        } else if (this.sensorType == 40) {
            this.typeIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.img_chime01_sensorsetup));
            defaultName = "CHIME#";
        }

        // Example: type 16 and currentSensor.id 5 give "MAG#2"; an unlisted type with id 3 gives
        // "Sensor#0".
        this.nameEdit.setText(defaultName+(FragmentActivitySensorSetup.currentSensor.id-3));

        this.nextButton.setOnClickListener(this.nextClickListener);

        return v;
    }
}
