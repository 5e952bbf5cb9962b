package com.lorsatec.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Screen-size conversions and the snapshot forms the camera list shows.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    public static float dpToPx(int dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * The snapshot of a live camera, shown as it is.
     */
    public static Bitmap toBitmap(Bitmap snapshot) {
        return snapshot;
    }

    /**
     * The snapshot of a camera that is not live, faded to alphaPercent (0..100) opacity.
     */
    public static Drawable toDrawable(Context context, Bitmap snapshot, int alphaPercent) {
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), snapshot);
        drawable.setAlpha(alphaPercent * 255 / 100);
        return drawable;
    }
}
