/*
 * Full-screen incoming doorbell call screen: it shows over the lock screen, wakes the display,
 * rings the default ringtone, vibrates and animates an icon while RepeatingTimer calls onTick2
 * after start(1000). The Open button hands the device id to ActivitySplash and Close simply
 * leaves. Otherwise the screen leaves after 60 ticks or as soon as markAnsweredIfCurrent flags the
 * call answered, posting a notification in both cases. Static flags (isVisible, answered,
 * pendingDeviceId, newIntentReceived) are shared with callers of the two static methods and steer
 * the lifecycle callbacks; when isVisible is false at onStart, the screen is replaced by
 * ActivityMain.
 */
package com.velvalia.app02hd;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import jp.co.optex.optexvision.R;

public class ActivityNotificationDialog extends Activity implements RepeatingTimer.TickListener {
    private static final String TAG = ActivityNotificationDialog.class.getSimpleName();

    /**
     * Set by markIncomingCall before this screen is shown; onStart opens ActivityMain instead when
     * it is false, and onDestroy clears it.
     */
    public static boolean isVisible = false;

    private TextView nameView;
    private TextView waitView;
    private Button openButton;
    private Button closeButton;

    private ImageView callIcon;
    private AnimationDrawable callAnimation;

    private PowerManager.WakeLock wakeLock;
    private RepeatingTimer ringTimer = new RepeatingTimer(this);

    private Vibrator vibrator;
    private Ringtone ringtone;

    private String deviceName;
    private String deviceId;
    /**
     * Timer ticks since the call started; onNewIntent resets it.
     */
    private int ringCount = 0;
    /**
     * Request code for the notification's PendingIntent; the notification itself is posted under
     * id 102.
     */
    private int notifyId = 101;

    /**
     * Static so markAnsweredIfCurrent can flag the call from outside; markIncomingCall resets it.
     */
    private static boolean answered = false;
    /**
     * Device id of the ringing call, the only id markAnsweredIfCurrent accepts; cleared on the
     * 60th tick and in onDestroy.
     */
    private static String pendingDeviceId = null;
    private static boolean newIntentReceived = false;

    /**
     * Cleared once the user presses Open or Close or the call is answered, so the 60-tick timeout
     * no longer posts the missed-call notification.
     */
    private boolean shouldAutoFinish = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_caller_id);
        bindViews();
        initCall();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Alerts start in onResume and stop in onPause, so they run only while the screen is in
        // the foreground; stopAlerts relies on the fields set here.
        ringTimer.start(1000);
        startCallAnimation();
        playRingtone();
        startVibration();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        boolean isPhoneLocked = km.inKeyguardRestrictedInputMode();
        Log.v(TAG, "isPhoneLocked = " + isPhoneLocked);
        // Coming back unlocked without a new call intent clears isVisible, so the following
        // onStart swaps this screen for ActivityMain.
        if (!isPhoneLocked && !newIntentReceived) {
            isVisible = false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!isVisible) {
            openMainActivity();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen while the phone is unlocked ends the call screen; on the lock screen
        // it stays so it can be shown again.
        newIntentReceived = false;
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (!km.inKeyguardRestrictedInputMode()) {
            isVisible = false;
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ringTimer.stop();
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        stopAlerts();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        pendingDeviceId = null;
        isVisible = false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        newIntentReceived = true;
        ringCount = 0;
        initCall();
    }

    @Override
    public void onTick2() {
        // Each tick either waits, ends an unanswered call on the 60th tick, or leaves once
        // answered has been set; the last two fall through to moveTaskToBack and finish.
        ringCount++;
        if (ringCount == 60) {
            pendingDeviceId = null;
            // After Open or Close, the timeout only clears pendingDeviceId and posts nothing.
            if (!shouldAutoFinish) {
                return;
            }
            showNotification(R.string.no_one_answered_the_doorbell);
            isVisible = false;
        } else if (answered) {
            shouldAutoFinish = false;
            showNotification(R.string.doorbell_answering);
        } else {
            return;
        }
        moveTaskToBack(true);
        finish();
    }

    public static void markIncomingCall(String deviceId) {
        // Prepares the static state before the screen is launched, so onStart does not redirect
        // and onRestart keeps isVisible set.
        isVisible = true;
        answered = false;
        newIntentReceived = true;
    }

    public static void markAnsweredIfCurrent(String deviceId) {
        // Answers for any other device, or when no call is pending, are ignored.
        if (deviceId != null && deviceId.equals(pendingDeviceId)) {
            answered = true;
        }
    }

    private void bindViews() {
        nameView = (TextView) findViewById(R.id.txvDeviceName);
        waitView = (TextView) findViewById(R.id.txvPleaseWait);
        callIcon = (ImageView) findViewById(R.id.imgvCalling);

        openButton = (Button) findViewById(R.id.btnOpen);
        openButton.setOnClickListener(openClickListener);

        closeButton = (Button) findViewById(R.id.btnClose);
        // Close dismisses the call without a notification and keeps the timeout from posting one.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shouldAutoFinish = false;
                isVisible = false;
                moveTaskToBack(true);
                finish();
            }
        });
    }

    private void initCall() {
        wakeScreen();
        readIntentExtras();
    }

    private void readIntentExtras() {
        // The device id from the extras becomes pendingDeviceId so that an answer from elsewhere
        // can be matched to this call.
        Bundle bundle = getIntent().getExtras();
        deviceName = bundle.getString("sysName", null);
        deviceId = bundle.getString("sysDID", null);
        pendingDeviceId = deviceId;
        bundle.getString("notifyMessage", "");
        nameView.setText(deviceName);
    }

    View.OnClickListener openClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            shouldAutoFinish = false;
            openSplashWithNotif();
        }
    };

    private void showNotification(int resId) {
        // Builds a custom-layout notification showing the app name, "<device> - <message>" and the
        // current local time as year/month/day hour:minute; tapping it opens ActivitySplash with
        // the device id under "Notif".
        String message = deviceName + " - " + getString(resId);

        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.view_custom);
        String title = getString(R.string.app_name);

        remoteViews.setImageViewResource(R.id.custom_icon, R.drawable.ntf_alert);
        remoteViews.setTextViewText(R.id.tv_custom_title, title);
        remoteViews.setTextViewText(R.id.tv_custom_content, message);

        Time now = new Time(Time.getCurrentTimezone());
        now.setToNow();
        remoteViews.setTextViewText(R.id.tv_custom_time, now.format("%Y/%m/%d %H:%M"));

        Intent intent = new Intent(this, ActivitySplash.class);
        intent.putExtra("Notif", deviceId);
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with this request code, so a tap
        // carries the current deviceId.
        PendingIntent contentIntent = PendingIntent.getActivity(this, notifyId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification.Builder(this)
                .setContent(remoteViews)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.logo)
                .setWhen(System.currentTimeMillis())
                .build();
        notification.defaults = Notification.DEFAULT_ALL;
        // The fixed id means a newer notification from this screen replaces the previous one.
        manager.notify(102, notification);
    }

    private void openSplashWithNotif() {
        Intent intent = new Intent(this, ActivitySplash.class);
        intent.putExtra("Notif", deviceId);
        // Same "Notif" extra as the notification, plus EventType 1.
        intent.putExtra("EventType", 1);
        startActivity(intent);
        finish();
    }

    private void openMainActivity() {
        finish();
        startActivity(new Intent(this, ActivityMain.class));
    }

    private void playRingtone() {
        ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        ringtone.play();
    }

    private void startVibration() {
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // The pattern alternates off and on, starting with off: wait 1000 ms, buzz 10 ms, pause
        // 100 ms, buzz 100 ms; repeat index 0 loops it until stopAlerts cancels.
        vibrator.vibrate(new long[]{1000, 10, 100, 100}, 0);
    }

    private void startCallAnimation() {
        callAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.audio_notification_calling);
        callIcon.setImageDrawable(callAnimation);
        callAnimation.start();
    }

    private void stopAlerts() {
        if (callAnimation.isRunning()) {
            callAnimation.stop();
        }
        if (ringtone.isPlaying()) {
            ringtone.stop();
        }
        if (vibrator.hasVibrator()) {
            vibrator.cancel();
        }
    }

    private void wakeScreen() {
        Window window = getWindow();
        // These window flags show the screen over the keyguard, turn the display on and keep it
        // on.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            boolean isScreenOn = pm.isInteractive();
            // The 2000 ms wake lock is taken only when the screen is off; it releases itself after
            // the timeout unless onPause releases it first.
            if (!isScreenOn) {
                wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                        "calling:wakeLockTag");
                wakeLock.acquire(2000);
            }
        }
    }
}
