/*
 * Robolectric tests of PushManager's registration against a loopback push server. The server is
 * started on the port of the configured push server uri before each test and stopped after.
 * PushManager reports each result as a Message to a handler on the main looper, which keeps a copy
 * in replies. awaitReply idles the looper until the nth reply has arrived. The tests check the
 * reply codes 6000 to 6004, their texts, and the token and mappings the server holds.
 */
package com.velvalia.app02hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.device.P2PDevice;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.co.optex.optexvision.R;
import pushserver.LoopbackPushServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Push registration against the loopback push-server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushManagerTest {
    private static final String DID1 = "OPTX-000123-ABCDE";
    private static final String DID2 = "OPTX-000456-FGHIJ";

    private Application app;
    private LoopbackPushServer server;
    /**
     * Replies in arrival order; awaitReply reads them by a 1-based count.
     */
    private final List<Message> replies = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Copies the message, since the looper recycles the original once handleMessage
            // returns.
            replies.add(Message.obtain(msg));
        }
    };

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new LoopbackPushServer(Uri.parse(app.getString(R.string.config_push_server)).getPort());
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the handler holds count replies; the GETs run on AsyncTask threads. */
    private Message awaitReply(int count) throws InterruptedException {
        // Allows 5 s; the assertion fails if fewer than count replies came in.
        long end = System.currentTimeMillis() + 5000;
        while (replies.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(replies.size() >= count);
        return replies.get(count - 1);
    }

    private P2PDevice camera(String did, String name, int streamType) {
        P2PDevice device = P2PDevice.create(app, did);
        device.setName(name);
        // The stream type is set through setMode; the tests use 0 for a camera without one.
        device.setMode(streamType);
        return device;
    }

    @Test
    public void tokenIsRegisteredThenCamerasMappedAndUnmapped() throws Exception {
        PushManager push = PushManager.initInstance(app);
        push.register(app, "cuid-1", handler);
        // The same instance token PushManager registers, used to query the server.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();

        // Registration yields two replies: 6000 first, then 6001 with the reg_client text.
        assertEquals(6000, awaitReply(1).what);
        Message reply = awaitReply(2);
        assertEquals(6001, reply.what);
        assertEquals("reg_client is OK", reply.obj);
        assertTrue(server.isRegistered(token));

        // Only cameras with a stream type are mapped; the name goes out URL-encoded.
        assertTrue(push.registerMapping(Arrays.asList(camera(DID1, "Front door", 1), camera(DID2, "Yard", 0))));
        reply = awaitReply(3);
        assertEquals(6002, reply.what);
        assertEquals(DID1 + " mapping is OK", reply.obj);
        // Only DID1 is mapped, under its plain name, since DID2 has stream type 0.
        assertEquals(Collections.singletonMap(DID1, "Front door"), server.getMappings(token));

        assertTrue(push.unRegisterMapping(DID1, "Front door"));
        reply = awaitReply(4);
        assertEquals(6003, reply.what);
        assertEquals(DID1 + " unmapping is OK", reply.obj);
        assertTrue(server.getMappings(token).isEmpty());
    }

    @Test
    public void cameraListWithoutStreamsSendsNothingAndEmptyListDropsToken() throws Exception {
        PushManager push = PushManager.initInstance(app);
        push.register(app, "cuid-2", handler);
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        awaitReply(2);

        // A list whose only camera has stream type 0 returns false and sends no request, so the
        // next reply is the one for the empty list.
        assertFalse(push.registerMapping(Collections.singletonList(camera(DID2, "Yard", 0))));
        // An empty list returns true, gets reply 6004, and removes the token from the server.
        assertTrue(push.registerMapping(new ArrayList<P2PDevice>()));
        Message reply = awaitReply(3);
        assertEquals(6004, reply.what);
        assertFalse(server.isRegistered(token));
        Map<String, String> mappings = server.getMappings(token);
        assertTrue(mappings.isEmpty());
    }
}
