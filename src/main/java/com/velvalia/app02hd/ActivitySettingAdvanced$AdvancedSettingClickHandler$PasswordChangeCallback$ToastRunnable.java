package com.velvalia.app02hd;

import android.widget.Toast;

/**
 * Runs on the UI thread: it dismisses the spare dialog, then shows the toast.
 */
class ActivitySettingAdvanced$AdvancedSettingClickHandler$PasswordChangeCallback$ToastRunnable implements Runnable {

	final ActivitySettingAdvanced$AdvancedSettingClickHandler$PasswordChangeCallback parent;
	final int messageResId;

	ActivitySettingAdvanced$AdvancedSettingClickHandler$PasswordChangeCallback$ToastRunnable(
			ActivitySettingAdvanced$AdvancedSettingClickHandler$PasswordChangeCallback parent,
			int messageResId1) {
		super();
		this.parent = parent;
		this.messageResId = messageResId1;
	}

	@Override
	public void run() {
		parent.handler.activity.spareDialog.dismiss();
		// 0 is Toast.LENGTH_SHORT.
		Toast.makeText(parent.handler.activity.context, messageResId, 0).show();
	}
}
