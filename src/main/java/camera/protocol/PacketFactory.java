/*
 * Builds an eight-byte packet: the low byte of data, then seven zeros.
 */
package camera.protocol;

import java.util.Arrays;

public class PacketFactory {
    public static byte[] buildPacket(int data) {
        byte[] packet = new byte[8];
        Arrays.fill(packet, (byte) 0x00);
        packet[0] = (byte) data;
        return packet;
    }
}
