package lib.timer.core;

import android.os.CountDownTimer;

/**
 * The app's count-down timer: ticks every countDownInterval until millisInFuture has passed, then
 * onFinish. Callbacks run on the thread that created it; cancel() stops both.
 */
public abstract class CountDownTimer2 extends CountDownTimer {

    public CountDownTimer2(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }
}
