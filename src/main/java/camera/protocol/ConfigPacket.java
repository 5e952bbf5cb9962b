/*
 * Holds a small configuration record parsed from device bytes and builds the 44-byte requests that
 * set it. The constructor and reset give defaults of level 0, interval 60 and both flags false,
 * which parse later overwrites from the first bytes of a reply. The two builders read no fields
 * and change none.
 */
package camera.protocol;

import java.util.Arrays;

public class ConfigPacket {
    private boolean active;
    private byte[] data;
    private int interval;
    private int level;
    private boolean mode = false;

    public ConfigPacket() {
        this.level = 0;
        this.interval = 60;
        this.active = false;
        this.data = new byte[32];
        reset();
    }

    private void reset() {
        this.mode = false;
        this.level = 0;
        this.interval = 60;
        this.active = false;
        Arrays.fill(this.data, (byte) 1);
    }

    /**
     * Sets only bytes 0 to 2 and leaves the rest zero. Level and interval are cut to their low
     * eight bits, so an interval of 300 is sent as 44.
     */
    public byte[] buildConfig(boolean enabled, int level, int interval) {
        byte[] result = new byte[44];
        Arrays.fill(result, (byte) 0);
        result[0] = enabled ? (byte) 1 : (byte) 0;
        result[1] = (byte) (level & 255);
        result[2] = (byte) (interval & 255);
        return result;
    }

    /**
     * Writes the name in the platform default charset starting at offset 12. The name must encode
     * to at most 32 bytes, or arraycopy throws IndexOutOfBoundsException.
     */
    public byte[] buildNameConfig(boolean enabled, String str) {
        byte[] result = new byte[44];
        Arrays.fill(result, (byte) 0);
        result[0] = enabled ? (byte) 1 : (byte) 0;
        System.arraycopy(str.getBytes(), 0, result, 12, str.getBytes().length);
        return result;
    }

    /**
     * Reports the flag decoded from byte 0 by parse, not the enabled argument passed to the
     * builders.
     */
    public boolean isEnabled() {
        return this.mode;
    }

    public int getInterval() {
        return this.interval;
    }

    public int getLevel() {
        return this.level;
    }

    public boolean isActive() {
        return this.active;
    }

    /**
     * Level and interval are read as signed bytes, so 200 comes back as -56. active is true when
     * byte 12 is zero, so the reply needs at least 13 bytes.
     */
    public void parse(byte[] data2) {
        this.mode = (data2[0] & 0xff) == 1;
        this.level = data2[1];
        this.interval = data2[2];
        int value4 = data2[4] & 0xff;
        byte b = data2[5];
        byte b2 = data2[6];
        byte b3 = data2[7];
        int value8 = data2[8] & 0xff;
        byte b4 = data2[9];
        byte b5 = data2[10];
        byte b6 = data2[11];
        this.active = data2[12] == 0;
    }
}
