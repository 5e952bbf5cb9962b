/*
 * Counts down the calibration wait, raising the shared progress dialog one step per tick and
 * dismissing it when the countdown ends.
 */
package com.velvalia.app02hd;

import android.app.ProgressDialog;
import android.os.CountDownTimer;
import android.util.Log;

class CalibrationTimer extends CountDownTimer {
    final ProgressDialog dialog;
    final CalibrationListener owner;

    /**
     * Starts at 1 to match the progress that CalibrationListener sets before starting the timer.
     */
    int timer = 1;

    CalibrationTimer ( CalibrationListener owner, long ptzCmdCalibrationMaxTimeout,
                       long interval, ProgressDialog progress_dialog ) {
        super(ptzCmdCalibrationMaxTimeout, interval);
        this.owner= owner;
        this.dialog= progress_dialog;
    }


    public void onFinish() {
        dialog.dismiss();
    }

    public void onTick(long millisUntilFinished) {
        timer++;

        // 10000 minus the remaining time is the elapsed milliseconds, matching the duration
        // CalibrationListener passes in; for example, 7000 left logs 3000.
        if (owner.owner.activity.debugEnabled)
            Log.v(
                owner.owner.activity.logTag, "Calibration countdown " + (10000 - (int) millisUntilFinished) + " " + timer
            );

        dialog.setProgress(timer);
    }
}
