/*
 * Shows the turn-on instructions for a device and lets the user start a connection attempt or
 * leave for the existing-device path. onCreateView picks the layout from the device_ssid argument,
 * onActivityCreated wires the back and try-connect views, and the wizard host gets each choice as
 * a Bundle through handleAction.
 */
package com.velvalia.wizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.cloudauth.DialogHelper;

import jp.co.optex.optexvision.R;

public class TurnOnDeviceFragment extends Fragment {

    private WizardActionListener controller = null;
    private LinearLayout contentLayout;
    private TextView tryConnectView;
    private TextView backView;
    private AlertDialog waitDialog;
    private String deviceSsid;

    public TurnOnDeviceFragment() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Back on this page sends setup_exist_device true with code 32, the same pair the router tips
     * page sends for an existing device.
     */
    public void sendExistDeviceSetup() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("setup_exist_device", true);
        bundle.putInt("back_key_press", 32);
        controller.handleAction(bundle);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        backView.setOnClickListener(v -> sendExistDeviceSetup());
        tryConnectView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The content stays hidden while the wait dialog is open and comes back only
                // through its cancel button.
                contentLayout.setVisibility(View.INVISIBLE);
                waitDialog = DialogHelper.showDialog(getActivity(), R.layout.connect_dlgwait);
                waitDialog.setCancelable(false);
                TextView cancel = waitDialog.findViewById(R.id.tipsDialogCancel);
                cancel.setVisibility(View.VISIBLE);
                cancel.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        waitDialog.dismiss();
                        contentLayout.setVisibility(View.VISIBLE);
                        Bundle bundle = new Bundle();
                        // Action 18 follows a cancel, while action 4 below is sent when the
                        // attempt begins.
                        bundle.putInt("action", 18);
                        controller.handleAction(bundle);
                    }
                });
                Bundle bundle = new Bundle();
                bundle.putInt("action", 4);
                controller.handleAction(bundle);
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only this overload sets the controller; a host that is not a FragmentActivityWizard
        // makes the cast throw.
        controller = (FragmentActivityWizard) activity;
    }

    @Override
    public void onDestroy() {
        // Dismisses any wait dialog still open when onDestroy runs.
        super.onDestroy();
        if (waitDialog != null) {
            waitDialog.dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_wizard_turn_on_cmod, container, false);
        Bundle bundle = getArguments();
        if (bundle != null) {
            String ssid = bundle.getString("device_ssid");
            // A missing device_ssid keeps any value the field already holds.
            if (ssid != null) {
                deviceSsid = ssid;
            }
        }
        // An SSID starting with RVDP- replaces the first inflated view with the ivpc layout, and
        // the lookups below use whichever layout is kept.
        if (deviceSsid != null && deviceSsid.startsWith("RVDP-")) {
            view = inflater.inflate(R.layout.settings_wizard_turn_on_ivpc, container, false);
        }
        backView = view.findViewById(R.id.actionBarBack);
        tryConnectView = view.findViewById(R.id.wizardTryConnect);
        contentLayout = view.findViewById(R.id.turnOnDevContentlayout);
        return view;
    }
}
