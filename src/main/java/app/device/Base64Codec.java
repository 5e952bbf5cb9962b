package app.device;

import android.util.Base64;

/**
 * Base64 text of device IDs and stored passwords, over android.util.Base64 without line breaks.
 */
public class Base64Codec {
    public static String encode(String text) {
        return encodeToString(text.getBytes());
    }

    public static String encodeToString(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(byte[] data, int offset, int length) {
        return Base64.decode(data, offset, length, Base64.DEFAULT);
    }
}
