/*
 * Releases an AudioTrack under a private lock, stopping and flushing it first if it is playing;
 * the initialized flag turns repeated calls into no-ops.
 */
package com.syrevio.util;

import android.media.AudioTrack;

public class SafeAudioTrack {
	private AudioTrack track;
	private final Object lock;
	private boolean initialized;

	public SafeAudioTrack() {
		track = null;
		lock = new Object();
		initialized = false;
	}

	public void release() {
		synchronized (lock) {
			if (initialized) {
				if (track != null) {
					if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
						try {
							track.stop();
						} catch (IllegalStateException e) {
							e.printStackTrace();
							// A failed stop returns early and leaves the track unreleased.
							return;
						}
						track.flush();
					}
					track.release();
					track = null;
				}
				initialized = false;
			}
		}
	}
}
