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

import androidx.fragment.app.Fragment;

import app.device.DeviceDatabase;
import app.device.WifiHelper;

import com.velvalia.app02hd.ActivityMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The add-camera wizard, a camera that is already set up: its ID and code, a name, then it is saved. */
@RunWith(RobolectricTestRunner.class)
public class WizardJobTest {

    private static Fragment shown(FragmentActivityWizard wizard) {
        shadowOf(Looper.getMainLooper()).idle();
        return wizard.getSupportFragmentManager().findFragmentById(jp.co.optex.optexvision.R.id.main_container);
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
        assertTrue(shown(wizard) instanceof RouterTipsFragment);

        Bundle input = new Bundle(); // what FieldInputFragment hands on for a typed ID and code
        input.putInt("action", 11);
        input.putString("device_id", "wxyz654321abcde");
        input.putString("security_code", "secret1");
        wizard.handleAction(input);
        assertTrue(shown(wizard) instanceof ChangeNameFragment);

        Bundle name = new Bundle(); // ChangeNameFragment's choice
        name.putInt("action", 16);
        name.putString("device_name", "Garden");
        wizard.handleAction(name);
        assertTrue(shown(wizard) instanceof VerifySuccessFragment);

        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
        assertEquals("Garden", new DeviceDatabase(context).getNameByDevId("WXYZ-654321-ABCDE"));
    }
}
