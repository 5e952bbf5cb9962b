package com.velvalia.app02hd;

import android.app.AlertDialog;
import android.content.DialogInterface;

class ActivitySettingAdvanced$AdvancedSettingClickHandler$ActionSelectListener
		implements DialogInterface.OnClickListener {

	final ActivitySettingAdvanced$AdvancedSettingClickHandler handler;

	ActivitySettingAdvanced$AdvancedSettingClickHandler$ActionSelectListener(
			ActivitySettingAdvanced$AdvancedSettingClickHandler handler) {
		super();
		this.handler = handler;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		dialogInterface.dismiss();
		int i = ((AlertDialog) dialogInterface).getListView().getCheckedItemPosition();
		// Row 0 saves the profile to preferences and row 1 asks before restoring it. Any other
		// position, including -1, does nothing.
		if (i == 0) {
			handler.activity.saveProfileToPrefs();
		} else if (i == 1) {
			handler.activity.confirmRestoreProfile();
		}
	}
}
