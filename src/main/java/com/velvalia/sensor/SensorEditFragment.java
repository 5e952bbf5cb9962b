/*
 * Lets the user edit the sensor held in the setup activity's static currentSensor. onCreateView
 * fills the name field and type icon from that sensor, then decides which of the two checkboxes
 * and whether the pan area are shown, and wires the listeners. The two checkboxes work as an
 * either-or choice. Saving copies the typed name into currentSensor and, when a box is checked,
 * sets its mode from the status of the first sensor of the matching type in sensorList. Every
 * button reports to the hosting activity through callback.handleAction with a Bundle whose
 * "action" int names what was pressed.
 */
package com.velvalia.sensor;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import camera.protocol.Message2;

import com.velvalia.wizard.WizardActionListener;

import jp.co.optex.optexvision.R;

public class SensorEditFragment extends Fragment {
    /**
     * Set in onAttach to the hosting activity, before any view exists; every click listener below
     * calls handleAction on it.
     */
    WizardActionListener callback = null;

    /**
     * Read from the "panSupport" argument; it stays false when no arguments are given, and false
     * hides the pan area.
     */
    private boolean panSupported;

    private ImageView typeIcon;
    private EditText nameEdit;
    private CheckBox sirenCheck;
    private CheckBox powerSwitchCheck;
    private LinearLayout cameraPanLayout;

    /**
     * Shared by both checkboxes so that they exclude each other. Unchecking the other box fires
     * this listener again with isChecked false, which returns at once, so the two calls never
     * recurse.
     */
    CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            // Only a newly checked box clears the other one
            if (!isChecked)
                return;

            switch(buttonView.getId()) {
                case R.id.sensorEditChkSiren:
                    SensorEditFragment.this.powerSwitchCheck.setChecked(false);
                    break;

                case R.id.sensorEditChkPowerSwitch:
                    SensorEditFragment.this.sirenCheck.setChecked(false);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Reachable only when panSupported was true, because this listener is attached to the pan area
     * only in that case.
     */
    View.OnClickListener panClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final Bundle bundle = new Bundle();
            bundle.putInt("action", 5);

            SensorEditFragment.this.callback.handleAction(bundle);
        }
    };

    View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final Bundle bundle = new Bundle();
            bundle.putInt("action", 6);

            SensorEditFragment.this.callback.handleAction(bundle);
        }
    };

    /**
     * Writes the edits straight into currentSensor before notifying the activity, so the activity
     * reads the new values from there rather than from the Bundle.
     */
    View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            FragmentActivitySensorSetup.currentSensor.text = SensorEditFragment.this.nameEdit.getText().toString();

            // The listener keeps at most one box checked, so at most one of these assignments
            // runs; with neither checked, mode keeps its old value. A box is visible only when
            // getSensorCode found a match, so the stored value is that sensor's status, e.g.
            // status 2 becomes mode 2.
            if (SensorEditFragment.this.sirenCheck.isChecked())
                FragmentActivitySensorSetup.currentSensor.mode = (byte)getSensorCode((byte) 37);
            if (SensorEditFragment.this.powerSwitchCheck.isChecked())
                FragmentActivitySensorSetup.currentSensor.mode = (byte)getSensorCode((byte) 38);

            final Bundle bundle = new Bundle();
            bundle.putInt("action", 7);

            SensorEditFragment.this.callback.handleAction(bundle);
        }
    };

    // Status of the first listed sensor of the given type, or -1 if none
    private int getSensorCode(final byte type) {
        // Scans in list order and stops at the first match. Example: types [17, 37 with status 2,
        // 37 with status 5] give 2 for 37 and -1 for 38; an empty list also gives -1.
        int code = -1;
        for (Message2 msg : FragmentActivitySensorSetup.sensorList) {
            if (msg.type == type) {
                code = msg.getStatus();
                break;
            }
        }

        return code;
    }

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
        final View v = inflater.inflate(R.layout.setting_sensor_edit, container, false);

        // View
        typeIcon = (ImageView)v.findViewById(R.id.sensorEditType);
        nameEdit = (EditText)v.findViewById(R.id.sensorEditName);
        sirenCheck = (CheckBox)v.findViewById(R.id.sensorEditChkSiren);
        powerSwitchCheck = (CheckBox)v.findViewById(R.id.sensorEditChkPowerSwitch);
        cameraPanLayout = (LinearLayout)v.findViewById(R.id.sensorEditCameraPanControl);

        // Both boxes start unchecked each time the view is created, whatever mode is stored, so a
        // save changes mode only when the user ticks one. The listeners are attached later, so
        // these calls fire nothing.
        nameEdit.setText(FragmentActivitySensorSetup.currentSensor.text);
        sirenCheck.setChecked(false);
        powerSwitchCheck.setChecked(false);

        // Get Params
        final Bundle bundle = this.getArguments();
        if (bundle != null){
            panSupported = bundle.getBoolean("panSupport");
        }

        // Sensor type codes
        if (FragmentActivitySensorSetup.currentSensor.type == 17) {
            typeIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.img_pir01_sensorsetup));
        } else if (FragmentActivitySensorSetup.currentSensor.type == 16) {
            typeIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.img_mag01_sensorsetup));
        } else if (FragmentActivitySensorSetup.currentSensor.type == 38) {
            typeIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.img_power01_sensorsetup));
        } else if (FragmentActivitySensorSetup.currentSensor.type == 37) {
            typeIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.img_indoor_siren01_sensorsetup));
        } else if (FragmentActivitySensorSetup.currentSensor.type == 55) {
            typeIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.img_smork_detect01_sensorsetup));
        } else if (FragmentActivitySensorSetup.currentSensor.type == 22) {
            typeIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.img_remoter01_sensorsetup));
        } else if (FragmentActivitySensorSetup.currentSensor.type == 40) {
            typeIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.img_chime01_sensorsetup));
        }

        // For a video-type sensor, each box appears only when sensorList holds a sensor of its
        // type, because save reads that sensor's status. Other sensors never show either box.
        if (FragmentActivitySensorSetup.currentSensor.isVideoType()) {
            this.sirenCheck.setVisibility(getSensorCode((byte) 37) > -1 ? View.VISIBLE : View.GONE);
            this.powerSwitchCheck.setVisibility(getSensorCode((byte) 38) > -1 ? View.VISIBLE : View.GONE);
        } else {
            this.sirenCheck.setVisibility(View.GONE);
            this.powerSwitchCheck.setVisibility(View.GONE);
        }

        if (panSupported) {
            this.cameraPanLayout.setVisibility(View.VISIBLE);

            this.cameraPanLayout.setOnClickListener(this.panClickListener);
        } else {
            // INVISIBLE keeps the area's space in the layout. No click listener is set, so no pan
            // action can be sent.
            cameraPanLayout.setVisibility(View.INVISIBLE);
        }

        this.sirenCheck.setOnCheckedChangeListener(this.checkChangeListener);
        this.powerSwitchCheck.setOnCheckedChangeListener(this.checkChangeListener);
        v.findViewById(R.id.sensorEditDelete).setOnClickListener(this.deleteClickListener);
        v.findViewById(R.id.sensorEditSave).setOnClickListener(this.saveClickListener);

        return v;
    }
}
