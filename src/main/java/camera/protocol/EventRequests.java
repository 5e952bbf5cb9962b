/*
 * Builds a 24-byte request to remove events between two epoch-millisecond times, logging both
 * times in GMT and encoding each with DateTimeInfo.buildDateBytes.
 */
package camera.protocol;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

public class EventRequests {
	/**
	 * Layout: bytes 0-3 hold the request id little-endian, 4 the event type, 5 the source, 6-7
	 * zero padding, 8-15 the start date and 16-23 the end date.
	 */
	public static byte[] buildRemoveEventRequest(int requestId, long startTime, long endTime, byte eventType, byte source) {
	    Calendar sCal = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
	    Calendar eCal = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
	
	    sCal.setTimeInMillis(startTime);
	    eCal.setTimeInMillis(endTime);
	
	    // The Calendar field numbers are YEAR 1, MONTH 2, DAY_OF_MONTH 5, HOUR_OF_DAY 11, MINUTE
	    // 12 and SECOND 13; MONTH is zero-based, hence the +1, and field 7 passed below is
	    // DAY_OF_WEEK.
	    System.out.println("RemoveEventListReq " + requestId + " from " + sCal.get(1) + "/" + (sCal.get(2) + 1) + "/" + sCal.get(5) + " " + sCal.get(11) + ":" + sCal.get(12) + ":" + sCal.get(13));
	    System.out.println("       to   " + eCal.get(1) + "/" + (eCal.get(2) + 1) + "/" + eCal.get(5) + " " + eCal.get(11) + ":" + eCal.get(12) + ":" + eCal.get(13));
	
	    byte[] bytes = new byte[24];
	    Arrays.fill(bytes, (byte) 0x0);

	    byte[] req = ByteUtils.intToBytesLe(requestId);
	    System.arraycopy(req, 0, bytes, 0, 4);
	
	    int pos = 4;
	
	    bytes[pos++] = eventType;
	    bytes[pos++] = source;
	
	    pos += 2;
	
	    byte[] buff8 = DateTimeInfo.buildDateBytes(sCal.get(1), sCal.get(2)+1, sCal.get(5), sCal.get(7), sCal.get(11), sCal.get(12), sCal.get(13));
	    System.arraycopy(buff8, 0, bytes, pos, 8);
	    pos += 8;
	
	    buff8 = DateTimeInfo.buildDateBytes(eCal.get(1), 1 + eCal.get(2), eCal.get(5), eCal.get(7), eCal.get(11), eCal.get(12), eCal.get(13));
	    System.arraycopy(buff8, 0, bytes, pos, 8);
	    return bytes;
	}
}
