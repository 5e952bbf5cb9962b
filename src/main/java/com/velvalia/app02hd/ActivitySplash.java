/*
 * Shows a splash screen, makes sure the runtime permissions are granted and the privacy policy
 * accepted, and then opens ActivityMain. onCreate starts the chain with requestPermissions(). The
 * EasyPermissions callbacks, and the return from the app settings screen, feed back into
 * requestPermissions() or proceedToNextScreen(). That method either shows the terms dialog or
 * schedules the launch. A notification with EventType 1 skips all of this. The static firstLaunch
 * flag lives as long as the process, so later splash instances stay hidden and wait a shorter
 * time.
 */
package com.velvalia.app02hd;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorsatec.view.TermsDialog;

import java.util.List;

import jp.co.optex.optexvision.R;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class ActivitySplash extends Activity implements EasyPermissions.PermissionCallbacks {
    private static boolean firstLaunch = true;
    private String notifMessage;
    private int eventType = -1;
    private ViewGroup splashView;
    /**
     * Every entry must be granted before the flow goes on, because hasPermissions is always
     * checked against this whole array.
     */
    private String[] permissions = new String[]{
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO};
        /**
         * Callbacks from the terms dialog. Only agree, accept and cancel change anything; the rest
         * are empty because the splash has nothing to revoke or navigate back to.
         */
        private TermsDialog.TermsListener dialogListener = new TermsDialog.TermsListener() {
            @Override
            public void onAgree() {
                // The agree tap in the policy view is the acceptance: the main screen opens at
                // once, so the accept dialog rebuilt behind it is never seen.
                MainApplication.getInstance().setPrivacyPolicy(true);
                launchMainActivity();
            }

            @Override
            public void onAccept() {
                MainApplication.getInstance().setPrivacyPolicy(true);
            }

            @Override
            public void onCancelled() {
                // Cancelling the terms leaves the splash through the normal back handling, so the
                // main screen is never opened.
                ActivitySplash.this.onBackPressed();
            }

            @Override
            public void onRevoke(String msg_id) {
            }

            @Override
            public void onBarcodeSettings() {
            }

            @Override
            public void onBack() {
            }
        };

    private void proceedToNextScreen() {
        // Until the policy is stored as accepted, every pass through here shows the terms dialog
        // again instead of launching.
        if(!MainApplication.getInstance().isPrivacyPolicyAccepted()) {
            showStartupDialog(false);
        }
        else {
            scheduleLaunch();
        }
    }

    private void requestPermissions() {
        // Before Android M permissions are granted at install, so the request step is skipped
        // there. The result comes back through onRequestPermissionsResult to the callbacks below,
        // so this method returns instead of going on.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !EasyPermissions.hasPermissions(this, this.permissions)) {
            EasyPermissions.requestPermissions(this, "This app may not work correctly with out the requested permissions.", 100, permissions);
            return;
        }
        proceedToNextScreen();
    }
    /**
     * Created during construction on the main thread, so every delayed step below runs on the UI
     * thread; finish() clears its queue.
     */
    private Handler handler = new Handler();

    private void scheduleLaunch() {
        // The first splash of the process stays up for 1600 ms, and later ones for only 400 ms.
        this.handler.postDelayed(() -> launchMainActivity(), firstLaunch ? 1600 : 400);
    }

    private void launchMainActivity() {
        // Set before leaving, so any splash shown again in this process skips the long delay.
        firstLaunch = false;
        Intent i = new Intent(this, ActivityMain.class);
        // The event type is forwarded only together with a notification message, so ActivityMain
        // sees both or neither.
        if(notifMessage != null) {
            i.putExtra("Notif", notifMessage);
            i.putExtra("EventType", eventType);
        }

        startActivity(i);
        finish();
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    private void showStartupDialog(boolean agreed) {
        // The splash graphic stays up for 1600 ms behind the dialog and is then hidden, so the
        // dialog stands alone.
        this.handler.postDelayed(() -> splashView.setVisibility(View.INVISIBLE), 1600);
        new TermsDialog(this, agreed, this.dialogListener).showAgreeDialog();
    }

    @Override
    public void finish() {
        // Drops pending delayed launches and permission re-requests, so none of them can run after
        // the activity has finished.
        this.handler.removeCallbacksAndMessages(null);
        super.finish();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Once a permission is permanently denied, asking again shows nothing, so the user is sent
        // to the app settings instead. The return from that screen is handled in onActivityResult.
        if(EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
            return;
        }
        // For an ordinary denial it asks again after 1600 ms, and keeps looping until all are
        // granted or one is permanently denied.
        this.handler.postDelayed(() -> requestPermissions(), 1600);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        firstLaunch = false;
        // Re-checks the whole list rather than trusting perms, because a partial grant still
        // leaves hasPermissions false, and the denial callback then asks again.
        if(EasyPermissions.hasPermissions(this, this.permissions)) {
            proceedToNextScreen();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // returning from the app settings screen
        if(requestCode == 16061) {
            firstLaunch = false;
            // Checks again whatever the result code is, since the user may have changed any
            // permission in settings.
            requestPermissions();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_splash);
        splashView = (ViewGroup) findViewById(R.id.splash);
        Intent intent = getIntent();
        if(intent != null) {
            notifMessage = intent.getStringExtra("Notif");
            eventType = intent.getIntExtra("EventType", -1);
        }
        Log.i("ActivitySplash", "onCreate, Notif:" + notifMessage + " eventType:" + eventType);
        // EventType 1 skips the permission check and the splash entirely and opens the main screen
        // with the notification extras.
        if(eventType == 1) {
            splashView.setVisibility(View.INVISIBLE);
            launchMainActivity();
            return;
        }
        getWindow().addFlags(1024);
        getWindow().clearFlags(2048);
        ((TextView) findViewById(R.id.versionName)).setText("1.4.0.0");
        // A repeat splash in the same process shows no graphic.
        if(!firstLaunch) {
            splashView.setVisibility(View.INVISIBLE);
        }
        requestPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the raw result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
