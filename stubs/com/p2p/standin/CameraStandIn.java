// STAND-IN for the IP cameras and the P2P server, which can not be had here (see the class comment).
package com.p2p.standin;

import com.syrevio.util.AESCodec;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

/**
 * Camera stand-in: replaces the IP cameras and the P2P server, which can't be had here. A small
 * server on 127.0.0.1 that PPPP_APIs (the P2P library's stand-in) connects to; it serves one or
 * more DIDs with their passwords, runs the camera's side of the handshake, answers IOCTRL
 * requests from the state it keeps and streams frames it generates.
 *
 * API (tests and the start command):
 *   CameraStandIn server = CameraStandIn.start(0);          // a port, 0 = any free one
 *   System.setProperty("p2p.server", "127.0.0.1:" + server.getPort());  // PPPP_APIs' setting
 *   CameraStandIn.Camera cam = server.addCamera("ABCD-123456-EFGHI", "pass", "GMAPP3");
 *   cam.firmware = "1.0.5.2"; cam.addEvent(millis, type, status);  // state the answers come from
 *   cam.adminPassword = "..."; cam.accessPoints.add(new CameraStandIn.AccessPoint(ssid, password, security, signal));
 *   server.stop();
 * Start command: java -cp CLASSES com.p2p.standin.CameraStandIn PORT DID:PASSWORD[:MODEL] ...
 *
 * Handshake: on connect the camera sends AUTH REQ with a 16-byte challenge (again on the phone's
 * REQ when none is open); the phone answers AUTH OK with AES(challenge, key = password); on a
 * match the camera sends AUTH OK with AES(session key, key = password), else AUTH FAILED and
 * closes the session. Later heads are AES-encrypted with the session key, payloads xored with the
 * key in the head (see JswP2PCmd).
 *
 * IOCTRL: each request code has a Handler in the handlers map; its returned bytes go back as the
 * reply code + 1 (null = no reply). To add a code, add one line to registerHandlers():
 *   on(CODE, (session, payload) -> replyBytes);    // session.camera holds the camera's state
 * or, for a set/get pair that only keeps bytes: keep(setCode, getCode, initialValue) - the set's
 * payload is kept per camera, echoed in its reply, and returned by later get requests.
 * Tests can call server.on(...) / server.keep(...) too.
 * Video frames (channel 1, stream type VIDEO): JPEG images with a frame head (AudioFrameHeader),
 * or H.264 access units encoded with jcodec when the camera's h264 is set.
 * Intercom: the phone's voice comes as PCM frames with the same head (channel 3, stream type
 * AUDIO); each camera counts their bytes (talkBytes) and keeps the last one (lastTalkFrame).
 */
public class CameraStandIn {
    public static final int CHANNEL_IOCTRL = 0;
    public static final int CHANNEL_VIDEO = 1;
    public static final int CHANNEL_SPEAKER = 3;
    static final int SIO_VIDEO = 1;
    static final int SIO_AUDIO = 2;
    static final int SIO_IOCTRL = 3;
    static final int SIO_AUTH = 6;
    static final int AUTH_REQ = 0;
    static final int AUTH_OK = 1;
    static final int AUTH_FAILED = 2;

    /** Answers one IOCTRL request; the result is the reply's payload, or null for no reply. */
    public interface Handler {
        byte[] handle(Session session, byte[] payload) throws IOException;
    }

    /** One camera's state: what it reports and what it was set to. */
    public static class Camera {
        public final String did;
        public String password;
        public String model;
        public String vendor = "StandIn";
        public String firmware = "1.0.0.1";
        public int freeMb = 12000;
        public int totalMb = 15000;
        public int sdType = 1;
        public int sdState = 1;
        /** Frames encoded as H.264 (jcodec) instead of JPEG. */
        public boolean h264 = false;
        /** Recorded events: UTC time in ms, type, status. */
        public final List<long[]> events = new ArrayList<>();
        /** Values kept by the set/get pairs, by get code. */
        public final Map<Integer, byte[]> values = new ConcurrentHashMap<>();
        /** The phone's voice received: PCM bytes, and the last frame. */
        public volatile long talkBytes = 0;
        public volatile byte[] lastTalkFrame = null;
        /** "key=value" lines set by request 1286, reported by 1284. */
        public final Map<String, String> texts = new ConcurrentHashMap<>();
        /** Admin password; its factory value is the default the app makes the user change. */
        public String adminPassword = "123456";
        /** Wi-Fi networks in range, the one joined and its state (1 joined, 2 wrong password). */
        public final List<AccessPoint> accessPoints = new ArrayList<>();
        public String wifiSsid = "";
        public int wifiState = 0;
        /** Device log, oldest line first. */
        public final List<String> log = new ArrayList<>();
        /** RF sensors: the 32-byte record in each of the 9 slots, null = free. */
        public final byte[][] sensors = new byte[9][];
        /** Optex door devices: name per DI (index 1 to 4; null = not paired), unlock duration, chime tone. */
        public final String[] doorDevices = new String[4];
        public final int[] unlockDurations = {1, 1, 1, 1};
        public int chimeTone = 1;
        public boolean alarm = false;
        public boolean sound = true;
        /** SD-card recording state as reply 16 reports it: 0 idle, 1 recording, 3 no card. */
        public volatile int recordState = 0;
        public int pan = 0;
        public int tilt = 0;
        final Map<Integer, int[]> presets = new ConcurrentHashMap<>();
        Session admin;
        Session player;
        int uploadSize = -1;
        final ByteArrayOutputStream upload = new ByteArrayOutputStream();

        Camera(String did, String password, String model) {
            this.did = did;
            this.password = password;
            this.model = model;
            // A camera's settings as it comes, kept by item like those the app sets (1280): frame
            // rate 15 fps, quality (the last of the model's: a battery model has two), environment
            // and brightness as option indexes, record cycle 30 s, battery saving off, power saving
            // time code 1.
            int[][] initial = {{1100, 15}, {1101, model.contains("BT") ? 1 : 2}, {1102, 0}, {1103, 2}, {1106, 30}, {1701, 0}, {1702, 1}};
            for (int[] item : initial) {
                byte[] value = new byte[4];
                putIntLe(value, 0, item[1]);
                values.put(0x10000 + item[0], value);
            }
        }

        public synchronized void addEvent(long utcMillis, int type, int status) {
            events.add(new long[]{utcMillis, type, status});
        }

        public synchronized void log(String line) {
            log.add(String.format(java.util.Locale.US, "%tF %<tT %s", System.currentTimeMillis(), line));
        }
    }

    /** A Wi-Fi network in a camera's range: security type and signal (percent) as the AP list reports them. */
    public static class AccessPoint {
        public final String ssid;
        public final String password;
        public final int security;
        public final int signal;

        public AccessPoint(String ssid, String password, int security, int signal) {
            this.ssid = ssid;
            this.password = password;
            this.security = security;
            this.signal = signal;
        }
    }

    private final ServerSocket serverSocket;
    private final Map<String, Camera> cameras = new ConcurrentHashMap<>();
    private final Map<Integer, Handler> handlers = new ConcurrentHashMap<>();
    private final List<Session> sessions = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    private CameraStandIn(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        registerHandlers();
        Thread acceptor = new Thread("CameraStandIn " + getPort()) {
            @Override
            public void run() {
                try {
                    while (true) {
                        Session session = new Session(serverSocket.accept());
                        synchronized (sessions) {
                            sessions.add(session);
                        }
                        session.start();
                    }
                } catch (IOException ignored) {
                    // stopped
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static CameraStandIn start(int port) throws IOException {
        return new CameraStandIn(port);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public Camera addCamera(String did, String password, String model) {
        Camera camera = new Camera(did, password, model);
        cameras.put(did, camera);
        return camera;
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        synchronized (sessions) {
            for (Session session : sessions) {
                session.close();
            }
            sessions.clear();
        }
    }

    public void on(int code, Handler handler) {
        handlers.put(code, handler);
    }

    public void keep(final int setCode, final int getCode, final byte[] initial) {
        on(setCode, (session, payload) -> {
            session.camera.values.put(getCode, payload);
            return payload;
        });
        on(getCode, (session, payload) -> session.camera.values.getOrDefault(getCode, initial));
    }

    /** One line per IOCTRL request code; the reply code is the request code + 1. */
    private void registerHandlers() {
        on(1, (s, p) -> { s.startStream(true); s.sendIoctrl(101, viewers(s.camera)); return null; }); // live video; 101 viewers
        on(2, (s, p) -> s.startStream(false));                       // stop live video
        on(3, (s, p) -> null);                                       // start audio
        on(4, (s, p) -> null);                                       // stop audio
        on(5, (s, p) -> deviceInfo(s.camera));                       // → 6 device info
        on(7, (s, p) -> s.playback(p));                              // play 1 / pause 2 / stop 3 → 8 status
        on(10, (s, p) -> s.sendEventList(p));                        // → 11 event list
        keep(54, 56, new byte[16]);                                  // time zone → 55 / 57
        keep(112, 114, new byte[16]);                                // time stamp → 113 / 115
        keep(160, 162, new byte[16]);                                // motion mask → 161 / 163
        keep(164, 166, new byte[4 + 40 * 24]);                       // private mask, head and 40x24 cells → 165 / 167
        on(186, (s, p) -> setArm(s.camera, p));                      // arm, admin password at 12 → 187
        on(188, (s, p) -> s.camera.values.getOrDefault(188, new byte[]{0, 0, 60, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0})); // → 189
        on(192, (s, p) -> new byte[]{s.camera.values.getOrDefault(188, new byte[1])[0], 0, 0, 0, 0, 0, 0, 0}); // → 193 light = arm
        on(21, (s, p) -> changePassword(s.camera, p));               // old[32] new[32] → 22, 0 = ok
        on(31, (s, p) -> { s.camera.values.put(31, p); return null; }); // device name (text at 8), kept
        // app.device.DeviceSettings: numbered values, device text, RTSP block
        on(1280, (s, p) -> setting(s.camera, p));                    // set value → 1281
        on(1282, (s, p) -> settings(s.camera));                      // all values → 1283
        on(1284, (s, p) -> info(s.camera));                          // → 1285 "key=value" lines
        on(1286, (s, p) -> setTexts(s.camera, p));                   // "key=value" lines → 1287, result 0
        on(1288, (s, p) -> { synchronized (s.camera) { return String.join("\n", s.camera.log).getBytes(StandardCharsets.UTF_8); } }); // → 1289 log
        on(1292, (s, p) -> { s.camera.values.put(1290, p); return new byte[]{1}; }); // RTSP → 1293
        on(1290, (s, p) -> s.camera.values.getOrDefault(1290, new byte[256 + 20]));  // → 1291
        // admin gate, passwords, door lock, Wi-Fi
        on(47, (s, p) -> adminLogin(s, p));                          // password[32] → 48, 0 = ok; zeros = logout
        on(49, (s, p) -> changeAdminPassword(s.camera, p));          // old[32] new[32] → 50, 0 = ok
        on(142, (s, p) -> unlock(s.camera, p));                      // lock, admin password at 4 → 143
        on(27, (s, p) -> wifiList(s.camera));                        // → 28 count, 36-byte networks
        on(29, (s, p) -> setWifi(s.camera, p));                      // ssid[32] password[64] → 30, 0 = joined
        // live view: PTZ, camera index, alarm, sound, notifications, lighting
        on(8, (s, p) -> ptz(s.camera, p));                           // command, step → 9 direction moved
        on(13, (s, p) -> new byte[]{p[0], 0, 0, 0, 0, 0, 0, 0});     // camera shown → 14
        on(15, (s, p) -> record(s));                                 // SD-card recording → 16 state, 16 again when it ends
        on(11, (s, p) -> instantAlarm(s.camera, p[0] == 1));         // 1 on / 0 off → 12 camera, 65 / 66
        on(213, (s, p) -> new byte[]{(byte) (s.camera.alarm ? 1 : 0), 0, 0, 0, 0, 0, 0, 0}); // → 214
        on(200, (s, p) -> audio(s.camera));                          // → 201, byte 14 = 1 while sound is off
        keep(19, 17, new byte[8]);                                   // e-mail alert, event notify → 20 / 18
        keep(73, 71, new byte[8]);                                   // push notification → 74 / 72
        keep(208, 210, new byte[128]);                               // lighting block → 209 / 211
        // SD card and its events
        on(196, (s, p) -> formatSd(s.camera));                       // → 197: 0 done, 1 no card
        on(106, (s, p) -> deleteEvents(s.camera, readDate(p, 8), readDate(p, 16))); // range → 107
        on(108, (s, p) -> deleteEvent(s.camera, p));                 // one event → 109 result, files, dirs
        on(172, (s, p) -> eventFile(s.camera, p));                   // → 173 frames of the event, 0 = none
        // 188 is also a serial camera's event-file request: ActivityScPlayBack sends it with the 24-byte
        // record command (time at 12, as 172) and reads 173; the arm-settings read sends 8 bytes and reads 189
        Handler armRead = handlers.get(188);
        on(188, (s, p) -> { if (p.length < 24) return armRead.handle(s, p); s.sendIoctrl(173, eventFile(s.camera, p)); return null; });
        // RF sensors, Optex door devices
        on(176, (s, p) -> pairSensor(s, p));                         // type at 5 → 177 started, then the sensor
        on(178, (s, p) -> addSensor(s.camera, p));                   // 32-byte record, slot = id → 179
        on(180, (s, p) -> concat(s.camera.sensors, 32));             // → 181 the 9 slots
        on(260, (s, p) -> doorChimeInfo(s.camera));                  // → 261 tone, 36-byte DI slots
        on(262, (s, p) -> pairDoorDevice(s.camera));                 // → 263 result 0 and the DI, 1 = full
        on(266, (s, p) -> { s.camera.chimeTone = p[0]; return new byte[]{p[0], 0, 0, 0, 0, 0, 0, 0}; }); // → 267
        on(268, (s, p) -> doorDevice(s.camera, p[0], d -> s.camera.unlockDurations[d] = p[1])); // → 269
        on(272, (s, p) -> doorDevice(s.camera, p[0], d -> s.camera.doorDevices[d] = readText(p, 8, 32))); // → 273
        on(274, (s, p) -> doorDevice(s.camera, p[0], d -> s.camera.doorDevices[d] = null)); // → 275
        // firmware upload
        on(238, (s, p) -> startUpload(s.camera, p));                 // name[32] size at 32 → 239, 0 = ready
        on(240, (s, p) -> uploadChunk(s.camera, p));                 // index at 0, bytes from 4; no reply
        on(244, (s, p) -> new byte[]{(byte) (finishUpload(s.camera) ? 1 : 0), 0, 0, 0}); // → 245, 1 = ok
    }

    /** Keeps item (LE32 at 0) = value (LE32 at 4); the reply is the item and result 0. */
    static byte[] setting(Camera camera, byte[] p) {
        camera.values.put(0x10000 + readIntLe(p, 0), java.util.Arrays.copyOfRange(p, 4, 8));
        byte[] reply = new byte[8];
        putIntLe(reply, 0, readIntLe(p, 0));
        return reply;
    }

    /** Count LE32, then item LE32 and value LE32 for every kept value. */
    static byte[] settings(Camera camera) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] pair = new byte[8];
        int count = 0;
        out.write(pair, 0, 4);
        for (Map.Entry<Integer, byte[]> e : camera.values.entrySet()) {
            if (e.getKey() >= 0x10000) {
                putIntLe(pair, 0, e.getKey() - 0x10000);
                System.arraycopy(e.getValue(), 0, pair, 4, 4);
                out.write(pair, 0, 8);
                count++;
            }
        }
        byte[] reply = out.toByteArray();
        putIntLe(reply, 0, count);
        return reply;
    }

    /** The viewer password changes only when the old one matches. */
    static byte[] changePassword(Camera camera, byte[] p) {
        String old = p.length >= 64 ? new String(p, 0, 32, StandardCharsets.UTF_8).trim() : null;
        if (old == null || !old.equals(camera.password)) {
            return new byte[]{1};
        }
        camera.password = new String(p, 32, 32, StandardCharsets.UTF_8).trim();
        return new byte[]{0};
    }

    /**
     * Reply 6, 88 bytes as StorageInfo reads it: model[16], vendor[16], firmware[4] (last number
     * first), 4 reserved, free MB, total MB (LE32), SD type, SD state, 2 reserved, gateway[4],
     * uuid[16] (the DID's first 16 bytes).
     */
    static byte[] deviceInfo(Camera camera) {
        byte[] info = new byte[88];
        putString(info, 0, camera.model, 16);
        putString(info, 16, camera.vendor, 16);
        String[] numbers = camera.firmware.split("\\.");
        for (int i = 0; i < 4 && i < numbers.length; i++) {
            info[35 - i] = (byte) Integer.parseInt(numbers[i]);
        }
        putIntLe(info, 40, camera.freeMb);
        putIntLe(info, 44, camera.totalMb);
        info[48] = (byte) camera.sdType;
        info[49] = (byte) camera.sdState;
        info[52] = 1;
        info[55] = 127;
        putString(info, 56, camera.did, 16);
        return info;
    }

    /** Reply 101: LE32 count of this camera's sessions in live view, 32 bytes. */
    byte[] viewers(Camera camera) {
        int count = 0;
        synchronized (sessions) {
            for (Session session : sessions) {
                count += session.camera == camera && session.live ? 1 : 0;
            }
        }
        byte[] reply = new byte[32];
        putIntLe(reply, 0, count);
        return reply;
    }

    /** Zero-terminated UTF-8 text of up to max bytes at pos. */
    static String readText(byte[] data, int pos, int max) {
        int end = pos;
        while (end < Math.min(data.length, pos + max) && data[end] != 0) {
            end++;
        }
        return new String(data, pos, Math.max(0, end - pos), StandardCharsets.UTF_8);
    }

    /** Device information for 1285: what the camera reports, then the lines kept from 1286. */
    static byte[] info(Camera camera) {
        StringBuilder text = new StringBuilder("model=" + camera.model + "\nversion=" + camera.firmware + "\ntotal="
                + camera.totalMb + " MB\nfree=" + camera.freeMb + " MB\nsdStatus=" + camera.sdState);
        if (!camera.wifiSsid.isEmpty()) {
            text.append("\nwifi=").append(camera.wifiSsid);
        }
        for (Map.Entry<String, String> e : camera.texts.entrySet()) {
            text.append('\n').append(e.getKey()).append('=').append(e.getValue());
        }
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    static byte[] setTexts(Camera camera, byte[] p) {
        for (String line : new String(p, StandardCharsets.UTF_8).split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                camera.texts.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        return new byte[4];
    }

    /**
     * Request 47: the admin password, all zeros to log out. Reply 48: 0 when it matches or on a
     * logout; 1, 0 when it doesn't; 1, 1 when another open session is logged in as admin.
     */
    static byte[] adminLogin(Session session, byte[] p) {
        Camera camera = session.camera;
        String password = readText(p, 0, 32);
        if (password.isEmpty()) {
            if (camera.admin == session) {
                camera.admin = null;
            }
            return new byte[]{0, 0, 0, 0};
        }
        if (!password.equals(camera.adminPassword)) {
            camera.log("admin login refused");
            return new byte[]{1, 0, 0, 0};
        }
        if (camera.admin != null && camera.admin != session && camera.admin.isAlive()) {
            return new byte[]{1, 1, 0, 0};
        }
        camera.admin = session;
        camera.log("admin login");
        return new byte[]{0, 0, 0, 0};
    }

    /** The admin password changes only when the old one matches; reply 50: 0 = ok. */
    static byte[] changeAdminPassword(Camera camera, byte[] p) {
        if (p.length < 64 || !readText(p, 0, 32).equals(camera.adminPassword) || readText(p, 32, 32).isEmpty()) {
            return new byte[]{1, 0, 0, 0};
        }
        camera.adminPassword = readText(p, 32, 32);
        camera.log("admin password changed");
        return new byte[]{0, 0, 0, 0};
    }

    /** Request 142: lock at 0, admin password at 4. Reply 143: lock, 0, 1 granted / 0 rejected. */
    static byte[] unlock(Camera camera, byte[] p) {
        boolean granted = readText(p, 4, 32).equals(camera.adminPassword);
        camera.log("door lock " + p[0] + (granted ? " opened" : " refused"));
        return new byte[]{p[0], 0, (byte) (granted ? 1 : 0), 0};
    }

    /** Request 186: arm state at 0, admin password at 12 (none from live view). Reply 187: the state, byte 12 = 0 when taken. */
    static byte[] setArm(Camera camera, byte[] p) {
        String password = readText(p, 12, 32);
        byte[] state = camera.values.getOrDefault(188, new byte[]{0, 0, 60, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}).clone();
        if (!password.isEmpty() && !password.equals(camera.adminPassword)) {
            state[12] = 1;
            return state;
        }
        state[0] = p[0];
        camera.values.put(188, state);
        return state;
    }

    /** Reply 28: count LE32, then ssid[32], state, security, signal, 0 per network in range. */
    static byte[] wifiList(Camera camera) {
        List<AccessPoint> aps = new ArrayList<>(camera.accessPoints);
        byte[] reply = new byte[4 + 36 * aps.size()];
        putIntLe(reply, 0, aps.size());
        for (int i = 0; i < aps.size(); i++) {
            AccessPoint ap = aps.get(i);
            putString(reply, 4 + 36 * i, ap.ssid, 32);
            reply[36 + 36 * i] = (byte) (ap.ssid.equals(camera.wifiSsid) ? camera.wifiState : 0);
            reply[37 + 36 * i] = (byte) ap.security;
            reply[38 + 36 * i] = (byte) ap.signal;
        }
        return reply;
    }

    /** Joins the network when it is in range and the password matches; reply 30: 0 joined, 1 not. */
    static byte[] setWifi(Camera camera, byte[] p) {
        String ssid = readText(p, 0, 32);
        String password = readText(p, 32, 64);
        for (AccessPoint ap : camera.accessPoints) {
            if (ap.ssid.equals(ssid)) {
                camera.wifiSsid = ssid;
                camera.wifiState = ap.password.equals(password) ? 1 : 2;
                camera.log("Wi-Fi " + ssid + (camera.wifiState == 1 ? " joined" : ": wrong password"));
                return new byte[]{(byte) (camera.wifiState == 1 ? 0 : 1), 0, 0, 0};
            }
        }
        return new byte[]{1, 0, 0, 0};
    }

    /**
     * PTZ command at 0 (1 up, 2 down, 3 left, 4 right, 12 go to preset, 13 save preset, 16
     * calibrate), step or preset at 1. Reply 9: the direction moved, 0 when none (at a limit).
     */
    static byte[] ptz(Camera camera, byte[] p) {
        int command = p[0], step = Math.max(1, p[1]), pan = camera.pan, tilt = camera.tilt;
        if (command == 13) {
            camera.presets.put((int) p[1], new int[]{pan, tilt});
        } else if (command == 12) {
            int[] preset = camera.presets.getOrDefault((int) p[1], new int[]{pan, tilt});
            camera.pan = preset[0];
            camera.tilt = preset[1];
        } else if (command == 16) {
            camera.pan = camera.tilt = 0;
        } else if (command >= 1 && command <= 4) {
            camera.tilt = Math.max(-30, Math.min(30, tilt + (command == 1 ? step : command == 2 ? -step : 0)));
            camera.pan = Math.max(-170, Math.min(170, pan + (command == 4 ? step : command == 3 ? -step : 0)));
        }
        boolean moved = command <= 4 && (pan != camera.pan || tilt != camera.tilt);
        return new byte[]{(byte) (moved ? command : 0), 0, 0, 0, 0, 0, 0, 0};
    }

    /**
     * Request 15: the camera records on its SD card for an event's length (PLAYBACK_FRAMES), kept
     * as an event of type 0. Reply 16: the recording state (1 recording, 3 no card); 16 with 0
     * when the recording ends.
     */
    static byte[] record(Session session) {
        Camera camera = session.camera;
        if (camera.sdState == 0) {
            return new byte[]{3, 0, 0, 0};
        }
        if (camera.recordState != 1) {
            camera.recordState = 1;
            camera.addEvent(System.currentTimeMillis(), 0, 0);
            camera.log("recording started");
            Thread timer = new Thread("CameraStandIn record") {
                @Override
                public void run() {
                    try {
                        Thread.sleep(PLAYBACK_FRAMES * 100);
                        camera.recordState = 0;
                        session.sendIoctrl(16, new byte[4]);
                    } catch (IOException | InterruptedException ignored) {
                        // session ended
                    }
                }
            };
            timer.setDaemon(true);
            timer.start();
        }
        return new byte[]{(byte) camera.recordState, 0, 0, 0};
    }

    /** Reply 12 as an event: camera index LE32, 65 alarm on / 66 off LE32, UTC seconds at 16. */
    static byte[] instantAlarm(Camera camera, boolean on) {
        camera.alarm = on;
        byte[] reply = new byte[20];
        putIntLe(reply, 4, on ? 65 : 66);
        putIntLe(reply, 16, (int) (System.currentTimeMillis() / 1000));
        return reply;
    }

    /** Reply 201: the 16-byte audio block; byte 14 is 1 while the sound is off. */
    static byte[] audio(Camera camera) {
        byte[] reply = new byte[16];
        reply[14] = (byte) (camera.sound ? 0 : 1);
        return reply;
    }

    /** Formatting clears the events and frees the card; reply 197: 0 done, 1 no card. */
    static byte[] formatSd(Camera camera) {
        if (camera.sdState == 0) {
            return new byte[]{1, 0, 0, 0};
        }
        synchronized (camera) {
            camera.events.clear();
        }
        camera.freeMb = camera.totalMb;
        camera.log("SD card formatted");
        return new byte[]{0, 0, 0, 0};
    }

    /** Removes the events from 'from' to 'to' (UTC ms); reply 107: result 0, count removed. */
    static byte[] deleteEvents(Camera camera, long from, long to) {
        int removed = 0;
        synchronized (camera) {
            for (java.util.Iterator<long[]> it = camera.events.iterator(); it.hasNext(); ) {
                long time = it.next()[0] / 1000 * 1000;
                if (time >= from && time <= to) {
                    it.remove();
                    removed++;
                }
            }
        }
        byte[] reply = new byte[8];
        putIntLe(reply, 4, removed);
        return reply;
    }

    /**
     * Request 108: one event by its start time, UTC at 8 (16 bytes), or in the phone's zone at 12
     * (24 bytes, the serial cameras). Reply 109: result LE32 (0 removed, 1 none), files, dirs.
     */
    static byte[] deleteEvent(Camera camera, byte[] p) {
        long time = p.length >= 24 ? readDate(p, 12, TimeZone.getDefault()) : readDate(p, 8);
        int files = readIntLe(deleteEvents(camera, time, time), 4);
        byte[] reply = new byte[16];
        putIntLe(reply, 0, files > 0 ? 0 : 1);
        putIntLe(reply, 4, files);
        return reply;
    }

    /** Request 172: start time in the phone's zone at 12. Reply 173: 0, LE16 frames of that event (0 = none). */
    static byte[] eventFile(Camera camera, byte[] p) {
        int frames = findEvent(camera, readDate(p, 12, TimeZone.getDefault())) ? PLAYBACK_FRAMES : 0;
        return new byte[]{0, (byte) frames, (byte) (frames >> 8), 0};
    }

    static boolean findEvent(Camera camera, long time) {
        synchronized (camera) {
            for (long[] event : camera.events) {
                if (event[0] / 1000 == time / 1000) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Reply 177 "pairing started" (byte 7 = 1), then the sensor that answers: key, 0, type, 0, result 0. */
    static byte[] pairSensor(Session session, byte[] p) throws IOException {
        byte[] started = new byte[16];
        started[7] = 1;
        session.sendIoctrl(177, started);
        byte[] answer = new byte[16];
        new SecureRandom().nextBytes(answer);
        answer[4] = 0;
        answer[5] = p[5];
        java.util.Arrays.fill(answer, 6, 16, (byte) 0);
        return answer;
    }

    /** Keeps (enabled at 8) or frees the record's slot (id); reply 179: key, channel, type, mode, result (0 = kept). */
    static byte[] addSensor(Camera camera, byte[] p) {
        int slot = readIntLe(p, 0);
        byte[] reply = new byte[32];
        System.arraycopy(p, 4, reply, 0, 4);
        reply[4] = p[11];
        reply[5] = p[9];
        reply[6] = p[12];
        if (slot < 0 || slot >= camera.sensors.length || p.length < 32) {
            reply[7] = 1;
            return reply;
        }
        camera.sensors[slot] = p[8] == 0 ? null : java.util.Arrays.copyOf(p, 32);
        return reply;
    }

    /** The records one after another, size bytes each, zeros for a free slot. */
    static byte[] concat(byte[][] records, int size) {
        byte[] reply = new byte[records.length * size];
        for (int i = 0; i < records.length; i++) {
            if (records[i] != null) {
                System.arraycopy(records[i], 0, reply, i * size, size);
            }
        }
        return reply;
    }

    /** Reply 261: chime tone, DI count, 2 zero; per DI: index, paired, unlock duration, 0, name[32]. */
    static byte[] doorChimeInfo(Camera camera) {
        byte[] reply = new byte[4 + 36 * camera.doorDevices.length];
        reply[0] = (byte) camera.chimeTone;
        reply[1] = (byte) camera.doorDevices.length;
        for (int i = 0; i < camera.doorDevices.length; i++) {
            reply[4 + 36 * i] = (byte) (i + 1);
            reply[6 + 36 * i] = (byte) camera.unlockDurations[i];
            if (camera.doorDevices[i] != null) {
                reply[5 + 36 * i] = 1;
                putString(reply, 8 + 36 * i, camera.doorDevices[i], 32);
            }
        }
        return reply;
    }

    /** A DI in pairing mode takes the first free index; reply 263: result (0 paired, 1 none free), index. */
    static byte[] pairDoorDevice(Camera camera) {
        for (int i = 0; i < camera.doorDevices.length; i++) {
            if (camera.doorDevices[i] == null) {
                camera.doorDevices[i] = "";
                return new byte[]{0, (byte) (i + 1), 0, 0};
            }
        }
        return new byte[]{1, 0, 0, 0};
    }

    /** Applies a change to the paired DI with this index (1-based); the reply is the index and the unlock duration. */
    static byte[] doorDevice(Camera camera, int index, java.util.function.IntConsumer change) {
        if (index < 1 || index > camera.doorDevices.length || camera.doorDevices[index - 1] == null) {
            return new byte[]{(byte) index, 0, 1, 0, 0, 0, 0, 0};
        }
        change.accept(index - 1);
        return new byte[]{(byte) index, (byte) camera.unlockDurations[index - 1], 0, 0, 0, 0, 0, 0};
    }

    /** Request 238: file name[32], size LE32 at 32; the camera then takes that many bytes. */
    static byte[] startUpload(Camera camera, byte[] p) {
        synchronized (camera.upload) {
            camera.upload.reset();
            camera.uploadSize = readIntLe(p, 32);
        }
        return new byte[]{0, 0, 0, 0};
    }

    /** Request 240: chunk index LE32, then its bytes; chunks out of order end the upload. */
    static byte[] uploadChunk(Camera camera, byte[] p) {
        synchronized (camera.upload) {
            if (camera.uploadSize >= 0 && readIntLe(p, 0) * 1004 == camera.upload.size()) {
                camera.upload.write(p, 4, p.length - 4);
            } else {
                camera.uploadSize = -1;
            }
        }
        return null;
    }

    /** Request 244: the image is taken when every byte announced has come. */
    static boolean finishUpload(Camera camera) {
        synchronized (camera.upload) {
            boolean whole = camera.uploadSize >= 0 && camera.upload.size() == camera.uploadSize;
            camera.uploadSize = -1;
            camera.log(whole ? "firmware image received, upgrading" : "firmware upload incomplete");
            return whole;
        }
    }

    /** One connection from PPPP_APIs: one P2P session with one camera. */
    public class Session extends Thread {
        public Camera camera;
        private final Socket socket;
        private DataOutputStream out;
        private byte[] challenge;
        private byte[] sessionKey;
        private byte nextKey = 5;
        volatile boolean live = false;
        volatile boolean paused = false;
        private Thread streamer;
        /** The timer of this session's latest playback; a stopped or replaced one sends no more. */
        private volatile Thread playing;

        Session(Socket socket) {
            this.socket = socket;
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                out = new DataOutputStream(socket.getOutputStream());
                if (in.readByte() == 'D') {
                    out.writeUTF(socket.getInetAddress().getHostAddress());
                    return;
                }
                camera = cameras.get(in.readUTF());
                out.writeInt(camera == null ? -4 : 0);
                out.flush();
                if (camera == null) {
                    return;
                }
                sendChallenge();
                while (true) {
                    int channel = in.readByte();
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    for (int pos = 0; (channel == CHANNEL_IOCTRL || channel == CHANNEL_SPEAKER) && pos + 4 <= data.length; ) {
                        int length = (data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8 | (data[pos + 2] & 0xFF) << 16;
                        handlePacket(data[pos + 3], data, pos + 4, Math.min(length, data.length - pos - 4));
                        pos += 4 + length;
                    }
                }
            } catch (IOException ignored) {
                // session ended
            } finally {
                close();
                synchronized (sessions) {
                    sessions.remove(this);
                }
            }
        }

        void close() {
            live = false;
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        private void sendChallenge() throws IOException {
            challenge = new byte[16];
            random.nextBytes(challenge);
            sendAuth(AUTH_REQ, challenge);
        }

        private void handlePacket(int type, byte[] data, int pos, int length) throws IOException {
            if (type == SIO_AUTH && length >= 16) {
                int authType = (data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8;
                if (authType == AUTH_REQ && challenge == null) {
                    sendChallenge();
                } else if (authType == AUTH_OK && challenge != null && length >= 32) {
                    byte[] expected = aes(true, challenge, camera.password.getBytes());
                    boolean match = true;
                    for (int i = 0; i < 16; i++) {
                        match &= expected[i] == data[pos + 16 + i];
                    }
                    challenge = null;
                    if (!match) {
                        sendAuth(AUTH_FAILED, new byte[0]);
                        close();
                        return;
                    }
                    byte[] key = new byte[16];
                    random.nextBytes(key);
                    sendAuth(AUTH_OK, aes(true, key, camera.password.getBytes()));
                    sessionKey = key;
                }
            } else if (type == SIO_IOCTRL && sessionKey != null && length >= 16) {
                byte[] head = new byte[16];
                System.arraycopy(data, pos, head, 0, 16);
                head = aes(false, head, sessionKey);
                int code = (head[0] & 0xFF) | (head[1] & 0xFF) << 8;
                byte[] payload = new byte[Math.min((head[2] & 0xFF) | (head[3] & 0xFF) << 8, length - 16)];
                for (int i = 0; i < payload.length; i++) {
                    payload[i] = (byte) (data[pos + 16 + i] ^ head[4]);
                }
                Handler handler = handlers.get(code);
                byte[] reply = handler == null ? null : handler.handle(this, payload);
                if (reply != null) {
                    sendIoctrl(code + 1, reply);
                }
            } else if (type == SIO_AUDIO && sessionKey != null && length >= 16) {
                byte[] head = new byte[16];
                System.arraycopy(data, pos, head, 0, 16);
                head = aes(false, head, sessionKey);
                byte[] pcm = new byte[Math.min(readIntLe(head, 0), length - 16)];
                for (int i = 0; i < pcm.length; i++) {
                    pcm[i] = (byte) (data[pos + 16 + i] ^ head[4]);
                }
                camera.lastTalkFrame = pcm;
                camera.talkBytes += pcm.length;
            }
        }

        private void sendAuth(int authType, byte[] payload) throws IOException {
            byte[] head = new byte[16];
            head[0] = (byte) authType;
            send(CHANNEL_IOCTRL, SIO_AUTH, head, payload);
        }

        /** Sends an IOCTRL message; handlers may call it for extra or unsolicited replies. */
        public void sendIoctrl(int code, byte[] payload) throws IOException {
            byte[] head = new byte[16];
            head[0] = (byte) code;
            head[1] = (byte) (code >> 8);
            head[2] = (byte) payload.length;
            head[3] = (byte) (payload.length >> 8);
            sendEncrypted(CHANNEL_IOCTRL, SIO_IOCTRL, head, payload);
        }

        /** Sends a video frame: the head holds length, key, flags (1 = key frame), timestamp. */
        public void sendVideoFrame(byte[] frame, long timestamp) throws IOException {
            byte[] head = new byte[16];
            putIntLe(head, 0, frame.length);
            head[5] = 1;
            for (int i = 0; i < 8; i++) {
                head[8 + i] = (byte) (timestamp >>> (8 * i));
            }
            sendEncrypted(CHANNEL_VIDEO, SIO_VIDEO, head, frame);
        }

        private void sendEncrypted(int channel, int type, byte[] head, byte[] payload) throws IOException {
            byte key = nextKey;
            nextKey = (byte) (nextKey * 7 + 3);
            head[4] = key;
            byte[] xored = new byte[payload.length];
            for (int i = 0; i < payload.length; i++) {
                xored[i] = (byte) (payload[i] ^ key);
            }
            send(channel, type, aes(true, head, sessionKey), xored);
        }

        private void send(int channel, int type, byte[] head, byte[] payload) throws IOException {
            int length = 16 + payload.length;
            synchronized (socket) {
                out.writeByte(channel);
                out.writeInt(4 + length);
                out.write(new byte[]{(byte) length, (byte) (length >> 8), (byte) (length >> 16), (byte) type});
                out.write(head);
                out.write(payload);
                out.flush();
            }
        }

        /**
         * Request 7: camera index at 0, command at 4 (1 play, 2 pause, 3 stop), event time (UTC) at
         * 12. Replies 8 (RecordEntry2: type LE16 at 0, percent LE16 at 2, frames LE16 at 6, value
         * LE32 at 8): 240 no such event, 241 another session plays back; else 0 (value: frames) and
         * 16 with the record's frames at 6 and its size in bytes at 8, the record's frames one each
         * 100 ms, each second 15 with the percent and the frames sent and 22 with the bytes sent,
         * and 4 and 20 at the end; 1 paused, 2 resumed.
         */
        byte[] playback(byte[] request) throws IOException {
            int command = readIntLe(request, 4);
            if (command == 3 || command == 2) {
                paused = command == 2 && camera.player == this;
                if (command == 3 && camera.player == this) {
                    camera.player = null;
                    playing = null;
                }
                return paused ? playStatus(1, 0, 0) : null;
            }
            if (command != 1) {
                return null;
            }
            if (camera.player == this) {
                paused = false;
                return playStatus(2, 0, 0);
            }
            if (!findEvent(camera, readDate(request, 12))) {
                return playStatus(240, 0, 0);
            }
            if (camera.player != null && camera.player.isAlive()) {
                return playStatus(241, 0, 0);
            }
            camera.player = this;
            paused = false;
            H264Encoder encoder = camera.h264 ? H264Encoder.createH264Encoder() : null;
            byte[][] record = new byte[PLAYBACK_FRAMES][];
            int size = 0;
            for (int n = 0; n < PLAYBACK_FRAMES; n++) {
                record[n] = encoder == null ? makeFrame(n) : encodeFrame(encoder, n);
                size += record[n].length;
            }
            sendIoctrl(8, playStatus(0, 0, PLAYBACK_FRAMES));
            byte[] start = playStatus(16, 0, size);
            start[6] = (byte) PLAYBACK_FRAMES;
            start[7] = (byte) (PLAYBACK_FRAMES >> 8);
            sendIoctrl(8, start);
            Thread timer = new Thread("CameraStandIn playback") {
                @Override
                public void run() {
                    try {
                        int sent = 0;
                        for (int n = 0; n < PLAYBACK_FRAMES && camera.player == Session.this && playing == this; Thread.sleep(100)) {
                            if (!paused) {
                                sendVideoFrame(record[n], System.currentTimeMillis());
                                sent += record[n].length;
                                if (++n % 10 == 0) {
                                    sendIoctrl(8, playStatus(15, n * 100 / PLAYBACK_FRAMES, n));
                                    sendIoctrl(8, playStatus(22, n * 100 / PLAYBACK_FRAMES, sent));
                                }
                            }
                        }
                        if (camera.player == Session.this && playing == this) {
                            camera.player = null;
                            sendIoctrl(8, playStatus(4, 100, PLAYBACK_FRAMES));
                            sendIoctrl(8, playStatus(20, 100, PLAYBACK_FRAMES));
                        }
                    } catch (IOException | InterruptedException ignored) {
                        // session ended
                    }
                }
            };
            timer.setDaemon(true);
            playing = timer;
            timer.start();
            return null;
        }

        /** Turns the generated live video stream on or off; no reply. */
        synchronized byte[] startStream(boolean live) {
            this.live = live;
            if (live && streamer == null) {
                streamer = new Thread("CameraStandIn video") {
                    @Override
                    public void run() {
                        try {
                            H264Encoder encoder = camera.h264 ? H264Encoder.createH264Encoder() : null;
                            for (int n = 0; streaming(); n++) {
                                sendVideoFrame(encoder == null ? makeFrame(n) : encodeFrame(encoder, n), System.currentTimeMillis());
                                Thread.sleep(100);
                            }
                        } catch (IOException | InterruptedException ignored) {
                            // session ended
                            streamer = null;
                        }
                    }
                };
                streamer.setDaemon(true);
                streamer.start();
            }
            return null;
        }

        /** Whether the live stream goes on; a streamer that stops ends under startStream's lock, so a start never meets it. */
        private synchronized boolean streaming() {
            if (!live) {
                streamer = null;
            }
            return live;
        }

        /**
         * Request 10: camera index (LE32) at 0 and, when 24 bytes come, a UTC range as two
         * 8-byte dates (LE year, month 1-12, day, weekday, hour, minute, second) at 8 and 16.
         * Replies 11 in packs of up to 32: camera index at 0, end flag (1 = last pack) at 9,
         * count at 10, 1 (UTC times) at 11, 12-byte records at 12: date, type, status, 2 zero.
         */
        byte[] sendEventList(byte[] request) throws IOException {
            long from = request.length >= 24 ? readDate(request, 8) : Long.MIN_VALUE;
            long to = request.length >= 24 ? readDate(request, 16) : Long.MAX_VALUE;
            List<long[]> found = new ArrayList<>();
            synchronized (camera) {
                for (long[] event : camera.events) {
                    if (event[0] >= from && event[0] <= to) {
                        found.add(event);
                    }
                }
            }
            int pos = 0;
            do {
                int count = Math.min(32, found.size() - pos);
                byte[] reply = new byte[12 + 12 * count];
                System.arraycopy(request, 0, reply, 0, Math.min(4, request.length));
                reply[9] = (byte) (pos + count == found.size() ? 1 : 0);
                reply[10] = (byte) count;
                reply[11] = 1;
                for (int i = 0; i < count; i++) {
                    long[] event = found.get(pos + i);
                    writeDate(reply, 12 + 12 * i, event[0]);
                    reply[20 + 12 * i] = (byte) event[1];
                    reply[21 + 12 * i] = (byte) event[2];
                }
                sendIoctrl(11, reply);
                pos += count;
            } while (pos < found.size());
            return null;
        }
    }

    /** A played event's length in frames (100 ms each). */
    static final int PLAYBACK_FRAMES = 50;

    /** A playback status for reply 8. */
    static byte[] playStatus(int type, int percent, int value) {
        byte[] status = new byte[12];
        status[0] = (byte) type;
        status[2] = (byte) percent;
        putIntLe(status, 8, value);
        return status;
    }

    /** A 160x120 JPEG: a bar that moves with the frame number. */
    static byte[] makeFrame(int n) throws IOException {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(drawFrame(n), "jpg", jpeg);
        return jpeg.toByteArray();
    }

    static BufferedImage drawFrame(int n) {
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.DARK_GRAY);
        g.fillRect(0, 0, 160, 120);
        g.setColor(Color.YELLOW);
        g.fillRect((n * 8) % 160, 0, 16, 120);
        g.dispose();
        return image;
    }

    /** The same picture as an H.264 access unit (full-range YUV 4:2:0, jcodec's samples - 128). */
    static byte[] encodeFrame(H264Encoder encoder, int n) {
        BufferedImage image = drawFrame(n);
        Picture pic = Picture.create(160, 120, ColorSpace.YUV420J);
        byte[][] planes = pic.getData();
        for (int y = 0; y < 120; y++) {
            for (int x = 0; x < 160; x++) {
                int rgb = image.getRGB(x, y);
                int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
                planes[0][y * 160 + x] = (byte) ((299 * r + 587 * g + 114 * b) / 1000 - 128);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    planes[1][(y / 2) * 80 + x / 2] = (byte) ((-169 * r - 331 * g + 500 * b) / 1000);
                    planes[2][(y / 2) * 80 + x / 2] = (byte) ((500 * r - 419 * g - 81 * b) / 1000);
                }
            }
        }
        ByteBuffer out = encoder.encodeFrame(pic, ByteBuffer.allocate(160 * 120 * 3)).getData();
        byte[] frame = new byte[out.remaining()];
        out.get(frame);
        return frame;
    }

    static byte[] aes(boolean encrypt, byte[] block, byte[] key) {
        byte[] result = new byte[16];
        if (encrypt) {
            AESCodec.AES_Encrypt(128, block, 16, key, key.length, result);
        } else {
            AESCodec.AES_Decrypt(128, block, 16, key, key.length, result);
        }
        return result;
    }

    static int readIntLe(byte[] data, int pos) {
        return data.length < pos + 4 ? 0 : (data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8
                | (data[pos + 2] & 0xFF) << 16 | (data[pos + 3] & 0xFF) << 24;
    }

    static void putIntLe(byte[] data, int pos, int value) {
        for (int i = 0; i < 4; i++) {
            data[pos + i] = (byte) (value >>> (8 * i));
        }
    }

    static void putString(byte[] data, int pos, String text, int max) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, data, pos, Math.min(bytes.length, max));
    }

    static long readDate(byte[] data, int pos) {
        return readDate(data, pos, TimeZone.getTimeZone("GMT"));
    }

    static long readDate(byte[] data, int pos, TimeZone zone) {
        Calendar calendar = Calendar.getInstance(zone);
        calendar.clear();
        calendar.set((data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8, data[pos + 2] - 1, data[pos + 3],
                data[pos + 5], data[pos + 6], data[pos + 7]);
        return calendar.getTimeInMillis();
    }

    static void writeDate(byte[] data, int pos, long utcMillis) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.setTimeInMillis(utcMillis);
        int year = calendar.get(Calendar.YEAR);
        data[pos] = (byte) year;
        data[pos + 1] = (byte) (year >> 8);
        data[pos + 2] = (byte) (calendar.get(Calendar.MONTH) + 1);
        data[pos + 3] = (byte) calendar.get(Calendar.DAY_OF_MONTH);
        data[pos + 4] = (byte) calendar.get(Calendar.DAY_OF_WEEK);
        data[pos + 5] = (byte) calendar.get(Calendar.HOUR_OF_DAY);
        data[pos + 6] = (byte) calendar.get(Calendar.MINUTE);
        data[pos + 7] = (byte) calendar.get(Calendar.SECOND);
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        CameraStandIn server = start(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            String[] parts = args[i].split(":");
            server.addCamera(parts[0], parts[1], parts.length > 2 ? parts[2] : "GMAPP3");
        }
        System.out.println("Camera stand-in on 127.0.0.1:" + server.getPort());
        synchronized (server) {
            server.wait();
        }
    }
}
