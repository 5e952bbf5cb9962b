/*
 * Drives one P2P IP camera session on top of P2PDevice. receiveFrame reads a packet from the
 * IOCTRL channel and sends it either to the authentication handshake or to the command-reply
 * handlers. The handshake answers the camera's challenge with the AES-encrypted password. It then
 * derives authKey from the success reply, marks the session READY and sends the start command.
 * Later replies fill the model and capability flags or the event list, and are reported through
 * listener and eventListener. Every send and read passes authKey and authenticated, so commands
 * depend on the handshake having run first.
 */
package com.zenrelin.camera;

import android.util.Log;

import camera.protocol.ByteUtils;
import camera.protocol.DateTimeInfo;
import camera.protocol.RecordCommands;
import camera.protocol.StatusPacket;
import camera.protocol.StorageInfo;

import com.syrevio.util.DecodeController;
import com.p2p.pppp_api.JswP2PReadResult;
import com.p2p.pppp_api.P2PCamChannelEnum;
import com.p2p.pppp_api.VelvaLiaAuthTypeEnum;
import com.p2p.pppp_api.VelvaLiaSteamIOTypeEnum;
import com.syrevio.util.AESCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class JswIpCamera extends P2PDevice {
    // authenticated flag
    protected boolean authenticated = false;
    // session key buffer, filled after authentication
    protected byte[] authKey = new byte[32];
    /**
     * Value put into each StatusPacket that sendIoctrlCmd builds.
     */
    private int sequence = 0;
    /**
     * Stream decoder shared by playback and live streaming; both stop paths call its stop().
     */
    private final DecodeController streamBuffer = new DecodeController();
    private final JswP2PReadResult readResult = new JswP2PReadResult();
    // device capability
    private boolean ptzSupported = false;
    private boolean intercomSupported = false;
    private DeviceModel cameraModel = DeviceModel.UNKW;

    // action state
    RecordEntry playbackEvent = null;
    private EventListener eventListener = null;
    /**
     * Reused for every event-list reply: it is cleared and refilled, and this same instance is
     * handed to eventListener, so a listener that keeps it must copy it.
     */
    private final List<RecordEntry> eventList = new ArrayList<RecordEntry>();

    public JswIpCamera(String uid, String password, String alias) {
        super(DeviceType.JSW_P2P_DEVICE_IPCAM, uid, password, alias);
    }

    /**
     * Branches on the auth sub-type in the auth header: a request carries the camera's challenge,
     * an OK reply carries the data authKey is decrypted from, and a failure is reported to
     * listener as AUTH_FAIL; any other sub-type is ignored.
     */
    private void handleAuth(JswP2PReadResult rsp) throws P2PException {
        Log.d("JswIpCam", "Handle auth type=" + rsp.getStAuthHead().getPosX());
        if (VelvaLiaAuthTypeEnum.AUTH_TYPE_REQ.getType() == rsp.getStAuthHead().getPosX()) {
            // The old key is cleared before answering a new challenge; authKey is only rebuilt
            // when a later OK reply arrives.
            Arrays.fill(authKey, (byte) 0);
            sendPassword(rsp.getDataBuf());
        } else if (VelvaLiaAuthTypeEnum.AUTH_TYPE_OK.getType() == rsp.getStAuthHead().getPosX()) {
            // Replies shorter than 16 bytes are ignored, so the session stays unauthenticated.
            if (rsp.getDataSize() >= 16) {
                byte[] p2p_ost = password.getBytes();
                byte[] sKey = new byte[20];
                // The first 16 reply bytes become the 128-bit key, and the password bytes are
                // decrypted with it into authKey.
                System.arraycopy(rsp.getDataBuf(), 0, sKey, 0, 16);
                int ret_val = AESCodec.AES_Decrypt(128, sKey, 16, p2p_ost, p2p_ost.length, authKey);
                // Only a positive return counts as success; otherwise no state changes and no
                // failure is reported.
                if (ret_val > 0) {
                    Log.d("JswIpCam", "Auth Success");
                    authenticated = true;
                    state = SessionState.READY;
                    // authenticated is already true here, so the start command goes out with the
                    // new key in force.
                    sendStartCommand();
                }
            }
        } else if (VelvaLiaAuthTypeEnum.AUTH_TYPE_FAILED.getType() == rsp.getStAuthHead().getPosX()) {
            Log.d("JswIpCam", "Auth Fail");
            listener.onConnectFailed(this, ErrorCode.AUTH_FAIL);
        }
    }

    /**
     * Parses the payload as StorageInfo from offset 0, then maps its name together with the UID to
     * a DeviceModel. The PTZ and intercom flags come from that model's family, and listener is
     * notified afterwards.
     */
    private void handleModel(JswP2PReadResult rsp) {
        StorageInfo stor_info = new StorageInfo();
        stor_info.parse(rsp.getDataBuf(), 0);
        String modelName = stor_info.getName();
        cameraModel = DeviceModel.detectModel(getUid(), modelName);
        ptzSupported = DeviceModel.isGmPtFamily(cameraModel);
        intercomSupported = DeviceModel.isGmAppFamily(cameraModel);
        Log.d("JswIpCam", "Model=" + modelName);
        if (ptzSupported) {
            Log.d("JswIpCam", "Support PTZ");
        }
        if (intercomSupported) {
            Log.d("JswIpCam", "Support Intercom");
        }
        if (listener != null) {
            listener.onModelDetected(this);
        }
    }

    private void reportError(P2PException e) {
        Log.d("JswIpCam", "Exception =" + e.getMessage());
        if (null != errorListener) {
            errorListener.onError(e.getCode());
        }
    }

    /**
     * Decodes a 12-byte header (little-endian int source at offset 0, item count at byte 10)
     * followed by 12-byte items, each an 8-byte time, a size byte and a duration byte; for example
     * item 1 starts at 12 + 12 = 24, with size at 32 and duration at 33.
     */
    private void handleEventList(JswP2PReadResult rsp) {
        Log.d("JswIpCam", "handle get event list");
        // Cleared first, so a payload under 12 bytes leaves the list empty and returns without
        // notifying eventListener.
        eventList.clear();
        byte[] payload = rsp.getDataBuf();
        if (payload.length < 12) {
            return;
        }
        // Every entry from this reply gets this same source value as its status, which
        // sendPlaybackCmd later sends back.
        int eventSource = ByteUtils.readIntLe(payload, 0);
        byte eventType = payload[9];
        byte itemCount = payload[10];
        int packIndex = (int) (payload[11] & 0xFF);
        Log.d("JswIpCam", "Event Count =" + (int) itemCount);
        if (itemCount > 0) {
            for (int n = 0; n < itemCount; n++) {
                // Stops at the first item whose bytes don't fit: a 40-byte payload keeps item 0
                // (ends at 22) and item 1 (ends at 34) but not item 2 (would need 46).
                if (12 + (n * 12) + 10 > payload.length) {
                    break;
                }
                byte[] byteTime = new byte[8];
                System.arraycopy(payload, 12 + (n * 12), byteTime, 0, 8);
                DateTimeInfo m_time = new DateTimeInfo(byteTime);
                // convert the month from 1-12 to 0-11
                m_time.month = (byte) (m_time.month - 1);
                byte size = (byte) payload[12 + (n * 12) + 8];
                byte duration = (byte) payload[12 + (n * 12) + 9];

                RecordEntry result = new RecordEntry(SensorType.IPCAM, "Cam", "Cam", "Cam", new Date(
                        m_time.toMillis(true)));
                result.setStatus(eventSource);
                result.setDuration(duration);
                result.setSize(size);
                eventList.add(result);
            }
        }
        if (null != eventListener) {
            eventListener.onEventsReceived(eventList);
        }
    }

    /**
     * Handles a command reply by the type in its IOCTRL header; types other than 6, 11 and 22 are
     * only logged.
     */
    protected void handleIoctrl(JswP2PReadResult rsp) {
        int cmdType = rsp.getStIOCtrlHead().b();
        Log.d("JswIpCam", "Get IOCTRL TYPE=" + cmdType);
        switch (cmdType) {
            case 6:
                handleModel(rsp);
                break;
            case 11:
                handleEventList(rsp);
                break;
            case 22:
                handleSecurityCodeReply(rsp);
                break;
        }
    }

    /**
     * Logs the first byte of a reply at least 2 bytes long; shorter replies are ignored.
     */
    private void handleSecurityCodeReply(JswP2PReadResult rsp) {
        Log.d("JswIpCam", "handleResetSecurityCode response");
        if (rsp.getDataSize() >= 2) {
            byte[] payload = rsp.getDataBuf();
            Log.d("JswIpCam", "Get Data " + payload[0]);
            byte resetResult = payload[0];
        }
    }

    /**
     * Sends an IOCTRL command whose payload is a StatusPacket built from sequence, with the
     * current authKey and authenticated flag.
     */
    private void sendIoctrlCmd(int cmdType) throws P2PException {
        byte[] payload = new StatusPacket(sequence).getPayload();
        cmd.sendIOCtrl(sessionId, authKey,
                VelvaLiaSteamIOTypeEnum.SIO_TYPE_IOCTRL.getType(),
                cmdType, payload, payload.length, authenticated);
    }

    private void stopAudio() throws P2PException {
        Log.d("JswIpCam", "Stop audio cmd");
        sendIoctrlCmd(4);
    }

    private void stopVideo() throws P2PException {
        Log.d("JswIpCam", "Stop video cmd");
        sendIoctrlCmd(2);
    }

    /**
     * Sends command 5 with a 4-byte payload of zeros; handleAuth calls it once the session becomes
     * READY.
     */
    private void sendStartCommand() throws P2PException {
        // send start up command
        byte[] payload = new byte[4];
        Arrays.fill(payload, (byte) 0);
        cmd.sendIOCtrl(sessionId, authKey,
                VelvaLiaSteamIOTypeEnum.SIO_TYPE_IOCTRL.getType(),
                5, payload, 4, authenticated);
    }

    /**
     * Answers an auth request: the first 16 challenge bytes form the AES-128 key, the password is
     * encrypted with it into a 32-byte buffer, and the first 16 bytes go back as an AUTH_TYPE_OK
     * auth packet. A non-positive encrypt result is reported to listener as AUTH_FAIL instead.
     */
    private void sendPassword(byte[] auth_text) throws P2PException {
        byte[] text_buf = new byte[32];
        byte[] p2p_ost = password.getBytes();
        byte[] sKey = new byte[20];
        Arrays.fill(text_buf, (byte) 0);
        // auth_text must hold at least 16 bytes, otherwise arraycopy throws
        // IndexOutOfBoundsException.
        System.arraycopy(auth_text, 0, sKey, 0, 16);

        int ret_val = AESCodec.AES_Encrypt(128, sKey, 16, p2p_ost, p2p_ost.length, text_buf);

        if (ret_val > 0) {
            Log.d("JswIpCam", "Send password ioctrl");
            cmd.sendIOCtrl(sessionId, authKey,
                    VelvaLiaSteamIOTypeEnum.SIO_TYPE_AUTH.getType(),
                    VelvaLiaAuthTypeEnum.AUTH_TYPE_OK.getType(), text_buf, 16, authenticated);
        } else {
            listener.onConnectFailed(this, ErrorCode.AUTH_FAIL);
        }
    }

    /**
     * Stops playback and live streaming before anything is torn down, then clears authenticated
     * before the base class disconnects; each stop only acts when the state matches.
     */
    @Override
    public void disconnect() {
        stopPlayback();
        stopLiveStream();
        authenticated = false;
        super.disconnect();
    }

    /**
     * Reads one packet from the IOCTRL channel with a timeout argument of 500 and passes it on by
     * its stream IO type. Returns true after a packet or a timeout, and false after any other
     * P2PException, which goes to errorListener first.
     */
    @Override
    protected boolean receiveFrame() {
        try {
            cmd.readCamData(sessionId, authKey,
                    P2PCamChannelEnum.IOCTRL.getType(), readResult, 500, authenticated);
            if (VelvaLiaSteamIOTypeEnum.SIO_TYPE_AUTH.getType() == readResult.getpStreamIOHead().getLastByte()) {
                handleAuth(readResult);
            } else if (VelvaLiaSteamIOTypeEnum.SIO_TYPE_IOCTRL.getType() == readResult.getpStreamIOHead().getLastByte()) {
                handleIoctrl(readResult);
            }
            return true;
        } catch (P2PException e) {
            if (e.getCode() == ErrorCode.TIMEOUT) {
                Log.d("JswIpCam", "handleIoctrl Read timeout");
                return true;
            } else {
                Log.d("JswIpCam", "Recv Ioctrl error=" + e.getMessage());
                if (null != errorListener) {
                    errorListener.onError(e.getCode());
                }
                return false;
            }
        }
    }

    /**
     * Builds a command 7 payload from the record's status (passed twice), the given action and the
     * record time in milliseconds, and sends it; record must be non-null.
     */
    public void sendPlaybackCmd(RecordEntry record, int cmdType) throws P2PException {
        byte[] payload = RecordCommands.buildPlayRecordCmd(record.getStatus(),
                record.getStatus(), cmdType, record.getDate().getTime());
        cmd.sendIOCtrl(sessionId, authKey,
                VelvaLiaSteamIOTypeEnum.SIO_TYPE_IOCTRL.getType(),
                7, payload,
                payload.length, authenticated);
    }

    public void stopPlayback() {
        if (state == SessionState.PLAYBACK) {
            // State drops to READY before sending, so a failed stop still leaves READY, but the
            // exception skips streamBuffer.stop() and keeps playbackEvent.
            state = SessionState.READY;
            try {
                // 3 = stop playback
                sendPlaybackCmd(playbackEvent, 3);
                streamBuffer.stop();
                playbackEvent = null;
            } catch (P2PException e) {
                reportError(e);
            }
        }
    }

    public void stopLiveStream() {
        if (state == SessionState.LIVE_STREAMING) {
            state = SessionState.READY;
            try {
                // Video is stopped before audio; if stopVideo throws, stopAudio and
                // streamBuffer.stop() are skipped and the error goes to errorListener.
                stopVideo();
                stopAudio();
                streamBuffer.stop();
            } catch (P2PException e) {
                reportError(e);
            }
        }
    }


}
