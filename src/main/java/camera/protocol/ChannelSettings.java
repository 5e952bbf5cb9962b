/*
 * Holds one four-byte settings group for CameraConfig. toBytes writes it in enabled, level, area,
 * delay order, which CameraConfig copies to offset 8 or 12.
 */
package camera.protocol;

/**
 * Channel settings, 4 bytes.
 *
 * Layout:
 * ├── Offset 0:  enabled flag
 * ├── Offset 1:  level
 * ├── Offset 2:  area
 * └── Offset 3:  delay
 */
public class ChannelSettings {
    public byte enabled;
    public byte level;
    public byte area;
    public byte delay;

    public ChannelSettings() {
        enabled = 0;
        level = 0;
        area = 0;
        delay = 0;
    }

    public ChannelSettings(boolean e, int l, int a, int d) {
        setValues(e, l, a, d);
    }

    public byte[] toBytes() {
        byte[] result = new byte[4];
        result[0] = enabled;
        result[1] = level;
        result[2] = area;
        result[3] = delay;
        return result;
    }

    public void setValues(boolean e, int l, int a, int d) {
        enabled = e ? (byte) 1 : (byte) 0;
        // The casts keep only the low eight bits, so 300 is stored as 44.
        level = (byte) l;
        area = (byte) a;
        delay = (byte) d;
    }
}
