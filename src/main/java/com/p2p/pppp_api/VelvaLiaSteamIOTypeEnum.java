package com.p2p.pppp_api;

/**
 * Stream packet types, carried in byte 3 of the 4-byte stream head.
 */
public enum VelvaLiaSteamIOTypeEnum {
    SIO_TYPE_UNKN(0), SIO_TYPE_VIDEO(1), SIO_TYPE_AUDIO(2), SIO_TYPE_IOCTRL(3), SIO_TYPE_AUTH(6);

    private final int type;

    VelvaLiaSteamIOTypeEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /** Never null: an unknown type gives SIO_TYPE_UNKN. */
    public static VelvaLiaSteamIOTypeEnum getInstance(byte type) {
        for (VelvaLiaSteamIOTypeEnum value : values()) {
            if (value.type == type) {
                return value;
            }
        }
        return SIO_TYPE_UNKN;
    }
}
