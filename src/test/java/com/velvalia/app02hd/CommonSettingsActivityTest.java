package com.velvalia.app02hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.List;

import app.device.CameraSetup;
import app.device.DeviceDatabase;
import app.device.P2PDevice;
import app.device.Thumbnail;

import com.p2p.pppp_api.SearchDID;
import com.p2p.standin.LanSearchResponder;

import jp.co.optex.optexvision.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Common settings: a switch is saved and read back; network info; a camera row shows that camera; "Quick change nickname" renames the cameras by model. */
@RunWith(RobolectricTestRunner.class)
public class CommonSettingsActivityTest {
    private static final String DID = "ABCD-123456-EFGHJ";
    @Rule public final CameraSetup setup = new CameraSetup();
    /**
     * Set only by the LAN test, so tearDown checks it for null.
     */
    private LanSearchResponder responder;

    @After
    public void tearDown() {
        System.setProperty(SearchDID.HOST_PROPERTY, "127.0.0.1");
        System.clearProperty(SearchDID.PORT_PROPERTY);
        if (responder != null) {
            responder.close();
        }
    }

    /** The row of the "Devices list" group with this title, the group opened as a tap would. */
    private static View row(CommonSettingsActivity screen, String title) {
        ExpandableListView list = screen.findViewById(R.id.expandableListView);
        // Expanding and idling lays the child rows out as children of the list; only rows
        // currently laid out are found by getChildAt.
        list.expandGroup(0);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.listItemTvTitle);
            if (text != null && title.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void parallelConnectSwitchIsSavedNetworkInfoShownRenameAllUsesModel() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        setup.server.addCamera(DID, "right", "GMAPP3");
        P2PDevice device = setup.load("Front", DID, "right");
        // Polls up to 100 times at 100 ms, about ten seconds, until the device reports model
        // GMAPP3, which the camera dialog and rename below rely on.
        for (int i = 0; i < 100 && !"GMAPP3".equals(device.getDeviceName2()); i++) {
            Thread.sleep(100);
        }
        assertEquals("GMAPP3", device.getDeviceName2());
        SharedPreferences prefs = context.getSharedPreferences("preference_common_settings", Context.MODE_PRIVATE);

        CommonSettingsActivity screen = Robolectric.buildActivity(CommonSettingsActivity.class).setup().get();
        // Turning the switch on stores "sw_enabled" under parallel_connect, and switch 106 reads
        // as on.
        row(screen, "Parallel Connect").findViewById(R.id.listItemSwitch).performClick();
        assertEquals("sw_enabled", prefs.getString("parallel_connect", null));
        assertTrue(CommonSettingsActivity.isSwitchOn(106));
        screen.finish();

        // A new screen reads the stored state; a second click turns switch 106 off.
        screen = Robolectric.buildActivity(CommonSettingsActivity.class).setup().get();
        CheckBox parallel = row(screen, "Parallel Connect").findViewById(R.id.listItemSwitch);
        assertTrue(parallel.isChecked());
        parallel.performClick();
        assertFalse(CommonSettingsActivity.isSwitchOn(106));

        ExpandableListView list = screen.findViewById(R.id.expandableListView);
        View phone = row(screen, "My Phone");
        list.performItemClick(phone, list.getPositionForView(phone), 0);
        TextView netInfo = ShadowDialog.getLatestDialog().findViewById(R.id.net_info);
        // The text is passed as the message so a failure shows what was displayed.
        assertTrue(netInfo.getText().toString(), netInfo.getText().toString().contains("Lan IP:127.0.0.1"));

        View camera = row(screen, DID);
        list.performItemClick(camera, list.getPositionForView(camera), 0);
        TextView about = ShadowDialog.getLatestDialog().findViewById(R.id.app_version);
        assertEquals("Camera name:Front\nModel name:GMAPP3", about.getText().toString());

        View rename = row(screen, "Quick change nickname");
        list.performItemClick(rename, list.getPositionForView(rename), 0);
        // The title becomes the model plus the last three digits of the DID's middle group:
        // ABCD-123456-EFGHJ gives GMAPP3-456; the screen then sets result code 101 and finishes.
        assertEquals("GMAPP3-456", new DeviceDatabase(context).getDevices().get(0).getTitle());
        assertEquals(101, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void quickAddAllSavesTheLanCamerasNotYetListed() throws Exception {
        // Both cameras answer the LAN search; the first is also saved as "Front" below, so only
        // the second is new.
        responder = LanSearchResponder.start(0, setup.server.addCamera(DID, "right", "GMAPP3"),
                setup.server.addCamera("WXYZ-654321-ABCDE", "0000", "RVDP1"));
        System.setProperty(SearchDID.HOST_PROPERTY, "127.0.0.1");
        System.setProperty(SearchDID.PORT_PROPERTY, String.valueOf(responder.getPort()));
        Context context = RuntimeEnvironment.getApplication();
        setup.load("Front", DID, "right");

        CommonSettingsActivity screen = Robolectric.buildActivity(CommonSettingsActivity.class).setup().get();
        ExpandableListView list = screen.findViewById(R.id.expandableListView);
        View addAll = row(screen, "Quick add all devices");
        list.performItemClick(addAll, list.getPositionForView(addAll), 0);
        // Adding finishes off the test thread, so the loop waits up to about ten seconds for the
        // screen to finish.
        for (int i = 0; i < 100 && !screen.isFinishing(); i++) {
            Thread.sleep(100);
        }
        DeviceDatabase db = new DeviceDatabase(context);
        List<Thumbnail> saved = db.getDevices();
        db.close();
        assertEquals(2, saved.size());
        // The new row comes second: model RVDP1 with 321 from WXYZ-654321-ABCDE, then the DID and
        // password "0000"; the screen's result code is 100.
        assertEquals("RVDP1-321 WXYZ-654321-ABCDE 0000",
                saved.get(1).getTitle() + " " + saved.get(1).getAuthor() + " " + saved.get(1).getUrl());
        assertEquals(100, shadowOf(screen).getResultCode());
    }
}
