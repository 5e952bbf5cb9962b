package com.velvalia.app02hd;

import android.app.AlertDialog;
import android.view.View;

import app.device.DeviceSettings;

/**
 * OK handler of the record-cycle reminder. The chosen cycle is committed only here.
 */
class ActivitySettingAdvanced$AdvancedSettingClickHandler$ModeClickListener$RecycleConfirmListener
		implements View.OnClickListener {

	final ActivitySettingAdvanced$AdvancedSettingClickHandler$ModeClickListener parent;
	final AlertDialog dialog;

	ActivitySettingAdvanced$AdvancedSettingClickHandler$ModeClickListener$RecycleConfirmListener(
			ActivitySettingAdvanced$AdvancedSettingClickHandler$ModeClickListener parent,
			AlertDialog alertDialog) {
		super();
		this.parent = parent;
		this.dialog = alertDialog;
	}

	@Override
	public void onClick(View view) {
		dialog.dismiss();
		// Reads selectedIndex at click time, not the value from when the reminder opened.
		parent.handler.activity.recCycleIndex = parent.handler.selectedIndex;
		parent.handler.activity.updateItemSelection(1106, parent.handler.activity.recCycleIndex);
		DeviceSettings deviceSettings = parent.handler.activity.deviceSettings;
		int ret = deviceSettings.setRecordCycle(parent.handler.activity
				.getCapabilityEntry(parent.handler.selectedIndex));
		// Settings are applied only when setRecordCycle returns zero or more.
		if (ret >= 0) {
			deviceSettings.applySettings();
		}
	}
}
