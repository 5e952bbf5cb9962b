/*
 * Draws a ring-shaped progress indicator: a full gray track circle with a colored arc on top that
 * starts at the twelve o'clock position and sweeps clockwise by the stored angle in degrees. The
 * arc rectangle is a square centered in the view and inset by half the stroke width. It is built
 * in onSizeChanged and rebuilt whenever the stroke width changes. The setters only change fields
 * or paints, so new values appear on the next draw.
 */
package com.lorsatec.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import jp.co.optex.optexvision.R;

public class CircleView extends View {

    private RectF arcBounds;
    private int viewWidth, viewHeight;
    private Paint progressPaint;
    private Paint trackPaint;
    private int strokeWidth = 60;
    private float angle;

    public CircleView(Context mContext, AttributeSet attrs){
        super(mContext, attrs);
        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setColor(getResources().getColor(R.color.PrimaryBlue));

        trackPaint = new Paint();
        trackPaint.setAntiAlias(true);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setColor(Color.GRAY);

        // Starts at 360, so a fresh view shows a full colored ring that covers the track.
        angle = 360;
    }

    public float getAngle(){
        return angle;
    }

    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
        // 270 degrees points straight up, since Android angles run clockwise from three o'clock.
        // The progress arc is drawn second, so it covers the full track circle.
        canvas.drawArc(arcBounds,270,360,false,trackPaint);
        canvas.drawArc(arcBounds, 270, angle, false, progressPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int odlw, int odlh){
        int minWidth = Math.min(w,h);
        int innerMargin = strokeWidth/2;
        int angleWidth = minWidth/2;
        int x, y;
        // Halving and then doubling drops an odd pixel. With w=300 and h=201 the side becomes 200,
        // x=50 and y=0, and a stroke of 60 gives bounds (80, 30, 220, 170).
        minWidth = 2*angleWidth;
        x = (w - minWidth)/2;
        y = (h - minWidth)/2;
        // The stroke is centered on the arc path, so insetting by half the stroke keeps the whole
        // ring inside the square.
        arcBounds = new RectF(x + innerMargin, y + innerMargin, x + minWidth - innerMargin, y +minWidth -innerMargin);
        viewWidth = w;
        viewHeight = h;
        super.onSizeChanged(w, h, odlw, odlh);
    }

    public void setAngle(float angle){
        this.angle = angle;
    }

    @Override
    public void setBackgroundColor(int backgroundColor){
        // Colors the track ring, not the view background; the superclass method is not called.
        trackPaint.setColor(backgroundColor);
    }

    public void setColor(int color){
        progressPaint.setColor(color);
    }

    public void setStrokeWidth(int strokeWidth){
        this.strokeWidth = strokeWidth;
        // Uses the size saved by the last onSizeChanged, so the bounds come out the same as
        // onSizeChanged would compute with the new stroke.
        int minWidth = Math.min(viewWidth,viewHeight);
        int innerMargin = this.strokeWidth/2;
        int angleWidth = minWidth/2;
        int x, y;
        minWidth = 2*angleWidth;
        x = (viewWidth - minWidth)/2;
        y = (viewHeight - minWidth)/2;
        arcBounds = new RectF(x + innerMargin, y + innerMargin, x + minWidth - innerMargin, y +minWidth -innerMargin);

        trackPaint.setStrokeWidth(this.strokeWidth);
        progressPaint.setStrokeWidth(this.strokeWidth);
    }
}
