/*
 * Handles the confirm button of the siren duration list: the number before the first space becomes
 * the duration index, which is applied with the current volume.
 */
package com.velvalia.app02hd;

import android.app.AlertDialog;
import android.content.DialogInterface;

class ValueSelectListener
		implements DialogInterface.OnClickListener {

	final AdvancedSettingClickHandler handler;

	ValueSelectListener(
			AdvancedSettingClickHandler handler) {
		super();
		this.handler = handler;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		dialogInterface.dismiss();
		int i = ((AlertDialog) dialogInterface).getListView().getCheckedItemPosition();
		// For example, an option "30 sec" splits into ["30", "sec"] and stores 30; text with no
		// space keeps the old duration index.
		String[] ss = handler.host.sirenDurationOptions[i].split(" ");
		if (ss != null && ss.length > 1) {
			handler.host.sirenDurationIndex = Integer.valueOf(ss[0]).intValue();
		}
		handler.host.applySirenVolume(handler.host.sirenVolumeIndex, handler.host.sirenDurationIndex);
	}
}
