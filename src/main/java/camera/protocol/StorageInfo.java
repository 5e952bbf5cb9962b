/*
 * Decodes a storage device record of 56 or 88 bytes: a 16-byte name, 16-byte model, 4-byte
 * address, a skipped int, free and total space as little-endian ints in megabytes, then type and
 * state bytes. The 56-byte form adds a gateway; the 88-byte form puts the gateway at a later
 * offset and adds a 16-byte uuid. Getters turn the address bytes into dotted text and the sizes
 * into readable strings.
 */
package camera.protocol;

import java.util.Arrays;

public class StorageInfo {
	private byte[] name = new byte[16];
	private byte[] model = new byte[16];
	byte[] ipAddress = new byte[4];
	long freeSpace = 0;
    long totalSpace = 0;
    private int type = 0;
    private int state = 0;
    private byte[] gateway = new byte[4];

    private byte[] uuid = new byte[16];

    public StorageInfo() {
        reset();
    }

    public boolean isActive() {
        return this.state == 1;
    }

    // The address bytes are written out from the last one to the first one.
    public static String formatAddress(byte[] addrBytes) {
        String ip = "";
        // Example: the bytes {1, 0, 168, 192} become 192.168.0.1.
        for (int i = addrBytes.length - 1; i >= 0; i--) {
            int tmp = addrBytes[i] & 0xFF;
            ip += i >= 1 ? "" + tmp + "." : "" + tmp;
        }
        return ip;
    }

    public String getIpAddress() {
        return formatAddress(ipAddress);
    }

    public long getTotalSpace() {
        return totalSpace; // actually, in MB.
    }

    public String getTotalSpaceText() {
        // The megabyte count is scaled by 1,000,000 to bytes before formatting, so 2048 becomes
        // 2048000000.
        return totalSpace > 0 ? ByteUtils.formatByteSize((totalSpace * 1000000), true) : "0 MB";
    }

    public String getUuid() {
        return ByteUtils.decodeString(uuid);
    }

    public String getName() {
        return ByteUtils.decodeString(name);
    }

    public int getType() {
        return type;
    }

    public String getGateway() {
        return formatAddress(gateway);
    }

    public long getFreeSpace() {
        return freeSpace;
    }

    public String getFreeSpaceText() {
        return freeSpace > 0 ? ByteUtils.formatByteSize((freeSpace * 1000000), true) : "0 MB";
    }

    public String getModel() {
        return ByteUtils.decodeString(model) ;
    }

    /**
     * type, state, gateway and uuid are not cleared here.
     */
    protected void reset() {
    	Arrays.fill(this.name, (byte)0x00);
    	Arrays.fill(this.model, (byte)0x00);
    	Arrays.fill(this.ipAddress, (byte)0x00);
    	this.freeSpace = 0;
        this.totalSpace = 0;
    }

    public void parse(byte[] bytes, int pos) {
    	// Only the array length is checked; pos must leave room for the fixed fields, which span
    	// 50 bytes from pos.
    	if (bytes == null || bytes.length < 56) {
            this.reset();
            return;
        }

        System.arraycopy(bytes, pos, this.name, 0, 0x10);
        pos += 0x10;
        System.arraycopy(bytes, pos, this.model, 0, 0x10);
        pos += 0x10;
        System.arraycopy(bytes, pos, this.ipAddress, 0, 4);
        pos += 4;
        // skip 4 bytes
        int tmp3 = bytes[pos+3] & 0xFF;
        int tmp2 = bytes[pos+2] & 0xFF;
        int tmp1 = bytes[pos+1] & 0xFF;
        int tmp0 = bytes[pos+0] & 0xFF;
        
        pos += 4;
        tmp3 = bytes[pos+3] & 0xFF;
        tmp2 = bytes[pos+2] & 0xFF;
        tmp1 = bytes[pos+1] & 0xFF;
        tmp0 = bytes[pos] & 0xFF;
        // The shifted bytes are combined as an int, so a top byte of 0x80 or above gives a
        // negative value before it widens to long.
        this.freeSpace = tmp3 << 24 | tmp2 << 16 | tmp1 << 8 | tmp0;

        pos += 4;
        tmp3 = bytes[pos+3] & 0xFF;
        tmp2 = bytes[pos+2] & 0xFF;
        tmp1 = bytes[pos+1] & 0xFF;
        tmp0 = bytes[pos] & 0xFF;
        this.totalSpace = tmp3 << 24 | tmp2 << 16 | tmp1 << 8 | tmp0;

        pos += 4;
        this.type = bytes[pos++] & 0xFF;
        this.state = bytes[pos] & 0xFF;

        // For 56 bytes the gateway starts right after the state byte at offset 50; for 88 bytes
        // two more bytes are skipped, so it starts at 52 with the uuid at 56. Other lengths leave
        // gateway and uuid unchanged.
        if (bytes.length == 56) {
        	pos++;
            System.arraycopy(bytes, pos, this.gateway, 0, 4);
        } else if (bytes.length == 88) {
        	pos += 3;
            System.arraycopy(bytes, pos, this.gateway, 0, 4);
            pos += 4;
            System.arraycopy(bytes, pos, this.uuid, 0, 0x10);
        }

	}
}
