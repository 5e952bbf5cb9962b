/*
 * Parses a binary listing into MessageDialog entries and remembers the last entry whose type byte
 * is 1 to 5. All parsing happens in the constructor. With fewer than 40 bytes, or a count of zero
 * or less, the list stays empty, hasMatch is false, the name is empty and the type is -1.
 */
package app.device;

import camera.protocol.ByteUtils;
import camera.protocol.MessageDialog;

import java.util.ArrayList;
import java.util.Arrays;

public class FileIndex {
    private ArrayList<MessageDialog> entries = new ArrayList();
    private boolean found = false;
    private String matchName = "";
    private int matchType = -1;

    public FileIndex(byte[] bytes) {
        parseEntries(bytes);
    }

    private void parseEntries(byte[] bytes) {
        int count = bytes.length >= 4 ? ByteUtils.readIntLe(bytes, 0) : 0;
        if (count > 0 && bytes.length >= 40) {
            int entrySize = MessageDialog.size();
            for (int i = 0; i < count; i += 1) {
                byte[] nameBytes = new byte[32];
                Arrays.fill(nameBytes, (byte) 0);
                // Entries follow a 4-byte count: a 31-byte name, then attribute bytes at 32..35
                long entryOffset = ((long) i * entrySize) + 4;
                // An overstated count just stops at the first entry that does not fit, keeping the
                // entries parsed so far.
                if (entryOffset + 36 > bytes.length) {
                    break;
                }
                int offset = (int) entryOffset;
                // Byte 31 of the name buffer stays 0, ending the string.
                System.arraycopy(bytes, offset, nameBytes, 0, 31);

                byte firstAttr = bytes[offset + 32];
                byte secondAttr = bytes[offset + 33];
                byte thirdAttr = bytes[offset + 34];
                byte entryType = bytes[offset + 35];
                entries.add(new MessageDialog(nameBytes, firstAttr, secondAttr, thirdAttr, entryType));
                String entryName = ByteUtils.decodeString(nameBytes);
                // The byte is signed, so values of 128 and up never match, and later matches
                // overwrite earlier ones.
                if (entryType > 0 && entryType < 6) {
                    this.found = true;
                    matchName = entryName;
                    matchType = entryType;
                }
            }
        }
    }

    public String getMatchName() {
        return this.matchName;
    }

    public int getMatchType() {
        return this.matchType;
    }

    public ArrayList<MessageDialog> getEntries() {
        return this.entries;
    }

    public boolean hasMatch() {
        return this.found;
    }
}
