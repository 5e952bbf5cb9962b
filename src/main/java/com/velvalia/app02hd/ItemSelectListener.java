/*
 * Handles the confirm button of a single-choice list by passing the checked row to the device
 * settings as the motion detection value.
 */
package com.velvalia.app02hd;

import android.app.AlertDialog;
import android.content.DialogInterface;

class ItemSelectListener
		implements DialogInterface.OnClickListener {

	final AdvancedSettingClickHandler handler;

	ItemSelectListener(
			AdvancedSettingClickHandler handler) {
		super();
		this.handler = handler;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();

		// getCheckedItemPosition gives -1 when no row is checked, and that value is passed on
		// unchanged.
		int checkedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();

		handler.host.deviceSettings.setMotionDetection(checkedPosition);
	}
}
