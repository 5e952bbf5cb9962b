/*
 * Decodes two 16-bit little-endian coordinates from a reply of at least 16 bytes, and falls back
 * to zeros for shorter or null input.
 */
package camera.protocol;

public class PositionPacket {
    int posX = 0;
    int posY = 0;

    private void reset() {
        this.posX = 0;
        this.posY = 0;
    }

    public int getPosX() {
        return this.posX;
    }

    public int getPosY() {
        return this.posY;
    }

    public void parse(byte[] data) {
        if (data == null || data.length < 16) {
            reset();
            return;
        }
        // Bytes 0x34, 0x12 give posX 0x1234 (4660). Values range from 0 to 65535 with no sign
        // extension, and only the first four bytes are used.
        this.posX = ((data[1] & 0xff) << 8) | (data[0] & 0xff);
        this.posY = ((data[3] & 0xff) << 8) | (data[2] & 0xff);
    }
}
