/*
 * Holds a 4-byte status record of three raw bytes and an unsigned value, and writes it back as an
 * 8-byte buffer whose last four bytes are zero.
 */
package camera.protocol;

import java.util.Arrays;

public class Status {
    byte first = 0;
    byte second = 0;
    byte third = 0;

    int value = 0;

    public byte[] toBytes() {
        byte[] b = new byte[8];
        Arrays.fill(b, (byte) 0);

        b[0] = this.first;
        b[1] = this.second;
        b[2] = this.third;
        b[3] = (byte) this.value;

        return b;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * 255 is the largest value parse can produce, since it masks the byte to 0-255.
     */
    public boolean isFull() {
        return this.value == 255;
    }

    public void setValue(byte value) {
        this.value = value;
    }

    public void parse(byte[] bytes) {
        int pos = 0;
        this.first = bytes[pos++];
        this.second = bytes[pos++];
        this.third = bytes[pos++];
        this.value = bytes[pos++] & 0xFF;
    }
}
