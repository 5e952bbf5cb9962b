package app.heartbeat;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers when each heart beat was last sent, in preferences, and lets one through per day: one
 * per SDK tag and one global.
 */
final class HeartBeatController {
    private static final long ONE_DAY = 24L * 60 * 60 * 1000;
    private static final String GLOBAL_KEY = "global";
    private static HeartBeatController instance;

    private final SharedPreferences prefs;

    private HeartBeatController(Context context) {
        prefs = context.getSharedPreferences("heartbeat", Context.MODE_PRIVATE);
    }

    static synchronized HeartBeatController getInstance(Context context) {
        if (instance == null) {
            instance = new HeartBeatController(context.getApplicationContext());
        }
        return instance;
    }

    synchronized boolean shouldSendSdkHeartBeat(String heartBeatTag, long millis) {
        return takeIfDue(heartBeatTag, millis);
    }

    synchronized boolean shouldSendGlobalHeartBeat(long millis) {
        return takeIfDue(GLOBAL_KEY, millis);
    }

    /** True, and the time stored, when a day has passed since the last beat under key. */
    private boolean takeIfDue(String key, long millis) {
        if (prefs.contains(key) && millis - prefs.getLong(key, 0L) < ONE_DAY) {
            return false;
        }
        prefs.edit().putLong(key, millis).apply();
        return true;
    }
}
