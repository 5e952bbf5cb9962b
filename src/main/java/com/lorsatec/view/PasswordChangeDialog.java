/*
 * Builds a three-field password change dialog, checks the input locally, sends the change to a
 * P2PDevice and turns the device reply into listener callbacks. createDialog must run first,
 * because it creates the views and the dialog that validateAndSubmit, sendPasswordChange and
 * onDataReceived use. The OK button only validates and reports onLocalPasswordSet; sending is a
 * separate public call. That call registers this object as a device message listener until
 * onDataReceived or a send failure removes it. The passwords captured during validation stay in
 * fields and are what onDataReceived reports.
 */
package com.lorsatec.view;

import android.app.AlertDialog;
import android.content.Context;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.device.DataListener;
import app.device.P2PDevice;
import jp.co.optex.optexvision.R;

public class PasswordChangeDialog implements DataListener {

    public interface PasswordDialogActions {
        void onSaved();
        void onDismiss();
    }

    // Main callback interface
    public interface PasswordDialogListener {
        // Dialog actions
        void onCancel();
        
        // Validation callbacks
        void onEmptyFields();
        void onNewSameAsOld();
        void onConfirmMismatch();
        
        // Processing callbacks
        void onLocalPasswordSet(String oldPassword, String newPassword);
        
        // Device response callbacks
        void onSuccess(String oldPassword, String newPassword);
        /**
         * Given the old password captured by the last validation, not the one passed to
         * sendPasswordChange.
         */
        void onDeviceRejected(String currentPassword);
        void onFailure();
        void onError(int errorCode);
    }

    /**
     * May be null; validation then does nothing, and device replies are ignored without dismissing
     * the dialog.
     */
    private PasswordDialogListener listener;

    /**
     * Set the listener for password dialog events
     */
    public void setListener(PasswordDialogListener listener) {
        this.listener = listener;
    }

    private Context context;
    private P2PDevice deviceManager;
    private AlertDialog dialog;
    
    // UI components
    private EditText oldPasswordEdit;
    private EditText newPasswordEdit;
    private EditText confirmPasswordEdit;
    
    // Password storage
    private String oldPassword;
    /**
     * Both password fields are filled by validateAndSubmit and read by onDataReceived; the
     * same-named parameters of sendPasswordChange shadow them and never update them.
     */
    private String newPassword;
    /**
     * Toggle states for the three eye icons, all starting masked and flipped on each tap of their
     * icon.
     */
    private boolean oldVisible = false;
    private boolean newVisible = false;
    private boolean confirmVisible = false;

    public PasswordChangeDialog(Context context, P2PDevice deviceManager) {
        this.context = context;
        this.deviceManager = deviceManager;
    }

    /**
     * HIDE_NOT_ALWAYS hides the keyboard unless it was forced open; the clicked view supplies the
     * window token.
     */
    private void hideKeyboard(View v) {
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * HideReturnsTransformationMethod shows the text as typed and PasswordTransformationMethod
     * masks it. Moving the selection to the end keeps the caret after the last character once the
     * method is swapped, and the icon is switched to match.
     */
    public static void setPasswordVisible(Context context, boolean visible, EditText edt, ImageView img){
        edt.setTransformationMethod(visible ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
        edt.setSelection(edt.getText().length());
        img.setImageDrawable(context.getDrawable(visible ? R.drawable.img_show_01 : R.drawable.img_show_off));
    }

    /**
     * Validates password fields and notifies the listener if validation fails
     * @return true if validation passed, false otherwise
     */
    private boolean validateAndSubmit() {
        // Without a listener no check runs and false is returned, so the OK button does nothing.
        if (listener == null) {
            return false;
        }

        oldPassword = this.oldPasswordEdit.getText().toString();
        newPassword = this.newPasswordEdit.getText().toString();
        String confirmPassword = this.confirmPasswordEdit.getText().toString();
        
        // Check empty fields
        if (oldPassword.length() == 0 || 
            newPassword.length() == 0 || 
            confirmPassword.length() == 0) {
            listener.onEmptyFields();
            return false;
        }
        
        // Check for same old and new password
        if (newPassword.equals(oldPassword)) {
            // Checks stop at the first failure, and same-as-old is tested before confirmation:
            // with old "a", new "a" and confirm "b", only onNewSameAsOld fires.
            listener.onNewSameAsOld();
            return false;
        }
        
        // Check confirmation equality
        if (!newPassword.equals(confirmPassword)) {
            listener.onConfirmMismatch();
            return false;
        }
        
        // Validation passed
        listener.onLocalPasswordSet(oldPassword, newPassword);
        return true;
    }

    /**
     * Sends a password change request to the device (1001: admin password, 1002: password)
     */
    public void sendPasswordChange(int type, String oldPassword, String newPassword) {
        // Stays -1 when type is neither 1001 nor 1002, so an unknown type takes the send-failure
        // path below.
        int retVal = -1;
        
        // Dismisses dialog, so createDialog must already have run; the message listener is not
        // registered yet, so nothing needs removing here.
        if (deviceManager == null || oldPassword == null || newPassword == null) {
            dialog.dismiss();
            if (listener != null) {
                listener.onFailure();
            }
            return;
        }
        
        // Register to receive messages from the device
        deviceManager.addMessageListener(this);
        
        // The listener is registered just above, before sending, so a reply arriving right after
        // the send is not missed.
        if (type == 1001) {
            // getBytes() encodes with the platform default charset, which is UTF-8 on Android.
            retVal = deviceManager.sendChangeAdminPassword(oldPassword.getBytes(), newPassword.getBytes());
        } else if (type == 1002) {
            retVal = deviceManager.sendChangePassword(oldPassword.getBytes(), newPassword.getBytes());
        }
        
        // A negative result means no command went out and no reply will come, so the dialog is
        // closed and the listener removed here instead of in onDataReceived.
        if (retVal < 0) {
            // Failed to send command to device
            dialog.dismiss();
            deviceManager.removeListener(this);
            if (listener != null) {
                listener.onFailure();
            }
        }
    }

    /**
     * Handles responses from the device
     */
    @Override
    public void onDataReceived(int cmd, Object data, byte[] bytes) {
        // Returning here also skips the dismiss and unregister at the end, so the dialog stays
        // open and this object stays registered.
        if (listener == null) {
            return;
        }
        
        switch (cmd) {
            // Only the first reply byte is read: 0 reports onSuccess, 1 reports onDeviceRejected,
            // and any other value reports onFailure.
            case 22:
                if (bytes == null) {
                    listener.onFailure();
                } else if (bytes[0] != 0) {
                    if (bytes[0] == 1) {
                        // Device rejected the old password
                        listener.onDeviceRejected(oldPassword);
                    } else {
                        // Other device error
                        listener.onFailure();
                    }
                } else {
                    // Password changed successfully
                    listener.onSuccess(oldPassword, newPassword);
                }
                break;

            // Unlike cmd 22, every nonzero first byte is reported as a rejection.
            case 50:
                if (bytes == null) {
                    listener.onFailure();
                } else if (bytes[0] != 0) {
                    listener.onDeviceRejected(oldPassword);
                } else {
                    listener.onSuccess(oldPassword, newPassword);
                }
                break;
        
            // Reported as an error code without looking at the payload.
            case 5006:
                listener.onError(5006);
                break;
        }

        // Runs for every cmd that gets past the listener check, including unmatched ones, so the
        // first device message after a send closes the dialog and stops further replies.
        dialog.dismiss();
        deviceManager.removeListener(this);
    }

    /**
     * Creates a password change dialog with the specified properties
     * 
     * @param message Optional title to display in the dialog
     * @param type Type of password to change (admin or regular)
     * @param isDefault Whether this is the default password
     * @return The created dialog
     */
    public AlertDialog createDialog(String message, int type, boolean isDefault) {
        // 1001 selects the admin password labels
        final boolean isAdmin = type == 1001;
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context, R.style.AlertDialogCustom);
        View dialogView = View.inflate(this.context, R.layout.modify_admin_passwd, null);
        
        // Initialize UI components
        TextView dialogTitle = (TextView) dialogView.findViewById(R.id.dialogPasswordTitle);
        TextView oldTitle = (TextView) dialogView.findViewById(R.id.tvOldPwd);
        TextView newTitle = (TextView) dialogView.findViewById(R.id.tvNewPwd);
        TextView confirmTitle = (TextView) dialogView.findViewById(R.id.tvConfirmPwd);
        
        oldPasswordEdit = (EditText) dialogView.findViewById(R.id.edtOldPassword);
        newPasswordEdit = (EditText) dialogView.findViewById(R.id.edtNewPassword);
        confirmPasswordEdit = (EditText) dialogView.findViewById(R.id.edtConfirmPassword);
        
        final ImageView settingShowOldPW = (ImageView) dialogView.findViewById(R.id.settingShowOldPW);
        final ImageView settingShowNewPW = (ImageView) dialogView.findViewById(R.id.settingShowNewPW);
        final ImageView settingShowConfirmPW = (ImageView) dialogView.findViewById(R.id.settingShowConfirmPW);

        TextView btnApply = (TextView)dialogView.findViewById(R.id.btnOK);
        TextView btnCancel = (TextView)dialogView.findViewById(R.id.btnCancel);
        
        // Set appropriate labels based on password type
        oldTitle.setText(context.getText(isAdmin ? R.string.txtAdminOldPassword : R.string.txtOldPassword));
        newTitle.setText(context.getText(isAdmin ? R.string.txtAdminNewPassword : R.string.txtNewPassword));
        confirmTitle.setText(context.getText(isAdmin ? R.string.txtAdminConfirmPassword : R.string.txtConfirmPassword));
        
        // If this is the default password, hide old password field and set default text
        if (isDefault) {
            // The hidden old field is filled with the default password text, so the empty-field
            // check passes and that text becomes oldPassword.
            dialogView.findViewById(R.id.layoutOldPassword).setVisibility(View.GONE);
            oldPasswordEdit.setText(context.getText(R.string.device_default_security_psw));
        }
        
        // Set up click listeners for the buttons and password visibility toggles
        View.OnClickListener togglePasswordVisibility = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One handler serves all five views by id. Visibility taps and a failed validation
                // return early and leave the keyboard up, so it only hides after a valid OK or a
                // cancel; neither of those dismisses the dialog here.
                switch (view.getId()) {
                    case R.id.btnOK:
                        if(!validateAndSubmit()) {
                            return;
                        }
                        break;
                    case R.id.btnCancel:
                        if (listener != null) {
                            listener.onCancel();
                        }
                        break;
                    case R.id.settingShowOldPW:
                        oldVisible = !oldVisible;
                        setPasswordVisible(context, oldVisible, oldPasswordEdit, settingShowOldPW);
                        return;

                    case R.id.settingShowNewPW:
                        newVisible = !newVisible;
                        setPasswordVisible(context, newVisible, newPasswordEdit, settingShowNewPW);
                        return;

                    case R.id.settingShowConfirmPW:
                        confirmVisible = !confirmVisible;
                        setPasswordVisible(context, confirmVisible, confirmPasswordEdit, settingShowConfirmPW);
                        return;

                    default:
                        return;
                }

                hideKeyboard(view);
            }
        };
        
        // Assign the click listener to the visibility toggles and buttons
        settingShowOldPW.setOnClickListener(togglePasswordVisibility);
        settingShowNewPW.setOnClickListener(togglePasswordVisibility);
        settingShowConfirmPW.setOnClickListener(togglePasswordVisibility);
        btnApply.setOnClickListener(togglePasswordVisibility);
        btnCancel.setOnClickListener(togglePasswordVisibility);
        // Set title if provided
        if (message != null) {
            // With a null message the title keeps the text from the layout.
            dialogTitle.setText(message);
        }
        
        builder.setView(dialogView);
        // Kept in a field because sendPasswordChange and onDataReceived dismiss it; each
        // createDialog call replaces the previous dialog and edit fields.
        dialog = builder.create();
        return dialog;
    }
}
