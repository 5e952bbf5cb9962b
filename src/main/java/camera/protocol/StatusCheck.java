/*
 * Treats a reply as successful only when it is non-null and its first byte is 1; an empty array
 * throws.
 */
package camera.protocol;

public class StatusCheck {
    public static boolean isSuccess(byte[] data) {
        return data != null && (data[0] & 0xff) == 1;
    }
}
