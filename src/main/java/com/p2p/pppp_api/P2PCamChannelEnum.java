package com.p2p.pppp_api;

/**
 * P2P session channels: commands on IOCTRL, the camera's frames on VIDEO and AUDIO, the phone's
 * voice on SPEAKER.
 */
public enum P2PCamChannelEnum {
    IOCTRL(0), VIDEO(1), AUDIO(2), SPEAKER(3);

    private final byte type;

    P2PCamChannelEnum(int type) {
        this.type = (byte) type;
    }

    public byte getType() {
        return type;
    }
}
