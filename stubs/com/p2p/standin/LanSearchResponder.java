// STAND-IN for the cameras' answer to the LAN search, on loopback (see the class comment).
package com.p2p.standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * LAN-search responder: stand-in for the cameras' answer to SearchDID's UDP query (port 7200,
 * broadcast on a real LAN), on 127.0.0.1 instead. Point SearchDID at it with its settings:
 *   LanSearchResponder responder = LanSearchResponder.start(0, cam);   // cam from addCamera
 *   System.setProperty("searchdid.host", "127.0.0.1");
 *   System.setProperty("searchdid.port", String.valueOf(responder.getPort()));
 * Start command: java -cp CLASSES com.p2p.standin.LanSearchResponder PORT DID[:MODEL] ...
 *
 * A query "WAI0" is answered by "WAI1", a query "WAI8" by "WAI9", one 124-byte packet per camera:
 * head at 0, size (BE16) at 4, for WAI9 the xor key at 6; DID at 16, model at 48; checksum in the
 * last four bytes, making the XOR of all big-endian words 0xFFFFFFFF. In a WAI9 reply bytes 16 to
 * 119 are xored with the key.
 */
public class LanSearchResponder extends Thread {
    private static final int SIZE = 124;
    private final DatagramSocket socket;
    private final String[][] cameras; // did, model

    private LanSearchResponder(int port, String[][] cameras) throws IOException {
        super("LanSearchResponder");
        socket = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
        this.cameras = cameras;
        setDaemon(true);
    }

    public static LanSearchResponder start(int port, CameraStandIn.Camera... cameras) throws IOException {
        String[][] list = new String[cameras.length][];
        for (int i = 0; i < cameras.length; i++) {
            list[i] = new String[]{cameras[i].did, cameras[i].model};
        }
        LanSearchResponder responder = new LanSearchResponder(port, list);
        responder.start();
        return responder;
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void close() {
        socket.close();
    }

    @Override
    public void run() {
        byte[] buf = new byte[64];
        while (!socket.isClosed()) {
            DatagramPacket query = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(query);
                String head = new String(buf, 0, 4, StandardCharsets.US_ASCII);
                if (!head.equals("WAI0") && !head.equals("WAI8")) {
                    continue;
                }
                for (String[] camera : cameras) {
                    byte[] reply = reply(camera[0], camera[1], head.equals("WAI8"));
                    socket.send(new DatagramPacket(reply, reply.length, query.getSocketAddress()));
                }
            } catch (IOException e) {
                return; // closed
            }
        }
    }

    static byte[] reply(String did, String model, boolean encrypted) {
        byte[] data = new byte[SIZE];
        System.arraycopy((encrypted ? "WAI9" : "WAI1").getBytes(StandardCharsets.US_ASCII), 0, data, 0, 4);
        data[5] = (byte) SIZE;
        byte[] d = did.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(d, 0, data, 16, Math.min(d.length, 18));
        byte[] m = model.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(m, 0, data, 48, Math.min(m.length, 16));
        if (encrypted) {
            data[6] = 0x5A;
            for (int i = 16; i < SIZE - 4; i++) {
                data[i] ^= data[6];
            }
        }
        int sum = 0;
        for (int i = 0; i < SIZE - 4; i += 4) {
            sum ^= ((data[i] & 0xff) << 24) | ((data[i + 1] & 0xff) << 16) | ((data[i + 2] & 0xff) << 8) | (data[i + 3] & 0xff);
        }
        sum = ~sum;
        data[SIZE - 4] = (byte) (sum >> 24);
        data[SIZE - 3] = (byte) (sum >> 16);
        data[SIZE - 2] = (byte) (sum >> 8);
        data[SIZE - 1] = (byte) sum;
        return data;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        String[][] list = new String[args.length - 1][];
        for (int i = 1; i < args.length; i++) {
            String[] parts = args[i].split(":");
            list[i - 1] = new String[]{parts[0], parts.length > 1 ? parts[1] : "GMAPP3"};
        }
        LanSearchResponder responder = new LanSearchResponder(Integer.parseInt(args[0]), list);
        System.out.println("LAN-search responder on 127.0.0.1:" + responder.getPort());
        responder.run();
    }
}
