/*
 * Drives the admin-password prompt and the password-change flow for a device.
 * showAdminPasswordDialog builds the prompt and wires it to an AdminPasswordListener. The OK
 * button reads the typed text and hands it to that callback, which calls sendPassword to register
 * this object as a device listener and send the login. The device's reply arrives in
 * onDataReceived, which reports the outcome to the callback, dismisses the prompt and unregisters.
 * showModifyPasswordDialog first shows a warning and opens the change dialog only when that
 * warning's OK is pressed; optional extra actions are kept in a static field shared by all calls.
 */
package com.lorsatec.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import app.device.CameraRegistry;
import app.device.DataListener;
import app.device.DeviceDatabase;
import app.device.P2pDevice;
import app.device.P2PDevice;

import com.velvalia.app02hd.ActivitySettingAdvanced;
import com.velvalia.optex.ActivityOptexDIList;

import jp.co.optex.optexvision.R;

public class AdminPasswordDialog implements DataListener {

    private TipsDialogBuilder passwordDialog;
    /**
     * Set by createPasswordDialog; onDataReceived and the cancel button both dismiss it, so
     * createPasswordDialog must run before either can fire.
     */
    private AlertDialog dialog;
    private final Context context;
    /**
     * Holds the text read on the last OK click; onDataReceived passes it back with the result so
     * the callback knows which password was checked.
     */
    private String enteredPassword;
    private AdminPasswordCallback callback;
    private P2PDevice device;

    public AdminPasswordDialog(Context context, P2PDevice device) {
        this.context = context;
        this.device = device;
    }

    /**
     * The dialog is returned without being shown, so the caller must call show(). The callback is
     * attached after the dialog is built, which works because the buttons look up callback only
     * when clicked.
     */
    public static AlertDialog showAdminPasswordDialog(Activity activity, P2PDevice camera, boolean isAdvancedSetting) {
        final AdminPasswordDialog adminDialog = new AdminPasswordDialog(activity, camera);
        AlertDialog dialog = adminDialog.createPasswordDialog(activity.getString(R.string.txtAdminPasswd));
        adminDialog.setCallback(new AdminPasswordListener(adminDialog, activity, camera, isAdvancedSetting, dialog));
        return dialog;
    }

    public static void showModifyPasswordDialog(final Activity activity, final P2PDevice device, int operationCode, final boolean isAdvancedSetting) {
        // Code 1001 picks the admin-password title; any other code picks the device-password
        // title.
        String title = activity.getString(operationCode == 1001 ? R.string.dialog_ModifyAdminPasswd : R.string.dialog_ModifyDevPasswd);
        final PasswordChangeDialog changeDialog = new PasswordChangeDialog(activity, device);
        final AlertDialog dialog = changeDialog.createDialog(title, operationCode, true);
        changeDialog.setListener(new PasswordChangeDialog.PasswordDialogListener() {
            // Code 1001 opens the advanced-settings activity with request code 9, or logs the
            // admin out and opens the list activity with request code 10. Code 1002 stores the new
            // viewer password on the device object and in DeviceDatabase, keyed by the device
            // start time. The success toast appears only when both passwords are non-null and
            // differ: "abc" to "abd" shows it, "abc" to "abc" does not.
            @Override
            public void onSuccess(String oldPswd, String newPswd) {
                if (operationCode == 1001) {
                    Intent intent = new Intent();
                    intent.putExtra("P2PDev_index", CameraRegistry.indexOfCamera(device));
                    if (isAdvancedSetting) {
                        intent.setClass(activity, ActivitySettingAdvanced.class);
                        activity.startActivityForResult(intent, 9);
                    } else {
                        device.sendLogoutAdmin();
                        intent.setClass(activity, ActivityOptexDIList.class);
                        activity.startActivityForResult(intent, 10);
                    }
                } else if (operationCode == 1002) {
                    device.setViewerPassword(newPswd);
                    DeviceDatabase.updatePassword(activity, newPswd, device.getStartTime());
                    if (passwordActions != null) {
                        passwordActions.onDismiss();
                    }
                    // Only devices reporting isOvSerial get the time sync, and the cast requires
                    // such a device to be a P2pDevice.
                    if (device.isOvSerial()) {
                        ((P2pDevice) device).syncDeviceTime();
                    }
                }
                dialog.dismiss();

                if (oldPswd != null && newPswd != null && !oldPswd.equals(newPswd)) {
                    showToast(R.string.toast_change_security_passwd_success);
                }
            }

            // Forwards the entered values to the change dialog, which sends them with the same
            // operation code.
            @Override
            public void onLocalPasswordSet(String oldPswd, String newPswd) {
                changeDialog.sendPasswordChange(operationCode, oldPswd, newPswd);
            }

            @Override
            public void onError(int msg) {

            }

            @Override
            public void onFailure() {
                showToast(R.string.tips_connection_full);
            }

            // When the device refuses the old password, the dialog closes instead of letting the
            // user retry in place.
            @Override
            public void onDeviceRejected(String oldPswd) {
                showToast(R.string.toast_wrong_security_passwd);
                dialog.dismiss();
            }

            @Override
            public void onConfirmMismatch() {
                showToast(R.string.toast_new_and_confirm_psw_not_match);
            }

            @Override
            public void onNewSameAsOld() {
                showToast(R.string.tips_new_passwords_the_same_as_old);
            }

            // Posts the toast through runOnUiThread, so the listener methods can call it from any
            // thread.
            private void showToast(final int msgId) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, msgId, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            // Cancelling runs the stored actions' onSaved, not onDismiss, before closing.
            @Override
            public void onCancel() {
                if (passwordActions != null) {
                    passwordActions.onSaved();
                }
                dialog.dismiss();
            }

            @Override
            public void onEmptyFields() {
                showToast(R.string.tips_all_field_can_not_empty);
            }
        });

        // This warning is what the user sees first; the change dialog built above stays hidden
        // until the warning's OK is pressed.
        TipsDialogBuilder builder = new TipsDialogBuilder(activity, activity.getText(R.string.tips_equal_default_pwd).toString());
        builder.showTitle(activity.getText(R.string.tips));
        final AlertDialog warningDialog = builder.create();
        builder.setOkButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                warningDialog.dismiss();
                dialog.show();
            }
        });
        warningDialog.show();
    }

    /**
     * Static, so it outlives a single dialog: showModifyPasswordDialog reads whatever was stored
     * last, and a plain showModifyPasswordDialog call made after
     * showModifyPasswordDialogWithListener still uses the earlier actions.
     */
    private static PasswordChangeDialog.PasswordDialogActions passwordActions;

    /**
     * Stores the actions before opening the flow, so the success and cancel paths can reach them.
     */
    public static void showModifyPasswordDialogWithListener(final Activity activity, final P2PDevice device, int operationCode, final boolean isAdvancedSetting, PasswordChangeDialog.PasswordDialogActions actions) {
        passwordActions = actions;
        showModifyPasswordDialog(activity, device, operationCode, isAdvancedSetting);
    }

    /**
     * showEditText(null) reveals an empty input field. The OK handler copies the field's text into
     * enteredPassword before calling onSubmit, so the later device reply can be paired with it.
     */
    public AlertDialog createPasswordDialog(String title) {
        passwordDialog = new TipsDialogBuilder(context, title);
        passwordDialog.showEditText(null);
        passwordDialog.setOkButton(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enteredPassword = passwordDialog.getInputText();
                if (callback != null) {
                    callback.onSubmit(enteredPassword);
                }
            }
        });
        // Cancel lets the callback run releaseTrack, then closes the prompt itself.
        passwordDialog.setCancelButton(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.releaseTrack();
                }
                dialog.dismiss();
            }
        });
        dialog = passwordDialog.create();
        return dialog;
    }

    public void setCallback(AdminPasswordCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onDataReceived(int iCommand, Object extraData, byte[] data) {
        // If there is no callback or the data is null, the reply is ignored, leaving the prompt
        // open and this listener registered.
        if (callback != null && data != null) {
            switch (iCommand) {
                case 187:
                    callback.onDataReceived(data);
                    break;

                // A first byte of 0 means success; any other value reports a failed check.
                case 50:
                    if (data[0] == 0)
                        callback.onPasswordChecked(true, enteredPassword);
                    else {
                        callback.onPasswordChecked(false, enteredPassword);
                    }
                    break;

                // On a non-zero first byte, the second byte separates a failed check (0) from
                // onLocked (non-zero), so such replies need at least two bytes.
                case 48:
                    if (data[0] == 0) {
                        callback.onPasswordChecked(true, enteredPassword);
                    } else {
                        if (data[1] == 0) {
                            callback.onPasswordChecked(false, enteredPassword);
                        } else {
                            callback.onLocked();
                        }
                    }
                    break;

                case 5006:
                    callback.onError(5006);
                    break;
            }
            // Runs for every reply that passes the null checks, including commands not matched
            // above, so any such reply ends this exchange.
            dialog.dismiss();
            device.removeListener(this);
        }
    }

    /**
     * Null or empty input returns -1 without registering or sending. Otherwise the listener is
     * added before the login is sent, so the reply can reach onDataReceived, and loginAdmin's
     * result is returned as is.
     */
    public int sendPassword(String pwd) {
        if (pwd == null || pwd.length() == 0) {
            return -1;
        }
        device.addMessageListener(this);
        return device.loginAdmin(pwd.getBytes());
    }

    /**
     * Uses the same register-then-send order as sendPassword, but with no input check.
     */
    public int sendCredentials(boolean switchState, String settingPassword) {
        device.addMessageListener(this);
        return device.sendArmSetting(switchState, settingPassword);
    }

    /**
     * Implemented by AdminPasswordListener for the prompt built in showAdminPasswordDialog.
     */
    public interface AdminPasswordCallback {
        void onPasswordChecked(boolean checked, String enteredPassword);

        void onSubmit(String enteredPassword);

        void onDataReceived(byte[] data);

        void releaseTrack();

        void onLocked();

        void onError(int msgEvent);
    }
}
