package com.lorsatec.utility;

import android.content.Context;

public class ScreenUtils {

    /** The display height in pixels. */
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
