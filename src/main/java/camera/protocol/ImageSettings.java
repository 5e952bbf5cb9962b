/*
 * Keeps three image settings (level, gain and preset) as raw byte values taken from fixed value
 * tables, and converts them to and from a 6-byte block inside an 8-byte buffer. Setters take a
 * table index and store the value found there, falling back to a default when the index is out of
 * range. The index getters do the reverse lookup, falling back to a default index. The string
 * getters expose the tables for display.
 */
package camera.protocol;

import java.util.Arrays;

public class ImageSettings {
    /**
     * Fallback indexes are returned when a stored value is absent from its table; for example, a
     * level byte of 4 gives index 2.
     */
    private int levelDefaultIndex = 2;
    private int gainDefaultIndex = 0;
    private int presetDefaultIndex = 2;

    public byte level = 5;
    public byte gain = 1;
    public byte preset = 10;

    public byte reserved1 = 0;
    public byte reserved2 = 0;
    public byte reserved3 = 0;
    byte[] levelValues = new byte[]{1, 3, 5};
    byte[] gainValues = new byte[]{1, 3, 5};
    byte[] presetValues = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};

    public ImageSettings() {
        reset();
    }

    /**
     * A linear search returns the first matching position; the int value is compared with
     * sign-extended table bytes.
     */
    private int indexOf(int value, byte[] values, int defaultIndex){
        for (int i = 0; i < values.length; i++) {
            if (value == values[i]) {
                return i;
            }
        }
        return defaultIndex;
    }

    private String[] toStrings(byte[] bytes) {
        String[] a = new String[bytes.length];
        for(int i=0;i<bytes.length;i++){
            a[i] = String.valueOf(bytes[i]);
        }
        return a;
    }

    /**
     * Example: setLevel(1) stores 3, while setLevel(3) is out of range for the three-entry table
     * and stores the default 5.
     */
    private byte valueAt(int index, byte[] array, byte defaultValue){
        if(index >= 0 && index < array.length){
            return array[index];
        }
        return defaultValue;
    }

    // Copies the bytes into a scratch array; the given preset values are left as they are.
    private void copyInto(byte[] bytes, byte[] presetValues) {
        if (bytes == null) {
            return;
        }
        byte[] b = new byte[bytes.length];
        System.arraycopy(bytes, 0, b, 0, bytes.length);
    }

    public void setPresets(byte[] b) {
        copyInto(b, presetValues);
    }

    /**
     * Bytes 6 and 7 are always zero.
     */
    public byte[] toBytes() {
        byte[] b = new byte[8];
        Arrays.fill(b, (byte) 0);

        b[0] = this.level;
        b[1] = this.gain;
        b[2] = this.preset;

        b[3] = this.reserved1;
        b[4] = this.reserved2;
        b[5] = this.reserved3;

        return b;
    }

    public String[] getLevelValues() {
        return toStrings(this.levelValues);
    }

    public String[] getGainValues() {
        return toStrings(this.gainValues);
    }

    public String[] getPresetValues() {
        return toStrings(this.presetValues);
    }

    public int getLevel() {
        return level;
    }

    public int getLevelIndex() {
        return indexOf(this.level, this.levelValues, this.levelDefaultIndex);
    }

    public int getGain() {
        return gain;
    }

    public int getGainIndex() {
        return indexOf(this.gain, this.gainValues, this.gainDefaultIndex);
    }

    public int getPresetIndex() {
        return indexOf(this.preset, this.presetValues, this.presetDefaultIndex);
    }

    public void reset() {
        this.level = 5;
        this.gain = 1;
        this.preset = 10;
        this.reserved1 = 0;
        this.reserved2 = 0;
        this.reserved3 = 0;
    }

    /**
     * The array needs at least six bytes; no length check is made.
     */
    public void parse(byte[] bytes) {
        this.level = bytes[0];
        this.gain = bytes[1];
        this.preset = bytes[2];
        this.reserved1 = bytes[3];
        this.reserved2 = bytes[4];
        this.reserved3 = bytes[5];
    }

    public void setLevel(int value) {
        this.level = valueAt(value, this.levelValues, (byte) 5);
    }

    public void setGain(int value) {
        this.gain = valueAt(value, this.gainValues, (byte) 1);
    }

    public void setPreset(int value) {
        this.preset = valueAt(value, this.presetValues, (byte) 10);
    }
}
