package com.google.android.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ListView;

import app.device.CameraRegistry;
import app.device.CameraSetup;
import app.device.DeviceDatabase;
import app.device.P2PDevice;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.velvalia.app02hd.ActivityLiveView;
import com.velvalia.app02hd.ActivityMain;
import com.velvalia.app02hd.ActivityNotificationDialog;
import com.velvalia.app02hd.ActivitySplash;
import com.velvalia.app02hd.MainApplication;

import java.util.Collections;
import java.util.List;

import jp.co.optex.optexvision.R;
import pushserver.LoopbackPushServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push messages for a camera saved in the database, as the messaging service receives them. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    private static final String DID = "OPTX-000123-ABCDE";

    @Rule public final CameraSetup setup = new CameraSetup();
    private Application app;
    private MyFirebaseMessagingService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Push notifications are switched on for the app before each test.
        MainApplication.getInstance().setGcmNotification(true);
        // Saved under the name "Front door", which the call screen later receives as sysName.
        DeviceDatabase.addDeviceWithType(app, "Front door", DID, "123456", null, 1);
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    private static RemoteMessage message(String eventType, String model, String text) {
        Bundle data = new Bundle();
        data.putString("from", "1234567890");
        data.putString("msg", text);
        data.putString("did", DID);
        data.putString("device_type", model);
        data.putString("event_type", eventType);
        // Stamped with the current time; the burst test depends on two messages sent close
        // together.
        data.putLong("google.sent_time", System.currentTimeMillis());
        return new RemoteMessage(data);
    }

    private List<Notification> posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void motionEventPostsNotificationThatOpensSplash() {
        service.onMessageReceived(message("1", "CAM100", DID + " Motion detected\n"));

        List<Notification> notifications = posted();
        assertEquals(1, notifications.size());
        Notification n = notifications.get(0);
        // The DID prefix is removed from the text and the trailing newline is gone, while the
        // leading space stays.
        assertEquals(" Motion detected", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ActivitySplash.class.getName(), open.getComponent().getClassName());
        // The splash screen is opened with the DID under the "Notif" extra.
        assertEquals(DID, open.getStringExtra("Notif"));
    }

    @Test
    public void doorbellCallInBackgroundOpensCallScreen() {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // With no running processes listed, the app does not count as in the foreground.
        shadowOf(am).setProcesses(Collections.<ActivityManager.RunningAppProcessInfo>emptyList());

        service.onMessageReceived(message("44", "RVDP-200", DID + " Someone is at the door"));

        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityNotificationDialog.class.getName(), call.getComponent().getClassName());
        assertEquals(DID, call.getStringExtra("sysDID"));
        assertEquals("Front door", call.getStringExtra("sysName"));
        // A doorbell call started the call screen and posted no notification.
        assertEquals(0, posted().size());
    }

    /** A camera saved as the add path saves it (flag 0): the live view's Event notifications switch turns its push on, then off. */
    @Test
    public void liveViewSwitchTurnsTheCamerasPushOnAndOff() throws Exception {
        String did = "ABCD-123456-EFGHJ";
        setup.server.addCamera(did, "right", "GMAPP3").values.put(188, new byte[]{1, 0, 60, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}); // armed
        DeviceDatabase.addDevice(app, "Porch", did, "right");
        // Granted up front so the main screen can start without permission prompts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        LoopbackPushServer push = new LoopbackPushServer(Uri.parse(app.getString(R.string.config_push_server)).getPort());
        push.start();
        try {
            ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
            P2PDevice camera = CameraRegistry.findCamera(did);
            CameraSetup.await("connected", camera::isConnected, true);
            ListView list = main.findViewById(R.id.lst_cams);
            list.getAdapter().getView(1, null, list).findViewById(R.id.ivScreenShot).performClick();
            Intent intent;
            // Other activities may be started first, so started intents are skipped until the live
            // view's intent comes.
            do {
                intent = shadowOf(main).getNextStartedActivity();
            } while (!ActivityLiveView.class.getName().equals(intent.getComponent().getClassName()));
            ActivityLiveView live = Robolectric.buildActivity(ActivityLiveView.class, intent).setup().get();
            // Waits until the armed state and a notification status of 0 have both been read from
            // the camera.
            CameraSetup.await("armed, notification state read", () -> camera.isPrimaryMode() && camera.getEventNotifyStatus() == 0, true);
            // The app's messaging token is the key under which the push server keeps the camera
            // mappings.
            String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();

            live.findViewById(R.id.ivNotification).performClick();
            // After the first tap the token maps the DID to the camera's saved name, "Porch".
            CameraSetup.await("mapped for push", () -> push.getMappings(token).get(did), "Porch");
            Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                    .onMessageReceived(message("1", "CAM100", did + " Motion detected"));
            assertEquals(1, posted().size());

            live.findViewById(R.id.ivNotification).performClick();
            CameraSetup.await("unmapped", () -> push.getMappings(token).containsKey(did), false);
            Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                    .onMessageReceived(message("1", "CAM100", did + " Motion detected"));
            // After the second tap removes the mapping, the same message leaves the count of
            // notifications at 1.
            assertEquals(1, posted().size());
        } finally {
            push.stop();
        }
    }

    @Test
    public void burstAndUnknownCameraAreDropped() {
        service.onMessageReceived(message("1", "CAM100", "OPTX-000999-ZZZZZ Motion detected"));
        service.onMessageReceived(message("1", "CAM100", DID + " Motion detected"));

        // The first message, for a camera not in the database, shows nothing; the second came
        // within two seconds of it and is dropped too.
        assertEquals(0, posted().size());
        // Neither message started an activity either.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
