/*
 * Converts a 128-byte camera configuration block to and from fields. fromBytes decodes a received
 * block, the getters and setters read or change the values, and toBytes packs them back at the
 * same offsets. The two four-byte groups are handled by ChannelSettings, whose byte fields the
 * motion and gain getters read directly. A null block or one shorter than 128 bytes makes
 * fromBytes fall back to reset.
 */
package camera.protocol;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

// 128-byte configuration block.
//
// Layout:
// ├── Offset   0:     type               → getType()
// ├── Offset   1:     quality            → getQuality()
// ├── Offset   2:     frame rate         → frameRate
// ├── Offset   3:     resolution         → resolution
// ├── Offset   4:     volume             → volume
// ├── Offset   5:     channel            → getChannel()
// ├── Offsets  8-11:  gain settings      → gainSettings     ChannelSettings
// ├── Offsets 12-15:  motion settings    → motionSettings   ChannelSettings
// ├── Offsets 16-47:  name[32]           → getName()
// ├── Offsets 48-79:  password[32]       → getPassword()
// ├── Offsets 80-87:  uid                → getUid()         long
// └── Offsets 88-95:  serial             → getSerial()      long
public class CameraConfig {
    /**
     * These single-byte fields are held as int. fromBytes stores them as 0 to 255, and toBytes
     * keeps only their low eight bits.
     */
    private int type, quality, frameRate, resolution, volume, channel;
    private ChannelSettings gainSettings = new ChannelSettings();
    private ChannelSettings motionSettings = new ChannelSettings();
    private String name = "";
    private String password = "";
    private long uid;
    private long serial;

    public int getChannel() {
        return channel;
    }

    public int getQuality() {
        return quality;
    }

    /**
     * Bytes 6, 7 and 96 to 127 are never written, so they stay zero. Name and password get zero
     * padding after their text bytes, which fromBytes later strips.
     */
    public byte[] toBytes() {
        byte[] result = new byte[128];
        Arrays.fill(result, (byte) 0);
        result[0] = (byte) type;
        result[1] = (byte) quality;
        result[2] = (byte) frameRate;
        result[3] = (byte) resolution;
        result[4] = (byte) volume;
        result[5] = (byte) channel;
        // gain settings (offset 8): 4 bytes (enabled + level + area + delay)
        System.arraycopy(gainSettings.toBytes(), 0, result, 8, 4);
        System.arraycopy(motionSettings.toBytes(), 0, result, 12, 4);  // motion settings (offset 12)
        System.arraycopy(name.getBytes(), 0, result, 16, name.getBytes().length);  // name (offset 16)
        System.arraycopy(password.getBytes(), 0, result, 48, password.getBytes().length);  // password (offset 48)
        // The longs are written with ByteUtils.longToBytesLe at the same offsets that fromBytes
        // reads back with readLongLe.
        System.arraycopy(ByteUtils.longToBytesLe(uid), 0, result, 80, 8);  // uid (offset 80)
        System.arraycopy(ByteUtils.longToBytesLe(serial), 0, result, 88, 8);  // serial (offset 88)
        return result;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Masking with 0xFF turns the signed stored byte into 0 to 255. A level of 200 is held as -56
     * and returned as 200.
     */
    public int getMotionLevel() {
        return motionSettings.level & 0xFF;
    }

    public int getMotionArea() {
        return motionSettings.area & 0xFF;
    }

    public int getMotionDelay() {
        return motionSettings.delay & 0xFF;
    }

    public int getGainLevel() {
        return gainSettings.level & 0xFF;
    }

    public int getGainArea() {
        return gainSettings.area & 0xFF;
    }

    public int getGainDelay() {
        return gainSettings.delay & 0xFF;
    }

    public int getType() {
        return type;
    }

    public long getUid() {
        return uid;
    }

    public long getSerial() {
        return serial;
    }

    public CameraConfig() {
    }

    /**
     * Sets quality, frame rate, resolution and volume to 50, disables both channel groups with
     * zero values, and clears the strings and ids. Channel is left as it was.
     */
    public void reset() {
        type = 0;
        quality = 50;
        frameRate = 50;
        resolution = 50;
        volume = 50;
        gainSettings.setValues(false, 0, 0, 0);
        motionSettings.setValues(false, 0, 0, 0);
        name = "";
        password = "";
        uid = 0;
        serial = 0;
    }

    /**
     * Only an enabled byte of exactly 1 counts as on. setValues stores only 0 or 1.
     */
    public boolean isMotionEnabled() {
        return motionSettings.enabled == 1;
    }

    public boolean isGainEnabled() {
        return gainSettings.enabled == 1;
    }

    public void setChannel(int c) {
        channel = c;
    }

    public void setQuality(int q) {
        quality = q;
    }

    /**
     * At least 128 bytes are required, and any bytes past 128 are ignored. Each byte is masked
     * with 0xFF, so values read as 0 to 255.
     */
    public void fromBytes(byte[] data) {
        if (data == null || data.length < 128) {
            reset();
            return;
        }

        type = data[0] & 0xFF;
        quality = data[1] & 0xFF;
        frameRate = data[2] & 0xFF;
        resolution = data[3] & 0xFF;
        volume = data[4] & 0xFF;
        channel = data[5] & 0xFF;
        // The flag byte must equal 1 to count as enabled; any other value, such as 2, is stored as
        // disabled.
        gainSettings.setValues((data[8] & 0xFF) == 1, data[9] & 0xFF, data[10] & 0xFF, data[11] & 0xFF);
        motionSettings.setValues((data[12] & 0xFF) == 1, data[13] & 0xFF, data[14] & 0xFF, data[15] & 0xFF);

        try {
            //.replaceAll makes sure that the string only contains letters, numbers, dashes, or underscores.
            //Any other characters are removed.
            name = new String(data, 16, 32, "UTF-8").replaceAll("[^\\w-]", "");
            // Stripping also removes the zero padding, so a 32-byte field holding cam followed by
            // zeros yields cam. Spaces and dots are removed as well.
            password = new String(data, 48, 32, "UTF-8").replaceAll("[^\\w-]", "");
            uid = ByteUtils.readLongLe(data, 80);  //uid (offset 80)
            serial = ByteUtils.readLongLe(data, 88);  //serial (offset 88)
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the given object itself, so later changes the caller makes to it show up in the
     * getters and in toBytes.
     */
    public void setMotionSettings(ChannelSettings motionSettings) {
        this.motionSettings = motionSettings;
    }

    public void setGainSettings(ChannelSettings gainSettings) {
        this.gainSettings = gainSettings;
    }

    public void setType(int t) {
        type = t;
    }
}
