/*
 * Runs under Robolectric against the CameraSetup rule's server and the app's camera database file
 * CameraDB1. The first test puts two cameras on the server and two saved entries in the database,
 * loads the registry, then waits on the log for each camera's statuses. The other tests hand-build
 * an older table layout and check what DeviceDatabase reads after opening it.
 */
package app.device;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The saved cameras connect each on its own: the right password logs in and reads the device info, a wrong one is refused. */
@RunWith(RobolectricTestRunner.class)
public class CameraRegistryJobTest {
    /**
     * The two ids differ only in their middle digits, so each log line and lookup belongs to
     * exactly one camera.
     */
    private static final String FRONT = "ABCD-123456-EFGHJ";
    private static final String BACK = "ABCD-654321-EFGHJ";
    @Rule public final CameraSetup setup = new CameraSetup();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedCamerasConnectEachWithItsOwnPassword() throws Exception {
        // The server password matches the saved one, and the firmware is set so that getVersion
        // can be checked below.
        setup.server.addCamera(FRONT, "right", "GMAPP3").firmware = "1.2.3.4";
        setup.server.addCamera(BACK, "secret", "GMAPP3");
        DeviceDatabase.addDevice(context, "Front", FRONT, "right");
        // BACK is saved with "wrong" while the server expects "secret", so its login has to be
        // refused.
        DeviceDatabase.addDevice(context, "Back", BACK, "wrong");
        ListenerLog log = new ListenerLog();

        CameraRegistry registry = CameraRegistry.getInstance();
        // The same log is passed twice, so both kinds of callback land in one record that await
        // searches.
        registry.init(true, log, log);
        registry.loadCameras(context, null, false);

        assertEquals(2, CameraRegistry.getCount());
        // Each await blocks until that line is logged: FRONT reports 5001, data 6 and 5099, while
        // BACK reports 5004.
        log.await("status 5001 " + FRONT);
        log.await("data 6 " + FRONT);
        log.await("status 5099 " + FRONT);
        log.await("status 5004 " + BACK);
        P2PDevice front = CameraRegistry.findCamera(FRONT);
        assertTrue(front.isConnected());
        assertEquals("Front", front.getSessionName());
        assertEquals("GMAPP3", front.getDeviceName2());
        assertEquals("1.2.3.4", front.getVersion());
        // BACK keeps 5004 as its errorCode, the same code its status line carried.
        assertEquals(5004, CameraRegistry.findCamera(BACK).errorCode);
    }

    @Test
    public void camerasSavedByAnOlderVersionAreListed() {
        // Version 4 kept the name in plain text, the id and password as reversed Base64, and had no amp,
        // wakeup or seekbar columns.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("CameraDB1"), null);
        old.execSQL("CREATE TABLE TabCameras(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, cam_name VARCHAR(100) NULL, "
                + "dev_id1 VARCHAR(100) NULL, dev_id2 VARCHAR(10) NULL, dev_id3 VARCHAR(10) NULL, view_pwd VARCHAR(100) NULL, "
                + "dev_id VARCHAR(30) NULL, snapshot BLOB, reserv1 VARCHAR(100) NULL, reserv2 VARCHAR(100) NULL, "
                + "reserv3 NUMERIC DEFAULT 0, reserv4 NUMERIC DEFAULT 0)");
        old.execSQL("CREATE TABLE TabPara(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, pin_code VARCHAR(30) NULL, "
                + "reserv1 VARCHAR(30) NULL, reserv2 VARCHAR(50) NULL, reserv3 NUMERIC DEFAULT 0, reserv4 NUMERIC DEFAULT 0)");
        // Only the name, id and password are filled. The remaining columns stay NULL or take their
        // defaults, and reading must still work.
        old.execSQL("INSERT INTO TabCameras(cam_name, dev_id1, view_pwd) VALUES('Front', ?, ?)",
                new Object[] {reversedBase64(FRONT), reversedBase64("right")});
        // Stamping version 4 is what makes the next DeviceDatabase open upgrade from there.
        old.setVersion(4);
        old.close();

        DeviceDatabase db = new DeviceDatabase(context);
        List<Thumbnail> devices = db.getDevices();
        db.close();

        // Reopened read-only through SQLite itself, so the version check does not depend on
        // DeviceDatabase.
        SQLiteDatabase upgraded = SQLiteDatabase.openDatabase(context.getDatabasePath("CameraDB1").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        assertEquals(9, upgraded.getVersion());
        upgraded.close();
        assertEquals(1, devices.size());
        // Title, author and url carry the name, id and password, with the id and password decoded
        // back to plain text.
        assertEquals("Front", devices.get(0).getTitle());
        assertEquals(FRONT, devices.get(0).getAuthor());
        assertEquals("right", devices.get(0).getUrl());
    }

    @Test
    public void upgradeFromVersion7ResetsReserv3() {
        // Version 7 had every column but intercom_seekbar_visible.
        DeviceDatabase.addDevice(context, "Front", FRONT, "right");
        SQLiteDatabase old = SQLiteDatabase.openDatabase(context.getDatabasePath("CameraDB1").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        // The copy forces reserv3 to 1 and leaves out intercom_seekbar_visible, so after the
        // rename the table has the version-7 shape with a nonzero reserv3.
        old.execSQL("CREATE TABLE v7 AS SELECT _id, cam_name, dev_id1, dev_id2, dev_id3, view_pwd, dev_id, snapshot, "
                + "reserv1, reserv2, 1 AS reserv3, reserv4, intercom_amp, wakeup_pattern FROM TabCameras");
        old.execSQL("DROP TABLE TabCameras");
        old.execSQL("ALTER TABLE v7 RENAME TO TabCameras");
        old.setVersion(7);
        old.close();

        DeviceDatabase db = new DeviceDatabase(context);
        int reserv3 = db.getReserv3ByDevId(FRONT);
        db.close();

        assertEquals(0, reserv3);
    }

    /**
     * Builds the stored form of a version-4 field: the Base64 text with its characters reversed.
     */
    private static String reversedBase64(String text) {
        return new StringBuilder(Base64Codec.encode(text)).reverse().toString();
    }
}
