/*
 * Holds RTSP server settings decoded from a 256-byte block: the enabled flag, auth flag and port
 * as little-endian ints at offsets 0, 4 and 8, and three 64-byte URL fields at 16, 80 and 144.
 * toBytes writes the same layout back, leaving bytes 12-15 and 208-255 zero.
 */
package camera.protocol;

import java.util.Arrays;

public class RtspSettings extends StatusCheck {
    private int enabled;
    private int authEnabled;
    private int port;

    private byte[] urlCh0;
    private byte[] urlCh1;
    private byte[] urlCh2;
    
    /**
     * Buffers under 256 bytes skip parsing, leaving the ints at 0 and the URL arrays null.
     */
    public RtspSettings(byte[] b){
    	if(b.length < 0x100){
    		return;
    	}
    	parse(b);
    }

    private void parse(byte[] bytes) {
        enabled = ByteUtils.readIntLe(bytes, 0);
        authEnabled = ByteUtils.readIntLe(bytes, 4);
        port = ByteUtils.readIntLe(bytes, 8);
        urlCh0 = ByteUtils.copyRange(bytes, 16, 64);
        urlCh1 = ByteUtils.copyRange(bytes, 80, 64);
        urlCh2 = ByteUtils.copyRange(bytes, 144, 64);
    }

    public byte[] toBytes() {
        byte[] b = new byte[256];

        Arrays.fill(b, (byte) 0);
        byte[] a = ByteUtils.intToBytesLe(this.enabled);
        System.arraycopy(a, 0, b, 0, 4);
        a = ByteUtils.intToBytesLe(this.authEnabled);
        System.arraycopy(a, 0, b, 4, 4);
        a = ByteUtils.intToBytesLe(this.port);
        System.arraycopy(a, 0, b, 8, 4);
        // Each URL is clipped to its 64-byte slot so that a longer array cannot spill into the
        // next field.
        System.arraycopy(this.urlCh0, 0, b, 16, Math.min(this.urlCh0.length, 64));
        System.arraycopy(this.urlCh1, 0, b, 80, Math.min(this.urlCh1.length, 64));
        System.arraycopy(this.urlCh2, 0, b, 144, Math.min(this.urlCh2.length, 64));
        return b;
    }

    public int getPort() {
        return this.port;
    }

    public String getUrlCh0() {
        return ByteUtils.decodeString(urlCh0);
    }
    
    public String getUrlCh1() {
        return ByteUtils.decodeString(urlCh1);
    }

    public String getUrlCh2() {
        return ByteUtils.decodeString(urlCh2);
    }

    /**
     * These flags count as set only when the stored int is exactly 1.
     */
    public boolean isAuthEnabled() {
        return authEnabled == 1;
    }

    public boolean isEnabled() {
        return enabled == 1;
    }

    public void setAuthEnabled(boolean enabled2) {
        this.authEnabled = enabled2 ? 1 : 0;
    }

    public void setEnabled(boolean enabled2) {
        this.enabled = enabled2 ? 1 : 0;
    }

    public void setPort(int value) {
        this.port = value;
    }

    @Override
    public String toString() {
        // The URL fields are printed as raw byte arrays rather than decoded text.
        return "Ex_IOCTRLRtspSetting{\n\tenable=" + enabled + "\n\tauth=" + authEnabled + "\n\tport=" + this.port + "\n\turlCh0=" + Arrays.toString(urlCh0) + "\n\turlCh1=" + Arrays.toString(urlCh1) + "\n\turlCh2=" + Arrays.toString(urlCh2) + "\n}";
    }
}
