/*
 * Shows the add-device page, with two ways to go on. Tapping the Wi-Fi Direct tip sends the host
 * action 2, and the LAN search button sends action 3. On every resume, if
 * FragmentActivityWizard.getScanResults2() is empty, the host gets action 7. Views are bound in
 * onCreateView and their listeners set in onActivityCreated, which relies on that order.
 */
package com.velvalia.wizard;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import jp.co.optex.optexvision.R;

public class WizardAddDeviceFragment extends Fragment {
	WizardActionListener callback = null;
    TextView wifiDirectTip;
    Button lanSearchButton;

    @Override
    public void onResume() {
        super.onResume();

        // Whenever onResume runs with no scan results, the host is sent action 7.
        if (FragmentActivityWizard.getScanResults2().size() == 0 ) {
            Bundle args = new Bundle();
            args.putInt("action", 7);
            callback.handleAction(args);
        }
    }
    @Override
    public void onActivityCreated(Bundle b) {
        super.onActivityCreated(b);
        // The listeners use views from onCreateView, so it must have run first.
        wifiDirectTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putInt("action", 2);
                callback.handleAction(args);
            }
        });

        lanSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putInt("action", 3);
                callback.handleAction(args);
            }
        });
    }
    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        // The host must be a FragmentActivityWizard, or this cast throws ClassCastException; every
        // action goes through it.
        callback = (FragmentActivityWizard) a;
    }
    @Override
    public View onCreateView(LayoutInflater i, ViewGroup c, Bundle b) {
        View v= i.inflate(R.layout.setting_wizard_page_add_device, c, false);
        wifiDirectTip = (TextView) v.findViewById(R.id.tvSettingWizardPageAddDeviceTipsSearchWifiDirect);
        lanSearchButton = (Button) v.findViewById(R.id.btnSettingWizardPageAddDeviceTipsSearchLan);
        return v;
    }
}
