/*
 * Handles the confirm button of the melody list: sends the checked track and shows a
 * non-cancelable wait dialog counting 5 that does nothing when it ends.
 */
package com.velvalia.app02hd;

import android.app.AlertDialog;
import android.content.DialogInterface;

import jp.co.optex.optexvision.R;

class NextTrackListener
		implements DialogInterface.OnClickListener {

	final AdvancedSettingClickHandler handler;

	NextTrackListener(
			AdvancedSettingClickHandler handler) {
		super();
		this.handler = handler;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		int checkedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
		// Rows are 0-based and tracks start at 1, so row 0 selects track 1.
		handler.host.deviceSettings.setMelodyTrack(checkedPosition + 1);

		CountdownDialog countdownDialog = new CountdownDialog(handler.host.context, 5,
				R.string.btnMelodyNextTrack) {
			@Override
			public void onWaitEnded() {
			}
		};
		countdownDialog.setCancelable(false);
		countdownDialog.show();
	}
}
