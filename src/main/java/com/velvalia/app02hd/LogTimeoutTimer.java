/*
 * Countdown that, when it runs out, sets item 1406's text to the device-log-not-found message and
 * clears the host's logTimer reference.
 */
package com.velvalia.app02hd;

import android.os.CountDownTimer;

import jp.co.optex.optexvision.R;

class LogTimeoutTimer extends CountDownTimer {

	final AdvancedSettingClickHandler handler;

	LogTimeoutTimer(
			AdvancedSettingClickHandler handler, long j, long j2) {
		super(j, j2);
		this.handler = handler;
	}

	@Override
	public void onFinish() {
		handler.host.updateItemText(1406,
				handler.host.getResources().getString(R.string.txtDeviceLogNotFound));
		handler.host.logTimer = null;
	}

	/**
	 * Ticks are ignored; only the finish has an effect.
	 */
	@Override
	public void onTick(long millisUntilFinished) {
	}
}
