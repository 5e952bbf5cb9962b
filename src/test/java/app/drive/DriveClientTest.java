package app.drive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import clouddrive.LoopbackDriveServer;
import jp.co.optex.optexvision.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The event search and download of the cloud event list, against the loopback drive stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DriveClientTest {
    private static final String DID = "OPTX-000123-ABCDE";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private LoopbackDriveServer server;
    private final LinkedBlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();

    @Before
    public void startDrive() throws Exception {
        // Creates drive/OPTX-000123-ABCDE; the drive's root is the "drive" folder above it.
        File folder = tmp.newFolder("drive", DID);
        Files.write(new File(folder, "2026_12_16_10_30_00_1.mp4").toPath(), "movie-1030".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, "2026_12_16_11_15_00_2.jpg").toPath(), "photo".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, "2026_12_15_08_00_00_1.mp4").toPath(), "yesterday".getBytes(StandardCharsets.UTF_8));
        // Its name holds no date, so it must never show up in a time-range listing.
        Files.write(new File(folder, "notes.txt").toPath(), "no event".getBytes(StandardCharsets.UTF_8)); // no date in its name
        new File(folder, "thumbs").mkdir();
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.config_dropbox_api_server)).getPort();
        server = new LoopbackDriveServer(port, folder.getParentFile(), "token-1");
        server.start();
    }

    @After
    public void stopDrive() {
        server.stop();
    }

    /** A name's clock reading counts as UTC, as isMatchingMedia reads it. */
    private static long utc(int day, int hour) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() zeroes the milliseconds and every other field first, so the result is an exact
        // hour in December 2026.
        c.clear();
        c.set(2026, Calendar.DECEMBER, day, hour, 0, 0);
        return c.getTimeInMillis();
    }

    private DriveClient open(String label) {
        DriveClient drive = DriveClient.createDrive(RuntimeEnvironment.getApplication(), label);
        drive.setListener(new CloudCallback() {
            public void onDriveInitialized() { calls.add(new Object[] {"init"}); }
            public void onStateChanged(int state) { calls.add(new Object[] {"state", state}); }
            public void onError(int error) { calls.add(new Object[] {"error", error}); }
            public void onMessage(String filePath) { calls.add(new Object[] {"saved", filePath}); }
            public void onProgress(int percent) { }
            public void onCountChanged(int count) { calls.add(new Object[] {"count", count}); }
            public void onFilesLoaded(List<MediaItem> files) { calls.add(new Object[] {"files", files}); }
            public void onFolderSelected(FileEntry folder) { calls.add(new Object[] {"folder", folder}); }
            public void onSelectionChanged(int code) { calls.add(new Object[] {"nofolder", code}); }
        });
        return drive;
    }

    /**
     * Waits up to 1000 × 10 ms, about 10 s, idling the main looper each round. The first callback
     * to arrive must be of the given kind, so any callback in between fails the test instead of
     * being skipped.
     */
    private Object next(String kind) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Object[] call = calls.poll(10, TimeUnit.MILLISECONDS);
            if (call != null) {
                assertEquals(kind, call[0]);
                return call.length > 1 ? call[1] : null;
            }
        }
        throw new AssertionError("no " + kind);
    }

    /** Signs in, finds the DID's folder and lists its files from one time to another. */
    @SuppressWarnings("unchecked")
    private List<MediaItem> list(DriveClient drive, long from, long to) throws InterruptedException {
        // The steps must run in order: sign in and wait for init, then look up the DID folder,
        // then list it with the folder the lookup returned.
        drive.startRefresh("token-1");
        next("init");
        drive.startFolderList(DID);
        drive.startFileList((FileEntry) next("folder"), from, to);
        return (List<MediaItem>) next("files");
    }

    /** The screens' own test downloads through Dropbox; here, the range and a missing folder. */
    @Test
    public void dropboxListsOnlyTheDidFolderItemsInRange() throws Exception {
        DriveClient drive = open("Dropbox");
        // From 16 December 00:00 to 23:00 UTC, only the 10:30 video and the 11:15 photo fall in
        // range; the photo is listed first, before the earlier video.
        List<MediaItem> items = list(drive, utc(16, 0), utc(16, 23));
        assertEquals(2, items.size());
        assertEquals(MediaType.IMAGE, items.get(0).getType());
        assertEquals("2026_12_16_10_30_00_1.mp4", items.get(1).getName());
        assertEquals(MediaType.VIDEO, items.get(1).getType());

        drive.startFolderList("OPTX-999999-NONE");
        // A DID with no folder gives the "nofolder" callback with -1 instead of a folder.
        assertEquals(-1, next("nofolder"));
    }

    @Test
    public void googleDriveDownloadsAndDeletesAndAStaleTokenFindsNothing() throws Exception {
        DriveClient drive = open("GoogleDrive");
        // From 15 December 00:00 to 16 December 10:00, only the 15th's 08:00 video is in range;
        // the 10:30 file falls just outside.
        List<MediaItem> items = list(drive, utc(15, 0), utc(16, 10));
        assertEquals(1, items.size());
        File target = new File(tmp.getRoot(), "video.mp4");
        drive.startDownload(target.getPath(), items.get(0));
        assertEquals(target.getPath(), next("saved"));
        assertArrayEquals("yesterday".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(target.toPath()));

        File yesterday = new File(tmp.getRoot(), "drive/" + DID + "/2026_12_15_08_00_00_1.mp4");
        drive.requestDelete(items.get(0).getPath());
        // Checked straight after requestDelete, without waiting on any callback.
        assertFalse(yesterday.exists());

        drive.startRefresh("stale-token");
        next("init");
        drive.startFolderList(DID);
        assertNotNull(next("nofolder"));
    }
}
