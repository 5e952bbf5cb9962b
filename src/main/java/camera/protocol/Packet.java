/*
 * Models a 964-byte frame split into a 4-byte header and a 960-byte body. parse splits incoming
 * bytes into the two arrays, and toBytes joins them again. The accessors and setHeader use header
 * bytes 1 to 3, so byte 0 only moves from parse into toBytes.
 */
package camera.protocol;

import java.util.Arrays;

public class Packet {
    private byte[] body;
    private byte[] header;

    public Packet() {
        this.header = new byte[4];
        this.body = new byte[960];
    }

    public Packet(byte[] data) {
        this.header = new byte[4];
        this.body = new byte[960];
        parse(data);
    }

    public static byte[] newEmptyPacket() {
        byte[] packet = new byte[964];
        Arrays.fill(packet, (byte) 0);
        return packet;
    }

    /**
     * After this call getBody returns null.
     */
    private void clearBody() {
        this.body = null;
    }

    /**
     * The result is the header at 0–3 followed by the body at 4–963.
     */
    public byte[] toBytes() {
        byte[] packet = new byte[964];
        Arrays.fill(packet, (byte) 0);
        packet[1] = this.header[1];
        packet[2] = this.header[2];
        packet[3] = this.header[3];
        System.arraycopy(this.header, 0, packet, 0, this.header.length);
        System.arraycopy(this.body, 0, packet, 4, this.body.length);
        return packet;
    }

    public byte getType() {
        return this.header[1];
    }

    public byte getSubtype() {
        return this.header[2];
    }

    public byte getVariant() {
        return this.header[3];
    }

    public byte[] getBody() {
        return this.body;
    }

    public void setHeader(byte type, byte subtype, byte variant) {
        this.header[1] = type;
        this.header[2] = subtype;
        this.header[3] = variant;
    }

    public void parse(byte[] data) {
        // Null input, or input shorter than 964 bytes, clears the body instead of parsing part of
        // it. Longer input is accepted, and bytes after index 963 are ignored.
        if (data == null || data.length < 964) {
            clearBody();
            return;
        }
        System.arraycopy(data, 0, this.header, 0, this.header.length);
        System.arraycopy(data, 4, this.body, 0, this.body.length);
    }

    public void setBody(byte[] data) {
        // Copies at most 960 bytes and leaves body bytes beyond data.length unchanged. A short
        // setBody after a longer one therefore keeps the earlier tail bytes.
        System.arraycopy(data, 0, this.body, 0, data.length <= this.body.length ? data.length : this.body.length);
    }
}
