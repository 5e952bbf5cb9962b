package com.p2p.pppp_api;

/**
 * Auth packet types, in the first two bytes of the auth head: the camera's challenge (REQ), the
 * phone's answer and the camera's acceptance (OK), the camera's refusal (FAILED).
 */
public enum VelvaLiaAuthTypeEnum {
    AUTH_TYPE_REQ(0), AUTH_TYPE_OK(1), AUTH_TYPE_FAILED(2);

    private final int type;

    VelvaLiaAuthTypeEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
