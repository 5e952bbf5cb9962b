/*
 * Shows a wait dialog that closes itself after a number of one-second ticks. init obtains the
 * dialog from DialogHelper, fills in the optional text and title resources, toggles the progress
 * bar and starts the timer; run counts down, and at zero calls the optional DismissCallback and
 * dismisses. The dismiss listener cancels pending ticks, so closing the dialog early, by dismiss()
 * or otherwise, also prevents the timeout callback.
 */
package com.velvalia.app02hd;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import app.cloudauth.DialogHelper;

import jp.co.optex.optexvision.R;

public class LoadingDialog implements Runnable {
	public static interface DismissCallback {
		void onTimeout();
	}

    private AlertDialog dialog;
	private int interval = 1000; // ms
	private int remaining = 30; // ticks
	/**
	 * Bound to the constructing thread's looper, so ticks and the callback run on that thread.
	 */
	private TimerHandler handler = new TimerHandler();
	private DismissCallback callback;

	private static class TimerHandler extends Handler {
	}

	public LoadingDialog(Context ctx, int timeout, Integer text) {
		init(ctx, timeout, text, null, true);
	}

	public LoadingDialog(Context ctx, int timeout, Integer text, Integer title) {
		init(ctx, timeout, text, title, true);
	}

	public LoadingDialog(Context ctx, int timeout, Integer text, boolean showProgresBar) {
		init(ctx, timeout, text, null, showProgresBar);
	}

	private void init(Context ctx, int timeout, Integer text, Integer title, boolean showProgresBar) {
		// timeout counts one-second ticks: 30 fires the callback after about 30 seconds, and 0 or
		// 1 fire on the first tick.
		this.remaining = timeout;
		this.dialog = DialogHelper.showDialog(ctx, R.layout.loading_dlgwait);
		if (text != null) {
			((TextView) this.dialog.findViewById(R.id.text_tip)).setText(text.intValue());
		}
		if (title != null) {
			this.dialog.setTitle(title.intValue());
		}
		this.dialog.findViewById(R.id.progress_bar).setVisibility(showProgresBar ? View.VISIBLE : View.GONE);
		this.startTimer(1000);
		this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				stopTimer();
			}
		});
	}

	private void startTimer(int interval) {
		this.interval = interval;
		this.handler.postDelayed(this, interval);
	}

	private void stopTimer() {
		this.remaining = 100;
		this.handler.removeCallbacks(this);
	}

	public void dismiss() {
		if (this.dialog != null) {
			this.dialog.dismiss();
		}
	}

	public void setCancelable(boolean flag) {
		this.dialog.setCancelable(flag);
	}

	/**
	 * Can be set after construction; it is read only when the timeout fires.
	 */
	public void setCallback(DismissCallback cb) {
		this.callback = cb;
	}

	@Override
	public void run() {
		this.remaining--;
		if (this.remaining <= 0) {
			// The callback runs before the dismiss, while the dialog is still showing.
			if (this.callback != null) {
				this.callback.onTimeout();
			}
			this.dialog.dismiss();
		} else {
			this.handler.postDelayed(this, interval);
		}
	}
}
