/*
 * Connects a JswIpCamera to a CameraStandIn on loopback that knows one DID, and checks that
 * connecting to another DID fails with NO_SUCH_DEVICE. The p2p.server property points the
 * connection at the server's port. The listener only records failure codes in a blocking queue, so
 * the test thread can wait up to ten seconds for the callback.
 */
package com.zenrelin.camera;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.p2p.standin.CameraStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A camera session over the P2P library's stand-in to the camera stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JswIpCameraTest {
    private CameraStandIn server;
    private JswIpCamera camera;
    private final BlockingQueue<Object> outcomes = new LinkedBlockingQueue<>();

    private final DeviceListener listener = new DeviceListener() {
        @Override
        public void onConnected(P2PDevice device) {
        }

        @Override
        public void onConnectFailed(P2PDevice device, ErrorCode code) {
            outcomes.add(code);
        }

        @Override
        public void onModelDetected(P2PDevice device) {
        }
    };

    @Before
    public void startCamera() throws Exception {
        server = CameraStandIn.start(0);
        // The property is set before any camera is created, so the connection made later goes to
        // this server's port.
        System.setProperty("p2p.server", "127.0.0.1:" + server.getPort());
        server.addCamera("OPTX-000123-ABCDE", "secret12", "GMAPP3");
    }

    @After
    public void stopCamera() {
        // camera stays null when a test fails before creating it.
        if (camera != null) {
            camera.disconnect();
        }
        server.stop();
    }

    @Test
    public void unknownDidFailsConnect() throws Exception {
        camera = new JswIpCamera("OPTX-999999-ZZZZZ", "secret12", "Front door");
        camera.connect(listener);
        // poll returns null after ten seconds, so a missing callback fails as an unequal value
        // instead of hanging the test.
        assertEquals(ErrorCode.NO_SUCH_DEVICE, outcomes.poll(10, TimeUnit.SECONDS));
    }
}
