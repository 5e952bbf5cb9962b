/*
 * Listens to a password-change dialog and turns each outcome into a device-settings call, a toast,
 * or a dismissal; toasts go through ToastRunnable on the UI thread.
 */
package com.velvalia.app02hd;

import com.lorsatec.view.PasswordChangeDialog;

import jp.co.optex.optexvision.R;

/**
 * Mode 1001 changes the admin password and 1002 the device password. Every outcome ends by
 * dismissing the spare dialog.
 */
class PasswordChangeCallback
		implements PasswordChangeDialog.PasswordDialogListener {

	/**
	 * Set once at construction; only onLocalPasswordSet reads it.
	 */
	final int mode;
	final AdvancedSettingClickHandler handler;

	PasswordChangeCallback(
			AdvancedSettingClickHandler handler, int dialogMode) {
		super();
		this.handler = handler;
		this.mode = dialogMode;
	}

	/**
	 * Posting through runOnUiThread lets these callbacks show the toast from any thread;
	 * ToastRunnable also dismisses spareDialog before showing it.
	 */
	private void showToast(int messageResId) {
		handler.host.runOnUiThread(
				new ToastRunnable(this,
						messageResId));
	}

	@Override
	public void onError(int errorCode) {
		handler.host.spareDialog.dismiss();
	}

	@Override
	public void onCancel() {
		handler.host.spareDialog.dismiss();
	}

	@Override
	public void onSuccess(String oldPsw, String newPsw) {
		handler.host.spareDialog.dismiss();
	}

	@Override
	public void onEmptyFields() {
		showToast(R.string.tips_all_field_can_not_empty);
	}

	@Override
	public void onDeviceRejected(String deviceName) {
		handler.host.spareDialog.dismiss();
	}

	@Override
	public void onNewSameAsOld() {
		showToast(R.string.tips_new_passwords_the_same_as_old);
	}

	@Override
	public void onLocalPasswordSet(String password, String newPwd) {
		// A new password equal to the app's default security password is refused with a toast, and
		// no device call is made.
		if (newPwd.equals(handler.host.getString(R.string.device_default_security_psw))) {
			showToast(R.string.tips_new_passwords_the_same_as_default);
		} else {
			// Any mode other than 1001 or 1002 sends nothing but still dismisses the dialog.
			if (mode == 1001) {
				handler.host.deviceSettings.changeAdminPassword(password, newPwd);
			} else if (mode == 1002) {
				handler.host.deviceSettings.changeDevPassword(password, newPwd);
			}
			handler.host.spareDialog.dismiss();
		}
	}

	@Override
	public void onConfirmMismatch() {
		showToast(R.string.toast_new_and_confirm_psw_not_match);
	}

	@Override
	public void onFailure() {
		handler.host.spareDialog.dismiss();
	}
}
