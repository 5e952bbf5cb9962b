/*
 * Stand-in for the analytics client (package c.b.a.b.e.e, class g_2) that gms measurement a_2
 * passes its calls to. Google Analytics is not rebuilt here: events and user properties are only
 * logged, and the collection switch is kept.
 */
package c.b.a.b.e.e;

import android.os.Bundle;
import android.util.Log;

public class g_2 {
    private boolean enabled = true;

    /** Logs an event from origin. */
    public void o(String origin, String name, Bundle params) {
        if (enabled) {
            Log.d("Analytics", origin + " event " + name + " " + params);
        }
    }

    /** Logs a user property from origin. */
    public void q(String origin, String name, Object value) {
        if (enabled) {
            Log.d("Analytics", origin + " property " + name + "=" + value);
        }
    }

    /** Turns collection on or off. */
    public void A(boolean enabled) {
        this.enabled = enabled;
    }
}
