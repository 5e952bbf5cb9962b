/*
 * Wraps the Android Wi-Fi and connectivity services to join a network by SSID and password, report
 * the current SSID and IPv4 address, and scan for access points whose SSID starts with a prefix.
 * connect builds a configuration, reuses a saved network with the same quoted SSID or adds a new
 * one, and enables it unless that SSID is already connected. scanSoftAp stores its filtered
 * results in scanResults for getSoftApList to return. A process-wide instance comes from
 * getInstance and stays until release clears it.
 */
package app.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class WifiHelper {
    private static String logTag = "k";
    private List<ScanResult> scanResults = new ArrayList<ScanResult>();

    private Context context;
    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;

    /**
     * Guarded by the class lock: getInstance is a static synchronized method, and release locks
     * WifiHelper.class before it clears this field.
     */
    private static WifiHelper instance = null;

    /**
     * Both system services are fetched through the application context, while the given context
     * itself is kept for getNetworkIdExcluding.
     */
    public WifiHelper(Context ctxt) {
        context = ctxt;
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * The first caller's context is kept; later context arguments are ignored until release clears
     * the instance.
     */
    public synchronized static WifiHelper getInstance(Context context) {
        if (instance == null) {
            instance = new WifiHelper(context);
        }
        return instance;
    }

    public static boolean isMobileDataEnabled(Context context) {
        try {
            TelephonyManager telephonyService = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The method is looked up by reflection on the runtime class; any failure, such as the
            // method not existing, is logged and the result is false.
            Method getMobileDataEnabled = telephonyService.getClass().getDeclaredMethod("getDataEnabled");
            if (null != getMobileDataEnabled) {
                return (boolean) getMobileDataEnabled.invoke(telephonyService);
            }
        } catch (Exception e) {
            Log.e(logTag, "Error getting mobile data state", e);
        }
        return false;
    }

    private WifiConfiguration createConfiguration(String ssid, String password) {
        WifiConfiguration config = new WifiConfiguration();
        // Android expects a plain SSID wrapped in double quotes, and findNetworkId compares saved
        // networks against this quoted form.
        config.SSID = "\"" + ssid + "\"";

        if (password == null) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            // A string of 64 or more hex characters is passed unquoted as a raw key; anything else
            // is quoted as a passphrase, so "abc12345" becomes "\"abc12345\"". An empty string
            // still takes this WPA path, because only null means an open network.
            if (password.matches("[0-9A-Fa-f]{64,}")) {
                config.preSharedKey = password;
            } else {
                config.preSharedKey = "\"" + password + "\"";
            }
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        }

        return config;
    }

    /** The id of the configured network with this quoted SSID, or -1 when none is configured. */
    public static int findNetworkId(WifiManager wifiManager, String quotedSsid) {
        // This list may be null, in which case -1 is returned. The comparison is exact against the
        // quoted form, and the first match wins.
        List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
        if (networks != null) {
            for (WifiConfiguration network : networks) {
                if (quotedSsid.equals(network.SSID)) {
                    return network.networkId;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the network id, or -1 when Wi-Fi is off, the SSID is null, or both update and add
     * fail. The id is returned even when enableNetwork failed; success is only logged.
     */
    public int connect(String SSID, String pwd) {
        if (!wifiManager.isWifiEnabled() || SSID == null)
            return -1;

        WifiConfiguration config = createConfiguration(SSID, pwd);
        int netId = -1;
        boolean alreadyConnect = false;
        boolean success = false;

        // check if AP already in network list and perform an update
        config.networkId = findNetworkId(wifiManager, config.SSID);
        // With networkId -1 for an unknown SSID, updateNetwork returns a negative value, which
        // sends control to addNetwork below.
        netId = wifiManager.updateNetwork(config);
        // When already connected, nothing is added or enabled, so the caller gets whatever
        // updateNetwork returned, which may be -1.
        alreadyConnect = isConnectedTo(SSID);

        if (!alreadyConnect) {
            if (netId < 0) {
                // Failed to update... so this must be a new network,
                // add it so we can join it.
                netId = wifiManager.addNetwork(config);
            }

            if (netId >= 0) {
                // The current network is dropped first; the true argument to enableNetwork
                // disables the other saved networks so the device joins this one.
                wifiManager.disconnect();
                success = wifiManager.enableNetwork(netId, true);
            }

            if (success) {
                // The configuration is saved only after a successful enable.
                wifiManager.saveConfiguration();
            }
        }

        Log.d(logTag, "connect wifi-ap SSID=" + config.SSID + " netId:" + netId + " succes=" + success);
        return netId;
    }


    /**
     * Matches when the current SSID equals the argument either as given or wrapped in quotes. The
     * current SSID reads as "" when there is no SSID or no IP address, so an unconfigured link
     * never matches.
     */
    public boolean isConnectedTo(String aSSID) {
        if (!wifiManager.isWifiEnabled()) {
            return false;
        }
        if (aSSID == null || aSSID.length() <= 0) {
            return false;
        }
        boolean quoted = false;
        if (getCurrentSsidOrEmpty().equals(aSSID)) {
            quoted = true;
        } else if (getCurrentSsidOrEmpty().equals("\"" + aSSID + "\"")) {
            quoted = true;
        }
        return quoted;
    }

    public String getCurrentSsid() {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Without a BSSID, it falls back to the active network's extra info when that network is
        // connected, with quotes removed; otherwise it returns null.
        if(wifiInfo==null || wifiInfo.getBSSID()==null) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if(activeNetwork!=null && activeNetwork.getExtraInfo()!=null && activeNetwork.isConnected())
                return activeNetwork.getExtraInfo().replace("\"", "");
            return  null;
        }

        String s = wifiInfo.getSSID();


        return s.replaceAll("\"", "");

    }
    public InetAddress getLocalInetAddress() {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();

        if (java.nio.ByteOrder.nativeOrder().equals(java.nio.ByteOrder.LITTLE_ENDIAN)) {
            ipAddress = Integer.reverseBytes(ipAddress);
        }

        byte[] ipByteArray = BigInteger.valueOf(ipAddress).toByteArray();

        try {
            return InetAddress.getByAddress(ipByteArray);
        } catch (UnknownHostException ex) {
            ex.printStackTrace();
            return null;
        }
    }
    public String getIpString(){
        // getLocalInetAddress is called twice, once for the null check and once for the text.
        return (getLocalInetAddress()==null)?null:getLocalInetAddress().getHostAddress();
    }

    public String getCurrentSsidOrEmpty() {
        String nowSSID=getCurrentSsid();
        String ip= getIpString();

        Log.v(logTag, "getNowSSID:" + nowSSID + " ip:" + ip);
        // Returning "" rather than null lets isConnectedTo call equals on the result directly.
        if (nowSSID==null || ip==null)
            return "";
        return nowSSID;
    }

    public String getCapabilities(String bSSID) {
        List<ScanResult> scanResults = wifiManager.getScanResults();
        for (ScanResult scanResult : scanResults) {
            // The first scan result whose SSID equals the argument, plain or quoted, supplies the
            // capabilities; "" means no match.
            if (!scanResult.SSID.equals(bSSID) && !scanResult.SSID.equals("\"" + bSSID + "\"")) continue;
            return scanResult.capabilities;
        }
        return "";
    }

    public WifiInfo getConnectionInfo() {
        return wifiManager.getConnectionInfo();
    }

    public WifiManager getWifiManager() {
        return wifiManager;
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    public void removeAllNetworks() {
        List<WifiConfiguration> allNetworks = wifiManager.getConfiguredNetworks();
        if (allNetworks == null)
            return;
        for (WifiConfiguration network : allNetworks) {
            int netId = network.networkId;

            boolean isSuccess = false;
            if (netId >= 0) {
                isSuccess = wifiManager.removeNetwork(netId);
            }
            Log.d(logTag, "netId = " + netId + ", isSuccess = " + isSuccess);
        }
    }

    /**
     * Returns -2 when on Wi-Fi and the current SSID starts with any of the given prefixes, for
     * example "CAM_1234" with "CAM_". It returns the current network id when on Wi-Fi without a
     * prefix match, and -1 when the active network is missing or not Wi-Fi. An empty prefix
     * matches every SSID.
     */
    public int getNetworkIdExcluding(String... aSSID) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getActiveNetworkInfo();
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String nowSSID = wifiInfo.getSSID().replaceAll("\"", "");
        if (mWifi != null && mWifi.getType() == ConnectivityManager.TYPE_WIFI) {
            for (String s : aSSID) {
                if (nowSSID.startsWith(s)) {
                    return -2;
                }
            }
            int networkId = wifiManager.getConnectionInfo().getNetworkId();
            Log.i(logTag, "saveNetworkStatus, SSID:" + nowSSID + " Network Id:" + networkId);
            return networkId;
        }
        return -1;
    }

    public int scanSoftAp(String filter) {
        // startScan only requests a scan, so the results read right after it may come from an
        // earlier scan.
        wifiManager.startScan();
        scanResults = wifiManager.getScanResults();
        Log.d(logTag, "scanSoftAP, filter=" + filter + " result list size=" + (scanResults == null ? 0 : scanResults.size()));
        // A result of -1 means the scan list was empty or null, while 0 means results existed but
        // none matched the filter.
        if (scanResults == null || scanResults.size() <= 0)
            return -1;
        // Entries are removed from the end toward the start, so each removal leaves the indexes
        // still to be checked unchanged.
        for (int i = scanResults.size() - 1; i >= 0; i--) {
            if (!scanResults.get(i).SSID.startsWith(filter)) {
                scanResults.remove(i);
            }
        }

        return scanResults.size();
    }

    /** The soft APs kept by the last scanSoftAp. */
    public List<ScanResult> getSoftApList() {
        return scanResults;
    }

    /** The address the DHCP server gave this phone, or null without one. */
    public String getDhcpAddress() {
        int ip = wifiManager.getDhcpInfo() == null ? 0 : wifiManager.getDhcpInfo().ipAddress;
        return ip == 0 ? null : ((ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >>> 24) & 0xff));
    }

    /** Drops the shared instance, so the next getInstance starts with the caller's context. */
    public synchronized void release() {
        // The instance's own lock is held first and then the class lock, and the field is cleared
        // only if it still points to this object, so a newer instance is left in place.
        scanResults = new ArrayList<ScanResult>();
        synchronized (WifiHelper.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }
}
