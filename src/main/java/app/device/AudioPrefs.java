/*
 * Caches the audioAec flag from a shared preferences file in static fields. The first isAudioAec
 * call reads it, with a default of true when nothing is stored. setAudioAec updates the cache and
 * stores the value.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;

import app.cloudauth.PreferencesHelper;

public class AudioPrefs extends PreferencesHelper {
    private static boolean audioAec;
    private static boolean aecInitialized = false;

    public static boolean isAudioAec(Context ctx) {
        loadPrefs(ctx, "com.velvalia.appPreference");
        return audioAec;
    }

    private static void loadPrefs(Context ctx, String PREFS_NAME) {
        // Once loaded, the cached value is returned without rereading preferences.
        if (aecInitialized)
            return;

        SharedPreferences pref = getPreferences(ctx, PREFS_NAME);
        audioAec = pref.getBoolean("audioAec", true);
        aecInitialized = true;
    }

    public static void setAudioAec(Context context, boolean v) {
        audioAec = v;
        putBoolean(context, "com.velvalia.appPreference", "audioAec", v);
    }
}
