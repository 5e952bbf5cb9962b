/*
 * Runs the sensor-camera setup activity against two loopback servers: a SoftApResponder for the
 * camera's setup page and a CameraStandIn for P2P, both reached through system properties. It
 * stores the DID, the code 123456 and Porch through AppSettings. It shadows WifiManager so the
 * phone reports the Home network at 127.0.0.1. The test waits until Next shows, then checks that
 * the setup page received the SSID and password from the intent. It then changes the camera's code
 * in a dialog, first with a code that is too long and then a short one. Finally it waits for the
 * next activity and checks that one camera was saved with the new code.
 */
package com.zenrelin.wizard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.device.DeviceDatabase;
import app.device.WifiHelper;

import com.p2p.standin.CameraStandIn;
import com.p2p.standin.SoftApResponder;
import com.zenrelin.AppSettings;

import java.net.InetAddress;

import jp.co.optex.optexvision.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The sensor-camera setup: the home Wi-Fi goes to the camera's setup page, the phone is back on
 * that network, then the camera is reached over P2P and its clock set.
 */
@RunWith(RobolectricTestRunner.class)
public class NewSetupCameraJobTest {
    private CameraStandIn server;
    private SoftApResponder setupPage;

    @After
    public void tearDown() {
        // System properties outlive a test, so the camera host is set back to bare loopback for
        // later tests in the same run.
        System.setProperty("zenrelin.camera.host", "127.0.0.1");
        setupPage.close();
        server.stop();
    }

    @Test
    public void homeWifiIsSentBeforeTheCameraConnects() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        server = CameraStandIn.start(0);
        System.setProperty("p2p.server", "127.0.0.1:" + server.getPort());
        setupPage = SoftApResponder.start(0);
        System.setProperty("zenrelin.camera.host", "127.0.0.1:" + setupPage.getPort());
        server.addCamera("WXYZ-123456-EFGHJ", "123456", "GMAPP4");
        AppSettings.setWebAccount("WXYZ-123456-EFGHJ");
        AppSettings.setCloudAccount("123456");
        AppSettings.setCloudUid("Porch");
        // the phone is on the home network again once the camera has it
        WifiHelper.getInstance(context).release(); // a fresh helper on this test's WifiManager
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The SSID is wrapped in quotes, the way WifiInfo reports UTF-8 network names, while the
        // intent carries Home bare.
        shadowOf(info).setSSID("\"Home\"");
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);

        Intent intent = new Intent().putExtra("router_ssid", "Home").putExtra("router_password", "pw123456");
        NewSetupCameraActivity activity = Robolectric.buildActivity(NewSetupCameraActivity.class, intent).setup().get();
        View next = activity.findViewById(R.id.btnNext);
        // The setup page and P2P steps finish asynchronously, so the loop drains the main looper
        // for up to fifteen seconds until Next becomes visible.
        for (long end = System.currentTimeMillis() + 15000; next.getVisibility() != View.VISIBLE
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(View.VISIBLE, next.getVisibility());
        assertEquals(activity.getString(R.string.sc_setup_success),
                ((TextView) activity.findViewById(R.id.textDest)).getText().toString());
        // The responder keeps the SSID and password it received, which must match the intent's
        // extras.
        assertEquals("Home", setupPage.ssid);
        assertEquals("pw123456", setupPage.password);

        next.performClick(); // the camera's factory code is changed, then the camera is saved once
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtNewPassword)).setText("pw345678901234567890123456789012345"); // 35 bytes:
        ((EditText) dialog.findViewById(R.id.edtConfirmPassword)).setText("pw345678901234567890123456789012345"); // refused
        // The refused Save must leave this dialog open, since its fields are filled again and
        // saved a second time below.
        dialog.findViewById(R.id.btnSave).performClick();
        ((EditText) dialog.findViewById(R.id.edtNewPassword)).setText("pw7777");
        ((EditText) dialog.findViewById(R.id.edtConfirmPassword)).setText("pw7777");
        dialog.findViewById(R.id.btnSave).performClick();
        // getNextStartedActivity removes the intent it returns, so the loop stops at the first
        // activity started after the save.
        for (long end = System.currentTimeMillis() + 10000; shadowOf(activity).getNextStartedActivity() == null
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, new DeviceDatabase(context).getCameraCount());
        // The saved device's URL holds the new code, not the factory code 123456 the camera was
        // added with.
        assertEquals("pw7777", new DeviceDatabase(context).getLastDevice().getUrl());
    }
}
