package camera.protocol;

/**
 * Dialog message: a 32-byte text buffer followed by mode, level, index
 * and one reserved byte, 36 bytes in total.
 *
 * Layout:
 * ├── Offset  0- 31: buffer[32]
 * ├── Offset 32:     mode
 * ├── Offset 33:     level
 * ├── Offset 34:     index
 * └── Offset 35:     reserved
 */
public class MessageDialog {

    public byte[] buffer;       // byte offset  0- 31
    public byte mode;           // byte offset  32
    public byte level;          // byte offset  33
    public byte index;          // byte offset  34
                                // reserved     — byte offset  35

    public MessageDialog(byte[] data, byte mode, byte level, byte index, byte reserved) {
        // Always 32 bytes; data may be at most 32 bytes long, and shorter data leaves the tail
        // zero.
        buffer = new byte[32];
        System.arraycopy(data, 0, buffer, 0, data.length);
        this.mode = mode;
        this.level = level;
        this.index = index;
    }

    public static int size() {
        return 36;
    } //32 + 4 = 36

    /**
     * Returns the null-terminated string starting at the given index.
     */
    public String readString(int offset) {
        String result = "";
        if (offset < 0) return result;
        // Stops at the first zero byte or at byte 32, so unterminated text still ends; offsets
        // past the end return empty.
        while (offset < buffer.length && buffer[offset] != 0) {
            result += (char) buffer[offset];
            offset += 1;
        }
        return result;
    }
}
