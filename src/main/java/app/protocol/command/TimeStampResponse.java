package app.protocol.command;

import camera.protocol.ByteUtils;

/**
 * Time-stamp overlay record (reply 115, and the values kept by DeviceSettings).
 *
 * Layout:
 * ├── Offset 0:    enabled (1 = on)
 * ├── Offset 1:    position
 * ├── Offset 2:    board colour
 * ├── Offset 3:    font colour index
 * ├── Offset 4:    OSD format
 * ├── Offset 5-7:  reserved
 * └── Offset 8-:   OSD text, zero terminated
 */
public class TimeStampResponse {
    private boolean enabled;
    private int position, colorBoard, fontIndex, osdFormat;
    private String osdText = "";

    public TimeStampResponse() {
    }

    public TimeStampResponse(boolean enabled, int position, int colorBoard, int fontIndex, int osdFormat) {
        this.enabled = enabled;
        this.position = position;
        this.colorBoard = colorBoard;
        this.fontIndex = fontIndex;
        this.osdFormat = osdFormat;
    }

    /** Needs at least 8 bytes. */
    public void decode(byte[] data) {
        enabled = data[0] == 1;
        position = data[1] & 0xff;
        colorBoard = data[2] & 0xff;
        fontIndex = data[3] & 0xff;
        osdFormat = data[4] & 0xff;
        osdText = data.length > 8 ? ByteUtils.readString(data, 8, data.length - 8) : "";
    }

    public boolean isEnabled() { return enabled; }
    public int getPosition() { return position; }
    public int getColorBoard() { return colorBoard; }
    public int getFontIndex() { return fontIndex; }
    public int getOsdFormat() { return osdFormat; }
    public String getOsdText() { return osdText; }
}
