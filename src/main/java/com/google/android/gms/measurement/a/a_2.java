/*
 * Passes each call straight to the g_2 given at construction, with its arguments unchanged, and
 * keeps no state of its own.
 */
package com.google.android.gms.measurement.a;

import android.os.Bundle;

import c.b.a.b.e.e.g_2;

public class a_2 {
    private final g_2 a;

    public a_2(g_2 delegate) {
        this.a = delegate;
    }

    public void a(String origin, String name, Bundle params) {
        this.a.o(origin, name, params);
    }

    public void b(String origin, String name, Object value) {
        this.a.q(origin, name, value);
    }

    public final void c(boolean enabled) {
        this.a.A(enabled);
    }
}
