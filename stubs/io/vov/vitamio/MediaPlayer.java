/*
 * Stand-in for Vitamio's player (io.vov.vitamio, not served by any registry): the stand-in
 * VideoView plays with android.media.MediaPlayer; this class only carries Vitamio's listener
 * types, which the screen implements.
 */
package io.vov.vitamio;

public class MediaPlayer {
	public interface OnPreparedListener {
		void onPrepared(MediaPlayer mp);
	}

	public interface OnCompletionListener {
		void onCompletion(MediaPlayer mp);
	}
}
