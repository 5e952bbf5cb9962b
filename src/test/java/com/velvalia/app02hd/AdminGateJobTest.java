package com.velvalia.app02hd;

import static app.device.CameraSetup.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import app.device.CameraSetup;
import app.device.P2PDevice;

import jp.co.optex.optexvision.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The admin gate of the camera settings: the camera refuses a wrong admin password, the right one opens the advanced settings. */
@RunWith(RobolectricTestRunner.class)
public class AdminGateJobTest {
    private static final String DID = "ABCD-123456-EFGHJ";
    @Rule public final CameraSetup setup = new CameraSetup();

    private static void login(ActivitySetting setting, String password) {
        setting.findViewById(R.id.setting_tv_adv).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edtAdminPassword)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void wrongAdminPasswordIsRefusedRightOneOpensAdvancedSettings() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // "right" is the password the device connects with; "admin-9" is used only at the admin
        // gate.
        setup.server.addCamera(DID, "right", "GMAPP3").adminPassword = "admin-9";
        P2PDevice device = setup.load("Front", DID, "right");
        await("connected", device::isConnected, true);
        ActivitySetting setting = Robolectric.buildActivity(ActivitySetting.class,
                new Intent(context, ActivitySetting.class).putExtra("P2PDev_index", 0)).setup().get();

        // An admin password the camera does not hold.
        login(setting, "123456");
        String refused = context.getString(R.string.toast_wrong_admin_passwd);
        await("refused", () -> ShadowToast.getTextOfLatestToast(), refused);
        // Checked after the toast has appeared, so the camera's reply has come back before
        // asserting that nothing was started.
        assertNull(shadowOf(setting).getNextStartedActivityForResult());

        login(setting, "admin-9");
        // getNextStartedActivityForResult removes what it returns, so the first non-null entry is
        // kept in this one-element array and later polls reuse it.
        ShadowActivity.IntentForResult[] opened = new ShadowActivity.IntentForResult[1];
        await("advanced settings opened", () -> (opened[0] = opened[0] != null ? opened[0]
                : shadowOf(setting).getNextStartedActivityForResult()) != null, true);
        assertEquals(ActivitySettingAdvanced.class.getName(), opened[0].intent.getComponent().getClassName());
        assertEquals(9, opened[0].requestCode);
    }

    @Test
    public void adminLoginWorksAgainAfterTheScreenWasLeftAndReopened() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        setup.server.addCamera(DID, "right", "GMAPP3").adminPassword = "admin-9";
        P2PDevice device = setup.load("Front", DID, "right");
        await("connected", device::isConnected, true);
        ActivityController<ActivitySetting> screen = Robolectric.buildActivity(ActivitySetting.class,
                new Intent(context, ActivitySetting.class).putExtra("P2PDev_index", 0)).setup();
        screen.pause().stop().restart().start().resume(); // as on return from the advanced settings
        ActivitySetting setting = screen.get();

        login(setting, "admin-9");
        // peek leaves the entry in place, so no holder is needed while polling.
        await("advanced settings opened", () -> shadowOf(setting).peekNextStartedActivityForResult() != null, true);
    }
}
