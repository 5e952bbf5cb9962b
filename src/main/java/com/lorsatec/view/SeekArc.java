/*
 * Draws a gray 270-degree track, a yellow arc up to the progress and a white thumb at the arc's
 * end, and turns touches into progress. Both setProgress and touches go through updateProgress,
 * which clamps to 0..100 and ignores unchanged values before it notifies the listener and redraws,
 * so onProgressChanged fires once per real change. A touch reports start on down, progress on down
 * and on each move, and stop on up or cancel.
 */
package com.lorsatec.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A seek bar bent into an arc: 270 degrees open at the bottom, progress 0..100 from the lower
 * left, clockwise. Dragging on it moves the thumb and reports like a SeekBar.
 */
public class SeekArc extends View {

    public interface OnSeekArcChangeListener {
        void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

        void onStartTrackingTouch(SeekArc seekArc);

        void onStopTrackingTouch(SeekArc seekArc);
    }

    /**
     * Canvas angles start at 3 o'clock and grow clockwise, so 135 is the lower left and the arc
     * ends at 405, the lower right.
     */
    private static final float START_ANGLE = 135f;
    private static final float SWEEP = 270f;
    private static final int MAX = 100;

    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumb = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress;
    private OnSeekArcChangeListener listener;

    public SeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = 6 * context.getResources().getDisplayMetrics().density;
        track.setStyle(Paint.Style.STROKE);
        track.setStrokeWidth(stroke);
        track.setColor(Color.GRAY);
        arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeWidth(stroke);
        arc.setColor(Color.rgb(0xFF, 0xDF, 0x3F));
        thumb.setColor(Color.WHITE);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        updateProgress(progress, false);
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
        this.listener = listener;
    }

    private void updateProgress(int value, boolean fromUser) {
        value = Math.max(0, Math.min(MAX, value));
        // Because equal values are skipped, a drag that stays on one step sends no repeated
        // callback, and setting the current value does nothing.
        if (value == progress) {
            return;
        }
        progress = value;
        if (listener != null) {
            listener.onProgressChanged(this, progress, fromUser);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The inset of two stroke widths per side leaves room for the thumb, whose radius is one
        // stroke width, inside a centered square.
        float pad = track.getStrokeWidth() * 2;
        float size = Math.min(getWidth(), getHeight()) - pad * 2;
        float left = (getWidth() - size) / 2, top = (getHeight() - size) / 2;
        bounds.set(left, top, left + size, top + size);
        float sweep = SWEEP * progress / MAX;
        canvas.drawArc(bounds, START_ANGLE, SWEEP, false, track);
        canvas.drawArc(bounds, START_ANGLE, sweep, false, arc);
        // The thumb sits on the arc's circle at the sweep's end angle; at progress 50 that is 135
        // + 135 = 270 degrees, straight up.
        double a = Math.toRadians(START_ANGLE + sweep);
        canvas.drawCircle(bounds.centerX() + (float) (Math.cos(a) * size / 2),
                bounds.centerY() + (float) (Math.sin(a) * size / 2), track.getStrokeWidth(), thumb);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                updateProgress(progressAt(event.getX(), event.getY()), true);
                return true;
            case MotionEvent.ACTION_MOVE:
                updateProgress(progressAt(event.getX(), event.getY()), true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * The touch angle measured clockwise from the arc's start; the gap at the bottom snaps to the
     * nearer end.
     */
    private int progressAt(float x, float y) {
        // With y pointing down, atan2 gives clockwise angles from 3 o'clock in -180..180, and
        // adding 720 before the modulo keeps the remainder non-negative. For example, a touch
        // straight up gives -90, and (-90 - 135 + 720) % 360 = 135, which maps to progress 50.
        double angle = Math.toDegrees(Math.atan2(y - getHeight() / 2f, x - getWidth() / 2f));
        double fromStart = (angle - START_ANGLE + 720) % 360;
        if (fromStart > SWEEP) {
            // Angles in the 90-degree gap snap to an end: those above the midpoint 315 go to 0,
            // and the rest go to 270. A touch straight down gives 315, which is not above 315, so
            // it yields progress 100.
            fromStart = fromStart > (SWEEP + 360) / 2 ? 0 : SWEEP;
        }
        return (int) Math.round(fromStart * MAX / SWEEP);
    }
}
