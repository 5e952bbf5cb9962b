/*
 * Holds a device timestamp as separate calendar fields and converts it to and from two wire
 * layouts, epoch milliseconds and display text. The constructor reads the eight-byte layout that
 * buildDateBytes writes: little-endian year, then month, day, weekday, hour, minute and second.
 * format and isInPast both go through toMillis, which chooses GMT or the default time zone.
 */
package camera.protocol;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeInfo {
    public short year;
    public byte month;
    public byte day;
    public byte hour;
    public byte minute;
    public byte second;

    /**
     * Needs at least eight bytes. Each single-byte field is signed, so stored values above 127
     * read back as negative.
     */
    public DateTimeInfo(byte[] data) {
        this.year = ByteUtils.readShortLe(data, 0);
        this.month = data[2];
        this.day = data[3];
        byte weekDay = data[4]; // read but not stored
        this.hour = data[5];
        this.minute = data[6];
        this.second = data[7];
    }

    // ===== BYTE BUILDERS =====

    public static byte[] buildDateBytes(int year, int month, int day, int weekday, int hour, int minute, int second) {
        // The year is cut to 16 bits and written low byte first, so 2000 (0x07D0) becomes D0 07;
        // every other field is cut to one byte.
        byte[] result = new byte[8];
        byte[] yearBytes = ByteUtils.shortToBytesLe((short) year);
        System.arraycopy(yearBytes, 0, result, 0, 2);
        result[2] = (byte) month;
        result[3] = (byte) day;
        result[4] = (byte) weekday;
        result[5] = (byte) hour;
        result[6] = (byte) minute;
        result[7] = (byte) second;
        return result;
    }

    public static byte[] buildCompactDateBytes(int year, int month, int day, int hour, int minute, int second) {
        // Seven bytes with no weekday slot. The year is split low byte first, as in the eight-byte
        // layout.
        return new byte[]{(byte) (year & 255), (byte) ((year >> 8) & 255), (byte) month, (byte) day, (byte) hour, (byte) minute, (byte) second};
    }

    // ===== DISPLAY =====

    public String format(boolean useUtc) {
        // toMillis reads the fields in GMT or in the default zone, but the text is always printed
        // in the default zone. With useUtc true, the shown time therefore moves by the local
        // offset.
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.setTimeInMillis(toMillis(useUtc));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        format.setTimeZone(TimeZone.getDefault());
        return format.format(calendar.getTime());
    }

    public long toMillis(boolean useUtc) {
        Calendar calendar;
        if (useUtc) {
            calendar = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
        } else {
            calendar = Calendar.getInstance();
        }
        // Calendar.set does not clear the millisecond field taken from the current time, so
        // results can differ by up to 999 ms between calls.
        calendar.set(this.year, this.month, this.day, this.hour, this.minute, this.second);
        return calendar.getTimeInMillis();
    }

    // ===== COMPARISON =====

    public boolean isInPast() {
        // Reads the fields in the default zone before comparing them with the current time.
        return toMillis(false) < Calendar.getInstance().getTimeInMillis();
    }
}
