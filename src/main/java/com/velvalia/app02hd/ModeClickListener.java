/*
 * Confirm handler for a single-choice settings dialog. It closes the dialog and applies
 * handler.selectedIndex to the setting named by actionCode. When the setter's result is not
 * negative, it updates the host's settingsChanged flag, and codes 1100 and 1106 also apply the
 * settings to the device. A record-cycle choice above 2 first opens a reminder dialog, whose OK
 * button stores and sends the choice through RecycleConfirmListener.
 */
package com.velvalia.app02hd;

import android.app.AlertDialog;
import android.view.View;

import com.lorsatec.view.TipsDialogBuilder;

import jp.co.optex.optexvision.R;

class ModeClickListener implements View.OnClickListener {

	final int actionCode;
	final AdvancedSettingClickHandler handler;
	final AlertDialog dialog;

	ModeClickListener(
			AdvancedSettingClickHandler handler,
			AlertDialog alertDialog, int actionCode) {
		super();
		this.handler = handler;
		this.dialog = alertDialog;
		this.actionCode = actionCode;
	}

	private void showRecycleRemindDialog() {
		TipsDialogBuilder builder = new TipsDialogBuilder(handler.host.context,
				handler.host.getString(R.string.dialog_rec_cycle_remind));
		AlertDialog alert = builder.create();
		builder.setOkButton(
				new RecycleConfirmListener(this,
						alert));
		builder.setCancelButton(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				alert.dismiss();
			}
		});
		alert.show();
	}

	@Override
	public void onClick(View view) {
		dialog.dismiss();
		// The result stays -1 for codes whose branch sets none (1102, 1103, 2105, 1702 and unknown
		// codes), so the closing block is skipped for them.
		int result = -1;
		if (actionCode != 1106) {
			if (actionCode != 1505) {
				if (actionCode != 1702) {
					if (actionCode != 2105) {
						switch (actionCode) {
							case 1100:
								handler.host.frameRateIndex = handler.selectedIndex;
								handler.host.postOptionUpdate(1100, handler.host.frameRateIndex);
								result = handler.host.deviceSettings
										.setDetectMode(handler.host.indexToLevel(handler.host.frameRateIndex));
								handler.host.deviceSettings.setEnvironment(handler.selectedIndex);
								break;
							case 1101:
								result = handler.host.deviceSettings.setVideoQuality(handler.selectedIndex);
								break;
							case 1102:
								handler.host.deviceSettings.setEnvironment(handler.selectedIndex);
								break;
							case 1103:
								handler.host.deviceSettings.setVideoBrightness(handler.selectedIndex);
								break;
						}
					} else if (handler.host.rtspAuthOptions.length > handler.selectedIndex) {
						handler.host.setItemTextOnUi(actionCode,
								handler.host.rtspAuthOptions[handler.selectedIndex]);
					}
				} else {
					handler.host.applyPowerSaving(handler.selectedIndex);
				}
			} else {
				result = handler.host.deviceSettings.setItem1505Value(handler.selectedIndex);
			}
		} else {
			// Cycle options above 2 ask for confirmation first
			if (handler.selectedIndex > 2) {
				showRecycleRemindDialog();
			} else {
				handler.host.recCycleIndex = handler.selectedIndex;
			}
			// This step runs in both branches. When the reminder opened, recCycleIndex still holds
			// its earlier value here, and the new index is stored only if the reminder's OK is
			// pressed.
			handler.host.postOptionUpdate(1106, handler.host.recCycleIndex);
			result = handler.host.deviceSettings
					.setRecordCycle(handler.host.getOptionCode(handler.host.recCycleIndex));
		}

		if (result >= 0) {
			if (actionCode == 1100 || actionCode == 1106) {
				handler.host.deviceSettings.applySettings();
			}
			// Example: a result of 0 for 1101 sets settingsChanged to true, for 1505 the default
			// branch clears it, and for 1106 the else branch sets it.
			if (actionCode != 1106 && actionCode != 1702) {
				switch (actionCode) {
					case 1100:
					case 1101:
					case 1102:
					case 1103:
						handler.host.settingsChanged = true;
						break;
					default:
						handler.host.settingsChanged = false;
						break;
				}
			} else {
				handler.host.settingsChanged = true;
			}
		}
	}
}
