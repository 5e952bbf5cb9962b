/*
 * Draws a light gray full ring with a blue arc over it whose sweep follows a clamped progress
 * value. setProgress stores the value and requests a redraw, and onDraw rebuilds the bounds from
 * the current size on each pass.
 */
package com.lorsatec.utility;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top with the progress, 0..100.
 */
public class CircleProgressBar extends View {

    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = 4 * context.getResources().getDisplayMetrics().density;
        track.setStyle(Paint.Style.STROKE);
        track.setStrokeWidth(stroke);
        track.setColor(Color.LTGRAY);
        arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeWidth(stroke);
        arc.setColor(Color.rgb(0x15, 0x65, 0xC0));
    }

    public void setProgress(int progress) {
        // Out-of-range values are clamped: 150 draws a full ring and -5 an empty one.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insetting the bounds by half the stroke keeps the whole stroke inside the view.
        float half = arc.getStrokeWidth() / 2;
        bounds.set(half, half, getWidth() - half, getHeight() - half);
        canvas.drawOval(bounds, track);
        // Starting at -90 puts the start at 12 o'clock, and 3.6 degrees per unit gives 360 at 100;
        // for example, progress 25 sweeps 90 degrees.
        canvas.drawArc(bounds, -90, progress * 3.6f, false, arc);
    }
}
