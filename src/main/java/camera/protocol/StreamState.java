/*
 * Tracks a stream selection parsed from a 4-byte reply and maps its index to a position in a fixed
 * list of three stream names. The two-argument constructor instead prepares a 4-byte outgoing
 * buffer. parse fills first, index and state but leaves the buffer as it is, and findIndex links
 * the parsed index to streamNames.
 */
package camera.protocol;

import java.util.Arrays;

public class StreamState {
    byte[] buffer;
    int first;
    int index;
    int state;
    String[] streamNames;

    public StreamState() {
        this.buffer = new byte[4];
        this.streamNames = new String[]{"30", "40", "50"};
        this.first = 0;
        this.index = 0;
        this.state = 0;
        reset();
    }

    /**
     * Buffer layout: the low eight bits of index at byte 1 and the ready flag (1 or 0) at byte 2,
     * with bytes 0 and 3 zero. The int fields stay zero.
     */
    public StreamState(int index2, boolean ready) {
        byte[] newBuffer = new byte[4];
        this.buffer = newBuffer;
        this.streamNames = new String[]{"30", "40", "50"};
        this.first = 0;
        this.index = 0;
        this.state = 0;
        Arrays.fill(newBuffer, (byte) 0);
        newBuffer[1] = (byte) (index2 & 255);
        newBuffer[2] = ready ? (byte) 1 : 0;
    }

    public static byte[] newEightByteBuffer() {
        byte[] buffer2 = new byte[8];
        Arrays.fill(buffer2, (byte) 0);
        return buffer2;
    }

    public static byte[] newFourByteBuffer() {
        byte[] buffer2 = new byte[4];
        Arrays.fill(buffer2, (byte) 0);
        return buffer2;
    }

    private void reset() {
        Arrays.fill(this.buffer, (byte) 0);
        this.first = 0;
        this.index = 0;
        this.state = 0;
    }

    public boolean isReady() {
        // Ready only when the state byte is exactly 1.
        return this.state == 1;
    }

    public byte[] getBuffer() {
        return this.buffer;
    }

    public int getFirst() {
        return this.first;
    }

    public int findIndex() {
        return indexOf(this.index);
    }

    /**
     * Compares the decimal text of event with each name and returns its position, so 40 gives 1.
     * No match also returns 0, so 30 and an unknown value give the same result.
     */
    public int indexOf(int event) {
        int i = 0;
        while (i < this.streamNames.length) {
            if (!this.streamNames[i].equals(String.valueOf(event))) {
                i++;
            } else {
                return i;
            }
        }
        return 0;
    }

    public String[] getStreamNames() {
        return this.streamNames;
    }

    public void parse(byte[] data) {
        // Null or shorter input resets all fields and zeros the buffer. Bytes 0–2 are read as
        // unsigned values.
        if (data == null || data.length < 4) {
            reset();
            return;
        }
        this.first = data[0] & 0xff;
        this.index = data[1] & 0xff;
        this.state = data[2] & 0xff;
        byte b = data[3];
    }
}
