package com.zenrelin.camera;

public enum DeviceType {
	JSW_P2P_DEVICE_UNKNOWN(0L), JSW_P2P_DEVICE_IPCAM(1L), JSW_P2P_DEVICE_GATEWAY(2L), JSW_P2P_DEVICE_SENSOR_CAM(2L);

	// the value is not stored
	DeviceType(long value) {
	}
}
