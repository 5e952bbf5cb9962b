/*
 * Reads two little-endian ints, start then end, from the first eight bytes of the array.
 */
package camera.protocol;

public class RangeInfo {
    int start = 0;
    int end = 0;

    public RangeInfo(byte[] bytes) {
    	int pos = 0;
        start = ByteUtils.readIntLe(bytes, pos);
        pos += 4;
        end = ByteUtils.readIntLe(bytes, pos);
    }

    public int getStart() {
        return this.start;
    }

    public int getEnd() {
        return this.end;
    }
}
