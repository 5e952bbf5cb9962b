/*
 * Paints an optional background stretched to the view, then, when progress is above zero, a tinted
 * back wave and the main wave filling below a level line, and finally the centered label. Setters
 * store their values and invalidate. The tint starts fully transparent, so the back wave stays
 * invisible until setWaveTint gives it an alpha.
 */
package com.lorsatec.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * A level gauge: over its background, water rises from the bottom to the progress (0..100) with a
 * wavy top, a tinted second wave behind it, and a label in the middle.
 */
public class WaveProgressView extends View {

    private final Paint wave = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private Drawable background;
    private float waveOffset;
    private float waveHeight;
    private int progress;
    private String label = "";

    public WaveProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        text.setColor(Color.BLACK);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTextSize(16 * context.getResources().getDisplayMetrics().scaledDensity);
        tint.setAlpha(0);
    }

    public void setWaveBackground(Drawable drawable) {
        background = drawable;
        invalidate();
    }

    /** color as "#AARRGGBB". */
    public void setWaveColor(String color) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot read.
        wave.setColor(Color.parseColor(color));
        invalidate();
    }

    /** The second wave's horizontal shift and the waves' height, in pixels. */
    public void setWaveRange(float offset, float height) {
        waveOffset = offset;
        waveHeight = height;
        invalidate();
    }

    /** The second wave's color and its alpha, 0..255. */
    public void setWaveTint(String color, int alpha) {
        // setColor also replaces the paint's alpha with the color's own, so setAlpha has to come
        // after it to take effect.
        tint.setColor(Color.parseColor(color));
        tint.setAlpha(alpha);
        invalidate();
    }

    public void setProgress(int progress, String label) {
        this.progress = Math.max(0, Math.min(100, progress));
        this.label = label;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (background != null) {
            background.setBounds(0, 0, w, h);
            background.draw(canvas);
        }
        if (progress > 0) {
            // The level is measured from the top: with h = 200 and progress 30 it is 200 - 60 =
            // 140.
            float level = h - h * progress / 100f;
            // The back wave is shifted by a quarter width plus the offset, which puts it a quarter
            // period out of phase with the front wave.
            drawWave(canvas, level, waveOffset + w / 4f, tint);
            drawWave(canvas, level, 0, wave);
        }
        // Ascent is negative, so the baseline (h - ascent - descent) / 2 puts the middle of the
        // text box at h / 2.
        canvas.drawText(label, w / 2f, (h - text.ascent() - text.descent()) / 2f, text);
    }

    private void drawWave(Canvas canvas, float level, float shift, Paint paint) {
        int w = getWidth(), h = getHeight();
        path.reset();
        path.moveTo(0, h);
        for (int x = 0; x <= w; x += 4) {
            // One sine period spans the width, and the amplitude is half of waveHeight; Math.max
            // avoids dividing by a zero width. Points are placed every 4 px, then the path drops
            // to the bottom corners and closes, which fills the water.
            path.lineTo(x, level + (float) Math.sin((x + shift) * 2 * Math.PI / Math.max(w, 1)) * waveHeight / 2);
        }
        path.lineTo(w, h);
        path.close();
        canvas.drawPath(path, paint);
    }
}
