/*
 * Process-wide singleton that reads a stored Google sign-in account from the
 * "com.google.android.gms.signin" preferences file. A static lock guards creation of the single
 * instance, and an instance lock guards each preference read. b first reads the default account
 * id, then reads the JSON stored under a key built from that id.
 */
package com.google.android.gms.auth.api.signin.a;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

import org.json.JSONException;

public class a_2 {
    private static final Lock c = new ReentrantLock();
    @GuardedBy(value="sLk")
    private static a_2 d;
    private final Lock a = new ReentrantLock();
    @GuardedBy(value="mLk")
    private final SharedPreferences b;

    private a_2(Context context) {
        this.b = context.getSharedPreferences("com.google.android.gms.signin", 0);
    }

    /**
     * Only the first caller's context is used, and it is reduced to the application context so the
     * singleton keeps no activity alive.
     */
    public static a_2 a(Context context) {
        Preconditions.checkNotNull(context);
        Lock lock = c;
        lock.lock();
        try {
            if (d == null) {
                d = new a_2(context.getApplicationContext());
            }

            return d;
        }
        finally {
            lock.unlock();
        }
    }

    @Nullable
    public GoogleSignInAccount b() {
        // Gives null when no default id is stored, when no entry exists for that id, or when the
        // stored JSON fails to parse.
        return this.d(this.e("defaultGoogleSignInAccount"));
    }

    private static String c(String prefix, String suffix) {
        // String.valueOf lets a null part appear as "null" instead of throwing.
        // c("googleSignInAccount", "123") gives "googleSignInAccount:123".
        StringBuilder stringBuilder = new StringBuilder(String.valueOf(prefix).length() + 1 + String.valueOf(suffix).length());
        stringBuilder.append(prefix);
        stringBuilder.append(":");
        stringBuilder.append(suffix);
        return stringBuilder.toString();
    }

    @Nullable
    private final GoogleSignInAccount d(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        if ((value = this.e(a_2.c("googleSignInAccount", value))) != null) {
            try {
                return GoogleSignInAccount.y(value);
            }
            catch (JSONException e) {
                // A parse failure returns null instead of throwing.
                return null;
            }
        }
        return null;
    }

    @Nullable
    private final String e(String key) {
        Lock lock = this.a;
        lock.lock();
        try {
            key = this.b.getString(key, null);
            return key;
        }
        finally {
            lock.unlock();
        }
    }
}
