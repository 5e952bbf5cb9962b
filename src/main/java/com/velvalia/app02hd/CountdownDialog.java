/*
 * Abstract dialog that counts down from a given number of seconds, rewriting its message each
 * second and dismissing itself at zero. Ticks run as this Runnable posted on a Handler; onStop,
 * reached through the timeout dismiss or any other close, cancels pending ticks and calls the
 * subclass's onWaitEnded.
 */
package com.velvalia.app02hd;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import jp.co.optex.optexvision.R;

public abstract class CountdownDialog extends AlertDialog implements Runnable {
	
	private int intervalMs = 1000;
	protected int remainingSeconds = 30;
	protected int messageResId = 0;
	protected TextView tipText;
	private Context context;
	
	public abstract void onWaitEnded();
	
	/**
	 * Built with no Looper argument, so it binds to the constructing thread's looper, which that
	 * thread must have.
	 */
	class TickHandler extends Handler {
    }
    
    TickHandler handler = new TickHandler();
	
	public CountdownDialog(Context ctx, int waiting, int messageId) {
		super(ctx);
		context = ctx;
		remainingSeconds = waiting;
		messageResId = messageId;
		LayoutInflater mInflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mLoginFormView = mInflater.inflate(R.layout.dlg_wait, null);
		setView(mLoginFormView);
		tipText = (TextView)mLoginFormView.findViewById(R.id.text_tip);
		// The first tick is queued here, so the countdown starts when the dialog is built, not
		// when it is shown.
		scheduleTick(1000);
		String waitFormat = context.getText(messageId).toString();
		String secondsFormat = context.getText(R.string.tips_wait_time).toString();
		String messageFormat= waitFormat + "\n" + secondsFormat;
		// The text is the message resource, a newline, then the wait-time resource with
		// remainingSeconds as its argument.
		String message = String.format(messageFormat, remainingSeconds);
		tipText.setText(message);
	}
	
	protected void scheduleTick(int intervalMs) {
		this.intervalMs = intervalMs;
		handler.postDelayed(this, intervalMs);
	}

	protected void stopCountdown() {
		remainingSeconds = 100;
		handler.removeCallbacks(this);
	}
	
	@Override
	protected void onStop(){
		stopCountdown();
		onWaitEnded();
		super.onStop();
	}

	@Override
	public void run() {
		// Example: waiting 3 shows 3, then 2, then 1; the third tick reaches 0 and dismisses
		// instead of posting again.
		remainingSeconds --;
		if (remainingSeconds <= 0) {
			this.dismiss();
		} else {
			handler.postDelayed(this, intervalMs);
			String waitFormat = context.getText(messageResId).toString();
			String secondsFormat = context.getText(R.string.tips_wait_time).toString();
			String messageFormat= waitFormat + "\n" + secondsFormat;
			String message = String.format(messageFormat, remainingSeconds);
			tipText.setText(message);
		}
	}
}
