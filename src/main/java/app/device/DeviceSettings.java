/*
 * Keeps a local copy of one camera's settings for a screen. It sends requests through the
 * P2PDevice and decodes every reply in onDataReceived into its fields, then calls the matching
 * on... hook, whose empty body a subclass overrides. Construction registers this object as a
 * listener and posts refreshSettings, and release or closeSession unregisters it. Setters store
 * the new value locally before sending. Each SET_VALUE reply triggers a fresh GET_VALUES, so the
 * fields come to match what the camera reports. Static helpers bring camera time-zone text into
 * the TIME_ZONES form and build its labels.
 */
package app.device;

import android.os.Handler;
import android.os.Looper;

import app.stream.StreamConfig;
import camera.protocol.ByteUtils;
import camera.protocol.CameraConfig;
import camera.protocol.CameraSlot;
import camera.protocol.ChannelSettings;
import camera.protocol.ImageSettings;
import camera.protocol.MessageDialog;
import camera.protocol.NetworkConfigExt;
import camera.protocol.RemoteCameraList;
import camera.protocol.RtspSettings;
import camera.protocol.StatusCheck;
import camera.protocol.StorageInfo;
import camera.protocol.WlanStatus;
import app.protocol.command.TimeStampResponse;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Settings controller of the advanced-settings screen. It sends its requests through the camera
 * object and parses the camera's replies, which it receives as a DataListener, into its fields and
 * the callbacks the screen implements.
 *
 * Besides the camera's own commands (time zone 56/57, Wi-Fi 27/28 and 29/30, passwords 21/22 and
 * 49/50, time stamp 114/115, SD format 196/197, lighting 208/209 and 210/211), simple settings
 * travel as numbered values whose numbers are the menu item tags:
 * - SET_VALUE 1280: item LE32, value LE32; reply 1281: item LE32, result LE32 (0 = ok).
 * - GET_VALUES 1282 (no payload); reply 1283: count LE32, then count pairs of item LE32, value LE32.
 * - GET_INFO 1284; reply 1285: UTF-8 "key=value" lines (device information, see DeviceInfo).
 * - SET_TEXT 1286: UTF-8 "key=value" lines (e-mail, Wi-Fi, camera name); reply 1287: result LE32.
 * - GET_LOG 1288; reply 1289: the device log as UTF-8 text.
 * - GET_RTSP 1290; reply 1291: RtspSettings (256 bytes) then NetworkConfigExt.
 * - SET_RTSP 1292: the same layout; reply 1293: first byte 1 = success.
 */
public abstract class DeviceSettings implements DataListener {
    /**
     * Each reply type is its request type plus one, which onDataReceived relies on in cases such
     * as IOCTRL_SET_VALUE + 1.
     */
    public static final int IOCTRL_SET_VALUE = 1280;
    public static final int IOCTRL_GET_VALUES = 1282;
    public static final int IOCTRL_GET_INFO = 1284;
    public static final int IOCTRL_SET_TEXT = 1286;
    public static final int IOCTRL_GET_LOG = 1288;
    public static final int IOCTRL_GET_RTSP = 1290;
    public static final int IOCTRL_SET_RTSP = 1292;

    /** Every UTC offset in use, west to east; index 29 (GMT+09:00) is the default. */
    public static final String[] TIME_ZONES = {
            "GMT-12:00", "GMT-11:00", "GMT-10:00", "GMT-09:30", "GMT-09:00", "GMT-08:00",
            "GMT-07:00", "GMT-06:00", "GMT-05:00", "GMT-04:00", "GMT-03:30", "GMT-03:00",
            "GMT-02:00", "GMT-01:00", "GMT+00:00", "GMT+01:00", "GMT+02:00", "GMT+03:00",
            "GMT+03:30", "GMT+04:00", "GMT+04:30", "GMT+05:00", "GMT+05:30", "GMT+05:45",
            "GMT+06:00", "GMT+06:30", "GMT+07:00", "GMT+08:00", "GMT+08:45", "GMT+09:00",
            "GMT+09:30", "GMT+10:00", "GMT+10:30", "GMT+11:00", "GMT+12:00", "GMT+12:45",
            "GMT+13:00", "GMT+13:45", "GMT+14:00"};

    /**
     * The camera this controller talks to. It also holds sdOverwrite, which setSdOverwrite and
     * parseValues write directly.
     */
    private final P2PDevice device;
    /**
     * Replaced when reply 57 arrives, and becomes -1 when the camera's zone is not in TIME_ZONES.
     */
    private int timeZoneIndex = 29;
    private boolean daylightSaving = false;
    private int videoQuality, environment, videoBrightness, videoFlip;
    private int detectMode, motionDetection, motionDetectDay, motionDetectNight;
    private int doorBellIndex, lightMode, sirenVolume, sirenDuration;
    private int chimeDuration, unlock1Duration, unlock2Duration, cloudSelectedIndex;
    private boolean notifyEnabled, audioMuted, doorBellEnabled, batterySaving, cloudOverwrite;
    /**
     * Set by parseInfo: the parsed "sunrise" value when that key is present (0 if it doesn't
     * parse), else -1.
     */
    private int sunriseResult = 0;
    /**
     * Set by parseInfo to 2 when the server offers a different version, else 0; passed to
     * onCheckFirmwareRespond.
     */
    private int firmwareCheckResult = 0;
    /**
     * While set, the next GET_INFO reply also fires onCheckFirmwareRespond once, whichever request
     * that reply answers, and the flag is then cleared.
     */
    private boolean firmwareCheckPending = false;
    private String cameraName = "";
    private String deviceCustom = "";
    private DeviceInfo deviceInfo = new DeviceInfo();
    private RemoteInfo remoteInfo = new RemoteInfo();
    private StorageInfo storageInfo = new StorageInfo();
    private SmtpConfig smtpConfig = new SmtpConfig();
    private ChimeConfig chimeConfig = new ChimeConfig();
    private CloudDevice cloudDevice = new CloudDevice();
    private CloudInfo cloudInfo = new CloudInfo();
    private ImageSettings imageSettings = new ImageSettings();
    private CameraConfig cameraConfig = new CameraConfig();
    /**
     * This field and the four after it stay null until the matching reply or setter fills them, so
     * callers of their getters must handle null.
     */
    private StreamConfig streamConfig = null;
    private WlanStatus networkStatus = null;
    private TimeStampResponse timeStamp = null;
    private MotionMask motionMask = null;
    private PrivateMask privateMask = null;
    /**
     * The new password from the last changeDevPassword, handed with the reply 22 result to
     * onDevicePasswordResult; it is not cleared afterwards.
     */
    private String pendingPassword = null;

    /** The first requests go out once the creating screen's main-thread work is done. */
    public DeviceSettings(P2PDevice device) {
        this.device = device;
        device.addMessageListener(this);
        // Posting to the main looper defers refreshSettings until the current main-thread task,
        // including any subclass constructor, has finished.
        new Handler(Looper.getMainLooper()).post(this::refreshSettings);
    }

    // ---- time-zone statics ----

    /**
     * Brings a camera's time-zone text ("GMT+9", "UTC+09:00", "+0930", "GMT-3:30") to the form of
     * TIME_ZONES; text without an offset ("GMT", "UTC") is GMT+00:00, anything else is returned
     * trimmed.
     */
    public static String normalizeTimeZone(String timeZone) {
        // Null gives empty text, which indexOfTimeZone then maps to -1.
        if (timeZone == null) {
            return "";
        }
        String tz = timeZone.trim().toUpperCase(Locale.US);
        // Only the three prefix letters are dropped, so "GMT+9" leaves "+9" and a bare "UTC"
        // leaves empty text.
        if (tz.startsWith("GMT") || tz.startsWith("UTC")) {
            tz = tz.substring(3).trim();
        }
        if (tz.isEmpty()) {
            return "GMT+00:00";
        }
        char sign = tz.charAt(0);
        if (sign != '+' && sign != '-') {
            return timeZone.trim();
        }
        // Colons are removed before counting digits, so "+09:00" and "+0900" both give "0900".
        String digits = tz.substring(1).replace(":", "");
        if (digits.isEmpty() || digits.length() > 4 || !digits.matches("\\d+")) {
            return timeZone.trim();
        }
        int hours, minutes = 0;
        // One or two digits are whole hours; with three or four, the last two are minutes.
        // Examples: "+9" gives GMT+09:00, "+930" gives hours 9 and minutes 30, so GMT+09:30, and
        // "-0330" gives GMT-03:30. Values are not range-checked, so "+99" is formatted as
        // GMT+99:00 and is then simply not found in TIME_ZONES.
        if (digits.length() <= 2) {
            hours = Integer.parseInt(digits);
        } else {
            hours = Integer.parseInt(digits.substring(0, digits.length() - 2));
            minutes = Integer.parseInt(digits.substring(digits.length() - 2));
        }
        return String.format(Locale.US, "GMT%c%02d:%02d", sign, hours, minutes);
    }

    /** Position of the time zone in TIME_ZONES after normalizing, or -1. */
    public static int indexOfTimeZone(String timeZone) {
        // -1 for null, unparsable text, or an offset absent from the list, such as GMT+02:30.
        return Arrays.asList(TIME_ZONES).indexOf(normalizeTimeZone(timeZone));
    }

    /** The label shown for a time zone: "GMT+09:00", or "GMT+09:00 (DST GMT+10:00)" with daylight saving. */
    public static String formatTimeZone(String timeZone, boolean daylightSaving) {
        String tz = normalizeTimeZone(timeZone);
        // Only the nine-character "GMT±hh:mm" form can be shifted; text that normalizeTimeZone
        // returned unchanged is shown as it is.
        if (!daylightSaving || tz.length() != 9) {
            return tz;
        }
        // Converts to signed minutes and adds one hour. Example: GMT+09:00 gives 540 + 60 = 600,
        // shown as GMT+10:00. GMT-03:30 gives -(180 + 30) + 60 = -150, shown as GMT-02:30.
        int minutes = (tz.charAt(3) == '-' ? -1 : 1)
                * (Integer.parseInt(tz.substring(4, 6)) * 60 + Integer.parseInt(tz.substring(7, 9))) + 60;
        int abs = Math.abs(minutes);
        return String.format(Locale.US, "%s (DST GMT%c%02d:%02d)", tz, minutes < 0 ? '-' : '+', abs / 60, abs % 60);
    }

    /** "GMT+09:00" as "UTC+09:00" when utc is set, else unchanged. */
    public static String toDisplayText(String timeZone, boolean utc) {
        // Only a leading GMT is swapped; other text passes through unchanged, and timeZone must
        // not be null.
        return utc && timeZone.startsWith("GMT") ? "UTC" + timeZone.substring(3) : timeZone;
    }

    /** True when the model name is one of the models whose open-source licences are listed. */
    public static boolean isLicenseListed(String[] models, String model) {
        if (models == null || model == null) {
            return false;
        }
        for (String m : models) {
            // The model is trimmed but the listed entries are compared as they are; case is
            // ignored.
            if (m.equalsIgnoreCase(model.trim())) {
                return true;
            }
        }
        return false;
    }

    public String getTimeZoneName(String timeZone, boolean daylightSaving) {
        return formatTimeZone(timeZone, daylightSaving);
    }

    // ---- requests ----

    /** Asks the camera for every setting this controller shows. */
    public void refreshSettings() {
        // These requests go out back to back without waiting, and their replies may arrive in any
        // order through onDataReceived. The RTSP and private-mask requests are sent only when the
        // model's AccountSession supports them.
        device.requestTimeZone();
        send(IOCTRL_GET_VALUES, new byte[0]);
        send(IOCTRL_GET_INFO, new byte[0]);
        if (device.getSettings().hasRtsp()) {
            send(IOCTRL_GET_RTSP, new byte[0]);
        }
        if (device.getSettings().hasPrivateMask()) {
            device.fetchPrivateMaskStatus();
        }
        // Request 210 goes with an 8-byte zero payload; its reply 211 is decoded as the lighting
        // block in onDataReceived.
        device.sendRawIOCtrl(210, new byte[8], 8);
        device.requestWifiList(false);
    }

    public void release() {
        // Without this the device keeps delivering replies to this object after the screen is
        // gone.
        device.removeListener(this);
    }

    /** Stops listening and closes the camera session, before the camera restarts. */
    public void closeSession() {
        release();
        // Unregisters first, then stops the connection.
        device.stopConnect(false);
    }

    private int send(int type, byte[] data) {
        // Returns whatever sendRawIOCtrl returns; the whole array is always the payload.
        return device.sendRawIOCtrl(type, data, data.length);
    }

    /** Sends one numbered value; the result of the send (greater than 0 when sent). */
    int setValue(int item, int value) {
        // Item goes in bytes 0-3 and value in bytes 4-7. Example: item 1101 with value 2 gives 4D
        // 04 00 00 02 00 00 00.
        byte[] data = new byte[8];
        System.arraycopy(ByteUtils.intToBytesLe(item), 0, data, 0, 4);
        System.arraycopy(ByteUtils.intToBytesLe(value), 0, data, 4, 4);
        return send(IOCTRL_SET_VALUE, data);
    }

    private int setText(String text) {
        // Sent as UTF-8 with no terminator; keys and values are inserted as given, so each value
        // must fit on one line.
        return send(IOCTRL_SET_TEXT, text.getBytes(StandardCharsets.UTF_8));
    }

    public int setTimeZone(int index, boolean daylightSaving) {
        // Out-of-range indexes return -1 without sending anything or changing state.
        if (index < 0 || index >= TIME_ZONES.length) {
            return -1;
        }
        // The local fields change before the camera confirms; a later reply 57 overwrites them
        // with what the camera reports.
        timeZoneIndex = index;
        this.daylightSaving = daylightSaving;
        return device.sendSetTimeZone(TIME_ZONES[index], daylightSaving);
    }

    /**
     * Each setter stores the value locally, then sends it under its item number and returns the
     * send result. The camera's answer comes back through onSetResult, followed by a GET_VALUES
     * refresh that may correct the stored value.
     */
    public int setVideoQuality(int index) { videoQuality = index; return setValue(1101, index); }
    public int setEnvironment(int index) { environment = index; return setValue(1102, index); }
    public int setVideoBrightness(int index) { videoBrightness = index; return setValue(1103, index); }
    public int setVideoFlip(int index) { videoFlip = index; return setValue(1104, index); }
    public int setRecordCycle(int code) { return setValue(1106, code); }
    public int setDetectMode(int mode) { detectMode = mode; return setValue(1203, mode); }
    public int setMotionDetection(int index) { motionDetection = index; return setValue(1204, index); }
    public int setItem1505Value(int index) { doorBellIndex = index; return setValue(1505, index); }
    public int setMelodyTrack(int track) { return setValue(1511, track); }
    public int setLightingMode(int mode) { lightMode = mode; return setValue(1601, mode); }
    public int setNotifyEnabled(boolean on) { notifyEnabled = on; return setValue(1011, on ? 1 : 0); }
    /**
     * The overwrite flag lives on the device object, not in this class.
     */
    public int setSdOverwrite(boolean on) { device.sdOverwrite = on; return setValue(1302, on ? 1 : 0); }
    public int setAudioMuted(boolean muted) { audioMuted = muted; return setValue(1303, muted ? 1 : 0); }
    public int setDoorBellEnabled(boolean on) { doorBellEnabled = on; return setValue(1506, on ? 1 : 0); }
    public int setBatterySaving(boolean on) { batterySaving = on; return setValue(1701, on ? 1 : 0); }
    /**
     * The Byte is unboxed for setValue, so code must not be null.
     */
    public int setPowerSavingMode(Byte code) { return setValue(1702, code); }
    /**
     * Item 1004's value is kept in cloudOverwrite, which isCloudOverwrite returns.
     */
    public int setUnlockEnabled(boolean on) { cloudOverwrite = on; return setValue(1004, on ? 1 : 0); }
    public int selectDeviceOption(int index) { cloudSelectedIndex = index; return setValue(1005, index); }
    /**
     * Items 1508 to 1510 also update imageSettings' preset, level and gain, while parseValues
     * stores them only in the three duration fields.
     */
    public int setItem1508Value(int index) { imageSettings.setPreset(index); chimeDuration = index; return setValue(1508, index); }
    public int setItem1509Value(int index) { imageSettings.setLevel(index); unlock1Duration = index; return setValue(1509, index); }
    public int setItem1510Value(int index) { imageSettings.setGain(index); unlock2Duration = index; return setValue(1510, index); }

    /** Day and night sensitivities (percent) go out as items 1206 and 1207. */
    public int setMotionDetectDayNight(int day, int night) {
        // Two sends, and only the second one's result is returned. parseValues fires
        // onMotionDetectProgress when it reads item 1207, using whatever 1206 value it holds.
        motionDetectDay = day;
        motionDetectNight = night;
        setValue(1206, day);
        return setValue(1207, night);
    }

    /** Siren volume index and duration as items 1503 and 1504. */
    public int setChannelValue(int volume, int duration) {
        // Like the day/night pair, two sends where only the duration's result is returned.
        sirenVolume = volume;
        sirenDuration = duration;
        setValue(1503, volume);
        return setValue(1504, duration);
    }

    /** Makes the camera apply (and store) the values sent so far. */
    public int applySettings() {
        // The reply for item 1000 goes through onSetResult to onConfigSaved, not onCommandAck.
        return setValue(1000, 1);
    }

    /** Asks the camera for its device information again; the reply comes to onCheckFirmwareRespond. */
    public int getFirmwareCheckResult() {
        // The result is computed by parseInfo from the reply's server and device versions.
        firmwareCheckPending = true;
        return send(IOCTRL_GET_INFO, new byte[0]);
    }

    public int requestFirmwareUpgrade(int version) {
        // The reply for item 1407 goes to onFirmwareResult.
        return setValue(1407, version);
    }

    public int restartWifi() {
        // The reply for item 1008 goes to onWifiSetResult, which reply 30 also reaches.
        return setValue(1008, 1);
    }

    /** Asks for the device log; the reply comes to onDeviceLog while the log timer runs. */
    public void resetProgress() {
        send(IOCTRL_GET_LOG, new byte[0]);
    }

    public int setMotionMask(int motion, int inverse) {
        // Only motion is kept locally; inverse goes to the camera alone.
        motionMask = new MotionMask(motion);
        return device.setMotionMaskBits(motion, inverse);
    }

    public int setTimeStamp(boolean enabled, int position, int boardColor, int fontColor, int osdFormat) {
        // Stored before sending, so getTimeStamp shows the new values even if the camera refuses
        // them; a later reply 115 replaces them.
        timeStamp = new TimeStampResponse(enabled, position, boardColor, fontColor, osdFormat);
        return device.setTimeStampFeatures(enabled, position, boardColor, fontColor, osdFormat);
    }

    /** Light on and off schedules, written into the lighting block (request 208; reply 209). */
    public int setSchedules(ChannelSettings on, ChannelSettings off) {
        // Changes the shared cameraConfig in place, then serializes all of it, so the other fields
        // from the last 209 or 211 reply are sent back unchanged.
        cameraConfig.setGainSettings(on);
        cameraConfig.setMotionSettings(off);
        byte[] data = cameraConfig.toBytes();
        return device.sendRawIOCtrl(208, data, data.length);
    }

    public int changeAdminPassword(String oldPassword, String newPassword) {
        // Strings become bytes in the platform default charset; the result arrives as reply 50.
        return device.sendChangeAdminPassword(oldPassword.getBytes(), newPassword.getBytes());
    }

    public int changeDevPassword(String oldPassword, String newPassword) {
        // Saved so the reply 22 handler can pass the new password to onDevicePasswordResult.
        pendingPassword = newPassword;
        return device.sendChangePassword(oldPassword.getBytes(), newPassword.getBytes());
    }

    public int configureWifi(String ssid, String password) {
        // Two "key=value" lines; the 1287 reply reaches onCommandAck.
        return setText("ssid=" + ssid + "\nwifiPassword=" + password);
    }

    public int setSmtpConfig(String server, int port, boolean ssl, String username, String password, String receiver) {
        // Stored before sending; parseInfo replaces it when a later GET_INFO reply carries a
        // non-empty smtpReceiver.
        smtpConfig = new SmtpConfig(server, port, ssl, username, password, receiver);
        return setText("smtpServer=" + server + "\nsmtpPort=" + port + "\nsmtpSsl=" + (ssl ? 1 : 0)
                + "\nsmtpUser=" + username + "\nsmtpPassword=" + password + "\nsmtpReceiver=" + receiver);
    }

    public int submitEditedText(String key, String text) {
        // cameraName is updated whatever the key, and a null key is sent as "name".
        cameraName = text;
        return setText((key == null ? "name" : key) + "=" + text);
    }

    /** Sends the edited RTSP profile and network block; the reply comes to onRtspSettingsSet. */
    public int applyRtspSettings() {
        // Returns -1 without sending until a GET_RTSP reply has filled streamConfig.
        if (streamConfig == null || streamConfig.getProfile() == null || streamConfig.getSession() == null) {
            return -1;
        }
        byte[] profile = streamConfig.getProfile().toBytes();
        byte[] session = streamConfig.getSession().toBytes();
        // Profile bytes come first, then the network block, matching the layout of reply 1291.
        byte[] data = new byte[profile.length + session.length];
        System.arraycopy(profile, 0, data, 0, profile.length);
        System.arraycopy(session, 0, data, profile.length, session.length);
        return send(IOCTRL_SET_RTSP, data);
    }

    /** For new devices the connect reply (IOCTRL 6) already holds the storage and version. */
    public void setDeviceInfo(StorageInfo info) {
        // Only replaces the stored object; nothing is sent.
        storageInfo = info;
    }

    // ---- replies ----

    @Override
    public void onDataReceived(int type, Object tag, byte[] data) {
        // Null payloads are dropped for every type, and types without a case are ignored.
        if (data == null) {
            return;
        }
        switch (type) {
            case 8:
                // playback status: type, then the percent at 2
                if (data.length >= 3) {
                    onPlaybackEvent(data[0] & 0xFF, data[2]);
                }
                break;
            case 22:
                // password change: result byte 0 = ok
                onDevicePasswordResult(data.length > 0 ? data[0] : -1, pendingPassword);
                break;
            case 28:
                parseWifiList(data);
                break;
            case 30:
                // An empty payload is reported as -1, as for replies 22 and 50.
                onWifiSetResult(data.length > 0 ? data[0] : -1);
                break;
            case 32:
                // device name: the camera's slot, then its name at 8
                onCameraSlotUpdated(new CameraSlot(data));
                break;
            case 50:
                onAdminPasswordResult(data.length > 0 ? data[0] : -1);
                break;
            case 55:
                // Reply 55 only triggers a fresh time-zone request; the zone itself arrives in
                // reply 57.
                device.requestTimeZone();
                break;
            case 57:
                // Bytes 0-13 hold the zone text and byte 14 the daylight flag, where only 1 means
                // on. An unknown zone sets timeZoneIndex to -1, but the hook still gets the text.
                if (data.length >= 15) {
                    String tz = normalizeTimeZone(ByteUtils.readString(data, 0, 14));
                    daylightSaving = data[14] == 1;
                    timeZoneIndex = indexOfTimeZone(tz);
                    onTimeZoneResult(tz, daylightSaving);
                }
                break;
            case 115:
                if (data.length >= 8) {
                    // Decoded into a fresh object, replacing whatever setTimeStamp stored.
                    timeStamp = new TimeStampResponse();
                    timeStamp.decode(data);
                }
                break;
            case 165:
                // Like 55, reply 165 only triggers a fresh fetch; the mask itself arrives in reply
                // 167.
                device.fetchPrivateMaskStatus();
                break;
            case 167:
                // private mask: index, enable, reserved, pad, then one byte per cell of the 40x24 grid
                if (data.length >= 4) {
                    // Keeps everything after the 4-byte header, so a reply of exactly 4 bytes
                    // gives an empty mask.
                    privateMask = new PrivateMask(Arrays.copyOfRange(data, 4, data.length));
                }
                break;
            case 197:
                // SD format: 0 done, -1 not supported, 1 no card, 2 read only, 3 hardware, 4 failed
                onSdFormatResult(data.length > 0 ? data[0] : 4);
                break;
            case 209:
            case 211:
                // Both replies refill the shared block that setSchedules later reuses. Its type
                // becomes lightMode and goes to the hook as the third argument, with the first two
                // always 0.
                cameraConfig.fromBytes(data);
                lightMode = cameraConfig.getType();
                onLightModeChanged(0, 0, lightMode);
                break;
            case 214:
                // alarm status: motion, audio and PIR alarm, then the power bytes
                if (data.length >= 3) {
                    // The power array is empty when the payload is exactly 3 bytes.
                    onAlarmEvent(data[0], data[1], data[2], Arrays.copyOfRange(data, 3, data.length));
                }
                break;
            case IOCTRL_SET_VALUE + 1:
                if (data.length >= 8) {
                    onSetResult(ByteUtils.readIntLe(data, 0), ByteUtils.readIntLe(data, 4));
                    // After every result the full value list is fetched again, so values the
                    // camera changed or rejected replace the locally stored ones.
                    send(IOCTRL_GET_VALUES, new byte[0]);
                }
                break;
            case IOCTRL_GET_VALUES + 1:
                parseValues(data);
                break;
            case IOCTRL_GET_INFO + 1:
                // Fields are rebuilt first, so the hooks below already see the new deviceInfo,
                // cloudDevice and cloudInfo.
                parseInfo(new String(data, StandardCharsets.UTF_8));
                onDeviceInfoUpdated();
                onWifiMessage(deviceInfo.getWifiStatus(), null);
                onDeviceOptions(cloudDevice.getNames());
                // Cloud status is reported only when the info carried a nonzero cloudSn.
                if (cloudInfo.getCloudSn() != 0) {
                    onCloudStatus(deviceInfo.getInt("cloudExpired") != 0, deviceInfo.get("cloudExpire"));
                }
                if (firmwareCheckPending) {
                    firmwareCheckPending = false;
                    onCheckFirmwareRespond(firmwareCheckResult);
                }
                break;
            case IOCTRL_SET_TEXT + 1:
                // Success needs at least four bytes and a zero result; a shorter reply counts as
                // failure.
                onCommandAck(data.length >= 4 && ByteUtils.readIntLe(data, 0) == 0);
                break;
            case IOCTRL_GET_LOG + 1:
                onDeviceLog(new String(data, StandardCharsets.UTF_8));
                break;
            case IOCTRL_GET_RTSP + 1:
                // Shorter replies are ignored, and streamConfig keeps its previous value.
                if (data.length >= 256) {
                    StreamConfig config = new StreamConfig();
                    config.setProfile(new RtspSettings(Arrays.copyOfRange(data, 0, 256)));
                    config.setSession(NetworkConfigExt.parse(data, 256));
                    config.setActive(true);
                    streamConfig = config;
                    onRtspStatus(config);
                }
                break;
            case IOCTRL_SET_RTSP + 1:
                // Reports the config that was sent, the one held since the last GET_RTSP reply,
                // together with the success flag.
                onRtspSettingsSet(streamConfig, StatusCheck.isSuccess(data));
                break;
        }
    }

    private void parseWifiList(byte[] data) {
        if (data.length < 4) {
            return;
        }
        int count = ByteUtils.readIntLe(data, 0);
        ArrayList<MessageDialog> networks = new ArrayList<>();
        boolean connected = false;
        int status = 0;
        String current = "";
        // Each record is MessageDialog.size() bytes, with the SSID in the first 32 and then four
        // single bytes. The loop stops at count or when a whole record no longer fits, so a short
        // buffer yields fewer networks than count says.
        for (int i = 0, pos = 4; i < count && pos + MessageDialog.size() <= data.length; i++, pos += MessageDialog.size()) {
            MessageDialog network = new MessageDialog(Arrays.copyOfRange(data, pos, pos + 32),
                    data[pos + 32], data[pos + 33], data[pos + 34], data[pos + 35]);
            networks.add(network);
            // mode is the camera's state on this network: 0 not in use, 1 connected, 2 wrong
            // password, 3 weak signal, 4 connecting, 5 invalid SSID
            if (network.mode != 0) {
                // When several networks have a nonzero mode, the last one decides connected,
                // status and current.
                connected = true;
                status = network.mode;
                current = network.readString(0);
            }
        }
        onWifiScanResult(networks, connected, status, current);
    }

    /** The reply to one SET_VALUE: result 0 is success. */
    private void onSetResult(int item, int result) {
        // Items with their own result hook go there; every other item reports onCommandAck, with
        // result 0 as success.
        switch (item) {
            case 1301:
                onSdFormatResult(result);
                break;
            case 1405:
                onUpgradeResult(result);
                break;
            case 1407:
                onFirmwareResult(result);
                break;
            case 1008:
                onWifiSetResult(result);
                break;
            case 1000:
                onConfigSaved();
                break;
            default:
                onCommandAck(result == 0);
                break;
        }
    }

    private void parseValues(byte[] data) {
        if (data.length < 4) {
            return;
        }
        int count = ByteUtils.readIntLe(data, 0);
        // Pairs are read until count is reached or the buffer ends, whichever comes first; unknown
        // items are skipped.
        for (int i = 0, pos = 4; i < count && pos + 8 <= data.length; i++, pos += 8) {
            int item = ByteUtils.readIntLe(data, pos);
            int value = ByteUtils.readIntLe(data, pos + 4);
            switch (item) {
                case 1011: notifyEnabled = value != 0; onNotifyChanged(notifyEnabled); break;
                case 1004: cloudOverwrite = value != 0; break;
                case 1005: cloudSelectedIndex = value; break;
                case 1100: onFrameRateChanged(value); break;
                case 1101: videoQuality = value; onVideoSettingsChanged(videoQuality, environment, videoFlip); break;
                case 1102: environment = value; onVideoSettingsChanged(videoQuality, environment, videoFlip); break;
                case 1104: videoFlip = value; onVideoSettingsChanged(videoQuality, environment, videoFlip); break;
                case 1103: videoBrightness = value; onVideoBrightnessChanged(value); break;
                case 1106: onRecCycleChanged(value); break;
                case 1203: detectMode = value; onDetectModeChanged(value); break;
                case 1204: motionDetection = value; onMotionDetectionChanged(value); break;
                // 1206 only stores its value; the day/night hook fires when 1207 is read, so a
                // reply carrying 1206 alone updates no screen.
                case 1206: motionDetectDay = value; break;
                case 1207: motionDetectNight = value; onMotionDetectProgress(motionDetectDay, motionDetectNight); break;
                case 1302: device.sdOverwrite = value != 0; onOverwriteChanged(); break;
                // The hook gets enabled as the opposite of muted.
                case 1303: audioMuted = value != 0; onMicrophoneChanged(0, !audioMuted); break;
                case 1503: sirenVolume = value; break;
                // 1503 only stores the volume; on 1504 the siren is reported as on when the volume
                // is above 0.
                case 1504: sirenDuration = value; onSirenChanged(sirenVolume > 0, sirenVolume, sirenDuration); break;
                case 1505: doorBellIndex = value; onDoorBellSoundChanged(value); break;
                case 1506: doorBellEnabled = value != 0; onInternalDoorBellChanged(0, doorBellEnabled); break;
                // 1508 and 1509 only store their values; the hook fires on 1510 with all three.
                case 1508: chimeDuration = value; break;
                case 1509: unlock1Duration = value; break;
                case 1510: unlock2Duration = value; onExternalChimeChanged(chimeDuration, unlock1Duration, unlock2Duration); break;
                case 1511: onBusyChanged(value, false); break;
                case 1601: lightMode = value; onLightModeChanged(0, 0, value); break;
                // The hook gets the opposite of the stored flag.
                case 1701: batterySaving = value != 0; onPowerSavingChanged(!batterySaving); break;
                case 1702: onPowerSavingModeChanged(value); break;
                // Only replaces the local mask; no hook fires.
                case 1205: motionMask = new MotionMask(value); break;
            }
        }
    }

    private void parseInfo(String text) {
        // A fresh DeviceInfo replaces the old one, so keys missing from this reply read as empty
        // afterwards.
        DeviceInfo info = new DeviceInfo();
        for (String line : text.split("\n")) {
            int eq = line.indexOf('=');
            // Lines without '=' or starting with '=' are skipped. Only the first '=' splits, so
            // values may contain more, and a repeated key keeps its last value.
            if (eq > 0) {
                info.values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        deviceInfo = info;
        remoteInfo = new RemoteInfo(info);
        cameraName = info.get("name");
        deviceCustom = info.get("custom");
        String ip = info.get("ip");
        // Without an IP there is no network status, and getNetworkStatus returns null.
        networkStatus = ip.isEmpty() ? null : new WlanStatus(ip, info.get("mac"), info.getInt("rssi"));
        cloudInfo = new CloudInfo(info.getInt("cloudSn"));
        String names = info.get("cloudDevices");
        // Comma-separated names: "a,b" gives two names, and empty text gives none rather than one
        // empty name.
        cloudDevice = new CloudDevice(names.isEmpty() ? new String[0] : names.split(","));
        chimeConfig = new ChimeConfig(info.get("chimeCodes"), info.get("unlock1Codes"), info.get("unlock2Codes"));
        sunriseResult = info.values.containsKey("sunrise") ? info.getInt("sunrise") : -1;
        firmwareCheckResult = info.needsUpgrade() ? 2 : 0;
        // The SMTP settings are replaced only when a receiver is present; otherwise the previous
        // config stays.
        if (!info.get("smtpReceiver").isEmpty()) {
            smtpConfig = new SmtpConfig(info.get("smtpServer"), info.getInt("smtpPort"), info.getInt("smtpSsl") == 1,
                    info.get("smtpUser"), info.get("smtpPassword"), info.get("smtpReceiver"));
        }
    }

    // ---- values ----

    public int getTimeZoneIndex() { return timeZoneIndex; }
    public boolean isDaylightSaving() { return daylightSaving; }
    public int getVideoQuality() { return videoQuality; }
    public int getEnvironment() { return environment; }
    public int getVideoBrightness() { return videoBrightness; }
    public int getVideoFlip() { return videoFlip; }
    public int getDetectMode() { return detectMode; }
    public int getMotionDetection() { return motionDetection; }
    public int getMotionDetectDay() { return motionDetectDay; }
    public int getMotionDetectNight() { return motionDetectNight; }
    public int getDoorBellIndex() { return doorBellIndex; }
    public boolean isNotifyEnabled() { return notifyEnabled; }
    /**
     * Detection counts as enabled for any nonzero detect mode.
     */
    public boolean isDetectEnabled() { return detectMode != 0; }
    public boolean isCloudOverwrite() { return cloudOverwrite; }
    public int getCloudSelectedIndex() { return cloudSelectedIndex; }
    public int getSunriseResult() { return sunriseResult; }
    public String getCameraName() { return cameraName; }
    public String getDeviceCustom() { return deviceCustom; }
    public DeviceInfo getDeviceInfo() { return deviceInfo; }
    public RemoteInfo getRemoteInfo() { return remoteInfo; }
    public StorageInfo getStorageInfo() { return storageInfo; }
    public SmtpConfig getSmtpConfig() { return smtpConfig; }
    public ChimeConfig getChimeConfig() { return chimeConfig; }
    public CloudDevice getCloudDevice() { return cloudDevice; }
    public CloudInfo getCloudInfo() { return cloudInfo; }
    public ImageSettings getImageSettings() { return imageSettings; }
    public CameraConfig getCameraConfig() { return cameraConfig; }
    public StreamConfig getStreamConfig() { return streamConfig; }
    public WlanStatus getNetworkStatus() { return networkStatus; }
    public TimeStampResponse getTimeStamp() { return timeStamp; }
    public MotionMask getMotionMask() { return motionMask; }
    public PrivateMask getPrivateMask() { return privateMask; }

    // ---- callbacks: the screen overrides those it shows ----

    public void onWifiScanResult(ArrayList<MessageDialog> networks, boolean connected, int strength, String currentSsid) { }
    public void onWifiSetResult(int result) { }
    public void onWifiMessage(String message, String errorMessage) { }
    public void onVideoSettingsChanged(int videoResolution, int environment, int flip) { }
    public void onVideoBrightnessChanged(int brightness) { }
    public void onUpgradeResult(int result) { }
    public void onTimeZoneResult(String timeZone, boolean daylightSaving) { }
    public void onStateChanged() { }
    public void onSirenChanged(boolean isOn, int index, int duration) { }
    public void onSdFormatResult(int result) { }
    public void onRecCycleChanged(int index) { }
    public void onPowerSavingModeChanged(int index) { }
    public void onPowerSavingChanged(boolean enabled) { }
    public void onPlaybackEvent(int event, int p1) { }
    public void onOverwriteChanged() { }
    public void onNotifyChanged(boolean enabled) { }
    public void onMotionDetectionChanged(int motionDetection) { }
    public void onMotionDetectProgress(int min, int max) { }
    public void onMicrophoneChanged(int channel, boolean enabled) { }
    public void onLightModeChanged(int mode, int value, int index) { }
    public void onInternalDoorBellChanged(int index, boolean enabled) { }
    public void onFrameRateChanged(int index) { }
    public void onFirmwareResult(int result) { }
    public void onDoorBellSoundChanged(int index) { }
    public void onDetectModeChanged(int index) { }
    public void onDevicePasswordResult(int result, String password) { }
    public void onDeviceOptions(String[] options) { }
    public void onDeviceLog(String log) { }
    public void onDeviceInfoUpdated() { }
    public void onExternalChimeChanged(int chime, int unlock1, int unlock2) { }
    public void onConfigSaved() { }
    public void onCommandAck(boolean success) { }
    public void onCloudStatus(boolean isExpired, String expireDate) { }
    public void onCheckFirmwareRespond(int status) { }
    public void onBusyChanged(int result, boolean busy) { }
    public void onAlarmEvent(byte motion, byte audio, byte pir, byte[] power) { }
    public void onAdminPasswordResult(int result) { }
    public void onCameraSlotUpdated(CameraSlot cameraSlot) { }
    public void onCameraListUpdated(RemoteCameraList cameraList) { }
    public void onRtspSettingsSet(StreamConfig config, boolean isSuccess) { }
    public void onRtspStatus(StreamConfig config) { }

    // ---- value types ----

    /** Device information from the GET_INFO reply, one "key=value" line each. */
    public static class DeviceInfo {
        /**
         * Package-private so parseInfo can fill it directly.
         */
        final java.util.Map<String, String> values = new java.util.HashMap<>();

        String get(String key) {
            String v = values.get(key);
            return v == null ? "" : v;
        }

        int getInt(String key) {
            try {
                // Missing and non-numeric values both read as 0, so callers can't tell an absent
                // key from a zero.
                return Integer.parseInt(get(key));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        /**
         * getModelName and getModel read the same key, as do getVersion and getFirmwareVersion.
         */
        public String getModelName() { return get("model"); }
        public String getModel() { return get("model"); }
        public String getVersion() { return get("version"); }
        public String getFirmwareVersion() { return get("version"); }
        public String getServerVersion() { return get("serverVersion"); }
        public String getMcuVersion() { return get("mcu"); }
        public int getSdStatus() { return getInt("sdStatus"); }
        public String getTotalSize() { return get("total"); }
        public String getFreeSize() { return get("free"); }
        public String getWifiStatus() { return get("wifi"); }
        public String getPassword() { return get("wifiPassword"); }

        /** True when the server offers a version other than the device's. */
        public boolean needsUpgrade() {
            // An empty server version means no offer. The comparison is textual, not numeric:
            // version "1.2" with serverVersion "1.3" gives true, and equal strings give false.
            return !getServerVersion().isEmpty() && !getServerVersion().equals(getVersion());
        }
    }

    /** The same information as seen for older devices. */
    public static class RemoteInfo {
        private final DeviceInfo info;

        RemoteInfo() { this(new DeviceInfo()); }
        /**
         * Wraps the given DeviceInfo, so its getters read the same map.
         */
        RemoteInfo(DeviceInfo info) { this.info = info; }

        public String getDeviceModel() { return info.getModel(); }
        public String getFirmwareVersion() { return info.getVersion(); }
        public String getMcuVersion() { return info.getMcuVersion(); }
        public String getTotalSize() { return info.getTotalSize(); }
        public String getFreeSize() { return info.getFreeSize(); }
        public boolean isUpToDate() { return !info.needsUpgrade(); }
    }

    public static class SmtpConfig {
        private final String server, username, password, receiver;
        private final int port;
        private final boolean ssl;

        /**
         * Defaults are empty strings, port 25 and no SSL.
         */
        SmtpConfig() { this("", 25, false, "", "", ""); }

        SmtpConfig(String server, int port, boolean ssl, String username, String password, String receiver) {
            this.server = server;
            this.port = port;
            this.ssl = ssl;
            this.username = username;
            this.password = password;
            this.receiver = receiver;
        }

        public String getServer() { return server; }
        public int getPort() { return port; }
        public boolean isSsl() { return ssl; }
        public String getUsername() { return username; }
        public String getPassword() { return password; }
        public String getReceiver() { return receiver; }
    }

    /** Duration labels ("<n> <unit>") for the external chime and the two unlock relays. */
    public static class ChimeConfig {
        private final String[] chime, unlock1, unlock2;

        ChimeConfig() { this("", "", ""); }

        ChimeConfig(String chime, String unlock1, String unlock2) {
            this.chime = split(chime);
            this.unlock1 = split(unlock1);
            this.unlock2 = split(unlock2);
        }

        private static String[] split(String s) {
            // Empty text gives an empty array rather than one empty label.
            return s.isEmpty() ? new String[0] : s.split(",");
        }

        public String[] getExternalChimeCodes() { return chime; }
        public String[] getUnlock1Codes() { return unlock1; }
        public String[] getUnlock2Codes() { return unlock2; }
    }

    /** Names of the cloud devices the camera is bound to. */
    public static class CloudDevice {
        private final String[] names;

        CloudDevice() { this(new String[0]); }
        CloudDevice(String[] names) { this.names = names; }

        public int getBindCount() { return names.length; }
        public String[] getNames() { return names; }
    }

    public static class CloudInfo {
        private final int cloudSn;

        CloudInfo() { this(0); }
        CloudInfo(int cloudSn) { this.cloudSn = cloudSn; }

        public int getCloudSn() { return cloudSn; }
    }

    /** Motion mask: one bit per grid cell. */
    public static class MotionMask {
        private final int mask;

        MotionMask(int mask) { this.mask = mask; }

        public int getMask() { return mask; }
    }

    public static class PrivateMask {
        private final byte[] maskData;

        PrivateMask(byte[] maskData) { this.maskData = maskData; }

        public byte[] getMaskData() { return maskData; }
    }
}
