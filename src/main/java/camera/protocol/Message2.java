/*
 * Holds one message record: a 4-byte session key, several flag bytes and a text, which can be
 * serialised into a 32-byte buffer. A record is either built with all fields through the full
 * constructor, or started empty and filled from a header by parseHeader. toBytes then lays out id,
 * key, the six flag bytes and the UTF-8 text. The type byte drives the alarm and video checks.
 */
package camera.protocol;

import java.nio.charset.Charset;
import java.util.Arrays;

public class Message2 {
    public byte channel;
    public byte enabled;
    public int id;
    public byte mode;
    public byte[] sessionKey;
    public byte status;
    public byte subtype;
    public String text;
    public byte type;

    public Message2() {
        this.sessionKey = new byte[4];
        reset();
    }

    /**
     * Copies the key into a new array, so later changes to the caller's array do not reach this
     * object. The caller's key must hold at least four bytes.
     */
    public Message2(int id2, byte[] sessionKey2, byte enabled2, byte type2, byte subtype2, byte channel2, byte mode2, byte status2, String text2) {
        byte[] keyCopy = new byte[4];
        this.sessionKey = keyCopy;
        System.arraycopy(sessionKey2, 0, keyCopy, 0, keyCopy.length);
        this.id = id2;
        this.enabled = enabled2;
        this.type = type2;
        this.subtype = subtype2;
        this.channel = channel2;
        this.mode = mode2;
        this.status = status2;
        this.text = text2;
    }

    private void reset() {
        Arrays.fill(this.sessionKey, (byte) 0);
        this.enabled = 0;
        this.type = 0;
        this.subtype = 0;
        this.channel = 0;
        this.mode = 0;
        this.status = 0;
        this.text = "";
    }

    public void setEnabled(boolean enabled2) {
        this.enabled = enabled2 ? (byte) 1 : 0;
    }

    /**
     * Layout: id little-endian at 0–3, key at 4–7, enabled, type, subtype, channel, mode and
     * status at 8–13, and text from 14. The argument also overwrites the stored enabled flag. The
     * text must encode to at most 18 bytes or arraycopy throws; shorter text is zero padded.
     */
    public byte[] toBytes(boolean enable) {
        byte[] data = new byte[32];
        Arrays.fill(data, (byte) 0);
        this.enabled = enable ? (byte) 1 : 0;
        System.arraycopy(ByteUtils.intToBytesLe(this.id), 0, data, 0, 4);
        System.arraycopy(this.sessionKey, 0, data, 4, this.sessionKey.length);
        data[8] = this.enabled;
        data[9] = this.type;
        data[10] = this.subtype;
        data[11] = this.channel;
        data[12] = this.mode;
        data[13] = this.status;
        byte[] textBytes = this.text.getBytes(Charset.forName("UTF-8"));
        System.arraycopy(textBytes, 0, data, 14, textBytes.length);
        return data;
    }

    public boolean isEnabled() {
        return this.enabled != 0;
    }

    /**
     * The signed byte is widened to an int, so a stored 0xFF returns -1.
     */
    public int getStatus() {
        return this.status;
    }

    /**
     * Types 16, 17 and 55 count as both alarm and video; 22 counts only as video.
     */
    public boolean isAlarmType() {
        return this.type == 16 || this.type == 17 || this.type == 55;
    }

    public boolean isVideoType() {
        return this.type == 16 || this.type == 17 || this.type == 22 || this.type == 55;
    }

    /**
     * Fills the key from bytes 0–3 and channel, type and mode from bytes 4–6. Byte 7 is returned
     * to the caller, not stored, and id, enabled, subtype, status and text keep their values. The
     * mask followed by the byte cast leaves each value unchanged.
     */
    public byte parseHeader(byte[] data) {
        System.arraycopy(data, 0, this.sessionKey, 0, 4);
        this.channel = (byte) (data[4] & 0xff);
        this.type = (byte) (data[5] & 0xff);
        this.mode = (byte) (data[6] & 0xff);
        return (byte) (data[7] & 0xff);
    }
}
