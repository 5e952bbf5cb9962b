/*
 * Handles the confirm button of a single-choice dialog by passing the checked row to one of three
 * device-setting setters, chosen by the option code given at construction.
 */
package com.velvalia.app02hd;

import android.app.AlertDialog;
import android.content.DialogInterface;

class ChoiceDispatchListener
		implements DialogInterface.OnClickListener {

	final int optionCode;
	final AdvancedSettingClickHandler handler;

	ChoiceDispatchListener(
			AdvancedSettingClickHandler handler, int actionCode) {
		super();
		this.handler = handler;
		this.optionCode = actionCode;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		dialogInterface.dismiss();
		int i = ((AlertDialog) dialogInterface).getListView().getCheckedItemPosition();
		// Any option code other than 1508, 1509 or 1510 leaves the settings untouched, although
		// the dialog has already been dismissed.
		if (this.optionCode == 1508) {
			handler.host.deviceSettings.setItem1508Value(i);
		} else if (this.optionCode == 1509) {
			handler.host.deviceSettings.setItem1509Value(i);
		} else if (this.optionCode == 1510) {
			handler.host.deviceSettings.setItem1510Value(i);
		}
	}
}
