/*
 * Wizard page shown when no device was found, offering a reconnect action and a LAN search. Each
 * time the page resumes, it rechecks the activity's latest Wi-Fi scan results and, if the list is
 * empty, immediately sends action 7 to the host. onActivityCreated picks the title and wires the
 * two buttons, each sending a single action code through the listener captured in onAttach.
 */
package com.velvalia.wizard;

import android.app.Activity;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.List;

import jp.co.optex.optexvision.R;

public class NoDeviceFragment extends Fragment {
    TextView titleView, reconnectView;
    Button searchLanButton;
    WizardActionListener callback = null;

    @Override
    public void onResume() {
        super.onResume();

        List<ScanResult> results = FragmentActivityWizard.getScanResults2();
        // The check repeats on every resume, so returning to this page while there are still no
        // results sends action 7 again.
        if (results.size() == 0) {
            Bundle b = new Bundle();
            b.putInt("action", 7);
            callback.handleAction(b);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only supported devices get the timeout wording; otherwise the title from the layout
        // stays.
        if (FragmentActivityWizard.isSupportedDevice()) {
            titleView.setText(getString(R.string.setting_wizard_page_found_no_device_timeout));
        }

        reconnectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle b = new Bundle();
                // Reconnect sends action 6, while the LAN search button below sends action 3.
                b.putInt("action", 6);
                callback.handleAction(b);
            }
        });

        searchLanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle b = new Bundle();
                b.putInt("action", 3);
                callback.handleAction(b);
            }
        });
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        // Casting to FragmentActivityWizard means this page can only be attached to that activity.
        callback = (FragmentActivityWizard) activity;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.setting_wizard_page_found_no_device, container, false);
        titleView = (TextView) v.findViewById(R.id.tvSettingWizardPageFoundNoDeviceTitle);
        reconnectView = (TextView) v.findViewById(R.id.tvSettingWizardPageFoundNoDeviceToReconnect);
        searchLanButton = (Button) v.findViewById(R.id.btnSettingWizardPageFoundNoDeviceTipsSearchLan);

        return v;
    }
}
