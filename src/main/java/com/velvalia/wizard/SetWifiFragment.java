/*
 * Drives Wi-Fi provisioning of a device as a chain of handler messages. Step 4 sends the router
 * SSID and password to the device, step 5 waits for the device to join that network, step 6
 * connects to it over P2P and keeps retrying, and 5099 ends in success. onActivityCreated reads
 * the credentials and device identity from the arguments and queues step 4. Steps 4 and 5 each
 * queue the next after 500 ms, and 5099 arrives through onTileReady. Failures reach the wizard as
 * action 21 with setup_wifi_result, success as action 20, while the circle view animates through
 * 0, 60, 180, 355 and 360.
 */
package com.velvalia.wizard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.device.DataListener;
import app.device.P2PDevice;
import app.device.TileLoadListener;

import app.device.DeviceWaiter;
import com.lorsatec.view.AngleAnimation;
import com.lorsatec.view.CircleView;
import com.zenrelin.camera.ZenreLinClient;

import lib.timer.core.CountDownTimer2;

import jp.co.optex.optexvision.R;

import java.util.Objects;

public class SetWifiFragment extends Fragment implements TileLoadListener, DataListener {

    private Context context;
    private WizardActionListener controller = null;
    private P2PDevice deviceClient = null;
    /**
     * Set by notifySetupSuccess; the retry timer stops once this or deviceConnected is true.
     */
    private boolean wifiSetupDone = false;
    private boolean deviceConnected = false;
    private CircleView progressCircle;
    private RelativeLayout wifiSetLayout;
    private TextView backView;
    private AngleAnimation progressAnimation;
    private CountDownTimer2 retryTimer;

    private String deviceId, deviceName;
    private String routerSsid, routerPassword;

    /**
     * Built with the no-argument constructor, so messages run on the looper of the thread that
     * creates the fragment; the step 4 worker posts back here to return to it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Send the router credentials to the device; on failure report the error,
                // otherwise continue with step 5.
                case 4:
                    animateProgressTo(60, 5000);
                    // The credential send blocks, so it runs on its own thread and reports back
                    // through this handler.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (!ZenreLinClient.sendWifiCredentials(routerSsid, routerPassword)) {
                                // -6007 marks a failed credential send; post runs
                                // notifySetupFailed on the handler's thread instead of the worker.
                                post(() -> notifySetupFailed(-6007));
                            } else {
                                animateProgressTo(60, 500);

                                // Wait for the device to join the network
                                Message switchWifi = obtainMessage();
                                switchWifi.what = 5;
                                sendMessageDelayed(switchWifi, 500);
                            }
                        }
                    }).start();
                    break;
                case 5: // wait for the device; on success connect to it
                    animateProgressRange(60, 180, 45000);
                    // A new waiter is made for each pass; both outcomes first move the circle to
                    // 180.
                    DeviceWaiter waiter = new DeviceWaiter(context);
                    waiter.setWaitListener(new DeviceWaiter.DeviceWaitListener() {

                        @Override
                        public void onSuccess() {
                            animateProgressTo(180, 500);
                            // Connect to the device
                            Message connect = obtainMessage();
                            connect.what = 6;
                            sendMessageDelayed(connect, 500);
                        }

                        @Override
                        public void onFailure(int errId) {
                            animateProgressTo(180, 500);
                            // 5005 is reported both when the device is not found on the network
                            // and when the retry timer below runs out.
                            notifySetupFailed(5005);
                        }
                    });
                    waiter.waitForDevice(routerSsid, routerPassword);
                    break;
                case 6:
                    animateProgressRange(180, 355, 120000);
                    // The client is built and configured under the fragment's monitor, and both
                    // listeners are added before the first connect so callbacks from that attempt
                    // reach this fragment.
                    synchronized (SetWifiFragment.this) {
                        deviceClient = P2PDevice.create(context, deviceId);
                        deviceClient.setDeviceKey(deviceName);
                        deviceClient.setDeviceUid(deviceId);
                        deviceClient.setViewerPassword(context.getString(R.string.device_default_security_psw));
                        deviceClient.updateLogTag();
                        deviceClient.addAVListener(SetWifiFragment.this);
                        deviceClient.addMessageListener(SetWifiFragment.this);
                        deviceClient.connectWithDelay(0);
                    }
                    // Retry the connection every 6 s for up to 2 minutes
                    retryTimer = new CountDownTimer2(120 * 1000, 6 * 1000) {
                        boolean finished = false;

                        @Override
                        public void onTick(long millisUntilFinished) {
                            // Once connected or done, finished stays true, so later ticks and
                            // onFinish only cancel.
                            if (deviceConnected || wifiSetupDone || finished) {
                                finished = true;
                                cancel();
                                return;
                            }
                            // Re-connect.
                            deviceClient.connectWithDelay(0);
                        }

                        @Override
                        public void onFinish() {
                            if (deviceConnected || wifiSetupDone || finished) {
                                finished = true;
                                cancel();
                                return;
                            }
                            // Notify connection failure.
                            notifySetupFailed(5005);
                        }
                    };
                    retryTimer.start();
                    break;
                // 5099 arrives from onTileReady, which uses the callback's command as the message
                // code; the circle closes to 360 before the wizard is told.
                case 5099:
                    animateProgressTo(360, 500);
                    notifySetupSuccess();
                    break;
            }
        }
    };

    /**
     * Both animation helpers post to the UI thread, so worker threads may call them.
     * Nothing is animated if getActivity() returns null.
     */
    private void animateProgressRange(int from, int to, long time) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                progressCircle.clearAnimation();
                progressAnimation = new AngleAnimation(progressCircle, from, to);
                progressAnimation.setDuration(time);
                progressCircle.startAnimation(progressAnimation);
            }
        });
    }

    private void animateProgressTo(int to, long time) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressCircle.clearAnimation();
                progressAnimation = new AngleAnimation(progressCircle, to);
                progressAnimation.setDuration(time);
                progressCircle.startAnimation(progressAnimation);
            }
        });
    }

    private void notifySetupSuccess() {
        // Setting wifiSetupDone makes the retry timer cancel itself at its next tick.
        wifiSetLayout.setVisibility(View.INVISIBLE);
        wifiSetupDone = true;
        Bundle bundle = new Bundle();
        bundle.putInt("action", 20);
        controller.handleAction(bundle);
    }

    /**
     * errorId is -6007 from the credential send or 5005 from waiting or connecting; it is sent as
     * setup_wifi_result with action 21.
     */
    private void notifySetupFailed(int errorId) {
        wifiSetLayout.setVisibility(View.INVISIBLE);
        Bundle bundle = new Bundle();
        bundle.putInt("setup_wifi_result", errorId);
        bundle.putInt("action", 21);
        controller.handleAction(bundle);
    }

    /**
     * The first step starts 500 ms after onActivityCreated, while the opening 0–60 sweep from onCreateView is
     * still running.
     */
    private void scheduleWifiSetup() {
        Message msg = handler.obtainMessage();
        msg.what = 4;
        handler.sendMessageDelayed(msg, 500);
    }

    public SetWifiFragment() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDetach() {
        // Passing null removes every queued message, so no delayed step 5 or 6 runs after
        // detaching; the retry timer is stopped as well.
        handler.removeCallbacksAndMessages(null);
        if (retryTimer != null) {
            retryTimer.cancel();
        }
        super.onDetach();
    }

    public void sendBackKeyPress() {
        Bundle bundle = new Bundle();
        // 35 is the back code for this step.
        bundle.putInt("back_key_press", 35);
        controller.handleAction(bundle);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Keys missing from the arguments leave these fields null, and steps 4 to 6 use them
            // as they are.
            routerSsid = bundle.getString("router_ssid");
            routerPassword = bundle.getString("router_password");
            deviceId = bundle.getString("device_id");
            deviceName = bundle.getString("device_name");
        }

        backView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                sendBackKeyPress();
            }
        });
        // The chain starts only here, after the views exist and the arguments are read, since step
        // 4 needs both.
        scheduleWifiSetup();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        controller = (FragmentActivityWizard) activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_wizard_set_wifi, container, false);
        backView = view.findViewById(R.id.actionBarBack);
        TextView title = view.findViewById(R.id.actionBarTitle);
        title.setText(getString(R.string.setting_wizard_page_setup_wizard));
        wifiSetLayout = view.findViewById(R.id.wizardSetWiFiLayout);
        progressCircle = view.findViewById(R.id.circleView);
        progressCircle.setBackgroundColor(Color.WHITE);
        progressCircle.setColor(ContextCompat.getColor(context, R.color.PrimaryBlue));
        progressCircle.setStrokeWidth(40);
        // The opening sweep from 0 to 60 runs for 5 s, the same time step 4 gives its own move to
        // 60.
        animateProgressRange(0, 60, 5000);
        return view;
    }

    /**
     * Copies command, both ints and content into a message so the callback is handled on the
     * handler's thread; a command that matches no case of the switch has no effect.
     */
    @Override
    public void onTileReady(int command, Object content, int arg1, int arg2) {
        Message msg = handler.obtainMessage();
        msg.what = command;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = content;
        handler.sendMessage(msg);
    }

    /**
     * Failed tiles, bitmaps and raw data are ignored by this step.
     */
    @Override
    public void onTileFailed(int command, Object content, int arg1, int arg2) {
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Object content) {
    }

    @Override
    public void onDataReceived(int command, Object content, byte[] data) {

    }
}
