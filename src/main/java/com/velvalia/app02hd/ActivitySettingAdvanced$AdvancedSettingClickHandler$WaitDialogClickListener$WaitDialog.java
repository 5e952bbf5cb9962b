package com.velvalia.app02hd;

import android.content.Context;

/**
 * Countdown shown while the SD card formats. When it ends, it closes the dialog the owning
 * listener holds, not itself.
 */
class ActivitySettingAdvanced$AdvancedSettingClickHandler$WaitDialogClickListener$WaitDialog extends CountdownDialog {

	final ActivitySettingAdvanced$AdvancedSettingClickHandler$WaitDialogClickListener parent;

	ActivitySettingAdvanced$AdvancedSettingClickHandler$WaitDialogClickListener$WaitDialog(
			ActivitySettingAdvanced$AdvancedSettingClickHandler$WaitDialogClickListener parent,
			Context context1, int value, int resId) {
		super(context1, value, resId);
		this.parent = parent;
	}

	@Override
	public void onWaitEnded() {
		parent.dialog.dismiss();
	}
}
