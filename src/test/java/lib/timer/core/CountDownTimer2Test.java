package lib.timer.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CountDownTimer2Test {

    private final List<Long> ticks = new ArrayList<>();
    private int finishes;

    /** The screens' timeouts: a tick each interval with the time left, then one onFinish. */
    @Test
    public void ticksEachIntervalThenFinishesOnce() {
        new CountDownTimer2(3000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                ticks.add(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                finishes++;
            }
        }.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(Arrays.asList(3000L, 2000L, 1000L), ticks);
        assertEquals(1, finishes);
    }

    /** The polls (live view start, wizard) cancel from a tick: no more ticks and no onFinish. */
    @Test
    public void cancelInATickStopsTheTimerWithoutFinishing() {
        new CountDownTimer2(5000, 200) {
            @Override
            public void onTick(long millisUntilFinished) {
                ticks.add(millisUntilFinished);
                if (ticks.size() == 2) {
                    cancel();
                }
            }

            @Override
            public void onFinish() {
                finishes++;
            }
        }.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(2, ticks.size());
        assertEquals(0, finishes);
    }
}
