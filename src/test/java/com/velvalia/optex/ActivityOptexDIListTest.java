package com.velvalia.optex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import app.device.CameraRegistry;
import app.device.DeviceDatabase;

import com.p2p.standin.CameraStandIn;

import java.nio.charset.StandardCharsets;

import jp.co.optex.optexvision.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Optex DI list job: the list screen asks the camera for its door devices and shows them. */
@RunWith(RobolectricTestRunner.class)
public class ActivityOptexDIListTest {
    private static final String DID = "ABCD-123456-EFGHJ";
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
        server.stop();
    }

    @Test
    public void listShowsTheRecordedDoorDevices() throws Exception {
        server.addCamera(DID, "secret", "GMAPP3");
        // 261: tone 2, slot 1 "Gate" recorded, slot 2 empty, slot 3 "Garage" recorded
        server.on(260, (session, payload) -> {
            byte[] reply = new byte[4 + 3 * 36];
            reply[0] = 2;
            reply[1] = 3;
            byte[][] names = {"Gate".getBytes(StandardCharsets.UTF_8), null, "Garage".getBytes(StandardCharsets.UTF_8)};
            for (int i = 0; i < 3; i++) {
                reply[4 + i * 36] = (byte) (i + 1);
                if (names[i] != null) {
                    reply[4 + i * 36 + 1] = 1;
                    reply[4 + i * 36 + 2] = 1;
                    System.arraycopy(names[i], 0, reply, 4 + i * 36 + 4, names[i].length);
                }
            }
            return reply;
        });
        DeviceDatabase.addDevice(context, "Door", DID, "secret", null);
        CameraRegistry.getInstance().init(true, null, null); // as the camera list starts, network up
        CameraRegistry.getInstance().loadCameras(context, null, false);
        for (long end = System.currentTimeMillis() + 10000; !CameraRegistry.getCameraAt(0).isConnected()
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(CameraRegistry.getCameraAt(0).isConnected());

        Intent intent = new Intent(context, ActivityOptexDIList.class).putExtra("P2PDev_index", 0);
        ActivityOptexDIList activity = Robolectric.buildActivity(ActivityOptexDIList.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.rcvDiList);
        for (long end = System.currentTimeMillis() + 10000; list.getAdapter().getItemCount() == 0
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(2, list.getAdapter().getItemCount());
    }
}
