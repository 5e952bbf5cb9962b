/*
 * Reads a signed value from byte 0 of a reply and builds an 8-byte request with one value in byte
 * 0, cut to its low eight bits. 300 is sent as 44, and 0xFF reads back as -1.
 */
package camera.protocol;

import java.util.Arrays;

public class ValuePacket {
    public int value;

    public ValuePacket(byte[] data) {
        this.value = data[0];
    }

    public static ValuePacket fromBytes(byte[] data) {
        return new ValuePacket(data);
    }

    public static byte[] toBytes(int value) {
        byte[] packetBuffer = new byte[8];
        Arrays.fill(packetBuffer, (byte) 0);
        packetBuffer[0] = (byte) (value & 255);
        return packetBuffer;
    }
}
