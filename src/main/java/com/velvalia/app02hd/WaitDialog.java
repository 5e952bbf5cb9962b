/*
 * Countdown dialog for SD card formatting that, when its wait ends, dismisses the dialog held by
 * the MessageDialogClickListener that created it.
 */
package com.velvalia.app02hd;

import android.content.Context;

class WaitDialog extends CountdownDialog {

	final MessageDialogClickListener parent;

	WaitDialog(
			MessageDialogClickListener parent,
			Context context1, int value, int resId) {
		super(context1, value, resId);
		this.parent = parent;
	}

	@Override
	public void onWaitEnded() {
		parent.dialog.dismiss();
	}
}
