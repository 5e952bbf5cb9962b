/*
 * Checks the launch path: the Application object comes from the manifest, and the splash moves on
 * to ActivityMain only when the permissions in PERMISSIONS are granted and the privacy policy is
 * accepted. Each test sets the permission and policy state first, then startSplash builds the
 * splash and advances the main looper two seconds so its delayed steps run. The test then inspects
 * which activity, if any, the splash started and which dialog it shows.
 */
package com.velvalia.app02hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import java.time.Duration;

import jp.co.optex.optexvision.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The start: the Application from the manifest, then the splash's permission and terms gates. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySplashTest {

    /**
     * Granted together where the start is expected to pass; the test that grants none expects a
     * permission request instead.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO};

    private ActivitySplash startSplash() {
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        // Two seconds of looper time let the splash's delayed steps after creation run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return splash;
    }

    @Test
    public void grantedAndAcceptedStartGoesToTheMainScreen() {
        // The cast only succeeds if the manifest's Application class is in use; GCM notifications
        // start on.
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        assertTrue(app.isGcmNotificationOn());
        shadowOf(app).grantPermissions(PERMISSIONS);
        app.setPrivacyPolicy(true);

        Intent next = shadowOf(startSplash()).getNextStartedActivity();

        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void missingPermissionsAreAskedForAndHoldTheStart() {
        MainApplication.getInstance().setPrivacyPolicy(true);

        ActivitySplash splash = startSplash();

        Intent request = shadowOf(splash).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
        // Nothing is started after the permission request, so the main screen is held back.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    /** Terms not yet accepted: the dialog holds the start until the policy is read and agreed. */
    @Test
    public void agreeingToTheTermsIsKeptAndOpensTheMainScreen() {
        MainApplication app = MainApplication.getInstance();
        shadowOf(app).grantPermissions(PERMISSIONS);
        ActivitySplash splash = startSplash();
        assertNull(shadowOf(splash).getNextStartedActivity());
        Dialog terms = ShadowDialog.getLatestDialog();
        // The agree button stays disabled until the policy has been read.
        assertFalse(terms.findViewById(R.id.agreeButton).isEnabled());

        terms.findViewById(R.id.textViewTerms).performClick();
        Dialog policy = ShadowDialog.getLatestDialog();
        // what ScrollWebView reports at the end of the page
        ((CheckBox) policy.findViewById(R.id.checkBoxAgree)).setChecked(true);
        // Agreeing in the policy dialog both stores the acceptance and starts the main screen.
        policy.findViewById(R.id.textViewAgree).performClick();

        assertTrue(app.isPrivacyPolicyAccepted());
        assertEquals(ActivityMain.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
