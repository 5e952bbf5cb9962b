package app.heartbeat;

/**
 * Tells which heart beats are due for an SDK tag.
 */
public interface HeartBeatInfo {

    HeartBeatLevel getHeartBeatLevel(String heartBeatTag);
}
