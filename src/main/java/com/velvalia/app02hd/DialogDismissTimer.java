/*
 * Waits once, then dismisses whichever dialog the AdminAuthListener holds at that moment; ticks do
 * nothing, so only the delay passed in matters.
 */
package com.velvalia.app02hd;

import android.os.CountDownTimer;

class DialogDismissTimer extends CountDownTimer {
    final ConfirmPasswordListener owner;

    DialogDismissTimer ( ConfirmPasswordListener owner, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.owner= owner;
    }

    public void onFinish() {
        owner.owner.dialog.dismiss();
    }

    public void onTick(long millisUntilFinished) {
    }
}
