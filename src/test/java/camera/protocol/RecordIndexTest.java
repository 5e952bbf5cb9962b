/*
 * Builds a slot reply by hand and checks how RecordIndex.parse reads it. The reply has a 4-byte
 * header, then 36-byte slots of index, recorded flag, duration and a UTF-8 name from offset 4. The
 * tests check that names and positions count only recorded slots, and that unlock channels map to
 * those positions. They also check that a cut-off slot at the end is dropped.
 */
package camera.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class RecordIndexTest {

    /** A 261 reply: tone 3, slots 1 (recorded, 2 s), 2 (empty), 4 (recorded, 5 s). */
    private static byte[] reply() {
        // 4 + 3 × 36 = 112 bytes: byte 0 is the slot count and byte 1 the tone.
        byte[] data = new byte[4 + 3 * 36];
        data[0] = 3;
        data[1] = 3;
        slot(data, 0, 1, true, 2, "Gate");
        slot(data, 1, 2, false, 1, "");
        slot(data, 2, 4, true, 5, "Back door");
        return data;
    }

    private static void slot(byte[] data, int i, int index, boolean recorded, int duration, String name) {
        int off = 4 + i * 36;
        data[off] = (byte) index;
        data[off + 1] = (byte) (recorded ? 1 : 0);
        data[off + 2] = (byte) duration;
        byte[] b = name.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(b, 0, data, off + 4, b.length);
    }

    @Test
    public void listsOnlyRecordedDevicesByPosition() {
        RecordIndex list = RecordIndex.parse(reply());

        // getCount counts all three slots; the positions used by the other getters count only the
        // two recorded ones.
        assertEquals(3, list.getCount());
        assertEquals(2, list.countRecorded());
        assertArrayEquals(new String[]{"Gate", "Back door"}, list.getNames());
        assertEquals("Back door", list.getName(1));
        // Position 1 among the recorded slots is the slot with index 4.
        assertEquals(4, list.getIndex(1));
    }

    @Test
    public void unlockChannelMapsToItsDeviceOrToNone() {
        RecordIndex list = RecordIndex.parse(reply());

        assertEquals(1, list.getUnlockPosition(4));
        assertEquals(5, list.getDuration(4));
        assertEquals(4, list.findUnlockChannel(4));
        // slot 2 holds no device, so a saved unlock on it is dropped
        assertEquals(-1, list.findUnlockChannel(2));
        // -1 for no channel gives position -1 instead of failing.
        assertEquals(-1, list.getUnlockPosition(-1));
    }

    @Test
    public void shortReplyKeepsTheWholeSlotsOnly() {
        byte[] data = reply();
        // Cutting 10 bytes leaves 102; the third slot needs bytes 76 to 111, so it is incomplete
        // and only "Gate" is left recorded.
        byte[] cut = new byte[data.length - 10];
        System.arraycopy(data, 0, cut, 0, cut.length);

        assertEquals(1, RecordIndex.parse(cut).countRecorded());
    }
}
