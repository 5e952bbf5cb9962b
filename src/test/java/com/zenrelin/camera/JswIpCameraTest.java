package com.zenrelin.camera;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import camera.protocol.StorageInfo;

import com.p2p.pppp_api.JswP2PReadResult;
import com.p2p.standin.CameraStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A camera session over the P2P library's stand-in to the camera stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JswIpCameraTest {
    private static final String DID = "OPTX-000123-ABCDE";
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
        System.setProperty("p2p.server", "127.0.0.1:" + server.getPort());
        CameraStandIn.Camera cam = server.addCamera(DID, "secret12", "GMAPP3");
        cam.firmware = "1.0.5.2";
        cam.freeMb = 3000;
        cam.totalMb = 15000;
    }

    @After
    public void stopCamera() {
        if (camera != null) {
            camera.disconnect();
        }
        server.stop();
    }

    /** Creates the session as the code does; device-info replies (6) go to the outcomes queue. */
    private void connect(String did, String password) {
        camera = new JswIpCamera(did, password, "Front door") {
            @Override
            protected void handleIoctrl(JswP2PReadResult rsp) {
                super.handleIoctrl(rsp);
                if (rsp.getStIOCtrlHead().b() == 6) {
                    outcomes.add(Arrays.copyOf(rsp.getDataBuf(), rsp.getDataSize()));
                }
            }
        };
        camera.connect(listener);
    }

    @Test
    public void loginThenDeviceInfo() throws Exception {
        connect(DID, "secret12");
        byte[] reply = (byte[]) outcomes.poll(10, TimeUnit.SECONDS);
        StorageInfo info = new StorageInfo();
        info.parse(reply, 0);
        assertEquals("GMAPP3", info.getName());
        assertEquals("1.0.5.2", info.getIpAddress());
        assertEquals(3000, info.getFreeSpace());
        assertEquals(15000, info.getTotalSpace());
    }

    @Test
    public void wrongPasswordFailsLogin() throws Exception {
        connect(DID, "guess");
        assertEquals(ErrorCode.AUTH_FAIL, outcomes.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void unknownDidFailsConnect() throws Exception {
        connect("OPTX-999999-ZZZZZ", "secret12");
        assertEquals(ErrorCode.NO_SUCH_DEVICE, outcomes.poll(10, TimeUnit.SECONDS));
    }
}
