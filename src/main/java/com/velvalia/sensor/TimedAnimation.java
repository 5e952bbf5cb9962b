/*
 * Copies the frames and per-frame durations of another AnimationDrawable and calls the abstract
 * onTick once, after one full pass of all frame durations from each start. start posts that tick
 * on a Handler and first removes a tick still pending from an earlier start, and reset removes it
 * as well.
 */
package com.velvalia.sensor;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;

public abstract class TimedAnimation extends AnimationDrawable {

    /**
     * Created on the first start and null before it; reset checks it for null before removing the
     * tick.
     */
    Handler handler;

    Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            onTick();
        }
    };

    public TimedAnimation(AnimationDrawable animationDrawable) {
        // Transfer frames from animated drawable to this class
        for (int i = 0; i < animationDrawable.getNumberOfFrames(); i++) {
            Drawable frame = animationDrawable.getFrame(i);
            int duration = animationDrawable.getDuration(i);
            this.addFrame(frame, duration);
        }

    }

    @Override
    public void start() {
        super.start();
        if (handler != null) {
            removeCallback();
        }
        handler = new Handler();
        // The tick fires one pass after start; frames of 100, 200 and 300 ms give a tick 600 ms
        // later.
        handler.postDelayed(tickRunnable, totalDuration());
    }


    public void removeCallback() {
        handler.removeCallbacks(tickRunnable);
    }


    /**
     * Back to the first frame with no tick pending, so the next start runs a full pass.
     */
    public void reset() {
        if (handler != null) {
            removeCallback();
        }
        // Shows the first frame again.
        selectDrawable(0);
    }

    /**
     * Adds up every frame's duration in milliseconds; with no frames it returns 0.
     */
    public int totalDuration() {
        int iDuration = 0;
        for (int i = 0; i < getNumberOfFrames(); i++) {
            iDuration += getDuration(i);
        }
        return iDuration;
    }

    abstract void onTick();

}
