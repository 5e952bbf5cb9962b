package com.velvalia.app02hd;

import static app.device.CameraSetup.await;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.device.CameraSetup;
import app.device.P2PDevice;

import com.p2p.standin.CameraStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Advanced settings: the screen reads the camera's time zone and video settings, and a new time zone reaches the camera. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySettingAdvancedTest {
    private static final String DID = "ABCD-123456-EFGHJ";
    @Rule public final CameraSetup setup = new CameraSetup();

    private static String timeZoneOf(CameraStandIn.Camera camera) {
        byte[] kept = camera.values.get(56);
        return kept == null ? null : new String(kept, 0, 9) + " " + kept[14];
    }

    private static String description(ActivitySettingAdvanced screen, int tag) {
        return screen.menuGroups.stream().flatMap(group -> group.items.stream())
                .filter(item -> item.checkTag == tag).findFirst().get().description;
    }

    @Test
    public void timeZoneIsShownAndChanged() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CameraStandIn.Camera camera = setup.server.addCamera(DID, "right", "GMAPP3");
        byte[] timeZone = new byte[16];
        System.arraycopy("UTC+5:30".getBytes(), 0, timeZone, 0, 8);
        timeZone[14] = 1;
        camera.values.put(56, timeZone);
        P2PDevice device = setup.load("Front", DID, "right");
        await("connected", device::isConnected, true);

        Intent intent = new Intent(context, ActivitySettingAdvanced.class).putExtra("P2PDev_index", 0);
        ActivitySettingAdvanced screen = Robolectric.buildActivity(ActivitySettingAdvanced.class, intent).setup().get();
        await("time zone item", () -> screen.menuGroups.get(0).items.stream()
                .filter(item -> item.checkTag == 1007).findFirst().get().description, "GMT+05:30 (DST GMT+06:30)");
        assertEquals(22, screen.deviceSettings.getTimeZoneIndex());
        await("video quality item", () -> description(screen, 1101), screen.resolutionOptions[2]);
        await("brightness item", () -> description(screen, 1103), screen.brightnessOptions[2]);

        screen.onActivityResult(1, Activity.RESULT_OK,
                new Intent().putExtra("index_TimeZone", 29).putExtra("daylight_saving", false));
        await("camera's time zone", () -> timeZoneOf(camera), "GMT+09:00 0");
    }
}
