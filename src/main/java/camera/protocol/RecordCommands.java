/*
 * Builds the two 24-byte commands for record playback and record queries. Each combines a
 * little-endian camera index, an eight-byte date from DateTimeInfo.buildDateBytes at offset 12,
 * and trailing type and channel bytes. The play command takes its date fields in GMT, while the
 * record command uses the default time zone.
 */
package camera.protocol;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

public class RecordCommands {

    /**
     * Layout: camIndex at 0–3, playCmd at 4–7, zeros at 8–11, the date at 12–19, 1 at 20, channel
     * at 21 and zeros at 22–23. Calendar months are zero-based, hence the +1, and DAY_OF_WEEK runs
     * from 1 (Sunday) to 7. Timestamp 0 gives 1970, month 1, day 1, weekday 5, 00:00:00.
     */
    public static byte[] buildPlayRecordCmd(int camIndex, int channel, int playCmd, long timestamp) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
        calendar.setTimeInMillis(timestamp);
        byte[] data = new byte[24];
        Arrays.fill(data, (byte) 0);
        System.arraycopy(ByteUtils.intToBytesLe(camIndex), 0, data, 0, 4);
        System.arraycopy(ByteUtils.intToBytesLe(playCmd), 0, data, 4, 4);
        byte[] dateBytes = DateTimeInfo.buildDateBytes(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.DAY_OF_WEEK),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND));
        System.arraycopy(dateBytes, 0, data, 12, 8);
        data[20] = (byte) 1;
        data[21] = (byte) channel;
        // Writes the command and its GMT date to standard output on every call.
        System.out.println("Ex_IOCTRLPlayRecord, playCmd=" + playCmd + ", camIndex:" + camIndex + ", DayTime_t:" + calendar.get(Calendar.YEAR) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.DAY_OF_MONTH) + " " + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE) + ":" + calendar.get(Calendar.SECOND) + ") ");
        return data;
    }

    /**
     * Layout: camIndex at 0–3, zeros at 4–8, 1 at bytes 9 and 10, zero at 11, the date at 12–19,
     * recordType at 20 and channel at 22, each cut to eight bits. The date uses the default zone,
     * so the same timestamp can give different date bytes than buildPlayRecordCmd.
     */
    public static byte[] buildRecordCmd(int camIndex, long timestamp, int recordType, int channel) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        byte[] data = new byte[24];
        Arrays.fill(data, (byte) 0);
        System.arraycopy(ByteUtils.intToBytesLe(camIndex), 0, data, 0, 4);
        data[9] = (byte) 1;
        data[10] = (byte) 1;
        data[11] = (byte) 0;
        byte[] dateBytes = DateTimeInfo.buildDateBytes(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.DAY_OF_WEEK),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND));
        System.arraycopy(dateBytes, 0, data, 12, 8);
        data[20] = (byte) recordType;
        data[21] = (byte) 0;
        data[22] = (byte) channel;
        data[23] = (byte) 0;
        return data;
    }
}
