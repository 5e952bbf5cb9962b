/*
 * Wait dialog that closes itself after a given number of seconds by posting itself on a Handler
 * once per second; unlike CountdownDialog it neither rewrites its text nor calls back when done.
 * onStop removes any pending tick, so closing early stops the count.
 */
package com.velvalia.app02hd;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import jp.co.optex.optexvision.R;

public class FirmwareWaitDialog extends AlertDialog implements Runnable {
	
	private int intervalMs = 1000;
	protected int remainingSeconds = 30;
	protected TextView tipText;
	
	class FirmwareTickHandler extends Handler {
    }
    
    FirmwareTickHandler handler = new FirmwareTickHandler();
	
	public FirmwareWaitDialog(Context ctx, int waiting, int messageId) {
		super(ctx);
		remainingSeconds = waiting;
		LayoutInflater mInflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mLoginFormView = mInflater.inflate(R.layout.dlg_wait_firmware, null);
		setView(mLoginFormView);
		tipText = (TextView)mLoginFormView.findViewById(R.id.text_tip);
		scheduleTick(1000);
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
		super.onStop();
	}

	@Override
	public void run() {
		// Each tick posts the next one until the count reaches zero. Example: waiting 2 dismisses
		// on the second tick, about two seconds after construction.
		remainingSeconds --;
		if (remainingSeconds <= 0) {
			this.dismiss();
		} else {
			handler.postDelayed(this, intervalMs);
		}
	}
}
