/*
 * Handles the confirm button of the siren volume list: stores the checked row as the volume index
 * and applies it together with the current duration index.
 */
package com.velvalia.app02hd;

import android.app.AlertDialog;
import android.content.DialogInterface;

class IndexSelectListener
		implements DialogInterface.OnClickListener {

	final AdvancedSettingClickHandler handler;

	IndexSelectListener(
			AdvancedSettingClickHandler handler) {
		super();
		this.handler = handler;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		dialogInterface.dismiss();
		// The index is kept on the host, so a later duration choice in ValueSelectListener applies
		// it again.
		handler.host.sirenVolumeIndex = ((AlertDialog) dialogInterface).getListView().getCheckedItemPosition();
		handler.host.applySirenVolume(handler.host.sirenVolumeIndex, handler.host.sirenDurationIndex);
	}
}
