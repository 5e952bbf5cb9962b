package app.device;

import android.content.Context;
import android.os.Looper;

import com.p2p.standin.CameraStandIn;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tests' shared set-up, a rule ({@code @Rule public final CameraSetup setup = new CameraSetup();}): the camera
 * stand-in on a free loopback port for each test, the cameras the app talks to on it, all closed after the test.
 */
public class CameraSetup extends ExternalResource {
    public CameraStandIn server;
    private final List<P2PDevice> connected = new ArrayList<>();

    @Override
    protected void before() throws IOException {
        server = CameraStandIn.start(0);
        System.setProperty("p2p.server", "127.0.0.1:" + server.getPort());
    }

    @Override
    protected void after() {
        for (P2PDevice device : connected) {
            device.stopConnect(false);
        }
        CameraRegistry.getInstance().syncCameras(false, RuntimeEnvironment.getApplication());
        CameraRegistry.getCameras().clear();
        server.stop();
    }

    /** Saves the camera with the password the app keeps, loads the saved list as the camera list does (network up). */
    public P2PDevice load(String name, String did, String password) {
        Context context = RuntimeEnvironment.getApplication();
        DeviceDatabase.addDevice(context, name, did, password);
        CameraRegistry.getInstance().init(true, null, null);
        CameraRegistry.getInstance().loadCameras(context, null, false);
        return CameraRegistry.findCamera(did);
    }

    /** Connects one camera outside the list, log on its status and data, and waits until it is logged in (5099). */
    P2PDevice connect(String did, String password, ListenerLog log) throws InterruptedException {
        CameraRegistry.setFlag(true);
        P2PDevice device = P2PDevice.create(RuntimeEnvironment.getApplication(), did);
        connected.add(device);
        device.setViewerPassword(password);
        device.addAVListener(log);
        device.connectWithDelay(0);
        log.await("status 5099 " + did);
        return device;
    }

    /** Runs the main looper until actual equals expected, for 10 s at most. */
    public static void await(String what, Supplier<Object> actual, Object expected) throws InterruptedException {
        for (int i = 0; i < 100; i++, Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (expected.equals(actual.get())) {
                return;
            }
        }
        fail(what + ": " + actual.get());
    }
}
