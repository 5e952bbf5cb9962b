/*
 * Wrappers around android.util.Log for the debug, verbose and warning levels. A message is dropped
 * and 0 returned when logEnabled is false or the tag is "hsc" or "JswTest"; otherwise Log's own
 * return value is passed back.
 */
package com.velvalia.app02hd;

import android.util.Log;

public final class Logger {
    private static boolean logEnabled;


    public static int debug(String TAG, String content) {
        if (shouldSkip(TAG)) return 0;

        int result = Log.d(TAG, content);

        return result;
    }

    private static boolean shouldSkip(String TAG) {
        return !logEnabled || TAG.equals("hsc") || TAG.equals("JswTest");
    }

    public static int verbose(String TAG, String content) {
        if (shouldSkip(TAG)) return 0;

        int result = Log.v(TAG, content);

        return result;
    }

    public static int warning(String TAG, String content) {
        if (shouldSkip(TAG)) return 0;

        int result = Log.w(TAG, content);

        return result;
    }
}
