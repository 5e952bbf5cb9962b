/*
 * Static helpers that convert between Java numbers, strings and the raw byte arrays used in this
 * package, in both big-endian and little-endian order, plus formatters for hex dumps, dotted IPv4
 * text and byte sizes. The readers take an array and an offset and assume enough bytes follow it,
 * while the writers return new arrays. intToIp reuses the big-endian int writer, and decodeString
 * reuses readString.
 */
package camera.protocol;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class ByteUtils {
    /**
     * Renders the first four bytes as unsigned decimal octets joined by dots. A null array gives
     * the text "null", and fewer than four bytes throws ArrayIndexOutOfBoundsException.
     */
    private static String formatIpBytes(byte[] data) {
        if (data == null) {
            return "null";
        }
        return String.valueOf(data[0] & 0xff) + "." + (data[1] & 0xff) + "." + (data[2] & 0xff) + "." + (data[3] & 0xff);
    }

    /**
     * Always returns a new array of the requested length. When the source lacks start+length bytes
     * nothing is copied, so the result stays all zeros rather than partly filled.
     */
    public static byte[] copyRange(byte[] data, int start, int length) {
        byte[] result = new byte[length];
        if (data.length >= start + length) {
            System.arraycopy(data, start, result, 0, length);
        }
        return result;
    }

    /**
     * Uses signed base-16 text, so 255 gives "0xFF" but -1 gives "0x-1".
     */
    public static String formatHex(int value) {
        return "0x" + Integer.toString(value, 16).toUpperCase();
    }

    static String formatIp(byte[] data) {
        return formatIpBytes(data);
    }

    /**
     * Each byte becomes two lowercase hex digits followed by a space, so {0x0A, -1} yields "0a ff
     * " with a trailing space; Formatter prints a negative Byte as its unsigned value.
     */
    public static String toHexSpaced(byte[] data) {
        StringBuilder result = new StringBuilder(data.length * 2);
        for (byte b : data) {
            result.append(String.format("%02x", new Object[]{Byte.valueOf(b)}));
            result.append(" ");
        }
        return result.toString();
    }

    /**
     * Emits uppercase hex pairs, each followed by a space, and stops after maxBytes bytes. With
     * three bytes and maxBytes 2, count becomes 1 after the first byte; after the second, count+1
     * equals 2, so the method returns two pairs. A maxBytes of 1 or less still emits one byte, and
     * empty input gives "".
     */
    public static String toHexLimited(byte[] data, int maxBytes) {
        if (data == null) {
            return null;
        }
        StringBuilder hex = new StringBuilder(data.length * 2);
        int count = 0;
        for (byte b : data) {
            hex.append("0123456789ABCDEF".charAt((b & 240) >> 4));
            hex.append("0123456789ABCDEF".charAt(b & 15));
            hex.append(" ");
            if (count + 1 < maxBytes) {
                count++;
            } else {
                return hex.toString();
            }
        }
        return hex.toString();
    }

    public static String intToIp(int value) {
        return formatIpBytes(intToBytesBe(value));
    }

    /**
     * Picks the largest power of the divisor that does not exceed size. For binary 1536,
     * log(1536)/log(1024) is about 1.06, so the exponent is 1, the unit is "Ki" and the result is
     * "1.5 KiB"; SI 1500 gives "1.5 kB". Locale.US keeps the decimal point a dot.
     */
    public static String formatByteSize(long size, boolean useSi) {
        int divisor = useSi ? 1000 : 1024;
        if (size < ((long) divisor)) {
            return size + " B";
        }
        double value = (double) size;
        int exponent = (int) (Math.log(value) / Math.log((double) divisor));
        String unit = (useSi ? "kMGTPE" : "KMGTPE").charAt(exponent - 1) + (useSi ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", new Object[]{Double.valueOf(value / Math.pow((double) divisor, (double) exponent)), unit});
    }

    /**
     * Decodes only lengths 1, 2 and 4, treating each byte as unsigned; any other length, including
     * empty, returns 0. {0x12, 0x34} gives 0x1234 (4660), and a four-byte value with the top bit
     * set gives a negative int.
     */
    public static int bytesToIntBe(byte[] data) {
        if (data.length == 1) {
            return data[0] & 0xff;
        }
        if (data.length == 2) {
            return ((data[0] & 0xff) << 8) | (data[1] & 0xff);
        }
        if (data.length == 4) {
            return ((data[0] & 0xff) << 24) | ((data[1] & 0xff) << 16) | ((data[2] & 0xff) << 8) | (data[3] & 0xff);
        }
        return 0;
    }

    /**
     * Uses the same length rule as bytesToIntBe, but the first byte is least significant, so
     * {0x34, 0x12} gives 0x1234.
     */
    public static int bytesToIntLe(byte[] data) {
        if (data.length == 1) {
            return data[0] & 0xff;
        }
        if (data.length == 2) {
            return (data[0] & 0xff) | ((data[1] & 0xff) << 8);
        }
        if (data.length == 4) {
            return (data[0] & 0xff) | ((data[1] & 0xff) << 8) | ((data[2] & 0xff) << 16) | ((data[3] & 0xff) << 24);
        }
        return 0;
    }

    public static String decodeString(byte[] data) {
        return readString(data, 0, data.length);
    }

    /**
     * Reads four bytes from offset, least significant first; the caller must make sure offset+4
     * fits in the array.
     */
    public static int readIntLe(byte[] data, int offset) {
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8) | ((data[offset + 2] & 0xff) << 16) | ((data[offset + 3] & 0xff) << 24);
    }

    public static long readLongLe(byte[] data, int offset) {
        return (((long) (data[offset] & 0xff)) << 0) | (((long) (data[offset + 1] & 0xff)) << 8) | (((long) (data[offset + 2] & 0xff)) << 16) | (((long) (data[offset + 3] & 0xff)) << 24) | (((long) (data[offset + 4] & 0xff)) << 32) | (((long) (data[offset + 5] & 0xff)) << 40) | (((long) (data[offset + 6] & 0xff)) << 48) | (((long) (data[offset + 7] & 0xff)) << 56);
    }

    /**
     * The cast back to short sign-extends, so {0xFE, 0xFF} gives -2, and callers that store the
     * result in an int keep the negative value.
     */
    public static short readShortLe(byte[] data, int offset) {
        return (short) ((data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8));
    }

    /**
     * The byte at offset is the high byte here, the reverse of readShortLe.
     */
    public static short readShortBe(byte[] data, int offset) {
        return (short) ((data[offset + 1] & 0xff) | ((data[offset] & 0xff) << 8));
    }

    /**
     * Copies at most length bytes, clipped to what remains after offset. It then decodes UTF-8
     * only up to the first zero byte, so 'A', 'B', 0, 'C' gives "AB" and zero-padded fixed-width
     * fields lose their padding.
     */
    public static String readString(byte[] data, int offset, int length) {
        byte[] tmp = new byte[Math.min(data.length - offset, length)];
        System.arraycopy(data, offset, tmp, 0, tmp.length);
        int terminator = 0;
        while (terminator < tmp.length && tmp[terminator] != 0) {
            terminator++;
        }
        return new String(tmp, 0, terminator, StandardCharsets.UTF_8);
    }

    /**
     * Most significant byte first; each unsigned shift keeps only the wanted eight bits after the
     * byte cast.
     */
    public static byte[] intToBytesBe(int value) {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    /**
     * Mirror of intToBytesBe, least significant byte first; readIntLe reverses it.
     */
    public static byte[] intToBytesLe(int value) {
        return new byte[]{(byte) value, (byte) (value >>> 8), (byte) (value >>> 16), (byte) (value >>> 24)};
    }

    public static byte[] longToBytesLe(long value) {
        return new byte[]{(byte) ((int) value), (byte) ((int) (value >>> 8)), (byte) ((int) (value >>> 16)), (byte) ((int) (value >>> 24)), (byte) ((int) (value >>> 32)), (byte) ((int) (value >>> 40)), (byte) ((int) (value >>> 48)), (byte) ((int) (value >>> 56))};
    }

    public static byte[] shortToBytesBe(short value) {
        return new byte[]{(byte) (value >>> 8), (byte) value};
    }

    public static byte[] shortToBytesLe(short value) {
        return new byte[]{(byte) value, (byte) (value >>> 8)};
    }
}
