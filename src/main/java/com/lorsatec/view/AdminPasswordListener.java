/*
 * Reacts to the admin prompt built by AdminPasswordDialog. It sends the typed password, then acts
 * on the device's answer: it opens the next settings screen, starts the default-password change
 * flow, or shows a toast. It holds the prompt, activity, device and mode given at construction and
 * never changes them.
 */
package com.lorsatec.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import app.device.CameraRegistry;
import app.device.P2PDevice;

import com.velvalia.app02hd.ActivitySettingAdvanced;
import com.velvalia.optex.ActivityOptexDIList;

import jp.co.optex.optexvision.R;

final class AdminPasswordListener implements AdminPasswordDialog.AdminPasswordCallback {
    final AdminPasswordDialog adminDialog;
    final Activity activity;
    final P2PDevice device;
    final boolean advanced;
    final AlertDialog alertDialog;
    AdminPasswordListener(AdminPasswordDialog adminDialog, Activity activity, P2PDevice camera, boolean isAdvancedSetting, AlertDialog dialog) {
        this.adminDialog = adminDialog;
        this.activity = activity;
        this.device = camera;
        this.advanced = isAdvancedSetting;
        this.alertDialog = dialog;
    }


    /**
     * A correct password that equals the configured default opens the change flow on the UI thread
     * through AdminPasswordRetry. Any other correct password opens advanced settings or, after
     * logging the admin out, the list activity, both with request code 9.
     */
    @Override
    public void onPasswordChecked(boolean checked, String pw) {
        if (checked) {
            if (meetsIsDefaultPassword(pw)) {
                this.activity.runOnUiThread(new AdminPasswordRetry(this));
            } else {
                Intent intent = new Intent();
                intent.putExtra("P2PDev_index", CameraRegistry.indexOfCamera(device));
                if (advanced) {
                    intent.setClass(activity, ActivitySettingAdvanced.class);
                } else {
                    device.sendLogoutAdmin();
                    intent.setClass(activity, ActivityOptexDIList.class);
                }
                activity.startActivityForResult(intent, 9);
            }
        } else {
            showToastMessage(R.string.toast_wrong_admin_passwd);
        }
    }

    @Override
    public void releaseTrack() {
        alertDialog.dismiss();
    }

    @Override
    public void onLocked() {
        showToastMessage(R.string.toast_adv_set_locked_by_other_user);
    }

    @Override
    public void onError(int msgEvent) {
        showToastMessage(R.string.info_session_closed);
    }

    /**
     * True only when the feature flag resource is on and the password equals the default-password
     * string resource; with the flag off, every password counts as non-default.
     */
    private boolean meetsIsDefaultPassword(String pswd) {
        String defaultPwd = activity.getString(R.string.device_default_admin_psw);
        if (activity.getResources().getBoolean(R.bool.setting_enable_flow_of_modify_default_admin_psw)) {
            if (pswd.equals(defaultPwd)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses runOnUiThread, so it can be called from the reply path that starts in
     * AdminPasswordDialog.onDataReceived.
     */
    private void showToastMessage(final int msgId) {
        ((Activity) activity).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, msgId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onDataReceived(byte[] data) {
    }

    /**
     * An empty entry shows a hint and sends nothing. A negative result from sendPassword shows a
     * failure dialog whose single OK button closes it.
     */
    @Override
    public void onSubmit(String password) {
        if (password.length() == 0) {
            showToastMessage(R.string.tips_input_password);
        } else {
            if (adminDialog.sendPassword(password) < 0) {
                final TipsDialogBuilder builder = new TipsDialogBuilder(activity,
                        ((Activity) activity).getString(R.string.toast_fail_send_admin_passwd));
                final AlertDialog failedDialog = builder.create();
                builder.setOkButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        failedDialog.dismiss();
                    }
                });
                failedDialog.show();
            }
        }
    }
}
