package camera.protocol;

import java.util.Arrays;

public class DeleteRecordCommands {

    /**
     * 16-byte request (IOCTRL 108) to delete the one recording that starts at timestamp: the first
     * 16 bytes of the range request of EventRequests (camIndex little-endian at 0, the event type
     * at 4 and the source at 5, then two zero bytes, and the start time split in GMT at 8).
     */
    public static byte[] buildDeleteRecordCmd(int camIndex, long timestamp, byte eventType, int source) {
        return Arrays.copyOf(EventRequests.buildRemoveEventRequest(camIndex, timestamp, timestamp, eventType, (byte) source), 16);
    }
}
