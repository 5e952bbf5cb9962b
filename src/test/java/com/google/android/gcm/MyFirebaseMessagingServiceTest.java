package com.google.android.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.device.DeviceDatabase;

import com.google.firebase.messaging.RemoteMessage;
import com.velvalia.app02hd.ActivityNotificationDialog;
import com.velvalia.app02hd.ActivitySplash;
import com.velvalia.app02hd.MainApplication;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push messages for a camera saved in the database, as the messaging service receives them. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    private static final String DID = "OPTX-000123-ABCDE";

    private Application app;
    private MyFirebaseMessagingService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MainApplication.getInstance().setGcmNotification(true);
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
        assertEquals(" Motion detected", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ActivitySplash.class.getName(), open.getComponent().getClassName());
        assertEquals(DID, open.getStringExtra("Notif"));
    }

    @Test
    public void doorbellCallInBackgroundOpensCallScreen() {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.<ActivityManager.RunningAppProcessInfo>emptyList());

        service.onMessageReceived(message("44", "RVDP-200", DID + " Someone is at the door"));

        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityNotificationDialog.class.getName(), call.getComponent().getClassName());
        assertEquals(DID, call.getStringExtra("sysDID"));
        assertEquals("Front door", call.getStringExtra("sysName"));
        assertEquals(0, posted().size());
    }

    @Test
    public void burstAndUnknownCameraAreDropped() {
        service.onMessageReceived(message("1", "CAM100", "OPTX-000999-ZZZZZ Motion detected"));
        service.onMessageReceived(message("1", "CAM100", DID + " Motion detected"));

        // The first message, for a camera not in the database, shows nothing; the second came
        // within two seconds of it and is dropped too.
        assertEquals(0, posted().size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
