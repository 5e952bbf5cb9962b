package com.lorsatec.utility;

import android.content.Context;

/**
 * Loader for list images; holds the drawable shown while an image is loading.
 */
public class ImageLoader {

    private final Context context;
    private final int placeholderResId;

    public ImageLoader(Context context, int placeholderResId) {
        this.context = context.getApplicationContext();
        this.placeholderResId = placeholderResId;
    }
}
