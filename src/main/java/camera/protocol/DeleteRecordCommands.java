package camera.protocol;

import java.util.Calendar;
import java.util.TimeZone;

public class DeleteRecordCommands {

    /**
     * 16-byte request (IOCTRL 108) to delete the one recording that starts at timestamp: camIndex
     * little-endian at 0, the event type at 4 and the source at 5, then two zero bytes, and the
     * start time split in GMT at 8, laid out like the range request of EventRequests.
     */
    public static byte[] buildDeleteRecordCmd(int camIndex, long timestamp, byte eventType, int source) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
        calendar.setTimeInMillis(timestamp);
        byte[] data = new byte[16];
        System.arraycopy(ByteUtils.intToBytesLe(camIndex), 0, data, 0, 4);
        data[4] = eventType;
        data[5] = (byte) source;
        byte[] dateBytes = DateTimeInfo.buildDateBytes(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.DAY_OF_WEEK),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND));
        System.arraycopy(dateBytes, 0, data, 8, 8);
        return data;
    }
}
