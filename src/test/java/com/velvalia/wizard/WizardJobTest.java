/*
 * Walks the add-camera wizard in live mode for a camera that is already set up: from the router
 * tips page, through the ID, the security code and a name, to the success page. It then checks the
 * activity result and the stored name. Wi-Fi and both location providers are switched on before
 * the wizard starts. shown drains the main looper before reading the main container's fragment, so
 * each step sees the page the last click led to. type fills the shared input field and presses
 * Next.
 */
package com.velvalia.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import app.device.DeviceDatabase;
import app.device.WifiHelper;

import com.velvalia.app02hd.ActivityMain;
import jp.co.optex.optexvision.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The add-camera wizard, a camera that is already set up: its ID and code, a name, then it is saved. */
@RunWith(RobolectricTestRunner.class)
public class WizardJobTest {

    private static Fragment shown(FragmentActivityWizard wizard) {
        // Fragment transactions posted by a click only run when the main looper is drained;
        // without this, the previous page would be returned.
        shadowOf(Looper.getMainLooper()).idle();
        return wizard.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private static void type(FragmentActivityWizard wizard, String text) {
        shown(wizard);
        ((EditText) wizard.findViewById(R.id.wizardField)).setText(text);
        wizard.findViewById(R.id.wizardBtnNext).performClick();
    }

    @Test
    public void existingCameraIsNamedAndSaved() {
        ActivityMain.sLiveMode = true; // the live-mode flow
        Context context = RuntimeEnvironment.getApplication();
        WifiHelper.getInstance(context).release(); // a fresh helper on this test's WifiManager
        ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        LocationManager location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        FragmentActivityWizard wizard = Robolectric.buildActivity(FragmentActivityWizard.class).setup().get();
        // Right after setup the wizard shows RouterTipsFragment, and a dialog is open whose option
        // is clicked next.
        assertTrue(shown(wizard) instanceof RouterTipsFragment);

        ShadowDialog.getLatestDialog().findViewById(R.id.sel_exist_device).performClick(); // "Camera already set up"
        shown(wizard);
        wizard.findViewById(R.id.wizardManualInput).performClick();
        type(wizard, "WXYZ-654321-ABCDE"); // the ID, then the code on the page that follows
        // The same wizardField serves the ID page and the code page. The fieldType argument tells
        // them apart, so this confirms the ID was accepted before the code is typed.
        assertEquals("security_code", shown(wizard).getArguments().getString("fieldType"));
        type(wizard, "secret1");
        assertTrue(shown(wizard) instanceof ChangeNameFragment);

        Bundle name = new Bundle(); // ChangeNameFragment's choice
        name.putInt("action", 16);
        name.putString("device_name", "Garden");
        // The bundle goes straight to handleAction instead of through ChangeNameFragment's views.
        wizard.handleAction(name);
        assertTrue(shown(wizard) instanceof VerifySuccessFragment);

        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
        // A fresh DeviceDatabase reads what the wizard stored, so this checks that the typed name
        // was saved under the typed ID.
        assertEquals("Garden", new DeviceDatabase(context).getNameByDevId("WXYZ-654321-ABCDE"));
    }
}
