package camera.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * RF sensor packets. The sensor list reply (181) is a run of 32-byte records in the layout of
 * Message2.toBytes: id LE at 0, key at 4, enabled, type, subtype, channel, mode, status at 8 to
 * 13, and zero-terminated UTF-8 text from 14. A trailing part shorter than a record is ignored.
 */
public class SensorCodec {
    private static final int RECORD_SIZE = 32;

    public List<Message2> parseSensorList(byte[] data) {
        List<Message2> list = new ArrayList<>();
        for (int off = 0; off + RECORD_SIZE <= data.length; off += RECORD_SIZE) {
            byte[] key = ByteUtils.copyRange(data, off + 4, 4);
            String text = ByteUtils.readString(data, off + 14, RECORD_SIZE - 14);
            list.add(new Message2(ByteUtils.readIntLe(data, off), key, data[off + 8], data[off + 9],
                    data[off + 10], data[off + 11], data[off + 12], data[off + 13], text));
        }
        return list;
    }

    public List<Message2> parseList(byte[] data) {
        return parseSensorList(data);
    }

    public List<Message2> decode(byte[] data) {
        return parseSensorList(data);
    }

    /**
     * The pairing request (176) is 16 bytes laid out like its reply (177, Message2.parseHeader):
     * key 0 to 3, channel 4, type 5, mode 6; only the sensor type is set.
     */
    public static byte[] buildPairingRequest(byte type) {
        byte[] data = new byte[16];
        data[5] = type;
        return data;
    }
}
