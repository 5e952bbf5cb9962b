package app.device;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The saved cameras connect each on its own: the right password logs in and reads the device info, a wrong one is refused. */
@RunWith(RobolectricTestRunner.class)
public class CameraRegistryJobTest {
    private static final String FRONT = "ABCD-123456-EFGHJ";
    private static final String BACK = "ABCD-654321-EFGHJ";
    @Rule public final CameraSetup setup = new CameraSetup();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedCamerasConnectEachWithItsOwnPassword() throws Exception {
        setup.server.addCamera(FRONT, "right", "GMAPP3").firmware = "1.2.3.4";
        setup.server.addCamera(BACK, "secret", "GMAPP3");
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
    }
}
