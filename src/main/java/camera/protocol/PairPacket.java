/*
 * Reads a signed value from byte 1 of a reply and builds an 8-byte request whose first two bytes
 * carry two values.
 */
package camera.protocol;

import java.util.Arrays;

public class PairPacket {
    public int value;

    public PairPacket(byte[] data) {
        byte byte1 = data[0];
        // Read as a signed byte, so 0xFF gives -1; the array needs at least two bytes.
        this.value = data[1];
    }

    public static PairPacket fromBytes(byte[] data) {
        return new PairPacket(data);
    }

    /**
     * Each value is cut to its low eight bits, and bytes 2 to 7 stay zero.
     */
    public static byte[] toBytes(int value1, int value2) {
        byte[] packetBuffer = new byte[8];
        Arrays.fill(packetBuffer, (byte) 0);
        packetBuffer[0] = (byte) (value1 & 255);
        packetBuffer[1] = (byte) (value2 & 255);
        return packetBuffer;
    }
}
