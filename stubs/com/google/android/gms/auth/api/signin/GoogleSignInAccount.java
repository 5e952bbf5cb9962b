/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount (Google sign-in, which is
 * not rebuilt here). It only holds the account JSON that the sign-in store (gms auth a_2) reads
 * back from its preferences; y is the name the store calls.
 */
package com.google.android.gms.auth.api.signin;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSignInAccount {
    private final JSONObject json;

    private GoogleSignInAccount(JSONObject json) {
        this.json = json;
    }

    /** Parses the stored account; malformed text throws JSONException. */
    public static GoogleSignInAccount y(String value) throws JSONException {
        return new GoogleSignInAccount(new JSONObject(value));
    }
}
