package camera.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * The Optex door-chime info reply (261): byte 0 is the chime tone (one-based), byte 1 the number of
 * DI slots that follow from byte 4. Each slot is 36 bytes: DI index, recorded flag (non-zero when
 * a DI is paired), unlock duration (one-based), a spare byte, and a zero-terminated UTF-8 name of up
 * to 32 bytes. List positions count recorded slots only, in reply order.
 */
public class RecordIndex {
    private static final int HEADER_SIZE = 4;
    private static final int SLOT_SIZE = 36;

    private int tone;
    private final List<int[]> slots = new ArrayList<>(); // index, duration
    private final List<String> names = new ArrayList<>();

    public static RecordIndex parse(byte[] data) {
        RecordIndex result = new RecordIndex();
        result.tone = data[0] & 0xff;
        int count = data[1] & 0xff;
        for (int i = 0; i < count && HEADER_SIZE + (i + 1) * SLOT_SIZE <= data.length; i++) {
            int off = HEADER_SIZE + i * SLOT_SIZE;
            if (data[off + 1] == 0) {
                continue;
            }
            result.slots.add(new int[]{data[off] & 0xff, data[off + 2] & 0xff});
            result.names.add(ByteUtils.readString(data, off + 4, SLOT_SIZE - 4));
        }
        return result;
    }

    /** The chime tone. */
    public int getCount() {
        return tone;
    }

    public int countRecorded() {
        return slots.size();
    }

    public String[] getNames() {
        return names.toArray(new String[0]);
    }

    public String getName(int position) {
        return names.get(position);
    }

    public int getIndex(int position) {
        return slots.get(position)[0];
    }

    /** The list position of the DI with this index, or -1. */
    public int getUnlockPosition(int index) {
        for (int i = 0; i < slots.size(); i++) {
            if (slots.get(i)[0] == index) {
                return i;
            }
        }
        return -1;
    }

    /** The unlock duration of the DI with this index; 1 when no recorded DI has it. */
    public int getDuration(int index) {
        int position = getUnlockPosition(index);
        return position < 0 ? 1 : slots.get(position)[1];
    }

    /** The saved unlock channel when a recorded DI still has it, else -1. */
    public int findUnlockChannel(int channel) {
        return getUnlockPosition(channel) < 0 ? -1 : channel;
    }
}
