/*
 * Runs the sensor pairing screen. onAttach keeps the host as the action callback. onCreateView
 * binds the views and shows the image for the current sensor type. onActivityCreated builds
 * pairingAnimation and calls startPairing, which resets the counter, starts the sensor-type
 * animation and the pairing animation, and restarts the RepeatingTimer. Each timer tick goes to
 * onTick2, which advances a counter shown in progressText. When pairingAnimation's onTick fires,
 * the screen switches to a repair state, and tapping the repair image restarts pairing and sends
 * the host action 8. onPause stops everything; onResume restores whichever state was showing.
 */
package com.velvalia.sensor;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velvalia.app02hd.RepeatingTimer;
import com.velvalia.wizard.WizardActionListener;

import jp.co.optex.optexvision.R;

public class SensorPairingFragment extends Fragment implements RepeatingTimer.TickListener {
    /**
     * Set in onAttach by casting the activity, so this fragment only works inside
     * FragmentActivitySensorSetup.
     */
    WizardActionListener callback = null;
    private TextView statusText = null;
    private TextView tipsText = null;
    private TextView progressText = null;
    private RelativeLayout progressLayout = null;
    private ImageView progressImage = null;
    private ImageView repairImage = null;
    private ImageView sensorTypeImage = null;
    /**
     * Holds the AnimationDrawable last taken from sensorTypeImage, so onPause can stop it and
     * onResume can restart it while the repair state is showing.
     */
    private  AnimationDrawable animation = null;
    private TimedAnimation pairingAnimation = null;

    /**
     * The fragment is passed as the tick listener, so the timer's ticks arrive in onTick2.
     */
    private RepeatingTimer timer = new RepeatingTimer(this);
    /**
     * Ticks since the last startPairing; onTick2 displays it and stops the timer once it passes
     * 30.
     */
    private int progressCount = 0;
    /**
     * Set only by onPause, so the first onResume after creation does nothing and does not repeat
     * the startPairing already done in onActivityCreated.
     */
    private boolean paused = false;

    /**
     * Restarts pairing locally before telling the host, so the progress view is back before the
     * host handles action 8.
     */
    View.OnClickListener repairClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startPairing();
            Bundle args = new Bundle();
            args.putInt("action", 8);
            callback.handleAction(args);
        }
    } ;
    private void initAnimation() {

        // When the anonymous subclass's onTick is called, it stops the progress animation and
        // switches the screen to the repair state.
        pairingAnimation = new TimedAnimation((AnimationDrawable) getResources().getDrawable(R.drawable.animation_sensor_pairing)) {
            @Override
            void onTick() {
                pairingAnimation.stop();
                showRepairState();
            }
        };
        // progressImage is assigned in onCreateView, so it must have run first. pairingAnimation must be set
        // before startPairing, because startPairing calls start on it.
        progressImage.setImageDrawable(pairingAnimation);
        startPairing();
    }

    private void showSensorTypeImage() {
        // Reads the static currentSensor, so that must be set before the view is built; a type
        // other than the seven listed leaves the image as it was.
        int sensorType = FragmentActivitySensorSetup.currentSensor.type;

        if (sensorType == 17) {
            sensorTypeImage.setImageDrawable( getResources().getDrawable(R.drawable.animation_sensor_pir));
        } else if (sensorType == 16) {
            sensorTypeImage.setImageDrawable( getResources().getDrawable(R.drawable.animation_sensor_mag));
        } else if (sensorType == 38) {
            sensorTypeImage.setImageDrawable( getResources().getDrawable(R.drawable.animation_sensor_power_switch));
        } else if (sensorType == 37) {
            sensorTypeImage.setImageDrawable( getResources().getDrawable(R.drawable.animation_sensor_siren));
        } else if (sensorType == 55) {
            sensorTypeImage.setImageDrawable( getResources().getDrawable(R.drawable.animation_sensor_smoke));
        } else if (sensorType == 22) {
            sensorTypeImage.setImageDrawable( getResources().getDrawable(R.drawable.animation_sensor_remote));
        } else if (sensorType == 40) {
            sensorTypeImage.setImageDrawable( getResources().getDrawable(R.drawable.animation_sensor_door_chime));
        }
    }
    /**
     * Hides the progress block, shows the repair button, swaps the sensor image for its repair
     * variant and shows the not-complete texts; onResume later uses the repair image's visibility
     * to tell which state to restore.
     */
    private void showRepairState() {
        progressLayout.setVisibility(View.INVISIBLE);
        repairImage.setVisibility(View.VISIBLE);

        int sensorType = FragmentActivitySensorSetup.currentSensor.type;

        if (sensorType == 17) {
            sensorTypeImage.setImageDrawable( getResources().getDrawable(R.drawable.animation_sensor_pir_repair));
        } else if (sensorType == 16) {
            sensorTypeImage.setImageDrawable( getResources().getDrawable(R.drawable.animation_sensor_mag_repair));
        } else if (sensorType == 38) {
            sensorTypeImage.setImageDrawable( getResources().getDrawable(R.drawable.animation_sensor_power_switch_repair));
        } else if (sensorType == 37) {
            sensorTypeImage.setImageDrawable( getResources().getDrawable(R.drawable.animation_sensor_siren_repair));
        } else if (sensorType == 55) {
            sensorTypeImage.setImageDrawable( getResources().getDrawable(R.drawable.animation_sensor_smoke_repair));
        } else if (sensorType == 22) {
            sensorTypeImage.setImageDrawable( getResources().getDrawable(R.drawable.animation_sensor_remote_repair));
        } else if (sensorType == 40) {
            sensorTypeImage.setImageDrawable( getResources().getDrawable(R.drawable.animation_sensor_door_chime));
        }
        // The cast needs the drawable now in sensorTypeImage to be an AnimationDrawable.
        animation = (AnimationDrawable) sensorTypeImage.getDrawable();
        animation.start();

        if (statusText != null) {
            statusText.setText(getString(R.string.pairringNotComplete));
        }

        if (tipsText != null) {
            tipsText.setText(getString(R.string.pairringNotCompleteTips));
        }
    }
    private void startPairing() {
        // Stopping before starting means each call, whether from initAnimation, a repair tap or
        // onResume, restarts the timer together with the reset counter.
        timer.stop();
        timer.start(1000);
        progressCount = 0;
        // INVISIBLE rather than GONE, so the hidden repair button still keeps its space in the
        // layout.
        repairImage.setVisibility(View.INVISIBLE);
        progressLayout.setVisibility(View.VISIBLE);

        showSensorTypeImage();

        animation = (AnimationDrawable) sensorTypeImage.getDrawable();
        animation.start();

        if (statusText != null) {
            statusText.setText(getString(R.string.pairringWaitingTips));
        }

        if (tipsText != null) {
            tipsText.setText(getString(R.string.pairringTips));
        }
        pairingAnimation.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // After a pause, the repair state only has its animation restarted, because pairing there
        // waits for a tap; otherwise pairing starts over from zero.
        if (paused) {
            paused = false;
            if (repairImage.getVisibility() == View.VISIBLE) {
                if (animation != null) {
                    animation.start();
                }
            } else {
                startPairing();
            }
        }
    }
    @Override
    public void onActivityCreated(Bundle b) {
        super.onActivityCreated(b);
        // Needs the views from onCreateView, and pairing starts at once.
        initAnimation();
    }

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        // Throws ClassCastException unless the host is FragmentActivitySensorSetup.
        callback = (FragmentActivitySensorSetup) a;
    }
    @Override
    public View onCreateView(LayoutInflater i, ViewGroup c, Bundle b) {
        View v= i.inflate(R.layout.setting_sensor_pairring, c, false);

        progressLayout = (RelativeLayout)v.findViewById(R.id.rlPairingProgressStatus);
        progressImage = (ImageView)v.findViewById(R.id.iv_pairring_progress);
        repairImage = (ImageView)v.findViewById(R.id.ivPairingRepair);
        sensorTypeImage = (ImageView)v.findViewById(R.id.iv_pairingSensorType);

        statusText = v.findViewById(R.id.pairingStatus);
        tipsText = v.findViewById(R.id.pairingTips);
        progressText = v.findViewById(R.id.tv_pairring_progress);
        // GONE only on first creation; startPairing later uses INVISIBLE, and onResume treats only
        // VISIBLE as the repair state.
        repairImage.setVisibility(View.GONE);

        showSensorTypeImage();

        repairImage.setOnClickListener(repairClickListener);
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sets the flag first so the next onResume knows to restore a state; the pairing animation
        // is also reset here, and onResume restarts it through startPairing.
        paused = true;
        if( timer != null )
            timer.stop();
        if (animation != null) {
            animation.stop();
        }
        if (pairingAnimation != null) {
            pairingAnimation.stop();
            pairingAnimation.reset();
        }
    }

    @Override
    public void onTick2() {
        if (progressText != null) {
            if (progressCount > 30 ) {
                timer.stop();
                return;
            }

            if (progressCount <= 30) {
                // shows the count before it is incremented
                progressText.setText(String.valueOf(progressCount));
                progressCount++;
            } else {
                timer.stop();
            }
        }


    }

}
