/*
 * Runs the router-tips step of the setup wizard. It shows the chosen router name, enables the next
 * button only when a name is known, and sends each user choice to the hosting
 * FragmentActivityWizard as a Bundle passed to handleAction. onAttach stores the host and
 * onCreateView looks up the views. onActivityCreated then reads the arguments and wires the
 * listeners, so both must have run first. When its arguments ask for it, a new-or-existing device
 * chooser covers the tips first. Choosing a new device rechecks mobile data through the system
 * connectivity panel until it is off, while the existing-device path leads to a LAN search and a
 * security code prompt.
 */
package com.velvalia.wizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.device.WifiHelper;
import app.cloudauth.DialogHelper;

import com.lorsatec.view.DeviceSearchDialog;
import com.lorsatec.view.TipsDialogBuilder;
import com.p2p.pppp_api.SearchLAN_Result;
import com.velvalia.app02hd.MessageDialog;

import jp.co.optex.optexvision.R;

import java.util.ArrayList;
import java.util.List;

public class RouterTipsFragment extends Fragment {

    private Context context;
    /**
     * Set in onAttach by casting the host activity; every action this step sends goes through its
     * handleAction.
     */
    private WizardActionListener controller = null;
    private FragmentActivityWizard wizardActivity = null;
    private LinearLayout routerTipsLayout;
    private TextView backView, routerNameView, nextButton, titleView;
    private AlertDialog newOrExistDialog;

    /**
     * Read from the new_or_exist_dialog argument; when true, onActivityCreated opens the chooser
     * over the tips layout.
     */
    private boolean showNewOrExistDialog;

    public RouterTipsFragment() {
        new ArrayList<>();
        new ArrayList<>();
    }

    /**
     * Shows the settings prompt while mobile data is reported on, then stores the caller's flag on
     * the wizard: false from the new-device choice, true after returning from the connectivity
     * panel.
     */
    private void ensureWifiEnabled(boolean macterBackPressed) {
        if (WifiHelper.isMobileDataEnabled(getContext()))
            showWifiSettingsDialog();
        wizardActivity.checkedFlag = macterBackPressed;
    }

    /**
     * Settings.Panel exists only from API 29, so below that level no prompt appears and the step
     * goes on unchanged.
     */
    private void showWifiSettingsDialog() {
        if (Build.VERSION.SDK_INT >= 29) {
            MessageDialog boxDialog = new MessageDialog(getString(R.string.tips),
                    getString(R.string.tips_setttings_turn_on_wifi_and_turn_off_mobile_data));
            boxDialog.setPositiveButton(getString(R.string.btn_ok), (v, view) -> {
                // Request code 1003 makes onActivityResult run the mobile-data check again, so the
                // prompt comes back until mobile data is off.
                startActivityForResult(new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY), 1003);
                v.dismiss();
            });
            boxDialog.setNegativeButton(getString(R.string.btn_back), (v, view) -> {
                v.dismiss();
                // Dismissing first and then sending back_key_press 31 leaves the step the same way
                // the back view does.
                sendBackKeyPress();
            });
            boxDialog.setCancelable(false);
            boxDialog.show(getFragmentManager(), "");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Code 31 is the back signal for the tips page itself; the chooser's back sends 30 instead.
     */
    public void sendBackKeyPress() {
        Bundle bundle = new Bundle();
        bundle.putInt("back_key_press", 31);
        controller.handleAction(bundle);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // All three arguments are optional; a missing boolean reads as false and a missing
            // router_ssid as null.
            showNewOrExistDialog = bundle.getBoolean("new_or_exist_dialog");
            boolean isSetupExistDevice = bundle.getBoolean("setup_exist_device");
            String routerName = bundle.getString("router_ssid");
            // Without a router name the next button stays disabled and gray, so the LAN search
            // cannot be started from it.
            if (routerName == null) {
                nextButton.setEnabled(false);
                nextButton.setTextColor(getResources().getColor(R.color.white));
                nextButton.setBackground(context.getDrawable(R.drawable.select_btn_gray));
            } else {
                routerNameView.setText(routerName);
                nextButton.setEnabled(true);
                nextButton.setTextColor(getResources().getColor(R.color.white));
                nextButton.setBackground(context.getDrawable(R.drawable.select_btn_blue));
                // With a router known and setup_exist_device set, the LAN search opens at once
                // instead of waiting for the next button.
                if (isSetupExistDevice) {
                    showSearchLanDialog();
                }
            }
        }
        routerNameView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putInt("action", 10);
                controller.handleAction(bundle);
            }
        });

        backView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                sendBackKeyPress();
            }
        });
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showSearchLanDialog();
            }
        });
        // The chooser opens only after the listeners are set, so the tips page behind it is
        // already wired when it is shown again.
        if (showNewOrExistDialog) {
            showNewOrExistDialogUi();
        }
    }

    /**
     * Builds the LAN device search and shows its QR button; results go either to
     * sendExistDeviceSetup or to the security code dialog, while onSearchAgain and onCancel do
     * nothing.
     */
    private void showSearchLanDialog() {
        DeviceSearchDialog deviceSearchDialog = new DeviceSearchDialog(getActivity(), new DeviceSearchDialog.DeviceSearchListener() {
            @Override
            public void onSearchAgain() {

            }

            @Override
            public void onDevicesFound(List<SearchLAN_Result> devices) {
                // A null or empty result is handled like the QR choice, sending setup_exist_device
                // false with code 32.
                if (devices == null || devices.size() == 0) {
                    sendExistDeviceSetup(false);
                }
            }

            @Override
            public void onScanQrCode() {
                sendExistDeviceSetup(false);
            }

            @Override
            public void onDeviceSelected(SearchLAN_Result device) {
                // The selection is dropped when getActivity() returns null. Otherwise the code dialog is
                // posted with runOnUiThread, because the callback thread is not fixed.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showSecurityCodeDialog(device.getDevId());
                        }
                    });
                }
            }

            @Override
            public void onCancel() {

            }
        });
        deviceSearchDialog.showScanQrButton();
    }

    private void showNewOrExistDialogUi() {
        titleView.setText(R.string.txtDeviceList);
        routerTipsLayout.setVisibility(View.INVISIBLE);
        // Above API 23 the chooser is a dialog in the AlertDialogLarge style; on 23 and below it
        // is shown full screen.
        newOrExistDialog = (Build.VERSION.SDK_INT > 23) ? DialogHelper.createDialog(getActivity(), R.layout.settings_wizard_select_new_or_exist, R.style.AlertDialogLarge, false) :
                DialogHelper.showFullscreenDialog(getActivity(), R.layout.settings_wizard_select_new_or_exist);
        // If no dialog was made the method stops here, with the title already changed and the tips
        // layout still hidden.
        if (newOrExistDialog == null) return;
        View actionBarBack = newOrExistDialog.findViewById(R.id.actionBarBack);
        View newDeviceView = newOrExistDialog.findViewById(R.id.sel_new_device);
        View existDeviceView = newOrExistDialog.findViewById(R.id.sel_exist_device);
        View.OnClickListener onClickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.sel_new_device:
                        titleView.setText(R.string.setting_wizard_page_setup_wizard);
                        routerTipsLayout.setVisibility(View.VISIBLE);
                        newOrExistDialog.dismiss();
                        // False records that the new-device path reached the mobile-data check
                        // directly, not through the connectivity panel.
                        ensureWifiEnabled(false);
                        break;
                    case R.id.sel_exist_device:
                        // True tells the wizard the user picked an existing device.
                        sendExistDeviceSetup(true);
                        newOrExistDialog.dismiss();
                        break;
                    case R.id.actionBarBack:
                        // Back from the chooser sends code 30 and does not dismiss the dialog
                        // itself.
                        Bundle bundle = new Bundle();
                        bundle.putInt("back_key_press", 30);
                        controller.handleAction(bundle);
                        break;
                }
            }
        };
        actionBarBack.setOnClickListener(onClickListener);
        newDeviceView.setOnClickListener(onClickListener);
        existDeviceView.setOnClickListener(onClickListener);
        newOrExistDialog.setCancelable(true);
        // Cancelling the dialog runs the back view's handler, so it sends the same code 30.
        newOrExistDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                actionBarBack.callOnClick();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1003: returning from the internet connectivity panel
        if (requestCode == 1003)
            ensureWifiEnabled(true);
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The boolean separates an existing device chosen by the user (true) from a search that ended
     * without a device (false); both go out with code 32.
     */
    private void sendExistDeviceSetup(boolean exist) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("setup_exist_device", exist);
        bundle.putInt("back_key_press", 32);
        controller.handleAction(bundle);
    }

    /**
     * Asks for the security code of the device picked in the LAN search and sends it with the
     * device id as action 11.
     */
    private void showSecurityCodeDialog(String deviceId) {
        TipsDialogBuilder tipsDialogBuilder = new TipsDialogBuilder(context, getString(R.string.setting_wizard_page_security_code));
        tipsDialogBuilder.showEditText(null);
        // The dialog is created before the buttons are set because both click handlers close over
        // it.
        AlertDialog dialog = tipsDialogBuilder.create();
        tipsDialogBuilder.setOkButton(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String inputText = tipsDialogBuilder.getInputText();
                // An empty entry shows a toast, and the dismiss below still runs, so the dialog
                // closes without sending action 11.
                if (inputText.length() == 0) {
                    Toast.makeText(context, R.string.tips_input_password, Toast.LENGTH_SHORT).show();
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("device_id", deviceId);
                    bundle.putString("security_code", inputText);
                    bundle.putInt("action", 11);
                    controller.handleAction(bundle);
                }
                dialog.dismiss();
            }
        });
        tipsDialogBuilder.setCancelButton(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Below API 23 this overload also assigns the host; either cast throws ClassCastException if
     * the host is not a FragmentActivityWizard.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < 23) {
            wizardActivity = (FragmentActivityWizard) activity;
            controller = wizardActivity;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for resources, drawables, toasts and the security code dialog.
        this.context = context;
        if (context instanceof Activity) {
            wizardActivity = (FragmentActivityWizard) context;
            wizardActivity = (FragmentActivityWizard) context;
            controller = (FragmentActivityWizard) context;
        }
    }

    /**
     * This method only looks up the views. onActivityCreated dereferences these fields, so it must run after this
     * method.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_wizard_select_route_tips, container, false);
        routerTipsLayout = view.findViewById(R.id.layoutSelectRouterTips);
        backView = view.findViewById(R.id.tvBack);
        routerNameView = view.findViewById(R.id.tvRouterName);
        nextButton = view.findViewById(R.id.wizardBtnOk);
        titleView = view.findViewById(R.id.selectRouterTipsTitle);
        return view;
    }
}
