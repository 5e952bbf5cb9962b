/*
 * Builds an 8-byte request that carries channel, mode and flags. Every constructor ends in
 * setValues, which rewrites the whole payload. applyVersion can then stamp bytes 6 and 7.
 */
package camera.protocol;

import java.util.Arrays;

public class StatusPacket {
    int channel = 0;
    int flags = 0;
    int mode = 0;
    byte[] payload = new byte[8];

    public StatusPacket(int channel) {
        setValues(channel, 0, 0);
    }

    public StatusPacket(int channel2, int mode2) {
        this.channel = channel2;
        this.mode = mode2;
        setValues(channel2, mode2, 0);
    }

    public StatusPacket(int channel2, int mode2, int flags2) {
        setValues(channel2, mode2, flags2);
    }

    /**
     * Layout: channel at 0, mode at 4 and flags at 5, each cut to eight bits, so a channel of 256
     * becomes 0. The zero fill clears bytes 6 and 7, so applyVersion must come after construction.
     */
    private void setValues(int channel2, int mode2, int flags2) {
        this.channel = channel2;
        this.mode = mode2;
        this.flags = flags2;
        Arrays.fill(this.payload, (byte) 0);
        this.payload[0] = (byte) (this.channel & 255);
        this.payload[4] = (byte) (this.mode & 255);
        this.payload[5] = (byte) (this.flags & 255);
    }

    public void applyVersion() {
        // Writes the low two bytes of 1283, little-endian, at offset 6
        System.arraycopy(ByteUtils.intToBytesLe(1283), 0, this.payload, 6, 2);
    }

    /**
     * Returns the internal array, so changes made by the caller alter the packet.
     */
    public byte[] getPayload() {
        return this.payload;
    }
}
