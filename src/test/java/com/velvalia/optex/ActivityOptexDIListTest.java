/*
 * Drives the door-device screens against a CameraStandIn camera that the CameraSetup rule serves.
 * Each test adds a camera with door-device names in its slots, loads it as device 0, and waits for
 * the connection before starting an activity with P2PDev_index 0. The list test drains the main
 * looper until the adapter fills. It then goes through edit mode's edit and delete prompts and
 * checks that a confirmed delete clears the camera's slot. The edit test types a name of multibyte
 * characters and waits until the camera's slot holds it.
 */
package com.velvalia.optex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.device.CameraSetup;

import com.p2p.standin.CameraStandIn;

import jp.co.optex.optexvision.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The Optex DI list job: the list screen asks the camera for its door devices and shows them; edit and delete ask by the device's name, and a delete says it is done. */
@RunWith(RobolectricTestRunner.class)
public class ActivityOptexDIListTest {
    private static final String DID = "ABCD-123456-EFGHJ";
    @Rule public final CameraSetup setup = new CameraSetup();
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Reads a text view from the latest dialog Robolectric recorded; it returns null when that
     * dialog has no such view, so the assertion fails on the value instead of throwing.
     */
    private static String message(int id) {
        TextView text = ShadowDialog.getLatestDialog().findViewById(id);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void listShowsTheRecordedDoorDevices() throws Exception {
        CameraStandIn.Camera camera = setup.server.addCamera(DID, "secret", "GMAPP3");
        camera.doorDevices[0] = "Gate";
        camera.doorDevices[2] = "Garage";
        CameraSetup.await("connected", setup.load("Door", DID, "secret")::isConnected, true);

        Intent intent = new Intent(context, ActivityOptexDIList.class).putExtra("P2PDev_index", 0);
        ActivityOptexDIList activity = Robolectric.buildActivity(ActivityOptexDIList.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.rcvDiList);
        // The list fills from the camera's answer asynchronously. The loop sleeps and drains the
        // main looper until rows appear or ten seconds pass, so a timeout shows up as a wrong
        // count below.
        for (long end = System.currentTimeMillis() + 10000; list.getAdapter().getItemCount() == 0
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Slots 0 and 2 hold names and slot 1 is empty, so two rows mean empty slots are left out
        // of the list.
        assertEquals(2, list.getAdapter().getItemCount());

        activity.findViewById(R.id.diListEdit).performClick();
        list.getChildAt(0).findViewById(R.id.ivDiUnlock).performClick();
        assertEquals("Edit 'Gate'?", message(R.id.tipsDialogMsg));
        ShadowDialog.getLatestDialog().dismiss();
        list.getChildAt(0).findViewById(R.id.ivDiMelody).performClick();
        assertEquals("Delete 'Gate'?", message(R.id.tipsDialogMsg));
        // Confirming the delete prompt opens a second dialog whose OK sends the request. The
        // success title is then awaited because the camera answers asynchronously.
        ShadowDialog.getLatestDialog().findViewById(R.id.tipsDialogOk).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.diPairingBtnOk).performClick();
        CameraSetup.await("deleted", () -> message(R.id.diSuccessTitle), "The device was deleted.");
        assertNull(camera.doorDevices[0]);
    }

    @Test
    public void editSavesANameOfSeveralByteCharacters() throws Exception {
        CameraStandIn.Camera camera = setup.server.addCamera(DID, "secret", "GMAPP3");
        camera.doorDevices[0] = "Gate";
        CameraSetup.await("connected", setup.load("Door", DID, "secret")::isConnected, true);

        // DI_index is 1 while the name sits in camera slot 0, and the assertion below expects the
        // rename in slot 0.
        Intent intent = new Intent(context, ActivityOptexEditDI.class).putExtra("P2PDev_index", 0)
                .putExtra("DI_index", 1).putExtra("DI_name", "Gate");
        ActivityOptexEditDI activity = Robolectric.buildActivity(ActivityOptexEditDI.class, intent).setup().get();
        ((TextView) activity.findViewById(R.id.diNameInputEd)).setText("玄関");
        activity.findViewById(R.id.diNameInputBtnNext).performClick();
        CameraSetup.await("renamed", () -> camera.doorDevices[0], "玄関");
    }
}
