/*
 * OK handler of the record-cycle reminder: stores the chosen index, posts it, sends it as the
 * record cycle and applies the settings when the setter result is not negative.
 */
package com.velvalia.app02hd;

import android.app.AlertDialog;
import android.view.View;

import app.device.DeviceSettings;

class RecycleConfirmListener
		implements View.OnClickListener {

	final ModeClickListener parent;
	final AlertDialog dialog;

	RecycleConfirmListener(
			ModeClickListener parent,
			AlertDialog alertDialog) {
		super();
		this.parent = parent;
		this.dialog = alertDialog;
	}

	@Override
	public void onClick(View view) {
		dialog.dismiss();
		// Reads the parent's handler.selectedIndex at click time, so the row chosen in the first
		// dialog must still be held there.
		parent.handler.host.recCycleIndex = parent.handler.selectedIndex;
		parent.handler.host.postOptionUpdate(1106, parent.handler.host.recCycleIndex);
		DeviceSettings deviceSettings = parent.handler.host.deviceSettings;
		int ret = deviceSettings.setRecordCycle(parent.handler.host
				.getOptionCode(parent.handler.selectedIndex));
		if (ret >= 0) {
			deviceSettings.applySettings();
		}
	}
}
