// STAND-IN for a sensor camera's soft-AP setup page, on loopback (see the class comment).
package com.p2p.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Soft-AP responder: stand-in for a sensor camera's setup page (POST /setsta on 192.168.2.101 while
 * the phone is on the camera's own Wi-Fi), on 127.0.0.1 instead. Point ZenreLinClient at it with
 * its setting: System.setProperty("zenrelin.camera.host", "127.0.0.1:" + responder.getPort()).
 * It keeps the home network it was sent (ssid, password) and answers "SUCCESS", or "FAIL" when
 * the body names no network.
 * Start command: java -cp CLASSES com.p2p.standin.SoftApResponder PORT
 */
public class SoftApResponder extends Thread {
    private static final Pattern FIELD = Pattern.compile("name=\"(ssid_name|password)\"\r\n\r\n(.*?)\r\n", Pattern.DOTALL);
    private static final Pattern LENGTH = Pattern.compile("(?im)^content-length:\\s*(\\d+)");
    private final ServerSocket socket;
    public volatile String ssid;
    public volatile String password;

    private SoftApResponder(int port) throws IOException {
        super("SoftApResponder");
        socket = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
        setDaemon(true);
    }

    public static SoftApResponder start(int port) throws IOException {
        SoftApResponder responder = new SoftApResponder(port);
        responder.start();
        return responder;
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void run() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                answer(client);
            } catch (IOException e) {
                // a dropped client, or closed
            }
        }
    }

    private void answer(Socket client) throws IOException {
        InputStream in = client.getInputStream();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) {
                return;
            }
            head.write(b);
        }
        Matcher length = LENGTH.matcher(head.toString("ISO-8859-1"));
        byte[] body = new byte[length.find() ? Integer.parseInt(length.group(1)) : 0];
        for (int n = 0; n < body.length; ) {
            int r = in.read(body, n, body.length - n);
            if (r < 0) {
                break;
            }
            n += r;
        }
        String gotSsid = null;
        String gotPassword = null;
        Matcher field = FIELD.matcher(new String(body, StandardCharsets.UTF_8));
        while (field.find()) {
            if (field.group(1).equals("ssid_name")) {
                gotSsid = field.group(2);
            } else {
                gotPassword = field.group(2);
            }
        }
        boolean ok = gotSsid != null && gotSsid.length() > 0;
        if (ok) {
            ssid = gotSsid;
            password = gotPassword;
        }
        String text = ok ? "SUCCESS" : "FAIL";
        OutputStream out = client.getOutputStream();
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + text.length()
                + "\r\nConnection: close\r\n\r\n" + text).getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    public static void main(String[] args) throws IOException {
        SoftApResponder responder = new SoftApResponder(Integer.parseInt(args[0]));
        System.out.println("Soft-AP responder on 127.0.0.1:" + responder.getPort());
        responder.run();
    }
}
