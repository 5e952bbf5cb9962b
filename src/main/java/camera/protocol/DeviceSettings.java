/*
 * Holds a 16-byte block of camera picture settings, one signed byte per field, which parse fills
 * and toBytes writes back at the same offsets; bytes 7 and 15 are never read and come out as zero.
 */
package camera.protocol;

public class DeviceSettings {

    private byte mode = 0;
    private byte brightness = 0;
    private byte contrast = 0;
    private byte saturation = 0;
    private byte presetIndex = 0;
    private byte hue = 0;
    private byte sharpness = 0;
    private byte ir = 0;
    private byte wdr = 0;
    private byte flip = 0;
    private byte mirror = 0;
    private byte rotate = 0;
    private byte osd = 0;
    private byte enabled = 0;
    
    /**
     * The array must hold at least 15 bytes, since parse reads up to index 14 without a length
     * check.
     */
    public DeviceSettings(byte[] bytes){
    	parse(bytes);
    }

    public byte[] toBytes() {
        byte[] b = new byte[16];

        b[0] = this.mode;
        b[1] = this.brightness;
        b[2] = this.contrast;
        b[3] = this.saturation;
        b[4] = this.presetIndex;
        b[5] = this.hue;
        b[6] = this.sharpness;
        b[8] = this.ir;
        b[9] = this.wdr;
        b[10] = this.flip;
        b[11] = this.mirror;
        b[12] = this.rotate;
        b[13] = this.osd;
        b[14] = this.enabled;
        return b;
    }

    /**
     * The stored preset is one-based, with zero meaning none: a stored 3 gives index 2, while 0 or
     * any negative byte gives 0.
     */
    public int getPresetIndex() {
        if (this.presetIndex > 0) {
            return this.presetIndex - 1;
        }
        return 0;
    }

    /**
     * Only the exact byte 1 counts as enabled.
     */
    public boolean isEnabled() {
        return this.enabled == 1;
    }

    public void parse(byte[] bytes) {
        this.mode = bytes[0];
        this.brightness = bytes[1];
        this.contrast = bytes[2];
        this.saturation = bytes[3];
        this.presetIndex = bytes[4];
        this.hue = bytes[5];
        this.sharpness = bytes[6];
        this.ir = bytes[8];
        this.wdr = bytes[9];
        this.flip = bytes[10];
        this.mirror = bytes[11];
        this.rotate = bytes[12];
        this.osd = bytes[13];
        this.enabled = bytes[14];
    }

    public void setEnabled(boolean enabled2) {
        this.enabled = (byte) (enabled2 ? 1 : 0);
    }
}
