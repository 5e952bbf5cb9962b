package app.device;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import app.camera.video.AccountSession;
import camera.protocol.ByteUtils;
import camera.protocol.ConfigPacket;
import camera.protocol.DeleteRecordCommands;
import camera.protocol.EventRequests;
import camera.protocol.MessageDialog;
import camera.protocol.PairPacket;
import camera.protocol.RecordCommands;
import camera.protocol.RecordEntry2;
import camera.protocol.RequestBuilder;
import camera.protocol.StorageInfo;
import camera.protocol.TextPacketBuilder;
import camera.protocol.ValuePacket;

import com.audio.util.AudioGainCtrl;
import com.p2p.pppp_api.JswP2PCmd;
import com.p2p.pppp_api.JswP2PReadResult;
import com.p2p.pppp_api.P2PCamChannelEnum;
import com.p2p.pppp_api.PPPP_APIs;
import com.p2p.pppp_api.VelvaLiaSteamIOTypeEnum;
import com.p2p.pppp_api.st_PPPP_NetInfo;
import com.syrevio.util.AudioTrackPlayer;
import com.syrevio.util.SynchronizedH264Decoder;
import com.zenrelin.camera.DeviceListener;
import com.zenrelin.camera.ErrorCode;
import com.zenrelin.camera.ErrorListener;
import com.zenrelin.camera.P2PException;
import com.zenrelin.camera.ZenreLinClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's camera: one P2P session (the com.zenrelin.camera core: connect, auth handshake,
 * IOCTRL read loop), the values the app stores for it, and the commands the screens send.
 * Status codes go to the TileLoadListeners (onTileReady), camera replies to the DataListeners
 * (onDataReceived), decoded frames to onBitmapLoaded.
 */
public class P2PDevice extends ZenreLinClient implements DeviceListener, ErrorListener {
    private static final String TAG = "P2PDevice";

    // connection status codes, as the screens switch on them
    static final int CONN_CONNECTING = 5001;
    static final int CONN_WRONG_DID = 5003;
    static final int CONN_WRONG_PWD = 5004;
    static final int CONN_FAIL = 5005;
    static final int CONN_SESSION_CLOSED = 5006;
    static final int CONN_NOT_INITIALIZED = 5007;
    static final int CONN_RECONNECT_COUNTDOWN = 5008;
    static final int CONN_NOTIFY_ON = 5009;
    static final int CONN_NOTIFY_OFF = 5010;
    static final int CONN_VIDEO_OFFLINE = 5011;
    static final int CONN_CONNECTED = 5099;
    static final int STATUS_AV_ONLINENUM = 5111;
    static final int STATUS_AV_RESOLUTION = 5112;
    static final int STATUS_CAM_INDEX = 5113;
    static final int STATUS_RECORDING = 5114;
    static final int STATUS_FRAME = 5115;
    static final int OM_ONE_PIC_FROM_STREAM = 5210;
    static final int OM_RECORD_PLAY_END = 5211;
    static final int OM_SHOW_OFFLINE_PIC = 5213;
    static final int OM_ONE_PIC_TIMEOUT = 5214;
    static final int OM_SNAPSHOT_DECODE = 5215;
    static final int OM_UPDATE_MODEL = 5217;

    // IOCTRL requests; the camera answers each with the request type + 1
    static final int IOCTRL_VIDEO_START = 1;
    static final int IOCTRL_VIDEO_STOP = 2;
    static final int IOCTRL_AUDIO_START = 3;
    static final int IOCTRL_AUDIO_STOP = 4;
    static final int IOCTRL_DEVINFO = 5;
    static final int IOCTRL_PLAY_RECORD = 7;
    static final int IOCTRL_PTZ = 8;
    static final int IOCTRL_EVENT_LIST = 10;
    static final int IOCTRL_INSTANT_ALARM = 11;
    static final int IOCTRL_SET_CAM_INDEX = 13;
    static final int IOCTRL_RECORD = 15;
    static final int IOCTRL_GET_FUNCTION = 17;
    static final int IOCTRL_SET_FUNCTION = 19;
    static final int IOCTRL_SET_PASSWORD = 21;
    static final int IOCTRL_SPEAKER_START = 23;
    static final int IOCTRL_SPEAKER_STOP = 25;
    static final int IOCTRL_WIFI_LIST = 27;
    static final int IOCTRL_SET_WIFI = 29;
    static final int IOCTRL_DEVICE_NAME = 31;
    static final int IOCTRL_AUTH_ADMIN = 47;
    static final int IOCTRL_SET_ADMIN_PASSWORD = 49;
    static final int IOCTRL_SET_APP_TIME = 51;
    static final int IOCTRL_GET_TIMEZONE = 56;
    static final int IOCTRL_SET_TIMEZONE = 54;
    static final int IOCTRL_UNLOCK = 142;
    static final int IOCTRL_GET_EVENT_NOTIFY = 71;
    static final int IOCTRL_SET_EVENT_NOTIFY = 73;
    static final int IOCTRL_SET_CLOUD = 75;
    static final int IOCTRL_SET_CLOUD_EXPIRY = 77;
    static final int IOCTRL_REMOVE_EVENT = 108;
    static final int IOCTRL_REMOVE_EVENT_RANGE = 106;
    static final int IOCTRL_GET_TIMESTAMP = 114;
    static final int IOCTRL_SET_TIMESTAMP = 112;
    static final int IOCTRL_SET_MOTION_MASK = 160;
    static final int IOCTRL_GET_MOTION_MASK = 162;
    static final int IOCTRL_SET_PRIVATE_MASK = 164;
    static final int IOCTRL_GET_PRIVATE_MASK = 166;
    static final int IOCTRL_GET_SENSOR_LIST = 180;
    static final int IOCTRL_SET_ARM = 186;
    static final int IOCTRL_GET_ARM = 188;
    static final int IOCTRL_GET_STATUS = 192;
    static final int IOCTRL_SET_OPTION = 194;
    static final int IOCTRL_FORMAT_SD = 196;
    static final int IOCTRL_GET_AUDIO = 200;
    static final int IOCTRL_SET_LIGHTING = 208;
    static final int IOCTRL_GET_LIGHTING = 210;
    static final int IOCTRL_GET_ALARM = 213;
    static final int IOCTRL_OPTEX_CHIME_INFO = 260;
    static final int IOCTRL_OPTEX_PAIRING = 262;
    static final int IOCTRL_OPTEX_DELETE = 274;
    static final int IOCTRL_OPTEX_SET_NAME = 272;
    static final int IOCTRL_OPTEX_SET_RELAY = 268;
    static final int IOCTRL_OPTEX_SET_RINGTONE = 266;

    static final int RECONNECT_DELAY_MS = 10000;
    private static final Pattern DID_PATTERN = Pattern.compile("([A-Za-z]{3,8})-?(\\d{6,7})-?([A-Za-z]{4,5})");

    /** Network-available flag, set by the registry (CameraRegistry.setFlag / isFlagSet). */
    public static boolean audioCodecReady = false;

    // fields the screens read and write
    public boolean active = false;
    public boolean bEnterLiveview = false;
    /** Last connection status code (50xx). */
    public volatile int errorCode = 5000;
    /** Session mode: 0 = P2P. */
    public int channel = 0;
    /** Camera index shown. */
    public int channel2 = 0;
    public boolean flipEnabled = false;
    public int protocolVersion = 0;
    /** The device info reply (IOCTRL 6). */
    public StorageInfo settings = new StorageInfo();
    boolean sdOverwrite;
    /** Model name, stored in the database. */
    public String deviceModel = "";

    protected final Context context;
    private String name = "";
    private long dbId = -1;
    private int mode = 0;
    private float volume = 1.0f;
    private Bitmap snapshot = null;
    private String logTag = "";
    private AccountSession capabilities;
    private boolean deviceInfoReceived = false;
    private volatile boolean connecting = false;
    private volatile boolean stopped = false;
    private boolean autoReconnect = false;
    private int reconnectSeconds = 0;
    private volatile int wakeUpState = 0;
    private Thread connectWaiter = null;

    private final List<TileLoadListener> avListeners = new CopyOnWriteArrayList<TileLoadListener>();
    private final List<DataListener> dataListeners = new CopyOnWriteArrayList<DataListener>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // kept command results
    private int armState = -1;
    private int eventNotifyStatus = -1;
    private boolean emailAlert = false;
    private boolean eventNotify = false;
    private int videoCodec = -1;

    // live view / playback
    private volatile StreamThread videoThread = null;
    private volatile StreamThread audioThread = null;
    /** One reader at a time on each channel, so that a halted reader ends on a whole frame. */
    private final Object[] readLocks = {new Object(), new Object(), new Object(), new Object()};
    private volatile TalkThread talkThread = null;
    private volatile boolean oneShot = false;
    private boolean audioMuted = false;
    private boolean playbackEnabled = true;
    private boolean recordEnabled = false;
    private boolean downloadEnabled = false;
    private int videoWidth = 0;
    private int videoHeight = 0;
    private long bytesReceived = 0;
    private int videoFrames = 0;
    private int audioFrames = 0;
    private byte[] lastVideoFrame = null;
    private Surface surface = null;
    private final SynchronizedH264Decoder h264Decoder = new SynchronizedH264Decoder();
    private byte[] decodeBuffer = null;
    private final JitterBuffer jitterBuffer = new JitterBuffer();
    private final AudioTrackPlayer speaker = new AudioTrackPlayer();
    private boolean playbackMode = false;
    private long playbackTime = 0;
    private int playbackEvent = 0;
    /** The file a played-back record is written to (download, or playback not decoded here); null for none. */
    private File recordFile = null;
    private FileOutputStream recordOut = null;

    public P2PDevice(Context context) {
        super("", "", "");
        this.context = context;
        this.errorListener = this;
    }

    // ===== statics =====

    /** The class for the DID: a serial (OV) camera's DID prefix gives a P2pDevice. */
    public static P2PDevice create(Context context, String did) {
        P2PDevice device = P2pDevice.isSerialDid(did) ? new P2pDevice(context) : new P2PDevice(context);
        device.setDeviceUid(did);
        return device;
    }

    /** A new camera for the DID, not the registry's (the wizard verifies a camera with it). */
    public static P2PDevice getInstance(Context context, String did) {
        return create(context, did);
    }

    public static int initNetwork() {
        JswP2PCmd.initialize();
        return 0;
    }

    public static void deInitNetwork() {
        JswP2PCmd.deInitialize();
    }

    /** Restarts the P2P layer. */
    public static void initialize() {
        deInitNetwork();
        initNetwork();
    }

    /** Clears all P2P state: the wizard calls it while no camera is listed. */
    public static void resetAll() {
        initialize();
    }

    public static st_PPPP_NetInfo detectNetwork() {
        st_PPPP_NetInfo info = new st_PPPP_NetInfo();
        PPPP_APIs.PPPP_NetworkDetect(info, 0);
        return info;
    }

    /** The library version's four bytes, most significant first, dotted. */
    public static String getApiVersion() {
        return ByteUtils.intToIp(PPPP_APIs.ms_verAPI);
    }

    public static void setVerbose(boolean flag) {
        audioCodecReady = flag;
    }

    /** A DID in its canonical form: PREFIX-NNNNNN-CHECK, upper case. */
    public static boolean isValidUid(String did) {
        return did != null && did.matches("[A-Z]{3,8}-\\d{6,7}-[A-Z]{4,5}");
    }

    public static boolean isValidDid(String did) {
        return isValidUid(did);
    }

    /** The whole text read as a DID (dashes optional, any case): its canonical form, or null. */
    public static String matchDid(String text) {
        if (text == null) {
            return null;
        }
        Matcher m = DID_PATTERN.matcher(text.trim());
        return m.matches() ? canonical(m) : null;
    }

    /** The canonical form when the text is a DID, else the text in upper case. */
    public static String normalizeDid(String text) {
        String did = matchDid(text);
        return did != null ? did : (text == null ? null : text.trim().toUpperCase(Locale.US));
    }

    /** The first dashed DID found inside a text, or null. */
    public static String extractUid(String text) {
        if (text == null) {
            return null;
        }
        Matcher m = Pattern.compile("(?<![A-Za-z])([A-Za-z]{3,8})-(\\d{6,7})-([A-Za-z]{4,5})(?![A-Za-z])").matcher(text);
        return m.find() ? canonical(m) : null;
    }

    private static String canonical(Matcher m) {
        return (m.group(1) + "-" + m.group(2) + "-" + m.group(3)).toUpperCase(Locale.US);
    }

    public static String formatTime(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(time);
    }

    public static String buildVideoName(long time) {
        return "video_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(time);
    }

    /** The status code for a failed connect or a failed session read. */
    static int statusOf(ErrorCode code) {
        switch (code) {
            case NO_SUCH_DEVICE:
            case INVALID_ID:
                return CONN_WRONG_DID;
            case AUTH_FAIL:
                return CONN_WRONG_PWD;
            case SESSION_CLOSED_TIMEOUT:
            case SESSION_CLOSED_REMOTE:
            case SESSION_CLOSED_CALLED:
            case INVALID_SESSION_HANDLE:
                return CONN_SESSION_CLOSED;
            default:
                return CONN_FAIL;
        }
    }

    // ===== stored values =====

    public void setDeviceKey(String name) {
        this.name = name == null ? "" : name;
    }

    public void setName(String name) {
        setDeviceKey(name);
    }

    public String getSessionName() {
        return name;
    }

    public String getName() {
        return name;
    }

    public void setDeviceUid(String did) {
        setUid(did);
        this.alias = did;
    }

    public void setDeviceId(String did) {
        setDeviceUid(did);
    }

    public String getDid() {
        return getUid();
    }

    public String getDeviceId() {
        return getUid();
    }

    public void setViewerPassword(String password) {
        setPassword(password);
    }

    public String getRecordFileName2() {
        return password;
    }

    public String getPassword() {
        return password;
    }

    public void setDeviceName(String model) {
        this.deviceModel = model == null ? "" : model;
        capabilities = null;
    }

    public String getDeviceName2() {
        return deviceModel;
    }

    public String getModelName() {
        return deviceModel;
    }

    public String getDeviceName() {
        return deviceModel;
    }

    public void setTimeOffset(long id) {
        this.dbId = id;
    }

    public long getStartTime() {
        return dbId;
    }

    public long getDbId() {
        return dbId;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getStreamType() {
        return mode;
    }

    /** The intercom amplification, stored in the database. */
    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void setSnapshot(Bitmap snapshot) {
        this.snapshot = snapshot;
    }

    public Bitmap getSnapshot() {
        return snapshot;
    }

    public void updateLogTag() {
        logTag = name + "(" + getUid() + ")";
    }

    public String getLogTag() {
        return logTag;
    }

    /** The capability object of this camera's model. */
    public AccountSession getSettings() {
        if (capabilities == null) {
            capabilities = new AccountSession(context, deviceModel, isOvSerial());
        }
        return capabilities;
    }

    public AccountSession getSession() {
        return getSettings();
    }

    /** The OTP code of the cloud storage: the viewer password. */
    public String getCode() {
        return password;
    }

    /** The firmware version: the device info's 4 bytes after model and vendor, read as a.b.c.d. */
    public String getVersion() {
        return deviceInfoReceived ? settings.getIpAddress() : "";
    }

    public String getFirmwareVersion() {
        return getVersion();
    }

    public boolean hasFirmwareVersion() {
        return deviceInfoReceived;
    }

    public int getCameraCount() {
        return deviceInfoReceived ? getSettings().getChannelNames().length : 0;
    }

    public int getVideoCodec() {
        return videoCodec;
    }

    /** Above 0 after a refused password, 0 once a login succeeds. */
    public int getWakeUpState() {
        return wakeUpState;
    }

    public int getDurationSeconds() {
        return reconnectSeconds;
    }

    public String getExtSdPath() {
        File dir = new File(context.getExternalFilesDir(null), "record" + File.separator + getUid());
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** The played-back record's file name: its start time, as the event list names a downloaded event. */
    public String getRecordFileName() {
        return buildVideoName(playbackTime) + getSettings().getVideoExtension();
    }

    public void clearRecordDir() {
        File[] files = new File(getExtSdPath()).listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    // ===== state checks =====

    public boolean isConnected() {
        return errorCode == CONN_CONNECTED;
    }

    /** A serial camera connected or connecting: the SD/cloud event lists need one (they cast to P2pDevice). */
    public boolean isConnectedAny() {
        return isOvSerial() && (isConnected() || connecting);
    }

    public boolean isAuthorized() {
        return authenticated;
    }

    public boolean isSessionAlive() {
        return sessionId >= 0 && authenticated;
    }

    public boolean isRecvIOCtrlAlive() {
        return sessionId >= 0;
    }

    public boolean isRunning() {
        return oneShot;
    }

    /** Video can be started: the session is authenticated. */
    public boolean isVideoEnabled() {
        return isSessionAlive();
    }

    /** The last failure was the wrong password. */
    public boolean isSingleMode() {
        return errorCode == CONN_WRONG_PWD;
    }

    public boolean isOvSerial() {
        return false;
    }

    public boolean isDirectOrCloud() {
        return channel != 0;
    }

    /** A serial camera with a well-formed DID (one the cloud can bind). */
    public boolean isUidFormatValid() {
        return isOvSerial() && isValidUid(getUid());
    }

    public boolean isWakeUpSupported() {
        return false;
    }

    public boolean isRecordSupported() {
        return getSettings().hasRecord();
    }

    /** The SD overwrite setting (1302), as the settings controller last read or set it. */
    public boolean isSdOverwrite() {
        return sdOverwrite;
    }

    /** Armed, as the 189 reply (or an accepted arm request) told. */
    public boolean isPrimaryMode() {
        return armState == 1;
    }

    /** -1 while the arm state is unknown, else 1 armed / 0 disarmed. */
    public int getAckResult() {
        return armState;
    }

    public boolean isArmed() {
        return eventNotify;
    }

    public boolean isEmailAlert() {
        return emailAlert;
    }

    /** -1 while unknown, else the 72 reply's flag. */
    public int getEventNotifyStatus() {
        return eventNotifyStatus;
    }

    public boolean isPlayingLive() {
        return eventNotifyStatus == 1;
    }

    // ===== listeners =====

    public void addAVListener(TileLoadListener listener) {
        if (listener != null && !avListeners.contains(listener)) {
            avListeners.add(listener);
        }
    }

    public void removeEventListener(TileLoadListener listener) {
        avListeners.remove(listener);
    }

    public void addMessageListener(DataListener listener) {
        if (listener != null && !dataListeners.contains(listener)) {
            dataListeners.add(listener);
        }
    }

    public void removeListener(DataListener listener) {
        dataListeners.remove(listener);
    }

    public void registerIoCtrlListener(TileLoadListener listener) {
        addAVListener(listener);
    }

    public void registerDataListener(DataListener listener) {
        addMessageListener(listener);
    }

    public void unregisterListener(Object listener) {
        avListeners.remove(listener);
        dataListeners.remove(listener);
    }

    /** Sends a status code to the TileLoadListeners; connection codes become errorCode and protocolVersion. */
    protected void postStatus(int code, int arg1, int arg2) {
        if ((code >= CONN_CONNECTING && code <= CONN_NOT_INITIALIZED || code == CONN_CONNECTED)
                && !(code == CONN_SESSION_CLOSED && errorCode == CONN_WRONG_PWD)) {
            errorCode = code;
            protocolVersion = code;
        }
        for (TileLoadListener l : avListeners) {
            l.onTileReady(code, this, arg1, arg2);
        }
    }

    /**
     * Hands a reply to the DataListeners on the main thread once its current turn is done, so the
     * listeners that turn registers get it too.
     */
    protected void postData(final int type, final byte[] data) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                applyArmState(type, data);
                for (DataListener l : dataListeners) {
                    l.onDataReceived(type, P2PDevice.this, data);
                }
            }
        });
    }

    protected void postBitmap(Bitmap bitmap) {
        for (TileLoadListener l : avListeners) {
            l.onBitmapLoaded(bitmap, this);
        }
    }

    // ===== session =====

    /** Connects now; false when the DID can't be used. */
    public boolean connect(int delay) {
        if (getUid() == null || getUid().length() == 0) {
            return false;
        }
        connectWithDelay(delay);
        return true;
    }

    /** Connects after delay ms, unless connected or connecting. */
    public synchronized void connectWithDelay(final int delay) {
        if (connecting || state != com.zenrelin.camera.SessionState.NULL) {
            return;
        }
        connecting = true;
        stopped = false;
        connectWaiter = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (int left = delay; left > 0; left -= 1000) {
                        if (delay >= 1000) {
                            reconnectSeconds = (delay - left) / 1000;
                            postStatus(CONN_RECONNECT_COUNTDOWN, left / 1000, 0);
                        }
                        Thread.sleep(Math.min(1000, left));
                    }
                } catch (InterruptedException e) {
                    connecting = false;
                    return;
                }
                reconnectSeconds = 0;
                if (stopped) {
                    connecting = false;
                    return;
                }
                postStatus(CONN_CONNECTING, 0, 0);
                connect(P2PDevice.this);
            }
        }, "connect-" + getUid());
        connectWaiter.start();
    }

    /** Closes the session and connects again after delay ms. */
    public void reconnect(int delay) {
        stopConnect(false);
        connectWithDelay(delay);
    }

    /** Closes the session; with notify, the listeners get the session-closed status. */
    public void stopConnect(boolean notify) {
        stopped = true;
        Thread waiter = connectWaiter;
        if (waiter != null) {
            waiter.interrupt();
        }
        stopAV2();
        closeSession();
        if (notify) {
            postStatus(CONN_SESSION_CLOSED, 0, 0);
        }
    }

    public void disconnect(boolean notify) {
        stopConnect(notify);
    }

    /** The session was lost: close it, so the next connect starts fresh. */
    public void abnormalDisconnect() {
        stopConnect(false);
    }

    /** Whether a lost session is connected again after RECONNECT_DELAY_MS. */
    public void setStopped(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    public void reset() {
        stopConnect(false);
        errorCode = 5000;
        deviceInfoReceived = false;
        armState = -1;
        eventNotifyStatus = -1;
    }

    public void stopThreads(boolean all) {
        stopAV2();
    }

    private synchronized void closeSession() {
        connecting = false;
        if (state == com.zenrelin.camera.SessionState.NULL) {
            // not authenticated yet (e.g. a wrong password): close the open session
            if (sessionId >= 0) {
                cmd.disconnect(sessionId);
            }
        } else {
            disconnect();
        }
        authenticated = false;
        sessionId = -1;
    }

    @Override
    public void onConnected(com.zenrelin.camera.P2PDevice device) {
        Log.d(TAG, getLogTag() + " session open");
    }

    @Override
    public void onConnectFailed(com.zenrelin.camera.P2PDevice device, ErrorCode code) {
        int status = statusOf(code);
        if (status == CONN_WRONG_PWD) {
            wakeUpState = 1;
            closeSession();
        }
        connecting = false;
        postStatus(status, 0, 0);
    }

    @Override
    public void onModelDetected(com.zenrelin.camera.P2PDevice device) {
        connecting = false;
        wakeUpState = 0;
        if (errorCode != CONN_CONNECTED) {
            postStatus(CONN_CONNECTED, 0, 0);
        }
        postStatus(OM_UPDATE_MODEL, 0, 0);
    }

    /**
     * A read on the session failed (called on the IOCTRL read thread, whose loop then ends): the
     * session is closed, the listeners get the session-closed status, and with auto reconnect
     * (not after a wrong password) the camera is connected again.
     */
    @Override
    public void onError(ErrorCode code) {
        if (stopped) {
            return;
        }
        boolean wasConnected = errorCode == CONN_CONNECTED;
        connecting = false;
        authenticated = false;
        state = com.zenrelin.camera.SessionState.NULL;
        if (sessionId >= 0) {
            cmd.disconnect(sessionId);
            sessionId = -1;
        }
        postStatus(statusOf(code) == CONN_FAIL ? CONN_SESSION_CLOSED : statusOf(code), 0, 0);
        if (wasConnected) {
            postStatus(OM_SHOW_OFFLINE_PIC, 0, 0);
        }
        if (autoReconnect && errorCode != CONN_WRONG_PWD) {
            connectWithDelay(RECONNECT_DELAY_MS);
        }
    }

    /**
     * Each IOCTRL reply: applied to the values the getters read (the arm state as it is handed on) and
     * posted to the DataListeners before the core handles it (the device info reply then reports the
     * connected status).
     */
    @Override
    protected void handleIoctrl(JswP2PReadResult rsp) {
        int type = rsp.getStIOCtrlHead().b();
        byte[] data = Arrays.copyOf(rsp.getDataBuf(), Math.max(0, rsp.getDataSize()));
        applyReply(type, data);
        postData(type, data);
        super.handleIoctrl(rsp);
    }

    protected void applyReply(int type, byte[] data) {
        switch (type) {
            case 6:
                settings = new StorageInfo();
                settings.parse(data, 0);
                deviceInfoReceived = true;
                if (settings.getName().length() > 0) {
                    setDeviceName(settings.getName());
                }
                videoCodec = settings.getType();
                break;
            case 8:
                if (data.length >= 12) {
                    RecordEntry2 entry = new RecordEntry2(data, 0);
                    if (entry.getType() == 15) {
                        // the record's progress: frames played (N) and the connection type
                        postStatus(STATUS_AV_ONLINENUM, entry.getFrameCount(), channel);
                    } else if (entry.getType() == 4 && recordFile == null) {
                        // the end of a record played on screen; a record written to a file ends with 20
                        postStatus(OM_RECORD_PLAY_END, 0, 0);
                    } else if (entry.getType() == 20) {
                        closeRecord(false);
                    }
                }
                break;
            case 14:
                if (data.length >= 1) {
                    postStatus(STATUS_CAM_INDEX, 0, data[0]);
                }
                break;
            case 16:
                if (data.length >= 1) {
                    postStatus(STATUS_RECORDING, 0, data[0]);
                }
                break;
            case 18:
                if (data.length >= 2) {
                    emailAlert = data[0] == 1;
                    eventNotify = data[1] == 1;
                }
                break;
            case 72:
                if (data.length >= 1) {
                    eventNotifyStatus = data[0];
                }
                break;
            case 101:
                if (data.length >= 4) {
                    postStatus(STATUS_AV_ONLINENUM, ByteUtils.readIntLe(data, 0), channel);
                }
                break;
        }
    }

    /** The arm state of 187/189, applied on the main thread in the turn that hands the reply on. */
    private void applyArmState(int type, byte[] data) {
        if ((type == 187 || type == 189) && data.length >= 13) {
            ConfigPacket pkg = new ConfigPacket();
            pkg.parse(data);
            if (type == 189 || pkg.isActive()) {
                armState = pkg.isEnabled() ? 1 : 0;
            }
        }
    }

    // ===== commands =====

    /** Sends one IOCTRL; returns the payload length (>0 ok) or a negative error. */
    public int sendRawIOCtrl(int type, byte[] data, int length) {
        if (sessionId < 0) {
            return -1;
        }
        try {
            cmd.sendIOCtrl(sessionId, authKey, VelvaLiaSteamIOTypeEnum.SIO_TYPE_IOCTRL.getType(),
                    type, data, data == null ? 0 : length, authenticated);
            return Math.max(1, length);
        } catch (P2PException e) {
            Log.d(TAG, getLogTag() + " send " + type + " failed: " + e.getMessage());
            return -1;
        }
    }

    private int send(int type, byte[] data) {
        return sendRawIOCtrl(type, data, data.length);
    }

    public int sendIoCtrlSimple(int type) {
        return send(type, new byte[8]);
    }

    public void fetchDeviceStatus() {
        send(IOCTRL_DEVINFO, new byte[4]);
    }

    public void fetchAbility() {
        send(IOCTRL_GET_AUDIO, new byte[8]);
    }

    public void fetchFunctionStatus() {
        send(IOCTRL_GET_FUNCTION, new byte[8]);
    }

    public void fetchEventNotifyApns() {
        send(IOCTRL_GET_EVENT_NOTIFY, new byte[8]);
    }

    public void fetchLightingSetting() {
        send(IOCTRL_GET_LIGHTING, new byte[8]);
    }

    public void fetchMotionMaskStatus() {
        send(IOCTRL_GET_MOTION_MASK, new byte[8]);
    }

    public void fetchPrivateMaskStatus() {
        send(IOCTRL_GET_PRIVATE_MASK, new byte[8]);
    }

    public void fetchSensorList() {
        send(IOCTRL_GET_SENSOR_LIST, new byte[8]);
    }

    public void fetchSensorStatus() {
        send(IOCTRL_GET_STATUS, new byte[8]);
    }

    public void fetchSystemStatus() {
        send(IOCTRL_GET_ALARM, new byte[8]);
    }

    public void fetchTimeStampStatus() {
        send(IOCTRL_GET_TIMESTAMP, new byte[8]);
    }

    public void fetchOptexDoorChimeInfo2() {
        send(IOCTRL_OPTEX_CHIME_INFO, new byte[8]);
    }

    public void sendFetchArmSetting() {
        send(IOCTRL_GET_ARM, new byte[8]);
    }

    public void requestTimeZone() {
        send(IOCTRL_GET_TIMEZONE, new byte[8]);
    }

    public void requestWifiList(boolean scan) {
        send(IOCTRL_WIFI_LIST, ValuePacket.toBytes(scan ? 1 : 0));
    }

    /**
     * Events of camera camIndex between two UTC times (ms); the reply is IOCTRL 11. The request
     * has the layout of the range removal (EventRequests), with event type and source 0.
     */
    public void fetchEvents(int camIndex, long startTime, long endTime) {
        send(IOCTRL_EVENT_LIST, EventRequests.buildRemoveEventRequest(camIndex, startTime, endTime, (byte) 0, (byte) 0));
    }

    public void removeEventAt(int camIndex, long time) {
        send(IOCTRL_REMOVE_EVENT, DeleteRecordCommands.buildDeleteRecordCmd(camIndex, time, (byte) 0, 1));
    }

    public void removeEventRange(int camIndex, long startTime, long endTime) {
        send(IOCTRL_REMOVE_EVENT_RANGE, EventRequests.buildRemoveEventRequest(camIndex, startTime, endTime, (byte) 0, (byte) 0));
    }

    public int sendPtzStep(int direction, int step) {
        return send(IOCTRL_PTZ, PairPacket.toBytes(direction, step));
    }

    public int ptzCommand(int command, int value) {
        return sendPtzStep(command, value);
    }

    /** Restarts the live video of camIndex in another quality (the low-frame-rate prompt). */
    public int sendStartStream(int camIndex, int quality, int reserved) {
        return send(IOCTRL_VIDEO_START, RequestBuilder.buildRequest(camIndex, quality));
    }

    public void sendChangeCamIndex(int index, boolean withAudio) {
        channel2 = index;
        send(IOCTRL_SET_CAM_INDEX, PairPacket.toBytes(index, withAudio ? 1 : 0));
    }

    public void sendConfig(byte[] config) {
        send(IOCTRL_SET_LIGHTING, config);
    }

    /** The camera records on its SD card; reply 16 (and 16 when it ends) carries the recording state (5114). */
    public void sendAudioSettings() {
        send(IOCTRL_RECORD, RequestBuilder.buildRequest(channel2, 0));
    }

    public int setVideoFlip2(int on) {
        return send(IOCTRL_INSTANT_ALARM, ValuePacket.toBytes(on));
    }

    /** Sends the arm state; the 187 reply confirms it. */
    public int setArmed(boolean armed) {
        return send(IOCTRL_SET_ARM, new ConfigPacket().buildConfig(armed, 0, 60));
    }

    public int setArmedIfSupported(boolean armed) {
        return getSettings().hasArmSupport() ? setArmed(armed) : -1;
    }

    /** Arm state with the admin password, for the settings screen. */
    public int sendArmSetting(boolean armed, String adminPassword) {
        return send(IOCTRL_SET_ARM, new ConfigPacket().buildNameConfig(armed, adminPassword));
    }

    /** Event notification on or off; 5009 / 5010 tell the app to (un)register its push. */
    public void setEventNotify(boolean on) {
        eventNotify = on;
        if (send(IOCTRL_SET_FUNCTION, PairPacket.toBytes(emailAlert ? 1 : 0, on ? 1 : 0)) > 0) {
            postStatus(on ? CONN_NOTIFY_ON : CONN_NOTIFY_OFF, 0, 0);
        }
    }

    public void sendSetEmailAlert(boolean on) {
        emailAlert = on;
        send(IOCTRL_SET_FUNCTION, PairPacket.toBytes(on ? 1 : 0, eventNotify ? 1 : 0));
    }

    /** Push notification on or off; like setEventNotify, 5009 / 5010 tell the app to (un)register its push. */
    public int setEventNotifyApns(boolean on) {
        eventNotifyStatus = on ? 1 : 0;
        int result = send(IOCTRL_SET_EVENT_NOTIFY, ValuePacket.toBytes(on ? 1 : 0));
        if (result > 0) {
            postStatus(on ? CONN_NOTIFY_ON : CONN_NOTIFY_OFF, 0, 0);
        }
        return result;
    }

    public int loginAdmin(byte[] password) {
        return send(IOCTRL_AUTH_ADMIN, fixed(password, 32));
    }

    public void sendLogoutAdmin() {
        send(IOCTRL_AUTH_ADMIN, new byte[32]);
    }

    public int sendChangeAdminPassword(byte[] oldPassword, byte[] newPassword) {
        return send(IOCTRL_SET_ADMIN_PASSWORD, concat(fixed(oldPassword, 32), fixed(newPassword, 32)));
    }

    public int sendChangePassword(byte[] oldPassword, byte[] newPassword) {
        return send(IOCTRL_SET_PASSWORD, concat(fixed(oldPassword, 32), fixed(newPassword, 32)));
    }

    public int sendSetPassword(byte[] oldPassword, byte[] newPassword) {
        return sendChangePassword(oldPassword, newPassword);
    }

    /** The camera's name, as the settings screen sends it after an edit (its only caller passes the name). */
    public int sendEncryptedPassword(String name) {
        return sendDeviceName(name);
    }

    /** Door lock lockIndex opened with its password; the reply is IOCTRL 143. */
    public int sendPassword(int lockIndex, byte[] password) {
        byte[] data = new byte[36];
        data[0] = (byte) lockIndex;
        System.arraycopy(password, 0, data, 4, Math.min(32, password.length));
        return send(IOCTRL_UNLOCK, data);
    }

    public void sendSetAppTime(long utcSeconds) {
        send(IOCTRL_SET_APP_TIME, ByteUtils.longToBytesLe(utcSeconds));
    }

    /** Time zone name (up to 14 bytes) and daylight-saving flag at 14; the get reply is IOCTRL 57. */
    public int sendSetTimeZone(String timeZone, boolean daylightSaving) {
        byte[] data = new byte[16];
        byte[] tz = timeZone.getBytes();
        System.arraycopy(tz, 0, data, 0, Math.min(14, tz.length));
        data[14] = (byte) (daylightSaving ? 1 : 0);
        return send(IOCTRL_SET_TIMEZONE, data);
    }

    public int sendSetWifi(MessageDialog network, byte[] password) {
        byte[] data = new byte[100];
        System.arraycopy(network.buffer, 0, data, 0, 32);
        System.arraycopy(password, 0, data, 32, Math.min(64, password.length));
        data[96] = network.mode;
        data[97] = network.index;
        return send(IOCTRL_SET_WIFI, data);
    }

    public int sendDeviceName(String name) {
        return send(IOCTRL_DEVICE_NAME, TextPacketBuilder.buildPacket(0, name));
    }

    public void sendSetCloudService(int type, int mode, String clientId, String secret, String token) {
        byte[] data = new byte[8 + 3 * 256];
        data[0] = (byte) type;
        data[1] = (byte) mode;
        putText(data, 8, clientId);
        putText(data, 8 + 256, secret);
        putText(data, 8 + 512, token);
        send(IOCTRL_SET_CLOUD, data);
    }

    public void sendSetCloudExpiry(String expiry) {
        send(IOCTRL_SET_CLOUD_EXPIRY, TextPacketBuilder.buildPacket(0, expiry));
    }

    public int setTimeStampFeatures(boolean enable, int position, int color, int font, int style) {
        byte[] data = new byte[8];
        data[0] = (byte) (enable ? 1 : 0);
        data[1] = (byte) position;
        data[2] = (byte) color;
        data[3] = (byte) font;
        data[4] = (byte) style;
        return send(IOCTRL_SET_TIMESTAMP, data);
    }

    public int setMotionMaskBits(int rows, int columns) {
        byte[] data = new byte[16];
        System.arraycopy(ByteUtils.intToBytesLe(rows), 0, data, 0, 4);
        System.arraycopy(ByteUtils.intToBytesLe(columns), 0, data, 4, 4);
        return send(IOCTRL_SET_MOTION_MASK, data);
    }

    public int setPrivateMaskBits(byte index, byte enable, byte reserved, byte[] bits) {
        byte[] data = new byte[4 + bits.length];
        data[0] = index;
        data[1] = enable;
        data[2] = reserved;
        System.arraycopy(bits, 0, data, 4, bits.length);
        return send(IOCTRL_SET_PRIVATE_MASK, data);
    }

    public void formatSdCard() {
        send(IOCTRL_FORMAT_SD, new byte[8]);
    }

    public void enableOption() {
        send(IOCTRL_SET_OPTION, ValuePacket.toBytes(1));
    }

    public void disableOption() {
        send(IOCTRL_SET_OPTION, ValuePacket.toBytes(0));
    }

    public void sendOptexDIPairing() {
        send(IOCTRL_OPTEX_PAIRING, new byte[8]);
    }

    public void deleteOptexDevice(int index) {
        send(IOCTRL_OPTEX_DELETE, ValuePacket.toBytes(index));
    }

    public void setOptexDIName2(int index, String name) {
        send(IOCTRL_OPTEX_SET_NAME, TextPacketBuilder.buildPacket(index, name));
    }

    public void setOptexDIRelayTime2(int index, int duration) {
        send(IOCTRL_OPTEX_SET_RELAY, PairPacket.toBytes(index, duration));
    }

    public void setDoorChimeRingtone(int ringtone) {
        send(IOCTRL_OPTEX_SET_RINGTONE, ValuePacket.toBytes(ringtone));
    }

    private static byte[] fixed(byte[] src, int size) {
        return Arrays.copyOf(src == null ? new byte[0] : src, size);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static void putText(byte[] data, int pos, String text) {
        if (text != null) {
            byte[] b = text.getBytes();
            System.arraycopy(b, 0, data, pos, Math.min(255, b.length));
        }
    }

    // ===== live view, playback and snapshots =====

    /**
     * Starts the camera's video: type 2 plays back the record at time (RecordCommands, command
     * 1), type 3 downloads it the same way, any other type is live view of camera camIndex in the
     * given quality. The frames are read and decoded here; a download, or a playback not decoded
     * here (VideoPlayback plays the file), is also written to getExtSdPath()/getRecordFileName().
     * The sound is started apart (startStreaming).
     */
    public int startAV2(int type, int quality, byte camIndex, long time, int eventType, boolean decode, boolean toSurface) {
        if (!isSessionAlive()) {
            return -1;
        }
        channel2 = camIndex;
        oneShot = false;
        videoWidth = 0; // the stream's first frame reports its resolution (5112) to the listeners now registered
        videoHeight = 0;
        int ret;
        if (type == 2 || type == 3) {
            playbackTime = time;
            playbackEvent = eventType;
            playbackMode = true;
            recordFile = type == 3 || !decode ? new File(getExtSdPath(), getRecordFileName()) : null;
            ret = send(IOCTRL_PLAY_RECORD, RecordCommands.buildPlayRecordCmd(camIndex, eventType, 1, time));
        } else {
            ret = send(IOCTRL_VIDEO_START, RequestBuilder.buildRequest(camIndex, quality));
        }
        videoThread = startStream(videoThread, P2PCamChannelEnum.VIDEO.getType());
        return ret;
    }

    public int startAVWithDefaults(int type, int quality, int camIndex, long time, boolean decode, boolean toSurface) {
        return startAV2(type, quality, (byte) camIndex, time, 0, decode, toSurface);
    }

    /** Stops video, sound and playback. */
    public void stopAV2() {
        boolean wasStreaming = videoThread != null || audioThread != null;
        halt(videoThread);
        halt(audioThread);
        videoThread = null;
        audioThread = null;
        if (wasStreaming && isSessionAlive()) {
            send(IOCTRL_VIDEO_STOP, RequestBuilder.buildRequest(channel2, 0));
            send(IOCTRL_AUDIO_STOP, RequestBuilder.buildRequest(channel2, 0));
            if (playbackMode) {
                send(IOCTRL_PLAY_RECORD, RecordCommands.buildPlayRecordCmd(channel2, playbackEvent, 3, playbackTime));
            }
        }
        playbackMode = false;
        oneShot = false;
        jitterBuffer.clear();
        closeRecord(true);
    }

    /** Ends the record file; one stopped before the camera's end (20) is deleted. */
    private synchronized void closeRecord(boolean delete) {
        try {
            if (recordOut != null) {
                recordOut.close();
            }
        } catch (IOException e) {
            Log.d(TAG, getLogTag() + " record file: " + e.getMessage());
        }
        if (delete && recordOut != null) {
            recordFile.delete();
        }
        recordOut = null;
        recordFile = null;
    }

    /** The camera's sound on. */
    public void startStreaming() {
        if (isSessionAlive()) {
            send(IOCTRL_AUDIO_START, RequestBuilder.buildRequest(channel2, 0));
            audioThread = startStream(audioThread, P2PCamChannelEnum.AUDIO.getType());
        }
    }

    /** The camera's sound off. */
    public void stopStreaming() {
        halt(audioThread);
        audioThread = null;
        jitterBuffer.clear();
        if (isSessionAlive()) {
            send(IOCTRL_AUDIO_STOP, RequestBuilder.buildRequest(channel2, 0));
        }
    }

    public void startVideo(int quality) {
        startAV2(1, quality, (byte) channel2, 0L, 0, true, false);
    }

    public void startVideoDefault() {
        startVideo(0);
    }

    public void stopVideo() {
        halt(videoThread);
        videoThread = null;
        if (isSessionAlive()) {
            send(IOCTRL_VIDEO_STOP, RequestBuilder.buildRequest(channel2, 0));
        }
    }

    /** Takes one picture from the live stream; 5210 and 5215 report it, 5214 a timeout. */
    public void startGetOnePic() {
        if (!isSessionAlive() || videoThread != null && videoThread.isAlive()) {
            return;
        }
        send(IOCTRL_VIDEO_START, RequestBuilder.buildRequest(channel2, 0));
        oneShot = true;
        videoThread = startStream(videoThread, P2PCamChannelEnum.VIDEO.getType());
    }

    public void stopOnePicFromRealStream() {
        if (oneShot) {
            oneShot = false;
            stopVideo();
        }
    }

    /** Decodes the last frame received into the snapshot and hands it on. */
    public void decodeSnapshot2() {
        byte[] frame = lastVideoFrame;
        if (frame != null) {
            Bitmap bmp = decodeFrame(frame);
            if (bmp != null) {
                snapshot = bmp;
                postBitmap(bmp);
            }
        }
    }

    public void setPreviewSurface(Surface surface) {
        this.surface = surface;
    }

    public void setSurface(Surface surface, int width, int height) {
        this.surface = surface;
    }

    /** The camera's speaker on, and the phone's microphone sent to it until stopIntercom. */
    public int startIntercom() {
        int ret = send(IOCTRL_SPEAKER_START, RequestBuilder.buildRequest(channel2, 0));
        if (ret > 0) {
            talkThread = new TalkThread();
            talkThread.start();
        }
        return ret;
    }

    public int stopIntercom() {
        talkThread = null;
        return send(IOCTRL_SPEAKER_STOP, RequestBuilder.buildRequest(channel2, 0));
    }

    /** Sound of the played file on or off. */
    public void setAudioMuted(boolean muted) {
        audioMuted = muted;
    }

    public void setPlaybackEnabled(boolean enabled) {
        playbackEnabled = enabled;
    }

    /** Playback: 1 plays, 2 pauses (RecordCommands' command field); kept in step with the UI. */
    public void setRecordEnabled(boolean enabled) {
        recordEnabled = enabled;
    }

    public void setDownloadEnabled(boolean enabled) {
        downloadEnabled = enabled;
    }

    public void seekPlayback(int command) {
        send(IOCTRL_PLAY_RECORD, RecordCommands.buildPlayRecordCmd(channel2, playbackEvent, command, playbackTime));
    }

    /** Bytes received on the media channels. */
    public long getDownloadDuration() {
        return bytesReceived;
    }

    public long getDownloadProgress() {
        return bytesReceived;
    }

    public int getFrameCount() {
        return audioFrames;
    }

    public int getVideoBufferCount() {
        return videoFrames;
    }

    private StreamThread startStream(StreamThread running, byte streamChannel) {
        if (running != null && running.isAlive()) {
            return running;
        }
        StreamThread thread = new StreamThread(streamChannel);
        thread.start();
        return thread;
    }

    private static void halt(StreamThread thread) {
        if (thread != null) {
            thread.running = false;
        }
    }

    /** A frame: JPEG is decoded directly, anything else as H.264. */
    Bitmap decodeFrame(byte[] frame) {
        if (frame.length > 2 && (frame[0] & 0xFF) == 0xFF && (frame[1] & 0xFF) == 0xD8) {
            return BitmapFactory.decodeByteArray(frame, 0, frame.length);
        }
        if (decodeBuffer == null) {
            decodeBuffer = new byte[1920 * 1088 * 4];
        }
        int[] result = new int[2];
        int size = h264Decoder.decode(getUid(), 1, decodeBuffer, frame, frame.length, result);
        if (size <= 0) {
            return null;
        }
        int[] pixels = new int[result[0] * result[1]];
        java.nio.ByteBuffer.wrap(decodeBuffer, 0, pixels.length * 4).asIntBuffer().get(pixels);
        return Bitmap.createBitmap(pixels, result[0], result[1], Bitmap.Config.ARGB_8888);
    }

    /** Each video frame as received, before it is decoded: a played-back record goes to its file. */
    protected synchronized void onVideoData(byte[] frame) {
        try {
            if (recordOut == null && recordFile != null) {
                recordOut = new FileOutputStream(recordFile);
            }
            if (recordOut != null) {
                recordOut.write(frame);
            }
        } catch (IOException e) {
            Log.d(TAG, getLogTag() + " record file: " + e.getMessage());
        }
    }

    private void onVideoFrame(byte[] frame) {
        onVideoData(frame);
        boolean single = oneShot;
        if (single) {
            stopOnePicFromRealStream();
        }
        videoFrames++;
        lastVideoFrame = frame;
        if (single) {
            // The screen that asked decodes the picture on its own thread (decodeSnapshot2).
            postStatus(OM_ONE_PIC_FROM_STREAM, 0, 0);
            postStatus(OM_SNAPSHOT_DECODE, 0, 0);
            return;
        }
        Bitmap bmp = decodeFrame(frame);
        if (bmp == null) {
            return;
        }
        if (bmp.getWidth() != videoWidth || bmp.getHeight() != videoHeight) {
            videoWidth = bmp.getWidth();
            videoHeight = bmp.getHeight();
            postStatus(STATUS_AV_RESOLUTION, videoWidth, videoHeight);
        }
        snapshot = bmp;
        Surface target = surface;
        if (target != null && target.isValid()) {
            Canvas canvas = target.lockCanvas(null);
            canvas.drawBitmap(bmp, null, canvas.getClipBounds(), null);
            target.unlockCanvasAndPost(canvas);
        }
        postBitmap(bmp);
        postStatus(STATUS_FRAME, videoFrames, 0);
    }

    /** 16-bit PCM, 8 kHz mono, through the jitter buffer to the speaker. */
    private void onAudioFrame(byte[] frame) {
        audioFrames++;
        if (audioMuted || !playbackEnabled) {
            return;
        }
        if (!speaker.isPlaying()) {
            speaker.init(8000, 0, 1);
            speaker.play();
        }
        jitterBuffer.enqueue(0, frame, frame.length);
        jitterBuffer.trimPackets(50);
        for (byte[] pcm = jitterBuffer.poll(); pcm != null; pcm = jitterBuffer.poll()) {
            speaker.write(pcm, 0, pcm.length, false, 1.0, 1.0);
        }
    }

    /**
     * The intercom: the microphone as 16-bit PCM, 8 kHz mono (the camera's own audio format),
     * amplified by the intercom volume, in frames of 40 ms to the camera until stopIntercom.
     */
    private class TalkThread extends Thread {
        TalkThread() {
            super("talk-" + getUid());
        }

        @Override
        public void run() {
            int source = AudioPrefs.isAudioAec(context) ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.MIC;
            int bufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            AudioRecord recorder = new AudioRecord(source, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, 2560));
            if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                recorder.startRecording();
                byte[] pcm = new byte[640];
                while (talkThread == this && sessionId >= 0) {
                    int size = recorder.read(pcm, 0, pcm.length);
                    if (size <= 0) {
                        break;
                    }
                    AudioGainCtrl.PlaybackAmplifyPcmData(pcm, volume, volume);
                    try {
                        cmd.sendAudioFrame(sessionId, authKey, pcm, size, System.currentTimeMillis(), authenticated);
                    } catch (P2PException e) {
                        Log.d(TAG, getLogTag() + " intercom ended: " + e.getMessage());
                        break;
                    }
                }
                recorder.stop();
            }
            recorder.release();
        }
    }

    /** Reads one media channel of the session until halted or the session ends. */
    private class StreamThread extends Thread {
        private final byte streamChannel;
        volatile boolean running = true;

        StreamThread(byte streamChannel) {
            super("stream-" + streamChannel + "-" + getUid());
            this.streamChannel = streamChannel;
        }

        @Override
        public void run() {
            JswP2PReadResult result = new JswP2PReadResult();
            long started = System.currentTimeMillis();
            long lastData = started;
            while (running && sessionId >= 0) {
                try {
                    synchronized (readLocks[streamChannel]) {
                        cmd.readCamData(sessionId, authKey, streamChannel, result, 500, authenticated);
                    }
                } catch (P2PException e) {
                    long now = System.currentTimeMillis();
                    if (e.getCode() == ErrorCode.TIMEOUT && !(oneShot && now - started > 10000)) {
                        if (streamChannel == P2PCamChannelEnum.VIDEO.getType() && now - lastData > 10000) {
                            // no video for 10 s: the screens show their offline picture
                            postStatus(CONN_VIDEO_OFFLINE, 0, 0);
                            lastData = now;
                        }
                        continue;
                    }
                    if (oneShot) {
                        postStatus(OM_ONE_PIC_TIMEOUT, 0, 0);
                    }
                    break;
                }
                int size = result.getDataSize();
                // a halted reader's frame is the next stream's if one has started on the channel (its reader waits on this read)
                if (size <= 0 || !running && (streamChannel == P2PCamChannelEnum.VIDEO.getType() ? videoThread : audioThread) == null) {
                    continue;
                }
                lastData = System.currentTimeMillis();
                synchronized (readLocks) {
                    bytesReceived += size;
                }
                byte[] frame = Arrays.copyOf(result.getDataBuf(), size);
                int ioType = result.getpStreamIOHead().getLastByte();
                if (ioType == VelvaLiaSteamIOTypeEnum.SIO_TYPE_VIDEO.getType()) {
                    onVideoFrame(frame);
                } else if (ioType == VelvaLiaSteamIOTypeEnum.SIO_TYPE_AUDIO.getType()) {
                    onAudioFrame(frame);
                }
            }
            if (streamChannel == P2PCamChannelEnum.AUDIO.getType()) {
                speaker.stop();
            }
        }
    }
}
