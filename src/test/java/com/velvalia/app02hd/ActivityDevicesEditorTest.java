package com.velvalia.app02hd;

import static app.device.CameraSetup.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import app.device.CameraRegistry;
import app.device.CameraSetup;
import app.device.DeviceDatabase;
import app.device.P2PDevice;
import app.device.Thumbnail;

import com.p2p.standin.CameraStandIn;

import jp.co.optex.optexvision.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Edit cameras: the editor lists the saved camera, edit saves a new name and password, delete removes it; both ask by the camera's name. */
@RunWith(RobolectricTestRunner.class)
public class ActivityDevicesEditorTest {
    /**
     * The same DID names the server's camera and the saved device, so the saved device reaches
     * that camera.
     */
    private static final String DID = "ABCD-123456-EFGHJ";
    @Rule public final CameraSetup setup = new CameraSetup();

    /**
     * Clicks the view with this id in the most recently shown dialog, then runs the queued
     * main-looper tasks so the click's effects (started activities, set results) are visible
     * before the caller goes on.
     */
    private static void clickOk(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Edit → ActivitySetting → name and viewer password → save → its result back to the editor. */
    private static void edit(ActivityDevicesEditor editor, String name, String password) {
        editor.findViewById(R.id.devsEditorImgEdit).performClick();
        clickOk(R.id.tipsDialogOk);
        // The settings screen is only recorded as started, not created, so it is built from the
        // recorded intent to get the same extras the editor sent.
        ShadowActivity.IntentForResult edit = shadowOf(editor).getNextStartedActivityForResult();
        ActivityController<ActivitySetting> controller = Robolectric.buildActivity(ActivitySetting.class, edit.intent).setup();
        ActivitySetting setting = controller.get();
        ((EditText) setting.findViewById(R.id.cam_name)).setText(name);
        ((EditText) setting.findViewById(R.id.view_pwd)).setText(password);
        setting.findViewById(R.id.settings_btn_save).performClick();
        // Save asks for confirmation; only after OK does the screen finish, which the next
        // assertion checks.
        clickOk(R.id.tipsDialogOk);
        assertTrue(setting.isFinishing());
        // The settings screen is torn down before its result is delivered, in the order a real
        // return would take.
        controller.pause().stop().destroy();
        // Robolectric does not route results between activities, so the screen's result code and
        // intent are fed to the editor along with the intent it started.
        shadowOf(editor).receiveResult(edit.intent, shadowOf(setting).getResultCode(), shadowOf(setting).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String nameOf(CameraStandIn.Camera camera) {
        byte[] kept = camera.values.get(31);
        return kept == null ? null : new String(kept, 8, 32).trim();
    }

    @Test
    public void rightPasswordReconnectsRenameReachesCameraDeleteRemovesIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The server expects password "right" while the device is saved with "wrong", so await
        // waits for error code 5004 before the editor is opened.
        CameraStandIn.Camera camera = setup.server.addCamera(DID, "right", "GMAPP3");
        PushManager.initInstance(context);
        P2PDevice device = setup.load("Front", DID, "wrong");
        await("refused", () -> device.errorCode, 5004);

        ActivityDevicesEditor editor = Robolectric.buildActivity(ActivityDevicesEditor.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Front", ((TextView) editor.findViewById(R.id.devsEditorTv)).getText().toString());
        // Re-saving with the same name but the password the camera expects is what leads to the
        // reconnect awaited next.
        edit(editor, "Front", "right");
        await("reconnected", device::isConnected, true);

        edit(editor, "Garage", "right");
        // The new name reaches the camera asynchronously, so it is polled rather than asserted
        // once.
        await("name on the camera", () -> nameOf(camera), "Garage");
        assertEquals("right", camera.password);
        Thumbnail saved = new DeviceDatabase(context).getDevices().get(0);
        // Title, author and url of the stored row hold name, DID and password in that order.
        assertEquals("Garage " + DID + " right", saved.getTitle() + " " + saved.getAuthor() + " " + saved.getUrl());
        assertEquals("Garage", ((TextView) editor.findViewById(R.id.devsEditorTv)).getText().toString());

        editor.findViewById(R.id.devsEditorImgEdit).performClick();
        // The edit dialog is only read and dismissed unconfirmed; the delete message has a space
        // before its question mark, so both texts are matched exactly.
        assertEquals("Edit 'Garage'?", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tipsDialogMsg)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        editor.findViewById(R.id.devsEditorImgDel).performClick();
        assertEquals("Delete 'Garage' ?", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dlg_del_msg)).getText().toString());
        // Confirming removes the camera from both the registry and the database, and the editor
        // finishes.
        clickOk(R.id.delDialogOk);
        assertEquals(0, CameraRegistry.getCount());
        assertEquals(0, new DeviceDatabase(context).getDevices().size());
        assertTrue(editor.isFinishing());
    }
}
