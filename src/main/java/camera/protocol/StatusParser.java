/*
 * Keeps byte 0 of the latest valid reply as an unsigned status.
 */
package camera.protocol;

public class StatusParser {
    int status = 0;

    public int getStatus() {
        return status;
    }

    public void parseStatus(byte[] data) {
        // Null input or fewer than eight bytes leaves status unchanged.
        if (data == null || data.length < 8)
            return;

        status = data[0] & 0xFF;
        byte zero = data[7];
    }
}
