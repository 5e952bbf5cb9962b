/*
 * Runs on the UI thread for PasswordChangeCallback: dismisses the host's spare dialog, then shows
 * the message as a short toast.
 */
package com.velvalia.app02hd;

import android.widget.Toast;

class ToastRunnable implements Runnable {

	final PasswordChangeCallback parent;
	final int messageResId;

	ToastRunnable(
			PasswordChangeCallback parent,
			int messageResId1) {
		super();
		this.parent = parent;
		this.messageResId = messageResId1;
	}

	@Override
	public void run() {
		parent.handler.host.spareDialog.dismiss();
		Toast.makeText(parent.handler.host.context, messageResId, 0).show();
	}
}
