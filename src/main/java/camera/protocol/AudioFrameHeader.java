package camera.protocol;

/**
 * The 16-byte head of a video or audio frame: payload length (int32 LE) at 0, the payload's xor
 * key at 4, frame flags at 5 (bit 0 = key frame for video; nonzero marks a burst packet for
 * audio), two reserved bytes, and the timestamp in milliseconds (int64 LE) at 8.
 */
public class AudioFrameHeader {
    private int length = 0;
    private byte key = 0;
    private int flags = 0;
    private long timestamp = 0;

    public void parse(byte[] data, int pos) {
        length = ByteUtils.readIntLe(data, pos);
        key = data[pos + 4];
        flags = data[pos + 5] & 0xFF;
        timestamp = ByteUtils.readLongLe(data, pos + 8);
    }

    public int getLength() {
        return length;
    }

    /** The payload's xor key. */
    public byte getType() {
        return key;
    }

    public int getFlags() {
        return flags;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
