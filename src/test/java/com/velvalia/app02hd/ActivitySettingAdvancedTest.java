package com.velvalia.app02hd;

import static app.device.CameraSetup.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TimePicker;

import java.util.Arrays;

import app.device.CameraSetup;

import com.lorsatec.view.DrawView;
import com.p2p.standin.CameraStandIn;

import jp.co.optex.optexvision.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Advanced settings: the screen reads the camera's time zone, quality and brightness; a new time zone reaches the
 * camera and its row; a new brightness shows in its row; the quality choices have labels; another Wi-Fi is joined; the
 * time stamp dialog lists the positions the screen maps. A new battery camera's screen opens, and its chosen record
 * cycle reaches the camera. Outside live mode, the private mask screen shows the camera's picture and mask, a drawn
 * mask reaches the camera and shows again on reopening; the time stamp screen shows a picture.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivitySettingAdvancedTest {
    private static final String DID = "ABCD-123456-EFGHJ";
    @Rule public final CameraSetup setup = new CameraSetup();

    /**
     * Reads key 56 from the camera as its first 9 bytes of text and byte 14 as a number, joined by
     * a space; byte 14 follows daylight saving, 1 in the value set up with a DST row and 0 after
     * false is sent.
     */
    private static String timeZoneOf(CameraStandIn.Camera camera) {
        byte[] kept = camera.values.get(56);
        return kept == null ? null : new String(kept, 0, 9) + " " + kept[14];
    }

    @Test
    public void settingsAreShownAndChanged() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CameraStandIn.Camera camera = setup.server.addCamera(DID, "right", "GMAPP3");
        camera.accessPoints.add(new CameraStandIn.AccessPoint("HomeNet", "home1234", 6, 80));
        camera.accessPoints.add(new CameraStandIn.AccessPoint("Cafe", "cafe5678", 6, 60));
        // A 16-byte value with "UTC+5:30" at the start and byte 14 set to 1; the screen shows it
        // as "GMT+05:30 (DST GMT+06:30)" and maps it to time-zone index 22.
        byte[] timeZone = new byte[16];
        System.arraycopy("UTC+5:30".getBytes(), 0, timeZone, 0, 8);
        timeZone[14] = 1;
        camera.values.put(56, timeZone);
        ActivitySettingAdvanced screen = open(DID);
        await("time zone item", () -> row(screen, 1007), "GMT+05:30 (DST GMT+06:30)");
        assertEquals(22, screen.deviceSettings.getTimeZoneIndex());
        // Quality and brightness rows are compared with entry 2 of the screen's own label arrays.
        await("video quality item", () -> row(screen, 1101), screen.resolutionOptions[2]);
        await("brightness item", () -> row(screen, 1103), screen.brightnessOptions[2]);

        // Called directly with what the time-zone picker would return, index 29 without daylight
        // saving; the camera then holds "GMT+09:00" with byte 14 at 0, and the row loses its DST
        // part.
        screen.onActivityResult(1, Activity.RESULT_OK,
                new Intent().putExtra("index_TimeZone", 29).putExtra("daylight_saving", false));
        await("camera's time zone", () -> timeZoneOf(camera), "GMT+09:00 0");
        await("time zone item", () -> row(screen, 1007), "GMT+09:00");

        // Set on the settings model, not through a dialog; value 1 shows as "Brightness 2", one
        // above the stored number.
        screen.deviceSettings.setVideoBrightness(1);
        await("brightness item", () -> row(screen, 1103), "Brightness 2");
        assertArrayEquals(new String[]{"Better streaming", "Better image", "HD video"}, screen.resolutionOptions);

        // Wi-Fi: "Cafe" chosen from the list, its password typed, OK
        await("networks", () -> ActivitySettingAdvanced.wifiNetworks.size(), 2);
        screen.showWifiListDialog();
        // The Wi-Fi list dialog uses the timeStampListView id; position 1 is "Cafe", the second
        // access point added.
        pick(ShadowDialog.getLatestDialog().findViewById(R.id.timeStampListView), 1);
        // The password dialog is found among all shown dialogs by its password field rather than
        // taken as the latest one.
        Dialog wifi = ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.findViewById(R.id.edtWiFiPassword) != null).findFirst().get();
        ((EditText) wifi.findViewById(R.id.edtWiFiPassword)).setText("cafe5678");
        wifi.findViewById(R.id.btnOK).performClick();
        await("camera's Wi-Fi", () -> camera.wifiSsid, "Cafe");
        // Once the camera has joined, the latest dialog is a CountdownResultDialog.
        await("Wi-Fi result", () -> ShadowDialog.getLatestDialog() instanceof CountdownResultDialog, true);

        // Built directly with position 4 and update set; its position dialog has 2 entries, the
        // second labelled "Top".
        Intent stamp = new Intent(context, ActivityTimeStamp.class).putExtra("P2PDev_index", 0)
                .putExtra("update", true).putExtra("position", 4);
        Robolectric.buildActivity(ActivityTimeStamp.class, stamp).setup();
        ListView positions = ShadowDialog.getLatestDialog().findViewById(R.id.timeStampListView);
        assertEquals(2, positions.getAdapter().getCount());
        assertEquals("Top", positions.getAdapter().getItem(1));
    }

    /** A new ("OV") camera that runs on mains: distinct quality labels, and its power-saving time read and set. */
    @Test
    public void newCameraQualityAndPowerSaving() throws Exception {
        CameraStandIn.Camera camera = setup.server.addCamera("OVSA-123456-EFGHJ", "right", "OV100");
        ActivitySettingAdvanced screen = open("OVSA-123456-EFGHJ");
        assertArrayEquals(new String[]{"Better streaming", "Better image", "HD video"}, screen.resolutionOptions);
        await("power saving item", () -> row(screen, 1702), screen.powerSavingOptions[1]);
        choose(screen, 1702, 2);
        await("camera's power saving", () -> camera.values.get(0x10000 + 1702)[0], (byte) 2);
        await("power saving item", () -> row(screen, 1702), screen.powerSavingOptions[2]);
    }

    @Test
    public void newBatteryCameraRecordCycle() throws Exception {
        CameraStandIn.Camera camera = setup.server.addCamera("OVSA-123456-EFGHJ", "right", "GMBT3");
        ActivitySettingAdvanced screen = open("OVSA-123456-EFGHJ");
        await("quality item", () -> row(screen, 1101), "HD video");
        // The record cycle row starts at "30 s"; choosing entry 1 stores 20 on the camera, so list
        // positions are mapped to values rather than sent as they are.
        await("record cycle item", () -> row(screen, 1106), "30 s");
        choose(screen, 1106, 1);
        await("camera's record cycle", () -> camera.values.get(0x10000 + 1106)[0], (byte) 20);
    }

    @Test
    public void privateMaskIsKept() throws Exception {
        CameraStandIn.Camera camera = setup.server.addCamera(DID, "right", "GMAPP3");
        // A mask value of 4 leading bytes left at zero followed by 40 × 24 = 960 bytes of '1';
        // only the 960 bytes after the prefix are what the draw views show.
        byte[] kept = new byte[4 + 40 * 24];
        Arrays.fill(kept, 4, kept.length, (byte) '1');
        camera.values.put(166, kept);
        setup.server.on(1290, (s, p) -> null); // no RTSP reply: without live mode rtspAuthOptions stays null
        ActivityMain.sLiveMode = false; // the layout with the private mask row, and the time stamp over a picture
        // sLiveMode is static and outlives the test, so it is restored in finally even when an
        // assertion fails.
        try {
            ActivitySettingAdvanced screen = open(DID);
            // A mask screen with mask_type 1 is first built on its own, to check that it fetches
            // the mask from the camera and closes its loading dialog.
            Intent asked = new Intent(screen, ActivityMotionMask.class).putExtra("P2PDev_index", 0).putExtra("mask_type", 1);
            DrawView fetched = Robolectric.buildActivity(ActivityMotionMask.class, asked).setup().get().findViewById(R.id.motionMaskDrawView);
            await("mask asked of the camera", () -> new String(fetched.getPrivacyMask()), new String(kept, 4, kept.length - 4));
            assertFalse("loading closed", ShadowDialog.getLatestDialog().isShowing());
            // The row is opened only after the settings model has read the mask, so the screen
            // starts with the camera's data.
            await("camera's mask read", () -> screen.deviceSettings.getPrivateMask() != null, true);
            ActivityMotionMask mask = openPrivateMask(screen);
            DrawView drawView = mask.findViewById(R.id.motionMaskDrawView);
            assertArrayEquals(Arrays.copyOfRange(kept, 4, kept.length), drawView.getPrivacyMask());
            // The button changes part of the drawn grid; the result is cloned so the expected
            // value is fixed before submitting.
            mask.findViewById(R.id.motionMaskThreeFifthsOfTheLeft).performClick();
            byte[] drawn = drawView.getPrivacyMask().clone();
            mask.findViewById(R.id.motionMaskBtnSubmit).performClick();
            // The camera keeps the 4-byte prefix, so only the part after it is compared.
            await("camera's mask", () -> new String(camera.values.get(166)).substring(4), new String(drawn));
            await("mask read again", () -> new String(screen.deviceSettings.getPrivateMask().getMaskData()), new String(drawn));
            // A freshly opened mask screen must show the submitted mask, read back from the
            // camera.
            drawView = openPrivateMask(screen).findViewById(R.id.motionMaskDrawView);
            assertArrayEquals(drawn, drawView.getPrivacyMask());

            // Built from the settings screen's own intent, so it carries P2PDev_index 0; outside
            // live mode it shows a snapshot picture.
            ActivityTimeStamp stamp = Robolectric.buildActivity(ActivityTimeStamp.class, screen.getIntent()).setup().get();
            ImageView picture = stamp.findViewById(R.id.TimeStampIvSnapshot);
            await("time stamp picture", () -> picture.getDrawable() != null, true);
        } finally {
            ActivityMain.sLiveMode = true;
        }
    }

    /** Choosing the off time to edit keeps its minutes, and the picker's first change counts. */
    @Test
    public void lightingScheduleEditsTheChosenTime() {
        // On at 6:15, off at 22:45; tapping the off time selects it, setting the hour to 23 gives
        // 23:45 with its minutes kept, and the on time stays 6:15.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityLightingSchedule.class)
                .putExtra("onHour", 6).putExtra("onMin", 15).putExtra("offHour", 22).putExtra("offMin", 45);
        ActivityLightingSchedule schedule = Robolectric.buildActivity(ActivityLightingSchedule.class, intent).setup().get();
        schedule.findViewById(R.id.tvScheduleOffTime).performClick();
        ((TimePicker) schedule.findViewById(R.id.repeatWeekdayTimePicker)).setCurrentHour(23);
        schedule.findViewById(R.id.advtimeScheduleBtnSave).performClick();
        Intent result = shadowOf(schedule).getResultIntent();
        assertEquals("23:45", result.getIntExtra("offHour", -1) + ":" + result.getIntExtra("offMin", -1));
        assertEquals("6:15", result.getIntExtra("onHour", -1) + ":" + result.getIntExtra("onMin", -1));
    }

    /** Saves the camera as "Front", waits until it is connected, and opens its advanced settings. */
    private ActivitySettingAdvanced open(String did) throws InterruptedException {
        // load saves the camera as "Front" with password "right"; the screen is built only once
        // the device is connected.
        await("connected", setup.load("Front", did, "right")::isConnected, true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitySettingAdvanced.class).putExtra("P2PDev_index", 0);
        return Robolectric.buildActivity(ActivitySettingAdvanced.class, intent).setup().get();
    }

    /** Taps the row with the tag, a choice in its dialog, and OK. */
    private static void choose(ActivitySettingAdvanced screen, int tag, int position) {
        tap(screen, tag);
        Dialog dialog = ShadowDialog.getLatestDialog();
        pick(dialog.findViewById(R.id.diChimeListView), position);
        dialog.findViewById(R.id.diChimeBtnOk).performClick();
    }

    private static void tap(ActivitySettingAdvanced screen, int tag) {
        // Scans every group and child and clicks every row carrying the tag, passing null parent
        // and view to a new click handler with the row's positions.
        for (int g = 0; g < screen.menuGroups.size(); g++) {
            for (int c = 0; c < screen.menuGroups.get(g).items.size(); c++) {
                if (screen.menuGroups.get(g).items.get(c).checkTag == tag) {
                    new AdvancedSettingClickHandler(screen).onChildClick(null, null, g, c, 0);
                }
            }
        }
    }

    /** Taps the private mask row and opens the screen it starts, once it shows the camera's picture. */
    private static ActivityMotionMask openPrivateMask(ActivitySettingAdvanced screen) throws InterruptedException {
        tap(screen, 1105);
        // The mask screen is only recorded as started, so it is built from the recorded intent and
        // returned once its snapshot has a drawable.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        ActivityMotionMask mask = Robolectric.buildActivity(ActivityMotionMask.class, intent).setup().get();
        ImageView picture = mask.findViewById(R.id.motionMaskIvSnapshot);
        await("picture", () -> picture.getDrawable() != null, true);
        return mask;
    }

    /**
     * Description of the first row with the tag; NoSuchElementException if no row has it.
     */
    private static String row(ActivitySettingAdvanced screen, int tag) {
        return screen.menuGroups.stream().flatMap(group -> group.items.stream())
                .filter(item -> item.checkTag == tag).findFirst().get().description;
    }

    /** Taps a row of a single-choice list. */
    private static void pick(ListView list, int position) {
        // getView creates the entry outside any layout; the click goes to its LinearLayoutItem
        // child, and idling runs what the click posts.
        list.getAdapter().getView(position, null, list).findViewById(R.id.LinearLayoutItem).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
