package com.velvalia.app02hd;

import android.app.AlertDialog;
import android.view.View;

import jp.co.optex.optexvision.R;

class ActivitySettingAdvanced$AdvancedSettingClickHandler$WaitDialogClickListener implements View.OnClickListener {
	final ActivitySettingAdvanced$AdvancedSettingClickHandler handler;
	final AlertDialog dialog;

	ActivitySettingAdvanced$AdvancedSettingClickHandler$WaitDialogClickListener(
			ActivitySettingAdvanced$AdvancedSettingClickHandler handler,
			AlertDialog dialog1) {
		super();
		this.handler = handler;
		this.dialog = dialog1;
	}

	@Override
	public void onClick(View view) {
		// With no camera nothing happens, and the dialog is left open.
		if (handler.activity.camera != null) {
			handler.activity.camera.formatSdCard();
			// The wait counts 120 and cannot be cancelled. The activity keeps it in formatDialog.
			// Its context comes from the opening dialog's window.
			handler.activity.formatDialog = new ActivitySettingAdvanced$AdvancedSettingClickHandler$WaitDialogClickListener$WaitDialog(
					this, dialog.getWindow().getContext(), 120, R.string.tips_format_wait);
			handler.activity.formatDialog.setCancelable(false);
			handler.activity.formatDialog.show();
		}
	}
}
