/*
 * Encodes an empty record and a filled one with Message2.toBytes, packs them into a buffer
 * followed by a 10-byte tail, and checks that parseSensorList reads back exactly the two whole
 * 32-byte records and their fields.
 */
package camera.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class SensorCodecTest {

    @Test
    public void parsesEachWholeRecordOfTheSensorList() {
        Message2 pir = new Message2(3, new byte[]{1, 2, 3, 4}, (byte) 1, (byte) 16, (byte) 0, (byte) 2, (byte) 0, (byte) 3, "Front door");
        Message2 empty = new Message2();
        // 2 × 32 + 10 = 74 bytes; the 10 trailing bytes are too few for a third record.
        byte[] data = new byte[32 * 2 + 10]; // a short tail is no record
        System.arraycopy(empty.toBytes(false), 0, data, 0, 32);
        System.arraycopy(pir.toBytes(true), 0, data, 32, 32);

        List<Message2> list = new SensorCodec().parseSensorList(data);

        assertEquals(2, list.size());
        // The default record reads back as not enabled, while the filled one keeps its id, key,
        // type, channel, status and name.
        assertEquals(false, list.get(0).isEnabled());
        Message2 read = list.get(1);
        assertEquals(3, read.id);
        assertArrayEquals(new byte[]{1, 2, 3, 4}, read.sessionKey);
        assertEquals(true, read.isEnabled());
        assertEquals(16, read.type);
        assertEquals(2, read.channel);
        assertEquals(3, read.getStatus());
        assertEquals("Front door", read.text);
    }
}
