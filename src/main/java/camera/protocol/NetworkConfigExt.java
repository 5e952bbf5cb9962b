package camera.protocol;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Camera network block sent with the RTSP settings, 20 bytes.
 *
 * Layout:
 * ├── Offset 0:      WLAN DHCP flag (1 = DHCP)
 * ├── Offset 1-3:    reserved
 * └── Offset 4-19:   static IP, ASCII, zero padded
 */
public class NetworkConfigExt {
    public static final int SIZE = 20;
    private boolean wlanDhcp = true;
    private String wlanStaticIp = "";

    /** Null when fewer than SIZE bytes follow offset. */
    public static NetworkConfigExt parse(byte[] data, int offset) {
        if (data == null || data.length < offset + SIZE) {
            return null;
        }
        NetworkConfigExt config = new NetworkConfigExt();
        config.wlanDhcp = data[offset] == 1;
        config.wlanStaticIp = ByteUtils.decodeString(Arrays.copyOfRange(data, offset + 4, offset + SIZE));
        return config;
    }

    public byte[] toBytes() {
        byte[] b = new byte[SIZE];
        b[0] = (byte) (wlanDhcp ? 1 : 0);
        byte[] ip = (wlanStaticIp == null ? "" : wlanStaticIp).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(ip, 0, b, 4, Math.min(ip.length, SIZE - 4));
        return b;
    }

    public boolean isWlanDhcpEnabled() {
        return wlanDhcp;
    }

    public String getWlanStaticIp() {
        return wlanStaticIp;
    }

    public void setWlanDhcp(boolean dhcp) {
        wlanDhcp = dhcp;
    }

    public void setWlanStaticIp(String ip) {
        wlanStaticIp = ip;
    }
}
