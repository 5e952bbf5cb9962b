/*
 * Stand-in for the Vitamio player library (io.vov.vitamio, not served by any registry): its
 * native decoders are replaced by Android's own MediaPlayer, which needs no set-up, so the library
 * always counts as initialized.
 */
package io.vov.vitamio;

import android.content.Context;

public final class Vitamio {
	private Vitamio() {
	}

	public static boolean isInitialized(Context context) {
		return true;
	}
}
