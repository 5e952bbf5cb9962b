/*
 * Sensor kinds, each tagged with a number equal to its ordinal position.
 */
package com.zenrelin.camera;

// sensor type enumeration
public enum SensorType {
    UNKNOWN(0), // 0 = unknown
    DOOR_SENSOR(1),
    MOTION_SENSOR(2),
    REMOTE_KEY(3),
    SIREN(4),
    POWER_SWITCH(5),
    IPCAM(6);

    private SensorType(long value) {
    }
}
