package camera.protocol;

/**
 * Position reply with a 32-bit little-endian X at the given offset; the motion mask has 25 bits,
 * so it does not fit PositionPacket's 16-bit X.
 */
public class PtzPosition {
    private int x = 0;

    /** Fewer than four bytes after offset leave X at 0. */
    public void parse(byte[] data, int offset) {
        x = (data == null || data.length < offset + 4) ? 0 : ByteUtils.readIntLe(data, offset);
    }

    public int getX() {
        return x;
    }
}
