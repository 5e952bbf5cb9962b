/*
 * Timer that ignores its ticks and, when the countdown ends, calls sendFirmwareChunks on the
 * owning activity. It then starts a one-second timer whose own finish calls sendDeviceNameCommand,
 * so the two calls run in that order about a second apart.
 */
package com.velvalia.app02hd;

import android.os.CountDownTimer;

class ActivityCountdownTimer extends CountDownTimer {
    final ActivitySettingAdvanced activity;
    ActivityCountdownTimer(ActivitySettingAdvanced activity, long millisInFuture, long countInterval) {
        super(millisInFuture, countInterval);
        this.activity = activity;
    }

    @Override
    public void onTick(long l) {
    }

    @Override
    public void onFinish() {
        activity.sendFirmwareChunks();
        CountDownTimer nameTimer = new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                activity.sendDeviceNameCommand();
            }
        };

        nameTimer.start();
    }
}
