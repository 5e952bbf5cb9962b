package com.p2p.pppp_api;

/**
 * Stand-in for the native P2P library's network-detect record (see PPPP_APIs): filled by
 * PPPP_NetworkDetect.
 */
public class st_PPPP_NetInfo {
    String lanIp = "";
    String wanIp = "";
    int natType = 0;

    public String getMyLanIP() {
        return lanIp;
    }

    /** The address the P2P server (the camera stand-in) sees this phone at. */
    public String getMyWanIP() {
        return wanIp;
    }

    /** 0 = unknown (the server could not be reached), 1 = no NAT, 2 = behind a NAT. */
    public int getNatType() {
        return natType;
    }
}
