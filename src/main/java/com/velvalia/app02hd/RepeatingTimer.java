package com.velvalia.app02hd;

import android.os.Handler;

public class RepeatingTimer implements Runnable {
    public interface TickListener {
        void onTick2();
    }

    /**
     * Bound to the looper of the thread that creates the timer, so onTick2 runs there.
     */
    TimerHandler handler = new TimerHandler();
    TickListener listener;
    int intervalMs = 1000;
    boolean running = false;

    public RepeatingTimer(TickListener listener) {
        this.listener = listener;
    }

    /**
     * While running, a second start is ignored, including its interval. A negative interval
     * becomes 1000 ms. Zero reposts with no delay.
     */
    public void start(int intervalMs) {
        if (!running) {
            running = true;
            this.intervalMs = intervalMs < 0 ? 1000 : intervalMs;
            // The first tick runs right away instead of after one interval.
            handler.post(this);
        }
    }

    public void stop() {
        handler.removeCallbacks(this);
        running = false;
    }

    @Override
    public void run() {
        // The next tick is posted after the listener returns, unless the timer was stopped.
        listener.onTick2();
        if (running) {
            handler.postDelayed(this, intervalMs);
        }
    }

    class TimerHandler extends Handler {   
    }
}
