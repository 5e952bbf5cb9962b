package camera.protocol;

/**
 * The 4-byte stream head of every P2P packet: the length of what follows, 24-bit little-endian,
 * in bytes 0-2, and the stream type in byte 3.
 */
public class IpAddress {
    private final byte[] bytes = new byte[4];

    public void setBytes(byte[] data) {
        System.arraycopy(data, 0, bytes, 0, 4);
    }

    public int toInt() {
        return (bytes[0] & 0xFF) | ((bytes[1] & 0xFF) << 8) | ((bytes[2] & 0xFF) << 16);
    }

    public byte getLastByte() {
        return bytes[3];
    }
}
