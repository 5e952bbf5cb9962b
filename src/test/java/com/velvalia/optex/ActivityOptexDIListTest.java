package com.velvalia.optex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import app.device.CameraSetup;

import java.nio.charset.StandardCharsets;

import jp.co.optex.optexvision.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Optex DI list job: the list screen asks the camera for its door devices and shows them. */
@RunWith(RobolectricTestRunner.class)
public class ActivityOptexDIListTest {
    private static final String DID = "ABCD-123456-EFGHJ";
    @Rule public final CameraSetup setup = new CameraSetup();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void listShowsTheRecordedDoorDevices() throws Exception {
        setup.server.addCamera(DID, "secret", "GMAPP3");
        // 261: tone 2, slot 1 "Gate" recorded, slot 2 empty, slot 3 "Garage" recorded
        setup.server.on(260, (session, payload) -> {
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
        CameraSetup.await("connected", setup.load("Door", DID, "secret")::isConnected, true);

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
