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
 */
public class CameraStandIn {
    public static final int CHANNEL_IOCTRL = 0;
    public static final int CHANNEL_VIDEO = 1;
    static final int SIO_VIDEO = 1;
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

        Camera(String did, String password, String model) {
            this.did = did;
            this.password = password;
            this.model = model;
        }

        public synchronized void addEvent(long utcMillis, int type, int status) {
            events.add(new long[]{utcMillis, type, status});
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
        on(1, (s, p) -> s.startStream(true, false));                // start live video
        on(2, (s, p) -> s.startStream(false, s.playback));           // stop live video
        on(3, (s, p) -> null);                                       // start audio
        on(4, (s, p) -> null);                                       // stop audio
        on(5, (s, p) -> deviceInfo(s.camera));                       // → 6 device info
        on(7, (s, p) -> s.startStream(s.live, readIntLe(p, 4) != 3)); // playback; 3 = stop
        on(10, (s, p) -> s.sendEventList(p));                        // → 11 event list
        keep(54, 56, new byte[16]);                                  // time zone → 55 / 57
        keep(112, 114, new byte[16]);                                // time stamp → 113 / 115
        keep(160, 162, new byte[16]);                                // motion mask → 161 / 163
        keep(186, 188, new byte[44]);                                // arm state → 187 / 189
        on(21, (s, p) -> changePassword(s.camera, p));               // old[32] new[32] → 22, 0 = ok
        // app.device.DeviceSettings: numbered values, device text, RTSP block
        on(1280, (s, p) -> setting(s.camera, p));                    // set value → 1281
        on(1282, (s, p) -> settings(s.camera));                      // all values → 1283
        on(1284, (s, p) -> ("model=" + s.camera.model + "\nversion=" + s.camera.firmware + "\ntotal="
                + s.camera.totalMb + " MB\nfree=" + s.camera.freeMb + " MB").getBytes(StandardCharsets.UTF_8));
        on(1286, (s, p) -> new byte[4]);                             // set text → 1287, result 0
        on(1292, (s, p) -> { s.camera.values.put(1290, p); return new byte[]{1}; }); // RTSP → 1293
        on(1290, (s, p) -> s.camera.values.getOrDefault(1290, new byte[256 + 20]));  // → 1291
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

    /** One connection from PPPP_APIs: one P2P session with one camera. */
    public class Session extends Thread {
        public Camera camera;
        private final Socket socket;
        private DataOutputStream out;
        private byte[] challenge;
        private byte[] sessionKey;
        private byte nextKey = 5;
        volatile boolean live = false;
        volatile boolean playback = false;
        private Thread streamer;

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
                    for (int pos = 0; channel == CHANNEL_IOCTRL && pos + 4 <= data.length; ) {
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
            playback = false;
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

        /** Turns the generated video stream on or off (live view or playback); no reply. */
        byte[] startStream(boolean live, boolean playback) {
            this.live = live;
            this.playback = playback;
            if ((live || playback) && streamer == null) {
                streamer = new Thread("CameraStandIn video") {
                    @Override
                    public void run() {
                        try {
                            H264Encoder encoder = camera.h264 ? H264Encoder.createH264Encoder() : null;
                            for (int n = 0; Session.this.live || Session.this.playback; n++) {
                                sendVideoFrame(encoder == null ? makeFrame(n) : encodeFrame(encoder, n), System.currentTimeMillis());
                                Thread.sleep(100);
                            }
                        } catch (IOException | InterruptedException ignored) {
                            // session ended
                        }
                        streamer = null;
                    }
                };
                streamer.setDaemon(true);
                streamer.start();
            }
            return null;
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
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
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
