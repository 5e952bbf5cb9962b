/*
 * Decodes a header of three little-endian 32-bit integers (version, flags and count) starting at a
 * given offset; a null or short buffer restores the defaults 1, 0 and 0.
 */
package camera.protocol;

public class ConfigHeader {
    int version = 1;
    int flags = 0;
    int count = 0;

    private void reset() {
        this.version = 1;
        this.flags = 0;
        this.count = 0;
    }

    public int getCount() {
        return this.count;
    }

    public int getFlags() {
        return this.flags;
    }

    public int getVersion() {
        return this.version;
    }

    /**
     * The 16-byte minimum is checked against the whole array length. Each field is assembled byte
     * by byte, low byte first, so the bytes 01 00 00 00 give version 1.
     */
    public void parse(byte[] data, int pos) {
        if (data == null || data.length < 16) {
            reset();
            return;
        }
        int tmp3 = data[pos+3] & 0xFF;
        int tmp2 = data[pos+2] & 0xFF;
        int tmp1 = data[pos+1] & 0xFF;
        int tmp0 = data[pos+0] & 0xFF;
        this.version = tmp3 << 24 | tmp2 << 16 | tmp1 << 8 | tmp0;

        pos += 4;
        tmp3 = data[pos+3] & 0xFF;
        tmp2 = data[pos+2] & 0xFF;
        tmp1 = data[pos+1] & 0xFF;
        tmp0 = data[pos+0] & 0xFF;
        this.flags = tmp3 << 24 | tmp2 << 16 | tmp1 << 8 | tmp0;

        pos += 4;
        tmp3 = data[pos+3] & 0xFF;
        tmp2 = data[pos+2] & 0xFF;
        tmp1 = data[pos+1] & 0xFF;
        tmp0 = data[pos+0] & 0xFF;
        this.count = tmp3 << 24 | tmp2 << 16 | tmp1 << 8 | tmp0;
    }
}
