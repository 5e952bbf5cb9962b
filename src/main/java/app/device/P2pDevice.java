package app.device;

import android.content.Context;

import camera.protocol.ByteUtils;
import camera.protocol.RecordCommands;
import camera.protocol.RecordEntry2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The "OV-serial" camera (ZenreLin): SD-card events listed, played back and downloaded over the
 * session, the time sync, and the firmware files of its over-the-air update.
 */
public class P2pDevice extends P2PDevice {
    /** DID prefixes of the serial cameras. */
    private static final String[] SERIAL_PREFIXES = {"OV", "ZNL"};
    /** Where the firmware version files are served; a setting points it at this machine. */
    private static final String OTA_URL = System.getProperty("ota.url", "http://127.0.0.1:8090/ota");

    public int channelMode = 0;
    public int connectState = 0;
    private boolean audioMode = false;
    private boolean downloadCancelled = false;
    private File downloadFile = null;
    private FileOutputStream downloadOut = null;
    private int timeout = 10;
    private int notifyType = 0;
    private int notifyValue = 0;

    public P2pDevice(Context context) {
        super(context);
    }

    static boolean isSerialDid(String did) {
        if (did != null) {
            for (String prefix : SERIAL_PREFIXES) {
                if (did.toUpperCase(Locale.US).startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A camera's own access point (HD-nnnnnn, RVDP-nnnnnn) or a DID. */
    public static boolean isKnownDeviceId(String ssid) {
        if (ssid == null) {
            return false;
        }
        String s = ssid.replace("\"", "").trim().toUpperCase(Locale.US);
        return s.matches("(HD|RVDP)-\\d{6,7}") || isValidUid(s);
    }

    @Override
    public boolean isOvSerial() {
        return true;
    }

    @Override
    protected void postStatus(int code, int arg1, int arg2) {
        super.postStatus(code, arg1, arg2);
        // errorCode, or 5213 while the camera is offline, until its next status
        connectState = code == OM_SHOW_OFFLINE_PIC ? code : errorCode;
    }

    public boolean isZenreLin() {
        return getDid() != null && getDid().toUpperCase(Locale.US).startsWith("ZNL");
    }

    public boolean isOnline() {
        return isConnected();
    }

    public boolean isDidValid() {
        return isValidUid(getDid());
    }

    public boolean isBasicModel() {
        return !getSettings().hasRecord();
    }

    public boolean isMultiChannel() {
        return getSettings().getChannelNames().length > 1;
    }

    public boolean isNewProtocolDev2() {
        return protocolVersion >= 5099;
    }

    public float getAspectRatio() {
        return 16f / 9f;
    }

    public void initDevice() {
        updateLogTag();
    }

    public void setAudioMode(boolean on) {
        audioMode = on;
    }

    // ===== listener names used by the SD-card screens =====

    public void addDataListener(DataListener listener) {
        addMessageListener(listener);
    }

    public void removeDataListener(DataListener listener) {
        removeListener(listener);
    }

    public void addTileListener(TileLoadListener listener) {
        addAVListener(listener);
    }

    public void removeTileListener(TileLoadListener listener) {
        removeEventListener(listener);
    }

    // ===== commands =====

    public int sendCommand(int type, byte[] data, int length) {
        return sendRawIOCtrl(type, data, length);
    }

    public int sendZenreLinCtrl(int type, byte eventType) {
        return sendRawIOCtrl(type, new byte[]{eventType, 0, 0, 0}, 4);
    }

    /** One chunk of a file upload (firmware): index LE at 0, the bytes from 4. */
    public int sendPacket(int index, byte[] buffer, int count, int timeoutMs) {
        byte[] data = new byte[count + 4];
        System.arraycopy(ByteUtils.intToBytesLe(index), 0, data, 0, 4);
        System.arraycopy(buffer, 0, data, 4, count);
        int ret = sendRawIOCtrl(240, data, data.length);
        try {
            Thread.sleep(Math.min(timeoutMs, 5));
        } catch (InterruptedException ignored) {
        }
        return ret;
    }

    /** The camera's clock set to the phone's (IOCTRL 53). */
    public void syncDeviceTime() {
        sendDateTime();
    }

    /** SD-card events between two times, one page of camera camIndex; the reply is IOCTRL 11. */
    public void requestListEvent(long startTime, long endTime, int page, int camIndex) {
        fetchEvents(camIndex, startTime, endTime);
    }

    /** Asks for the size of an event's file; the reply is IOCTRL 173 (via 172). */
    public void requestDownloadEvent(int camIndex, long startTime, byte eventType, int photoNumber) {
        byte[] data = RecordCommands.buildRecordCmd(camIndex, startTime, eventType, photoNumber);
        sendRawIOCtrl(172, data, data.length);
    }

    /**
     * Downloads an SD-card event: the camera plays it back and the frames are written to
     * getFilePath; its playback status (IOCTRL 8, type 20) ends the file.
     */
    public void startZenreLinDownload(int camIndex, long startTime, byte eventType, int fileSize, int photoNumber) {
        closeDownload(true);
        downloadCancelled = false;
        downloadFile = new File(getFilePath(startTime, eventType, photoNumber));
        try {
            downloadOut = new FileOutputStream(downloadFile);
        } catch (IOException e) {
            downloadFile = null;
            return;
        }
        startAVWithDefaults(2, 0, camIndex, startTime, false, false);
    }

    /** Frames of an SD-card download go to its file; any other played-back record to P2PDevice's. */
    @Override
    protected void onVideoData(byte[] frame) {
        FileOutputStream out = downloadOut;
        if (out == null) {
            super.onVideoData(frame);
        } else if (!downloadCancelled) {
            synchronized (this) {
                if (out == downloadOut) {
                    try {
                        out.write(frame);
                    } catch (IOException e) {
                        closeDownload(true);
                    }
                }
            }
        }
    }

    @Override
    protected void applyReply(int type, byte[] data) {
        super.applyReply(type, data);
        if (type == 8 && data.length >= 12 && downloadOut != null) {
            int status = new RecordEntry2(data, 0).getType();
            if (status == 20) {
                closeDownload(false);
            } else if (status == 19 || status == 240 || status == 241 || status == 255) {
                closeDownload(true);
            }
        }
    }

    /** Ends the file being downloaded; a failed or cancelled one is deleted. */
    private synchronized void closeDownload(boolean delete) {
        if (downloadOut != null) {
            try {
                downloadOut.close();
            } catch (IOException ignored) {
            }
            downloadOut = null;
            stopAV2();
            if (delete) {
                downloadFile.delete();
            }
            downloadFile = null;
        }
    }

    /** Plays an SD-card event: it is downloaded to getRecordFilePath, which the player opens at its end (20). */
    public void startEventPlayback(int camIndex, long startTime, int eventType, int count, int photoNumber) {
        startZenreLinDownload(camIndex, startTime, (byte) eventType, count, photoNumber);
    }

    public void clearChannel(int channel) {
        stopAV2();
    }

    /** The download screens' cancel: the download ends with the threads, its file deleted. */
    @Override
    public void stopThreads(boolean all) {
        closeDownload(true);
        super.stopThreads(all);
    }

    public void setDownloadCancelled(boolean cancelled) {
        downloadCancelled = cancelled;
        if (cancelled) {
            closeDownload(true);
        }
    }

    public void setRecordClosed(boolean closed) {
        if (closed) {
            stopAV2();
        }
    }

    public void setTimeout(int seconds) {
        timeout = seconds;
    }

    public void setPlayNotify(int type, int value) {
        notifyType = type;
        notifyValue = value;
    }

    // ===== files =====

    public String getSdPath() {
        return getExtSdPath();
    }

    public String getDownloadDir() {
        File dir = new File(getExtSdPath(), "download");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public String getRecordExtension() {
        return getSettings().getVideoExtension();
    }

    public String getFilePath(long time, int eventType, int photoNumber) {
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(time) + "_" + eventType + "_" + photoNumber;
        return getDownloadDir() + File.separator + name + getRecordExtension();
    }

    public String getEventFilePath(long time, int eventType, int photoNumber) {
        return getFilePath(time, eventType, photoNumber);
    }

    public String getRecordFilePath(long time, int eventType, int photoNumber) {
        return getFilePath(time, eventType, photoNumber);
    }

    public String getFirmwareDir() {
        return new File(context.getFilesDir(), "firmware").getAbsolutePath();
    }

    public String getFirmwareFilePath() {
        return getFirmwareDir() + File.separator + "FW.BIN";
    }

    public String getVersionXmlPath() {
        return getFirmwareDir() + File.separator + "version.xml";
    }

    public String getVersionUrl() {
        return OTA_URL + "/" + getDeviceName2() + "/version.xml";
    }

    /** The image URL named in the version file. */
    public String getImageFile(File versionFile) {
        return readTag(versionFile, "image");
    }

    public String getImageMd5(File versionFile) {
        return readTag(versionFile, "md5");
    }

    public String getVersionCodeFromFile(File versionFile) {
        return readTag(versionFile, "version");
    }

    /** The version file names a firmware newer than the camera's. */
    public boolean isNewerFirmware(File versionFile) {
        return compareVersions(getVersionCodeFromFile(versionFile), getVersion()) > 0;
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = number(x, i) - number(y, i);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int number(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String readTag(File file, String tag) {
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int n = in.read(data);
            Matcher m = Pattern.compile("<" + tag + ">([^<]*)</" + tag + ">").matcher(new String(data, 0, Math.max(0, n), "UTF-8"));
            return m.find() ? m.group(1).trim() : "";
        } catch (IOException e) {
            return "";
        }
    }
}
