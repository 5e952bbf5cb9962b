package com.p2p.pppp_api;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the native P2P library (PPPP), which can't be had here: a pure-Java replacement
 * with the members the app calls. Instead of reaching a camera through a P2P server, it opens one
 * TCP connection per session to the camera stand-in (com.p2p.standin.CameraStandIn) and carries
 * each channel's bytes over it.
 *
 * Setting: the system property p2p.server=HOST:PORT tells where the camera stand-in listens;
 * without it, 127.0.0.1:32100.
 *
 * Wire (this stand-in and CameraStandIn only): the phone sends 'C' and the DID (writeUTF), the
 * server answers an int, 0 or a connect error; then frames [channel byte][int length][bytes] go
 * both ways. 'D' instead of 'C' asks the server for the address it sees (network detect).
 *
 * Return codes: 0 ok; PPPP_Read -3 on timeout (size[0] = bytes read so far); -4 unknown DID,
 * -6 camera offline, -3 server unreachable on connect; -11 invalid handle, -12 closed by the
 * camera, -14 closed by PPPP_Close.
 */
public class PPPP_APIs {
    public static final int ERROR_PPPP_TIME_OUT = -3;
    public static final int ERROR_PPPP_INVALID_SESSION_HANDLE = -11;
    public static final int ERROR_PPPP_SESSION_CLOSED_REMOTE = -12;
    public static final int ERROR_PPPP_SESSION_CLOSED_CALLED = -14;

    /** Version of this stand-in, 1.0.0.0. */
    public static int ms_verAPI = 0x01000000;

    private static final Map<Integer, Session> sessions = new HashMap<>();
    private static int nextHandle = 0;

    private static class Session {
        final Socket socket;
        final DataOutputStream out;
        final Map<Byte, byte[]> queues = new HashMap<>();
        final Map<Byte, Integer> counts = new HashMap<>();
        boolean closedRemote = false;
        boolean closedCalled = false;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        /** Appends a frame's bytes to its channel's queue. */
        synchronized void put(byte channel, byte[] data) {
            byte[] queue = queues.get(channel);
            int count = available(channel);
            if (queue == null || queue.length < count + data.length) {
                byte[] bigger = new byte[Math.max(4096, 2 * (count + data.length))];
                if (queue != null) {
                    System.arraycopy(queue, 0, bigger, 0, count);
                }
                queue = bigger;
                queues.put(channel, queue);
            }
            System.arraycopy(data, 0, queue, count, data.length);
            counts.put(channel, count + data.length);
            notifyAll();
        }

        /** Moves up to want bytes of the channel's queue to buf; returns how many. */
        int take(byte channel, byte[] buf, int want) {
            int count = available(channel);
            int n = Math.min(want, count);
            if (n > 0) {
                byte[] queue = queues.get(channel);
                System.arraycopy(queue, 0, buf, 0, n);
                System.arraycopy(queue, n, queue, 0, count - n);
                counts.put(channel, count - n);
            }
            return n;
        }

        int available(byte channel) {
            return counts.getOrDefault(channel, 0);
        }
    }

    private static InetSocketAddress serverAddress() {
        String setting = System.getProperty("p2p.server", "127.0.0.1:32100");
        int colon = setting.lastIndexOf(':');
        return new InetSocketAddress(setting.substring(0, colon), Integer.parseInt(setting.substring(colon + 1)));
    }

    private static synchronized Session get(int handle) {
        return sessions.get(handle);
    }

    public static int PPPP_Initialize(byte[] parameter) {
        return 0;
    }

    public static synchronized int PPPP_DeInitialize() {
        for (Integer handle : sessions.keySet().toArray(new Integer[0])) {
            PPPP_Close(handle);
        }
        sessions.clear();
        return 0;
    }

    public static int PPPP_Connect(String did, byte lan, int port) {
        final Session session;
        try {
            Socket socket = new Socket();
            socket.connect(serverAddress(), 3000);
            session = new Session(socket);
            session.out.writeByte('C');
            session.out.writeUTF(did);
            session.out.flush();
            final DataInputStream in = new DataInputStream(socket.getInputStream());
            int status = in.readInt();
            if (status != 0) {
                socket.close();
                return status;
            }
            Thread reader = new Thread("PPPP reader " + did) {
                @Override
                public void run() {
                    try {
                        while (true) {
                            byte channel = in.readByte();
                            byte[] data = new byte[in.readInt()];
                            in.readFully(data);
                            session.put(channel, data);
                        }
                    } catch (IOException e) {
                        synchronized (session) {
                            session.closedRemote = true;
                            session.notifyAll();
                        }
                    }
                }
            };
            reader.setDaemon(true);
            reader.start();
        } catch (IOException e) {
            return ERROR_PPPP_TIME_OUT;
        }
        synchronized (PPPP_APIs.class) {
            sessions.put(nextHandle, session);
            return nextHandle++;
        }
    }

    public static int PPPP_Check(int handle, st_PPPP_Session info) {
        Session session = get(handle);
        if (session == null) {
            return ERROR_PPPP_INVALID_SESSION_HANDLE;
        }
        synchronized (session) {
            if (session.closedCalled) {
                return ERROR_PPPP_SESSION_CLOSED_CALLED;
            }
            if (session.closedRemote) {
                return ERROR_PPPP_SESSION_CLOSED_REMOTE;
            }
        }
        info.mode = 0;
        return 0;
    }

    /**
     * Waits up to timeoutMs for size[0] bytes (at most buf.length) on the channel. On a timeout,
     * returns -3 with size[0] set to the bytes read so far.
     */
    public static int PPPP_Read(int handle, byte channel, byte[] buf, int[] size, int timeoutMs) {
        Session session = get(handle);
        if (session == null) {
            size[0] = 0;
            return ERROR_PPPP_INVALID_SESSION_HANDLE;
        }
        int want = Math.min(size[0], buf.length);
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (session) {
            long left = timeoutMs;
            while (session.available(channel) < want && !session.closedCalled && !session.closedRemote && left > 0) {
                try {
                    session.wait(left);
                } catch (InterruptedException e) {
                    break;
                }
                left = end - System.currentTimeMillis();
            }
            size[0] = session.take(channel, buf, want);
            if (size[0] == want) {
                return 0;
            }
            if (session.closedCalled) {
                return ERROR_PPPP_SESSION_CLOSED_CALLED;
            }
            return session.closedRemote ? ERROR_PPPP_SESSION_CLOSED_REMOTE : ERROR_PPPP_TIME_OUT;
        }
    }

    /** Returns the bytes written, or a negative code. */
    public static int PPPP_Write(int handle, byte channel, byte[] buf, int size) {
        Session session = get(handle);
        if (session == null) {
            return ERROR_PPPP_INVALID_SESSION_HANDLE;
        }
        synchronized (session) {
            if (session.closedCalled) {
                return ERROR_PPPP_SESSION_CLOSED_CALLED;
            }
        }
        try {
            synchronized (session.out) {
                session.out.writeByte(channel);
                session.out.writeInt(size);
                session.out.write(buf, 0, size);
                session.out.flush();
            }
            return size;
        } catch (IOException e) {
            return ERROR_PPPP_SESSION_CLOSED_REMOTE;
        }
    }

    public static int PPPP_Close(int handle) {
        Session session = get(handle);
        if (session == null) {
            return ERROR_PPPP_INVALID_SESSION_HANDLE;
        }
        synchronized (session) {
            session.closedCalled = true;
            session.notifyAll();
        }
        try {
            session.socket.close();
        } catch (IOException ignored) {
        }
        return 0;
    }

    /** Fills info from the address the server sees; returns 0, or -3 if it can't be reached. */
    public static int PPPP_NetworkDetect(st_PPPP_NetInfo info, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(serverAddress(), 3000);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeByte('D');
            out.flush();
            info.lanIp = socket.getLocalAddress().getHostAddress();
            info.wanIp = new DataInputStream(socket.getInputStream()).readUTF();
            info.natType = info.lanIp.equals(info.wanIp) ? 1 : 2;
            return 0;
        } catch (IOException e) {
            info.natType = 0;
            return ERROR_PPPP_TIME_OUT;
        }
    }
}
