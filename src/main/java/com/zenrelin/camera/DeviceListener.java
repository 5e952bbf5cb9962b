/*
 * Callbacks a device uses to report connection results and model detection.
 */
package com.zenrelin.camera;

public interface DeviceListener {
    void onConnected(P2PDevice device);

    void onConnectFailed(P2PDevice device, ErrorCode code);

    void onModelDetected(P2PDevice device);
}
