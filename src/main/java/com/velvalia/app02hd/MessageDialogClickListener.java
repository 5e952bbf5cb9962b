/*
 * When the host has a camera, starts formatting its SD card and shows a non-cancelable wait dialog
 * counting 120; the confirming dialog stays open meanwhile.
 */
package com.velvalia.app02hd;

import android.app.AlertDialog;
import android.view.View;

import jp.co.optex.optexvision.R;

class MessageDialogClickListener implements View.OnClickListener {
	final AdvancedSettingClickHandler handler;
	final AlertDialog dialog;

	MessageDialogClickListener(
			AdvancedSettingClickHandler handler,
			AlertDialog dialog1) {
		super();
		this.handler = handler;
		this.dialog = dialog1;
	}

	@Override
	public void onClick(View view) {
		if (handler.host.camera != null) {
			handler.host.camera.formatSdCard();
			// The wait dialog uses the confirming dialog's window context, and when its wait ends
			// it dismisses that dialog.
			handler.host.formatDialog = new WaitDialog(
					this, dialog.getWindow().getContext(), 120, R.string.tips_format_wait);
			handler.host.formatDialog.setCancelable(false);
			handler.host.formatDialog.show();
		}
	}
}
