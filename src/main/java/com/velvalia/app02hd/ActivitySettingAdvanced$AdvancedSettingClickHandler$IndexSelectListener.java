package com.velvalia.app02hd;

import android.app.AlertDialog;
import android.content.DialogInterface;

class ActivitySettingAdvanced$AdvancedSettingClickHandler$IndexSelectListener
		implements DialogInterface.OnClickListener {

	final ActivitySettingAdvanced$AdvancedSettingClickHandler handler;

	ActivitySettingAdvanced$AdvancedSettingClickHandler$IndexSelectListener(
			ActivitySettingAdvanced$AdvancedSettingClickHandler handler) {
		super();
		this.handler = handler;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		dialogInterface.dismiss();
		// The volume index is stored on the activity first. applySirenVolume then sends it with
		// the current duration index, and a later duration change reuses it.
		handler.activity.sirenVolumeIndex = ((AlertDialog) dialogInterface).getListView().getCheckedItemPosition();
		handler.activity.applySirenVolume(handler.activity.sirenVolumeIndex, handler.activity.sirenDurationIndex);
	}
}
