package com.velvalia.app02hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.device.CameraRegistry;
import app.device.CameraSetup;
import app.device.DeviceDatabase;
import app.device.P2PDevice;
import com.p2p.standin.CameraStandIn;
import com.velvalia.liveview.TouchedView;
import jp.co.optex.optexvision.R;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** The main screen's camera list (behind the PIN lock) and the live view it opens. */
@RunWith(RobolectricTestRunner.class)
public class MainScreensJobTest {
    private static final String DID = "ABCD-123456-EFGHJ";
    /**
     * Added only by the tests that need a second camera, with a password chosen per test.
     */
    private static final String DID2 = "ABCD-654321-EFGHJ";
    @Rule public final CameraSetup setup = new CameraSetup();
    /**
     * Cast because the tests call MainApplication setters such as setPrivacyPolicy and
     * setLiveviewHwDecode.
     */
    private MainApplication app;
    private CameraStandIn.Camera camera;

    @Before
    public void setUp() throws Exception {
        camera = setup.server.addCamera(DID, "right", "GMAPP3");
        app = (MainApplication) RuntimeEnvironment.getApplication();
        DeviceDatabase.addDevice(app, "Porch", DID, "right");
        // Granted on the application before any screen starts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
        // Marks the privacy policy as accepted before the splash runs.
        app.setPrivacyPolicy(true);
    }

    /** The start as the splash makes it, up to the main screen. */
    private ActivityMain startMain() {
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        // Idling two seconds lets the splash's delayed start of the next screen run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(ActivityMain.class, next).setup().get();
    }

    /**
     * Unlike the event tests' polling, this fails the test with its label on timeout, after about
     * 10 s of sleep.
     */
    private static void await(String what, Supplier<Boolean> done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.get(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        if (!done.get()) {
            fail(what);
        }
    }

    private static View row(ActivityMain main) {
        return row(main, 0);
    }

    /**
     * A null convertView makes the adapter build the row from its current data.
     */
    private static View row(ActivityMain main, int position) {
        ListView list = main.findViewById(R.id.lst_cams);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void pinLockHoldsTheListUntilTheRightPinThenTheSavedCamerasShowConnectedWithTheirSnapshots() throws Exception {
        // a PIN as the passcode screen saves it, into the row the first start inserts
        ActivityMain.sTabParaId = DeviceDatabase.insertPinCodeValue(app, "");
        // The passcode is saved into the row whose id was stored in sTabParaId just before.
        ActivityPasscodeLock.savePasscode(app, true, "1234");
        setup.server.addCamera(DID2, "right", "GMAPP3");
        DeviceDatabase.addDevice(app, "Garage", DID2, "right");

        ActivityMain main = startMain();
        TextView pin = ShadowDialog.getLatestDialog().findViewById(R.id.passlock_editTextHide);
        // Setting the text is enough to have the PIN checked once the looper idles.
        pin.setText("4321");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(app.getString(R.string.pin_lock_wrong_pin), ShadowToast.getTextOfLatestToast());
        // While locked, the camera list view has not been inflated, so findViewById returns null.
        assertNull(main.findViewById(R.id.lst_cams));

        pin.setText("1234");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        await("camera connected", () -> text(row(main), R.id.tvConnectStatus)
                .equals(app.getString(R.string.setting_wizard_page_found_device_to_live)));
        assertEquals("Porch", text(row(main), R.id.cam_name1));
        // Compares bitmaps by identity: the row must show the very bitmap the camera holds as its
        // snapshot.
        await("snapshot in the row", () -> {
            Bitmap snapshot = CameraRegistry.findCamera(DID).getSnapshot();
            ImageView thumbnail = row(main).findViewById(R.id.ivScreenShot);
            return snapshot != null && ((BitmapDrawable) thumbnail.getDrawable()).getBitmap() == snapshot;
        });
        await("the second camera's thumbnail too", () -> CameraRegistry.findCamera(DID2).getSnapshot() != null);
    }

    @Test
    public void aWrongPasswordShowsInItsRowAndOnceFixedReconnectBringsTheThumbnailDespiteAFailedTap() throws Exception {
        setup.server.addCamera(DID2, "right", "GMAPP3");
        DeviceDatabase.addDevice(app, "Garage", DID2, "wrong");
        ActivityMain main = startMain();
        P2PDevice garage = CameraRegistry.findCamera(DID2);
        // Waits for errorCode 5004, the code the label calls a refused password.
        await("password refused", () -> garage.errorCode == 5004);
        // Finds the row by the camera's position in the registry list rather than assuming an
        // order.
        View row = row(main, CameraRegistry.getInstance().getCameraList().indexOf(garage));
        assertEquals(app.getString(R.string.info_connect_wrong_pwd), text(row, R.id.tvConnectStatus));
        assertEquals(View.INVISIBLE, row.findViewById(R.id.linoutSettingInMain).getVisibility());

        row.findViewById(R.id.ivScreenShot).performClick();
        // Six seconds lets the tap's attempt run out before the toast is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(app.getString(R.string.toast_systembusy), ShadowToast.getTextOfLatestToast());

        // Corrects the password before the reconnect button, so the reconnect can log in and fetch
        // a thumbnail.
        garage.setViewerPassword("right");
        main.findViewById(R.id.text_reconn).performClick();
        await("thumbnail after the reconnect", () -> garage.isConnected() && garage.getSnapshot() != null);
        assertEquals(0, garage.getWakeUpState());
    }

    @Test
    public void liveViewFromTheListShowsTheCamerasFramesAndSavesASnapshot() throws Exception {
        camera.model = "GMAPT3";
        // Live view decodes in software here.
        app.setLiveviewHwDecode(false);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityMain main = startMain();
        await("camera connected", () -> CameraRegistry.findCamera(DID).isConnected());

        row(main).findViewById(R.id.ivScreenShot).performClick();
        Intent intent;
        // The tap may start other activities first; this skips them until the live view intent,
        // and fails once none are left.
        do {
            intent = shadowOf(main).getNextStartedActivity();
            assertNotNull("live view started", intent);
        } while (!ActivityLiveView.class.getName().equals(intent.getComponent().getClassName()));
        ActivityLiveView live = Robolectric.buildActivity(ActivityLiveView.class, intent).setup().get();
        TouchedView video = live.findViewById(R.id.tochvLiveView);
        await("a frame shown", () -> video.getLastFrame() != null);
        await("connecting status gone", () -> live.findViewById(R.id.txvReConnectStatus).getVisibility() == View.GONE);

        live.findViewById(R.id.txvSnapshot).performClick();
        assertEquals("Snapshot saved", ShadowToast.getTextOfLatestToast());
        // The snapshot click writes exactly one file into the snapshot folder of external storage.
        assertEquals(1, new File(Environment.getExternalStorageDirectory(), "snapshot").list().length);

        live.findViewById(R.id.txvRec).performClick();
        await("recording shown", () -> live.findViewById(R.id.imgRecording).getVisibility() == View.VISIBLE);
        assertEquals(1, camera.events.size());

        // preset 1 stored at pan -9, then gone to from pan 2
        camera.pan = -9;
        live.findViewById(R.id.txvPTZ).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnRecordPoint1).performClick();
        // Gives the camera time to take the preset request before its pan is moved.
        Thread.sleep(500); // the camera takes the request
        camera.pan = 2;
        live.findViewById(R.id.txvPTZ).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ptzLlGoToPoint1).performClick();
        await("camera at preset 1", () -> camera.pan == -9);
    }

    /** The quad view as the list opens it: it comes back after a pause, its sound button does what it says, talk ends. */
    @Test
    public void quadViewResumesAndItsSoundButtonMutesAndUnmutes() throws Exception {
        startMain();
        await("camera connected", () -> CameraRegistry.findCamera(DID).isConnected());
        // Segment 0 holds the index of the first camera.
        Intent intent = new Intent(app, ActivityLiveViewQuad.class).putExtra("segment0", 0); // as ActivityMain fills it
        ActivityController<ActivityLiveViewQuad> quad = Robolectric.buildActivity(ActivityLiveViewQuad.class, intent).setup();
        quad.pause().resume();
        // Gives the camera time to take the requests that pause and resume sent.
        Thread.sleep(500); // the camera takes the pause's requests
        AtomicInteger soundOn = new AtomicInteger(), soundOff = new AtomicInteger();
        setup.server.on(3, (s, p) -> { soundOn.incrementAndGet(); return null; });
        setup.server.on(4, (s, p) -> { soundOff.incrementAndGet(); return null; });
        TextView sound = quad.get().findViewById(R.id.btnSound);
        // The first click mutes: the label turns to the unmute text and no code 3 request goes
        // out.
        sound.performClick();
        await("a sound request", () -> soundOn.get() + soundOff.get() > 0);
        assertEquals(app.getString(R.string.unmute), sound.getText().toString());
        assertEquals("muting starts no sound", 0, soundOn.get());
        sound.performClick();
        // The second click sends exactly one code 3 request.
        await("unmuting starts the sound", () -> soundOn.get() == 1);

        View talk = quad.get().findViewById(R.id.txvIntercomm);
        // A press and release on the talk button ends talk, which is followed by the pause.
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        quad.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the sound's restart after talk is due
    }
}
