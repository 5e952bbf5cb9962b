package camera.protocol;

/**
 * The 16-byte IOCTRL head: command type (u16 LE) at 0, payload length (u16 LE) at 2 and the
 * payload's xor key at 4; the rest is reserved.
 */
public class CommandHeader {
    private int type = 0;
    private int length = 0;
    private byte key = 0;

    public void parse(byte[] data, int pos) {
        type = (data[pos] & 0xFF) | ((data[pos + 1] & 0xFF) << 8);
        length = (data[pos + 2] & 0xFF) | ((data[pos + 3] & 0xFF) << 8);
        key = data[pos + 4];
    }

    /** The command type. */
    public int b() {
        return type;
    }

    /** The payload length. */
    public int getPort() {
        return length;
    }

    /** The payload's xor key. */
    public byte getFlags() {
        return key;
    }
}
