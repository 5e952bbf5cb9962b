package com.audio.util;

/**
 * Stand-in for the native audio gain library, which can't be had here: applies the playback gain
 * to 16-bit little-endian PCM in place, left gain to even samples, right gain to odd ones,
 * clipped to the 16-bit range.
 */
public class AudioGainCtrl {
    public static void PlaybackAmplifyPcmData(byte[] data, double left, double right) {
        for (int i = 0, n = 0; i + 1 < data.length; i += 2, n++) {
            int sample = (short) ((data[i] & 0xFF) | (data[i + 1] << 8));
            long scaled = Math.round(sample * ((n & 1) == 0 ? left : right));
            int clipped = (int) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, scaled));
            data[i] = (byte) clipped;
            data[i + 1] = (byte) (clipped >> 8);
        }
    }
}
