/*
 * Wraps one streaming AudioTrack for raw PCM playback. init builds it at the platform's minimum
 * buffer size, play and stop control it, and write can boost the samples through AudioGainCtrl
 * before pushing them. release2 tears the track down. The track is a static field, so every
 * instance shares it, while the initialized flag belongs to each instance.
 */
package com.syrevio.util;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.audio.util.AudioGainCtrl;

public class AudioTrackPlayer {
	private String TAG = AudioTrackPlayer.class.getSimpleName();
	private static AudioTrack track;
	private boolean initialized;

	/**
	 * If stop throws, the method returns before release, so the track and the initialized flag
	 * stay in place.
	 */
	public synchronized void release2() {
		if (initialized) {
			if (track != null) {
				if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
					try {
						track.stop();
					} catch (IllegalStateException e) {
						e.printStackTrace();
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

	public AudioTrack getTrack() {
		return track;
	}

	public synchronized boolean init(int sampleRate, int channels, int format) {
		return init(sampleRate, channels, format, AudioManager.STREAM_SYSTEM);
	}

	public synchronized boolean init(int sampleRate, int channels, int format, int stream) {
		return init(sampleRate, channels, format, stream, -1);
	}

	/**
	 * Returns false if this instance is already initialized, if the platform rejects the rate and
	 * format, or if construction throws. A sessionId of -1 means no audio session is attached.
	 */
	public synchronized boolean init(int sampleRate, int channels, int format, int stream, int sessionId) {
		if (initialized)
			return false;

		int c = (channels == 1) ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO;
		// A format of 1 selects 16-bit PCM; any other value selects 8-bit.
		int f = (format == 1) ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;

		// generate minimal buffer for AudioTrack object
		int miniBufSize = AudioTrack.getMinBufferSize(sampleRate, c, f);
		// getMinBufferSize reports an unsupported combination with one of these negative error
		// codes instead of a size.
		if (miniBufSize == AudioTrack.ERROR_BAD_VALUE || miniBufSize == AudioTrack.ERROR)
			return false;

		try {
			if (sessionId != -1) {
				track = new AudioTrack(stream, sampleRate, c, f, miniBufSize, AudioTrack.MODE_STREAM, sessionId);
			} else {
				track = new AudioTrack(stream, sampleRate, c, f, miniBufSize, AudioTrack.MODE_STREAM);
			}

			Log.i(TAG, "Initial AudioTrack sampleRate:" + sampleRate + " channel:" + c + " audioFomat:" + f
					+ " miniBufSize:" + miniBufSize);

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return false;
		}

		initialized = true;
		return true;
	}

	public boolean isPlaying() {
		return (track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
	}

	public void write(byte[] data, int offset, int size, boolean audioAmplify, double amplifyLevelLeft,
			double amplifyLevelRight) {
		// offset and size are passed on unchecked. A null track or an out-of-range size shows up
		// as an exception that is only logged.
		if (data == null || data.length == 0)
			return;

		try {
			if (audioAmplify) {
				AudioGainCtrl.PlaybackAmplifyPcmData(data, amplifyLevelLeft, amplifyLevelRight);
			}

			track.write(data, offset, size);
		} catch (Exception e) {
			Log.e(TAG, "playAudioTrack Exception : " + e.toString());
		}
	}

	public void stop() {
		if (track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
			try {
				track.stop();
			} catch (IllegalStateException e) {
				Log.e(TAG, "release() Exception : " + e.toString());
				return;
			}
			track.flush();
		}
	}

	public void play() {
		if (track != null)
			track.play();
	}
}
