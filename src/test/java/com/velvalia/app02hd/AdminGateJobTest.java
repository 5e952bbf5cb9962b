package com.velvalia.app02hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import app.device.CameraRegistry;
import app.device.DeviceDatabase;
import app.device.P2PDevice;

import com.p2p.standin.CameraStandIn;

import java.util.function.Supplier;

import jp.co.optex.optexvision.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The admin gate of the camera settings: the camera refuses a wrong admin password, the right one opens the advanced settings. */
@RunWith(RobolectricTestRunner.class)
public class AdminGateJobTest {
    private static final String DID = "ABCD-123456-EFGHJ";
    private CameraStandIn server;

    @After
    public void tearDown() {
        CameraRegistry.getInstance().syncCameras(false, RuntimeEnvironment.getApplication());
        CameraRegistry.getCameras().clear();
        server.stop();
    }

    private static void await(String what, Supplier<Object> actual, Object expected) throws InterruptedException {
        for (int i = 0; i < 100; i++, Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (expected.equals(actual.get())) {
                return;
            }
        }
        fail(what + ": " + actual.get());
    }

    private static void login(ActivitySetting setting, String password) {
        setting.findViewById(R.id.setting_tv_adv).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edtAdminPassword)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void wrongAdminPasswordIsRefusedRightOneOpensAdvancedSettings() throws Exception {
        server = CameraStandIn.start(0);
        System.setProperty("p2p.server", "127.0.0.1:" + server.getPort());
        Context context = RuntimeEnvironment.getApplication();
        server.addCamera(DID, "right", "GMAPP3").adminPassword = "admin-9";
        DeviceDatabase.addDevice(context, "Front", DID, "right");
        CameraRegistry.getInstance().init(true, null, null);
        CameraRegistry.getInstance().loadCameras(context, null, false);
        P2PDevice device = CameraRegistry.findCamera(DID);
        await("connected", device::isConnected, true);
        ActivitySetting setting = Robolectric.buildActivity(ActivitySetting.class,
                new Intent(context, ActivitySetting.class).putExtra("P2PDev_index", 0)).setup().get();

        login(setting, "123456");
        String refused = context.getString(R.string.toast_wrong_admin_passwd);
        await("refused", () -> ShadowToast.getTextOfLatestToast(), refused);
        assertNull(shadowOf(setting).getNextStartedActivityForResult());

        login(setting, "admin-9");
        ShadowActivity.IntentForResult[] opened = new ShadowActivity.IntentForResult[1];
        await("advanced settings opened", () -> (opened[0] = opened[0] != null ? opened[0]
                : shadowOf(setting).getNextStartedActivityForResult()) != null, true);
        assertEquals(ActivitySettingAdvanced.class.getName(), opened[0].intent.getComponent().getClassName());
        assertEquals(9, opened[0].requestCode);
    }
}
