package com.velvalia.app02hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import app.cloudauth.SerialItem;
import app.device.CameraRegistry;
import app.device.CameraSetup;
import app.device.DeviceDatabase;
import app.device.P2pDevice;
import clouddrive.LoopbackDriveServer;
import jp.co.optex.optexvision.R;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The event screens' jobs: search a camera's recordings, and the cloud drive's, then play one. */
@RunWith(RobolectricTestRunner.class)
public class EventScreensJobTest {
    private static final String DID = "OVSA-123456-EFGHJ";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    @Rule public final CameraSetup setup = new CameraSetup();
    private Context context;
    private final long twentyMinutesAgo = System.currentTimeMillis() - 20 * 60000;

    @Before
    public void connectCamera() throws Exception {
        setup.server.addCamera(DID, "right", "GMAPP3").addEvent(twentyMinutesAgo, 1, 0);
        context = RuntimeEnvironment.getApplication();
        DeviceDatabase.addDevice(context, "Porch", DID, "right");
        CameraRegistry.getInstance().init(false, null, null);
        CameraRegistry.getInstance().loadCameras(context, null, false);
        CameraSetup.await("connected and logged in", () -> CameraRegistry.getCameraAt(0).errorCode, 5099);
    }

    private static void idle() throws InterruptedException {
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView awaitRows(ListView list) throws InterruptedException {
        for (int i = 0; i < 1500 && list.getAdapter().getCount() == 0; i++) {
            idle();
        }
        return list;
    }

    private static String rowText(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static void searchInDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.eventDialogSearch).performClick();
    }

    @Test
    public void deviceAndSdCardListsShowTheCamerasRecording() throws Exception {
        Intent intent = new Intent(context, ActivityEventList.class).putExtra("P2PDev_index", 0);
        ActivityEventList events = Robolectric.buildActivity(ActivityEventList.class, intent).setup().get();
        events.findViewById(R.id.actionBarBtn1).performClick();
        searchInDialog();
        ListView list = awaitRows(events.findViewById(R.id.lstEventList));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(context.getString(R.string.evttype_motion_detection), rowText(list, 0, R.id.event));

        intent = new Intent(context, ActivityScEventListSD.class).putExtra("P2PDev_index", 0);
        ActivityScEventListSD sd = Robolectric.buildActivity(ActivityScEventListSD.class, intent).setup().get();
        sd.startNewAction(1);
        searchInDialog();
        assertEquals(1, awaitRows(sd.findViewById(R.id.lstEventList)).getAdapter().getCount());
    }

    @Test
    public void cloudListShowsTheDrivesFilesNewestFirstAndPlaybackDownloadsOne() throws Exception {
        File folder = tmp.newFolder("drive", DID);
        SimpleDateFormat name = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        name.setTimeZone(TimeZone.getTimeZone("UTC"));
        String video = name.format(new Date(twentyMinutesAgo)) + "_1.mp4";
        Files.write(new File(folder, video).toPath(), new byte[4000]);
        Files.write(new File(folder, name.format(new Date(twentyMinutesAgo + 60000)) + "_2.jpg").toPath(), new byte[10]);
        int port = Uri.parse(context.getString(R.string.config_dropbox_api_server)).getPort();
        LoopbackDriveServer drive = new LoopbackDriveServer(port, folder.getParentFile(), "token-2");
        drive.start();
        try {
            SerialItem account = new SerialItem();
            account.setLabel("Dropbox");
            account.setDetails("token-2");
            Intent intent = new Intent(context, ActivityScCloudEventList.class)
                    .putExtra("P2PDev_index", 0).putExtra("DriveObject", account);
            ActivityScCloudEventList cloud = Robolectric.buildActivity(ActivityScCloudEventList.class, intent).setup().get();
            idle();
            searchInDialog();
            ListView list = awaitRows(cloud.findViewById(R.id.lstEventList));
            assertEquals(2, list.getAdapter().getCount());
            assertEquals("Photo", rowText(list, 0, R.id.event));
            assertEquals("Video", rowText(list, 1, R.id.event));

            list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
            Intent play = shadowOf(cloud).getNextStartedActivity();
            ActivityController<ActivityScPlayBack> playback = Robolectric.buildActivity(ActivityScPlayBack.class, play).setup();
            File saved = new File(((P2pDevice) CameraRegistry.getCameraAt(0)).getDownloadDir(),
                    "video_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(twentyMinutesAgo)) + ".mp4");
            for (int i = 0; i < 500 && saved.length() < 4000; i++) {
                idle();
            }
            assertEquals(4000, saved.length());
            playback.pause().stop().destroy();
            assertFalse("a cloud file is only kept while it plays", saved.exists());
        } finally {
            drive.stop();
        }
    }
}
