package camera.protocol;

/**
 * The camera's Wi-Fi link as shown in the device information dialog.
 */
public class WlanStatus {
    private final String ip;
    private final String mac;
    private final int rssi;

    public WlanStatus(String ip, String mac, int rssi) {
        this.ip = ip;
        this.mac = mac;
        this.rssi = rssi;
    }

    public String getIp() {
        return ip;
    }

    public String getMac() {
        return mac;
    }

    public String getRssiDbm() {
        return rssi + " dBm";
    }
}
