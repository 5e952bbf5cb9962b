package com.velvalia.app02hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.device.CameraRegistry;
import app.device.DeviceDatabase;
import app.device.P2PDevice;

import com.p2p.standin.CameraStandIn;

import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Advanced settings: the screen reads the camera's time zone, and a new one reaches the camera. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySettingAdvancedTest {
    private static final String DID = "ABCD-123456-EFGHJ";
    private CameraStandIn server;

    @After
    public void tearDown() {
        CameraRegistry.getInstance().syncCameras(false, RuntimeEnvironment.getApplication());
        server.stop();
    }

    private static void await(String what, Supplier<Object> actual, Object expected) throws InterruptedException {
        for (int i = 0; i < 100; i++, Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (expected.equals(actual.get())) {
                return;
            }
        }
        fail(what + ": " + actual.get());
    }

    private static String timeZoneOf(CameraStandIn.Camera camera) {
        byte[] kept = camera.values.get(56);
        return kept == null ? null : new String(kept, 0, 9) + " " + kept[14];
    }

    @Test
    public void timeZoneIsShownAndChanged() throws Exception {
        server = CameraStandIn.start(0);
        System.setProperty("p2p.server", "127.0.0.1:" + server.getPort());
        Context context = RuntimeEnvironment.getApplication();
        CameraStandIn.Camera camera = server.addCamera(DID, "right", "GMAPP3");
        byte[] timeZone = new byte[16];
        System.arraycopy("UTC+5:30".getBytes(), 0, timeZone, 0, 8);
        timeZone[14] = 1;
        camera.values.put(56, timeZone);
        DeviceDatabase.addDevice(context, "Front", DID, "right");
        CameraRegistry.getInstance().init(true, null, null);
        CameraRegistry.getInstance().loadCameras(context, null, false);
        P2PDevice device = CameraRegistry.findCamera(DID);
        await("connected", device::isConnected, true);

        Intent intent = new Intent(context, ActivitySettingAdvanced.class).putExtra("P2PDev_index", 0);
        ActivitySettingAdvanced screen = Robolectric.buildActivity(ActivitySettingAdvanced.class, intent).setup().get();
        await("time zone item", () -> screen.menuGroups.get(0).items.stream()
                .filter(item -> item.checkTag == 1007).findFirst().get().description, "GMT+05:30 (DST GMT+06:30)");
        assertEquals(22, screen.deviceSettings.getTimeZoneIndex());

        screen.onActivityResult(1, Activity.RESULT_OK,
                new Intent().putExtra("index_TimeZone", 29).putExtra("daylight_saving", false));
        await("camera's time zone", () -> timeZoneOf(camera), "GMT+09:00 0");
    }
}
