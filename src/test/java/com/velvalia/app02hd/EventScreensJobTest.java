package com.velvalia.app02hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import app.cloudauth.CloudWebController;
import app.cloudauth.SerialItem;
import app.device.CameraRegistry;
import app.device.CameraSetup;
import app.device.DeviceDatabase;
import app.device.P2PDevice;
import app.device.P2pDevice;
import clouddrive.LoopbackDriveServer;
import com.p2p.standin.CameraStandIn;
import com.velvalia.liveview.VideoPlayback;
import jp.co.optex.optexvision.R;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The event screens' jobs: search a camera's recordings, and the cloud drive's, then play one. */
@RunWith(RobolectricTestRunner.class)
public class EventScreensJobTest {
    private static final String DID = "OVSA-123456-EFGHJ";
    /**
     * Holds the folder the loopback drive serves; JUnit deletes it after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    @Rule public final CameraSetup setup = new CameraSetup();
    private Context context;
    private CameraStandIn.Camera camera;
    /**
     * Computed once per test instance, so each event time and each expected file name in a test
     * derives from the same value, 20 × 60000 = 1,200,000 ms before construction.
     */
    private final long twentyMinutesAgo = System.currentTimeMillis() - 20 * 60000;

    @Before
    public void connectCamera() throws Exception {
        camera = setup.server.addCamera(DID, "right", "GMAPP3");
        camera.addEvent(twentyMinutesAgo, 1, 0);
        // Without a mounted state the screens would see no external storage to save downloads
        // into.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        context = RuntimeEnvironment.getApplication();
        DeviceDatabase.addDevice(context, "Porch", DID, "right");
        // The registry is initialised first, then loadCameras fills it, so that getCameraAt(0) is
        // the Porch camera in every test.
        CameraRegistry.getInstance().init(false, null, null);
        CameraRegistry.getInstance().loadCameras(context, null, false);
        // Blocks until the camera's errorCode equals 5099, the state the wait's label calls
        // connected and logged in.
        CameraSetup.await("connected and logged in", () -> CameraRegistry.getCameraAt(0).errorCode, 5099);
    }

    /**
     * The 10 ms sleep lets worker threads move on; the 10 ms looper idle then runs what they
     * posted to the main thread.
     */
    private static void idle() throws InterruptedException {
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /**
     * Gives up silently after 1500 rounds (at least 15 s of sleep), so the caller's next assertion
     * reports the failure.
     */
    private static void awaitTrue(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            idle();
        }
    }

    /**
     * Same bound as awaitTrue, keyed on an empty adapter; it returns the list so a call can both
     * wait and fetch.
     */
    private static ListView awaitRows(ListView list) throws InterruptedException {
        for (int i = 0; i < 1500 && list.getAdapter().getCount() == 0; i++) {
            idle();
        }
        return list;
    }

    /**
     * Builds a fresh row with a null convertView, so the text comes from the adapter's current
     * data rather than from a recycled view.
     */
    private static String rowText(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /**
     * Relies on the previous step having opened the search dialog, since it clicks in whichever
     * dialog was shown last.
     */
    private static void searchInDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.eventDialogSearch).performClick();
    }

    @Test
    public void deviceAndSdCardListsShowTheCamerasRecording() throws Exception {
        Intent intent = new Intent(context, ActivityEventList.class).putExtra("P2PDev_index", 0);
        ActivityEventList events = Robolectric.buildActivity(ActivityEventList.class, intent).setup().get();
        // The first action bar button opens the search dialog that searchInDialog then submits.
        events.findViewById(R.id.actionBarBtn1).performClick();
        searchInDialog();
        ListView list = awaitRows(events.findViewById(R.id.lstEventList));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(context.getString(R.string.evttype_motion_detection), rowText(list, 0, R.id.event));

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The click only records an intent in the shadow, so the test builds ActivityPlayBack from
        // it itself.
        ActivityPlayBack playback = Robolectric.buildActivity(ActivityPlayBack.class, shadowOf(events).getNextStartedActivity()).setup().get();
        // Waits until playback has finished and the camera is no longer active, so the download
        // below does not overlap the stream.
        awaitTrue(() -> playback.isFinishing() && !CameraRegistry.getCameraAt(0).active); // finished and stopped
        assertTrue("the end of the event ends its playback", playback.isFinishing());
        assertTrue("the header shows the stream", ((TextView) playback.findViewById(R.id.txvSessionInfo)).getText().toString()
                .startsWith(context.getString(R.string.Direct_Connection) + ", N=50"));

        // A freshly drawn row's download button; sLiveViewState reaching 1 marks that the download
        // is done.
        list.getAdapter().getView(0, null, list).findViewById(R.id.eventDownload).performClick();
        awaitTrue(() -> ActivityMain.sLiveViewState == 1);
        assertTrue("the downloaded event is saved", events.getEventFile(twentyMinutesAgo).length() > 0);
        assertEquals("the download dialog's progress reached its total", 100,
                ((ProgressBar) ShadowDialog.getLatestDialog().findViewById(R.id.tipsProgressBar)).getProgress());
        // With the file now saved, the same row click starts a viewer whose data uri has the
        // content scheme instead of a playback screen.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("the saved event opens in a viewer through the app's provider", "content",
                shadowOf(events).getNextStartedActivity().getData().getScheme());

        intent = new Intent(context, ActivityScEventListSD.class).putExtra("P2PDev_index", 0);
        ActivityController<ActivityScEventListSD> sdScreen = Robolectric.buildActivity(ActivityScEventListSD.class, intent).setup();
        ActivityScEventListSD sd = sdScreen.get();
        // Action 1 opens the SD screen's search dialog.
        sd.startNewAction(1);
        searchInDialog();
        list = awaitRows(sd.findViewById(R.id.lstEventList));
        assertEquals(1, list.getAdapter().getCount());

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent play = shadowOf(sd).getNextStartedActivity();
        // Pauses the list as a real switch to the playback screen would, before building that
        // screen.
        sdScreen.pause();
        ActivityScPlayBack scPlayBack = Robolectric.buildActivity(ActivityScPlayBack.class, play).setup().get();
        // Waits until the dialog shown while the event loads has closed.
        awaitTrue(() -> !ShadowDialog.getLatestDialog().isShowing());
        TextView header = scPlayBack.findViewById(R.id.txvConnectStatus);
        // The first 10 characters of the formatted timestamp are the day, so the header is
        // expected to begin with the playing text and that day.
        String playing = context.getString(R.string.playback_playing) + ", " + ActivityScEventListSD.formatTimestamp(twentyMinutesAgo).substring(0, 10);
        awaitTrue(() -> header.getText().toString().startsWith(playing));
        assertTrue("the header shows the event's day: " + header.getText(), header.getText().toString().startsWith(playing));
        // The record path is keyed by time, the eventType extra the click put in the intent, and
        // 0.
        File sdFile = new File(((P2pDevice) CameraRegistry.getCameraAt(0)).getRecordFilePath(twentyMinutesAgo, play.getByteExtra("eventType", (byte) 0), 0));
        assertTrue("the SD event is downloaded to be played", sdFile.length() > 0);
        // The SD copy and the file the event list's download saved must have the same length.
        assertEquals("the download right after the playback has its first frame too", sdFile.length(), events.getEventFile(twentyMinutesAgo).length());
    }

    @Test
    public void sdDownloadSavesTheClickedEventThoughAnotherRowIsDrawnAfterTheClick() throws Exception {
        // A second event five minutes later makes two rows.
        camera.addEvent(twentyMinutesAgo + 5 * 60000, 1, 0);
        // Sets the mobile_download flag in the tips preferences before the screen starts.
        context.getSharedPreferences("tips", 0).edit().putBoolean("mobile_download", true).commit();
        Intent intent = new Intent(context, ActivityScEventListSD.class).putExtra("P2PDev_index", 0);
        ActivityScEventListSD sd = Robolectric.buildActivity(ActivityScEventListSD.class, intent).setup().get();
        sd.startNewAction(1);
        searchInDialog();
        ListView list = sd.findViewById(R.id.lstEventList);
        awaitTrue(() -> list.getAdapter().getCount() == 2);
        Intent[] rows = new Intent[2];
        // Clicking each row captures its intent, whose time, eventType and photoNumber extras
        // identify that event for fileExists later.
        for (int i = 0; i < 2; i++) {
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            rows[i] = shadowOf(sd).getNextStartedActivity();
        }

        // Row 0's download is clicked, then row 1 is drawn before the camera answers; the
        // assertions check that the saved file is row 0's, not that of the row drawn last.
        list.getAdapter().getView(0, null, list).findViewById(R.id.eventDownload).performClick();
        list.getAdapter().getView(1, null, list); // another row is drawn before the camera answers
        awaitTrue(() -> ActivityMain.sLiveViewState == 1);
        assertTrue("the clicked event is saved", sd.fileExists(rows[0].getLongExtra("time", 0),
                rows[0].getByteExtra("eventType", (byte) 0), rows[0].getIntExtra("photoNumber", 0)));
        assertFalse("the row drawn last is not", sd.fileExists(rows[1].getLongExtra("time", 0),
                rows[1].getByteExtra("eventType", (byte) 0), rows[1].getIntExtra("photoNumber", 0)));
    }

    @Test
    public void mp4EventPlaysFromTheFileTheCameraWrote() throws Exception {
        // The NVR model is reported only after fetchDeviceStatus, hence the wait for the device
        // name.
        camera.model = "NVR4CH";
        P2PDevice device = CameraRegistry.getCameraAt(0);
        device.fetchDeviceStatus();
        CameraSetup.await("an NVR", device::getDeviceName, "NVR4CH");
        // Every media source reports a 5000 ms duration, which the end label shows as 00:05.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        Intent intent = new Intent(context, VideoPlayback.class).putExtra("index", 0).putExtra("LiveViewType", 2).putExtra("PlaybackTime", twentyMinutesAgo);
        VideoPlayback playback = Robolectric.buildActivity(VideoPlayback.class, intent).setup().get();
        TextureView view = playback.findViewById(R.id.videoPlayerTextureView);
        // Robolectric creates no surface, so the listener is called by hand to let the player
        // start.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 160, 120); // no surface here
        TextView end = playback.findViewById(R.id.videoPlayerTvTimeEnd);
        awaitTrue(() -> end.getText().toString().equals("00:05"));
        assertEquals("the player opened the event's file", "00:05", end.getText().toString());
        // The player's file is the one the camera wrote under the device's external path, named by
        // buildVideoName plus .mp4.
        assertTrue(new File(device.getExtSdPath(), P2PDevice.buildVideoName(twentyMinutesAgo) + ".mp4").length() > 0);
    }

    @Test
    public void cloudTabWithNoDriveSavedSaysNoCloudStorage() throws Exception {
        SerialItem[] drive = new SerialItem[1];
        // The callback stores whatever drive object the controller has, which is passed on as the
        // intent extra even if none is saved.
        CloudWebController.getInstance(context, context.getString(R.string.config_cloud_server_domain)).getDriveObject(item -> drive[0] = item);
        idle();
        Intent intent = new Intent(context, ActivityScCloudEventList.class).putExtra("P2PDev_index", 0).putExtra("DriveObject", drive[0]);
        ActivityScCloudEventList cloud = Robolectric.buildActivity(ActivityScCloudEventList.class, intent).setup().get();
        idle();
        assertEquals(View.VISIBLE, cloud.findViewById(R.id.noCloudStorage).getVisibility());

        // The tab screen gets the same extras; switching to the cloud tab must hide the search and
        // edit buttons.
        ActivityScEventList tabs = Robolectric.buildActivity(ActivityScEventList.class, new Intent(intent).setClass(context, ActivityScEventList.class)).setup().get();
        ((TabHost) tabs.findViewById(R.id.eventtabHost)).setCurrentTabByTag("cloud");
        assertEquals("no search on the cloud tab", View.INVISIBLE, tabs.findViewById(R.id.actionBarBtn1).getVisibility());
        assertEquals("no edit on the cloud tab", View.INVISIBLE, tabs.findViewById(R.id.actionBarBtn3).getVisibility());
    }

    @Test
    public void cloudListShowsTheDrivesFilesNewestFirstAndPlaybackDownloadsOne() throws Exception {
        // The drive serves tmp/drive; files go in a folder named after the camera id.
        File folder = tmp.newFolder("drive", DID);
        // Drive file names use UTC; the saved file name below uses the default zone.
        SimpleDateFormat name = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        name.setTimeZone(TimeZone.getTimeZone("UTC"));
        String video = name.format(new Date(twentyMinutesAgo)) + "_1.mp4";
        // The video is named for twentyMinutesAgo with suffix _1 and 4000 bytes; the photo is one
        // minute newer with suffix _2, so newest first puts Photo in row 0.
        Files.write(new File(folder, video).toPath(), new byte[4000]);
        Files.write(new File(folder, name.format(new Date(twentyMinutesAgo + 60000)) + "_2.jpg").toPath(), new byte[10]);
        // The loopback server listens on the port of the configured Dropbox API uri, so the app's
        // requests reach it.
        int port = Uri.parse(context.getString(R.string.config_dropbox_api_server)).getPort();
        LoopbackDriveServer drive = new LoopbackDriveServer(port, folder.getParentFile(), "token-2");
        drive.start();
        try {
            SerialItem account = new SerialItem();
            account.setLabel("Dropbox");
            // The account's details carry the same token the server was started with.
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
            // The download lands in the device's download dir as video_ plus the event time in
            // yyyyMMddHHmmss plus .mp4.
            File saved = new File(((P2pDevice) CameraRegistry.getCameraAt(0)).getDownloadDir(),
                    "video_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(twentyMinutesAgo)) + ".mp4");
            // Polls up to 500 rounds until all 4000 bytes have been written.
            for (int i = 0; i < 500 && saved.length() < 4000; i++) {
                idle();
            }
            assertEquals(4000, saved.length());
            // Running the playback through to destroy must delete the downloaded file.
            playback.pause().stop().destroy();
            assertFalse("a cloud file is only kept while it plays", saved.exists());
        } finally {
            // Stops the server even when an assertion fails, so the port is free for the next
            // test.
            drive.stop();
        }
    }
}
