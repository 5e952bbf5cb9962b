/*
 * Writes boolean values into a named SharedPreferences file that is private to the app.
 */
package app.cloudauth;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesHelper
{
    /**
     *  Value setter.
     */
    protected static boolean putBoolean(Context context, String group, String key, boolean value) {
        SharedPreferences.Editor edit = getPreferences(context, group).edit();
        edit.putBoolean(key, value);
        // commit() writes synchronously and returns whether the write succeeded, and that becomes
        // putBoolean's result.
        return edit.commit();
    }

    protected static SharedPreferences getPreferences(Context context, String group) {
        return context.getSharedPreferences(group, Context.MODE_PRIVATE);
    }
}
