/*
 * Represents a 12-byte record entry that can be built for sending or parsed at an offset within a
 * list of entries. The building constructor fills data with type 15, the camera index and the
 * frame count. The parsing constructor leaves data null and fills only the int fields.
 */
package camera.protocol;

import java.util.Arrays;

public class RecordEntry2 {
    int camIndex = 0;
    byte[] data;
    int endTime = 0;
    int frameCount = 0;
    int startTime = 0;
    int type = -1;

    /**
     * Layout: type at 0, the low byte of camIndex at 2, and frameCount little-endian at 8–11; all
     * other bytes are zero.
     */
    public RecordEntry2(int camIndex2, int frameCount2) {
        this.type = 15;
        this.camIndex = camIndex2;
        this.frameCount = frameCount2;
        byte[] newData = new byte[12];
        this.data = newData;
        Arrays.fill(newData, (byte) 0);
        this.data[0] = (byte) this.type;
        this.data[2] = (byte) this.camIndex;
        byte[] intBytes = ByteUtils.intToBytesLe(this.frameCount);
        System.arraycopy(intBytes, 0, this.data, 8, intBytes.length);
    }

    public RecordEntry2(byte[] data2, int offset) {
        parse(data2, offset);
    }

    private void reset() {
        if (this.data != null) {
            Arrays.fill(this.data, (byte) 0);
        }
        this.type = -1;
        this.camIndex = 0;
        this.startTime = 0;
        this.endTime = 0;
        this.frameCount = 0;
    }

    public int getFrameCount() {
        return this.frameCount;
    }

    public byte[] getData() {
        return this.data;
    }

    public int getType() {
        return this.type;
    }

    public int getStartTime() {
        return this.startTime;
    }

    public int getEndTime() {
        return this.endTime;
    }

    public int getCamIndex() {
        return this.camIndex;
    }

    public void parse(byte[] data2, int offset) {
        // The length check covers only arrays shorter than 12 bytes, so callers must make sure
        // offset+12 fits. type and camIndex are read as signed shorts, so 0xFFFF gives -1.
        if (data2 == null || data2.length < 12) {
            reset();
            return;
        }
        this.type = ByteUtils.readShortLe(data2, offset + 0);
        this.camIndex = ByteUtils.readShortLe(data2, offset + 2);
        byte b = data2[4];
        this.startTime = ByteUtils.readShortLe(data2, offset + 6);
        int offset2 = offset + 8;
        this.endTime = ByteUtils.readIntLe(data2, offset2);
        this.frameCount = ByteUtils.readIntLe(data2, offset2);
    }
}
