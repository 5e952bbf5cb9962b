package app.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.PowerManager;

/**
 * Monitor proximity and headset events for speaker mode
 */
public abstract class SpeakerRouter {

    /** Valid/initialized reference to Android context */
    private Context context;

    /** Reference to Android audio manager */
    private AudioManager audioManager;

    /** Speaker mode; false while the earpiece and proximity sensor are in use */
    private boolean speakerMode = true;

    /** Last selected output: true - speaker, false - earpiece */
    private boolean speakerOn = true;

    /**  Original audio mode */
    private int originalMode;

    /** Original speaker phone state */
    private boolean speakerWasOn;

    /** Speaker resuming is inhibited when wake lock flagged */
    private boolean skipResume = false;


    /** Notice change in Android headset status */
    private class HeadsetPlugReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a plug-in (state 1) is handled; unplugging leaves speakerMode unchanged.
            int headsetState = intent.getIntExtra("state", 0);
            if (headsetState == 1) { // Plugged in
                if (speakerMode) {
                    // Toggle speaker mode so we match available headsets/speakers
                    speakerMode = !speakerMode;
                    onHeadsetToggled();
                }
            }
        }
    }
    /** Broadcast receiver for headset plug events */
    private HeadsetPlugReceiver headsetReceiver = null;


    /**
     * Order matters: resume uses the audio manager, receiver and sensors set up by the two calls
     * before it. Because resume calls onSpeakerphoneChanged, a subclass override runs before the
     * subclass's own field initializers and constructor body.
     */
    public SpeakerRouter(Context context) {
        this.context = context;
        captureAudioState();
        initSensors();
        resume();
    }

    private void captureAudioState() {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        originalMode = audioManager.getMode();
        speakerWasOn = audioManager.isSpeakerphoneOn();
        headsetReceiver = new HeadsetPlugReceiver();
    }

    private PowerManager.WakeLock wakeLock;
    private PowerManager powerManager;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private SensorEventListener proximityListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                // A reading equal to the maximum range means nothing is near, so the screen lock
                // is dropped. Otherwise the screen is turned off only when no wired headset is
                // plugged in.
                if (event.values[0] == proximitySensor.getMaximumRange()) {
                    releaseWakeLock();
                } else {
                    if (!audioManager.isWiredHeadsetOn()) {
                        acquireWakeLock();
                    }
                }
            }
        }
    };

    private void initSensors() {
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        //noinspection deprecation
        wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                "JSW");
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    }

    private void registerProximity() {
        if (proximitySensor != null) {
            try {
                // Unregistering first keeps the listener from being registered twice when resume
                // runs again.
                sensorManager.unregisterListener(proximityListener, proximitySensor);
            } catch (Exception e) {
                // Ignore, force ensure we are registered
            }
            sensorManager.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    private void acquireWakeLock() {
        if (wakeLock != null) wakeLock.acquire();
    }

    private void releaseWakeLock() {
        if (wakeLock != null) {
            // Not reference counted, so one release drops the lock however many times it was
            // acquired.
            wakeLock.setReferenceCounted(false);
            wakeLock.release();
        }
    }

    /**
     * Abstract method to update audio state after headset toggle
     */
    public abstract void onHeadsetToggled();

    /**
     * Abstract method to update audio state after speakerphone toggle
     *
     * @param speakerphoneState true - enable speaker, false - enable earpiece
     */
    public abstract void onSpeakerphoneChanged(boolean speakerphoneState);

    /**
     * Toggle between earpiece and speaker phone
     */
    public void toggleSpeakerMode() {
        speakerMode = !speakerMode;
        if (speakerMode) {
            useSpeaker();
            unregisterProximity();
        } else {
            useEarpiece();
            registerProximity();
        }
    }

    /**
     * Set earpiece as audio source
     */
    public void useEarpiece() {
        audioManager.setMode(AudioManager.MODE_IN_CALL);
        audioManager.setSpeakerphoneOn(false);
        speakerOn = false;
        onSpeakerphoneChanged(false);
    }

    /**
     * Set speaker as audio source
     */
    public void useSpeaker() {
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(true);
        speakerOn = true;
        onSpeakerphoneChanged(true);
    }

    /**
     * Identify if wake lock is currently held and notify resume it should be skipped
     */
    public void flagIfWakeLockHeld() {
        if (wakeLock != null && wakeLock.isHeld()) {
            skipResume = true;
        }
    }

    public void resume() {
        // When skipped, routing, the headset receiver and proximity registration are all left as
        // they were. The flag is cleared either way, so only one resume is skipped.
        if (!skipResume) {
            if (speakerOn)
                useSpeaker();
            else
                useEarpiece();

            context.registerReceiver(headsetReceiver, new
                    IntentFilter(Intent.ACTION_HEADSET_PLUG));
            if (!speakerMode) {
                registerProximity();
            }
        }
        skipResume = false;
    }

    /**
     * Restores the audio mode and speakerphone state captured at construction.
     */
    public void stop() {
        try {
            context.unregisterReceiver(headsetReceiver);
        } catch (Exception e) {
            // Receiver may not be registered
        }
        audioManager.setMode(originalMode);
        audioManager.setSpeakerphoneOn(speakerWasOn);
        unregisterProximity();
        releaseWakeLock();
    }

    public void unregisterProximity() {
        if (proximitySensor != null) {
            sensorManager.unregisterListener(proximityListener, proximitySensor);
        }
    }
}
