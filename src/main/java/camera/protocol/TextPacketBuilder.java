/*
 * Builds a 40-byte packet with a one-byte code at offset 0 and text from offset 8 in the platform
 * default charset. The text is cut to 32 bytes so it always fits, though the cut may split a
 * multibyte character.
 */
package camera.protocol;

import java.util.Arrays;

public class TextPacketBuilder {
    public static byte[] buildPacket(int i, String str) {
        byte[] data = new byte[40];
        Arrays.fill(data, (byte) 0);
        data[0] = (byte) (i & 255);
        byte[] text = str.getBytes();
        System.arraycopy(text, 0, data, 8, Math.min(text.length, data.length - 8));
        return data;
    }
}
