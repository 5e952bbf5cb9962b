package app.heartbeat;

/**
 * Which heart beats are due: none, the SDK's own, the global one, or both.
 */
public enum HeartBeatLevel {
    NONE,
    SDK,
    GLOBAL,
    COMBINED
}
