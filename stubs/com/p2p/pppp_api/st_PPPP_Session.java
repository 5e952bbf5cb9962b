package com.p2p.pppp_api;

/**
 * Stand-in for the native P2P library's session record (see PPPP_APIs): filled by PPPP_Check.
 */
public class st_PPPP_Session {
    int mode = 0;

    /** 0 = P2P, 1 = relayed. Sessions to the loopback camera stand-in are P2P. */
    public int getMode() {
        return mode;
    }
}
