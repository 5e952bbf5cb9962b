package com.p2p.standin;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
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
public class SoftApResponder {
    private static final Pattern FIELD = Pattern.compile("name=\"(ssid_name|password)\"\r\n\r\n(.*?)\r\n", Pattern.DOTALL);
    private final HttpServer server;
    public volatile String ssid;
    public volatile String password;

    private SoftApResponder(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/setsta", exchange -> {
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            String gotSsid = null;
            String gotPassword = null;
            Matcher m = FIELD.matcher(body);
            while (m.find()) {
                if (m.group(1).equals("ssid_name")) {
                    gotSsid = m.group(2);
                } else {
                    gotPassword = m.group(2);
                }
            }
            if (gotSsid != null && gotSsid.length() > 0) {
                ssid = gotSsid;
                password = gotPassword;
            }
            byte[] reply = (gotSsid != null && gotSsid.length() > 0 ? "SUCCESS" : "FAIL").getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    public static SoftApResponder start(int port) throws IOException {
        return new SoftApResponder(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        SoftApResponder responder = start(Integer.parseInt(args[0]));
        System.out.println("Soft-AP responder on 127.0.0.1:" + responder.getPort());
    }
}
