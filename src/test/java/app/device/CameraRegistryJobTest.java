package app.device;

import android.content.Context;

import com.p2p.standin.CameraStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import camera.protocol.ByteUtils;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The camera list job: saved cameras are loaded, connected and talked to through the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CameraRegistryJobTest {
    private static final String FRONT = "ABCD-123456-EFGHJ";
    private static final String BACK = "ABCD-654321-EFGHJ";
    private CameraStandIn server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = CameraStandIn.start(0);
        System.setProperty("p2p.server", "127.0.0.1:" + server.getPort());
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        CameraRegistry.getInstance().syncCameras(false, context);
        CameraRegistry.getCameras().clear();
        server.stop();
    }

    @Test
    public void savedCamerasConnectAndTimeZoneIsSetAndReadBack() throws Exception {
        server.addCamera(FRONT, "right", "GMAPP3").firmware = "1.2.3.4";
        server.addCamera(BACK, "secret", "GMAPP3");
        DeviceDatabase.addDevice(context, "Front", FRONT, "right");
        DeviceDatabase.addDevice(context, "Back", BACK, "wrong");
        ListenerLog log = new ListenerLog();

        CameraRegistry registry = CameraRegistry.getInstance();
        registry.init(true, log, log);
        registry.loadCameras(context, null, false);

        assertEquals(2, CameraRegistry.getCount());
        log.await("status 5001 " + FRONT);
        log.await("data 6 " + FRONT);
        log.await("status 5099 " + FRONT);
        log.await("status 5004 " + BACK);
        P2PDevice front = CameraRegistry.findCamera(FRONT);
        assertTrue(front.isConnected());
        assertEquals("Front", front.getSessionName());
        assertEquals("GMAPP3", front.getDeviceName2());
        assertEquals("1.2.3.4", front.getVersion());
        assertEquals(5004, CameraRegistry.findCamera(BACK).errorCode);

        front.sendSetTimeZone("GMT+09:00", true);
        log.await("data 55 " + FRONT);
        front.requestTimeZone();
        byte[] reply = log.await("data 57 " + FRONT);
        assertEquals("GMT+09:00", ByteUtils.decodeString(Arrays.copyOf(reply, 14)));
        assertEquals(1, reply[14]);
    }
}
