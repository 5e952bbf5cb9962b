/*
 * Handles the confirm button of a single-choice dialog by acting on the checked row through the
 * handler's host.
 */
package com.velvalia.app02hd;

import android.app.AlertDialog;
import android.content.DialogInterface;

class ActionSelectListener
		implements DialogInterface.OnClickListener {

	final AdvancedSettingClickHandler handler;

	ActionSelectListener(
			AdvancedSettingClickHandler handler) {
		super();
		this.handler = handler;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		dialogInterface.dismiss();
		int i = ((AlertDialog) dialogInterface).getListView().getCheckedItemPosition();
		// Row 0 saves the profile and row 1 asks to confirm a restore; -1 (nothing checked) or any
		// other row does nothing.
		if (i == 0) {
			handler.host.saveProfile();
		} else if (i == 1) {
			handler.host.confirmRestoreProfile();
		}
	}
}
