/*
 * Runs a camera setup wizard as a chain of messages on uiHandler: code 3 opens the home Wi-Fi
 * picker, code 4 sends the chosen SSID and password to the camera on a worker thread, code 5 waits
 * through DeviceWaiter, code 6 opens a P2pDevice connection that is retried every 5 s, and code 7
 * marks success. Device replies arrive through the DataListener and TileLoadListener callbacks,
 * which repost them to eventHandler. A CircleView moves from 5 up to 360 degrees as each stage
 * completes. The camera field is shared across threads under the activity's monitor, and each
 * teardown detaches, stops and nulls it. Failures go to onSetupFailed with codes 1 to 4.
 */
package com.zenrelin.wizard;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.device.DataListener;
import app.device.DeviceDatabase;
import app.device.P2PDevice;
import app.device.P2pDevice;
import app.device.CameraRegistry;
import app.device.TileLoadListener;

import app.device.DeviceWaiter;
import com.lorsatec.utility.ScreenUtils;
import com.lorsatec.view.AngleAnimation;
import com.lorsatec.view.CircleView;
import com.velvalia.app02hd.ActivityMain;
import com.velvalia.app02hd.LoadingDialog;
import com.velvalia.app02hd.DialogUtils;
import com.zenrelin.wizard.AdvGuideStorageActivity;
import com.zenrelin.AppSettings;
import com.zenrelin.camera.ZenreLinClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.optex.optexvision.R;

import lib.timer.core.CountDownTimer2;

/**
 * Listens to its own P2pDevice: both listener roles are registered on the camera in message code 6
 * and removed before the camera is dropped.
 */
public class NewSetupCameraActivity extends Activity implements DataListener, TileLoadListener
{
    /**
     * uiHandler code that builds the P2pDevice and starts the connection timer; only the
     * DeviceWaiter success path sends it.
     */
    private static final int MSG_WIZARD_ALL_NEW_CIRCLE_VIEW = 6;
    /**
     * Used both as the uiHandler code that starts credential delivery, queued by
     * saveRouterCredentials, and as error code 4 passed to onSetupFailed on a cancel event.
     */
    private static final int MSG_CONFIG_FAILED = 4;
    /**
     * uiHandler code that calls onSetupSucceeded; it is queued 500 ms after the 5099 event so the
     * circle's last sweep can finish.
     */
    private static final int MSG_AVSERV_START = 7;
    /**
     * eventHandler code: when it arrives, the circle goes to 360, the camera's time is synced and
     * code 7 is queued.
     */
    private static final int MSG_DEVICE_TIME_SYNCED = 5099;
    /**
     * eventHandler code for the camera's reply to the password change; byte 0 equal to zero means
     * the change was accepted.
     */
    private static final int MSG_DEV_PASSWORD_SETUP = 22;
    /**
     * eventHandler code that sets cancelled, drops the camera and fails with code 4.
     */
    private static final int MSG_CANCEL_CAMERA_SETUP = 5004;
    /**
     * Connection window for code 6 in milliseconds: 120000 ms is two minutes, used both as the
     * final circle sweep's duration and as the retry timer's length.
     */
    private static final int WAIT_DURATION_MS = 120000;

    private CircleView circleView;
    private TextView destText;
    private TextView waitText;
    /**
     * Set by onSetupSucceeded; once it is true, the retry timer stops on its next tick and its
     * onFinish skips the failure.
     */
    private boolean setupSucceeded = false;
    /**
     * Set only by the cancel event; it stops the retry timer the same way setupSucceeded does.
     */
    private boolean cancelled = false;
    /**
     * SSIDs from the last scan. They are cleared before each scan, and the list dialog's adapter
     * is built on this same list.
     */
    private ArrayList<String> networkNames = new ArrayList<String>();
    private Button nextButton = null;
    private ImageButton showPasswordButton = null;
    /**
     * Shared by the no-network notice, the scan list and the reset-password dialog; it holds
     * whichever of them was created last.
     */
    private AlertDialog dialog = null;
    /**
     * Home Wi-Fi picker, kept apart from dialog so the scan list can open over it without
     * replacing it.
     */
    private AlertDialog networkDialog = null;
    /**
     * Created in code 6 and guarded by the activity's monitor, because timer ticks, both handlers
     * and the worker-thread failure path all reach it. Every teardown sets it back to null.
     */
    private P2pDevice camera = null;
    private EditText passwordEdit;
    private EditText networkEdit;
    /**
     * New password sent to the camera. It is held until the code 22 reply confirms it, and only
     * then saved as the cloud account.
     */
    private String pendingPassword = null;
    private ScanResultReceiver scanReceiver;
    private LoadingDialog loadingDialog;
    private AngleAnimation circleAnimation;
    /**
     * True when the activity was launched with the boolean extra read in onCreate. Success and
     * failure then return a result to the caller and finish, instead of starting another activity.
     */
    private boolean fromOptexFlow;

    /**
     * Runs the wizard's stages in order, and each stage queues the next: 3, then 4, 5 and 6, with
     * 7 arriving from eventHandler. Built with the no-argument constructor, it binds to the looper
     * of the thread that constructs the activity.
     */
    private Handler uiHandler = new Handler() {
        @Override public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3:
                    // Code 3 comes only from startSetup, which runs when no router extras were
                    // given.
                    showNetworkPicker();
                    break;

                case 4:
                    // A slow 5 s sweep to 60 shows progress while the blocking delivery runs.
                    animateCircleTo(60, 5000);
                    // Credential delivery blocks, so it runs off the handler thread. Results come
                    // back through runOnUiThread inside animateCircleTo and onSetupFailed, or
                    // through a queued message.
                    Thread configThread = new Thread(new Runnable() {
                        @Override public void run() {
                            if (!isDeviceReachable()) {
                                // Error code 1: sendWifiCredentials returned false.
                                onSetupFailed(1);
                            } else {
                                // A quick 500 ms move to 60 replaces the slower sweep, and code 5
                                // is queued to start after it.
                                animateCircleTo(60, 500);
                                Message msg = uiHandler.obtainMessage();
                                msg.what = 5;
                                uiHandler.sendMessageDelayed(msg, 500);
                            }
                        }
                    });
                    configThread.start();
                    break;

                case 5: {
                    // A 45 s sweep from 60 to 180 covers the wait; either callback replaces it
                    // with a 500 ms move to 180.
                    animateCircle(60, 180, 45000);
                    DeviceWaiter waiter = new DeviceWaiter(NewSetupCameraActivity.this);
                    waiter.setWaitListener(new DeviceWaiter.DeviceWaitListener() {
                        @Override public void onSuccess() {
                            NewSetupCameraActivity.this.animateCircleTo(
                                    180, 500);
                            Message msg = uiHandler.obtainMessage();
                            msg.what = MSG_WIZARD_ALL_NEW_CIRCLE_VIEW;
                            uiHandler.sendMessageDelayed(msg, 500);
                        }
                        @Override public void onFailure(int errorCode) {
                            NewSetupCameraActivity.this.animateCircleTo(180, 500);
                            // Error code 2: DeviceWaiter reported failure. Its own errorCode is
                            // not passed on.
                            onSetupFailed(2);
                        }
                    });
                    // Waits for the camera using the SSID and password stored by
                    // saveRouterCredentials.
                    waiter.waitForDevice(AppSettings.getSsid(), AppSettings.getPassword());
                    break; }

                case MSG_WIZARD_ALL_NEW_CIRCLE_VIEW:
                    // The final sweep to 355 spans the whole wait window; the 5099 event later
                    // moves it to 360.
                    animateCircle(180, 355, WAIT_DURATION_MS);
                    synchronized (NewSetupCameraActivity.this) {
                        // Building the camera under the lock means timer ticks and teardown paths
                        // wait until setup and listener registration are done.
                        CameraRegistry.setFlag(true);
                        P2PDevice.initNetwork();
                        camera = new P2pDevice(NewSetupCameraActivity.this);
                        camera.setDeviceKey(AppSettings.getCloudUid());
                        camera.setDeviceUid(AppSettings.getWebAccount());
                        camera.setViewerPassword(AppSettings.getCloudAccount());
                        camera.updateLogTag();
                        camera.addAVListener(NewSetupCameraActivity.this);
                        camera.addMessageListener(NewSetupCameraActivity.this);
                        // First connection attempt; the timer below repeats the same call.
                        camera.connectWithDelay(0);
                    }

                    // Keep retrying the connection every 5 s until success, cancel or timeout.
                    CountDownTimer2 timer = new CountDownTimer2((long) WAIT_DURATION_MS, 5000) {
                        // Once any tick has seen cancel or success, this flag keeps onFinish from
                        // reporting a failure.
                        private boolean finished = false;
                        @Override public void onTick(long millisUntilFinished) {
                            if (cancelled || setupSucceeded || this.finished) {
                                this.finished = true;
                                cancel();
                            } else {
                                synchronized (NewSetupCameraActivity.this) {
                                    // The camera is null after any teardown, and this check keeps
                                    // a dropped device from being reconnected.
                                    if (camera != null) camera.connectWithDelay(0);
                                }
                            }
                        }
                        @Override public void onFinish() {
                            if (!cancelled && !setupSucceeded && !this.finished) {
                                // Error code 3: the window ran out with neither success nor
                                // cancel.
                                onSetupFailed(3);
                                return;
                            }
                            this.finished = true;
                            cancel();
                        }
                    };
                    timer.start();
                    break;

                case MSG_AVSERV_START:
                    // Reached only through the 5099 event, 500 ms after it.
                    onSetupSucceeded();
                    break;
            }
        }
    };

    /**
     * Collects 2.4 GHz networks after a scan, on uiHandler's thread. It runs once per scan, either
     * when the receiver posts it or when the 7 s fallback fires. It unregisters the receiver
     * first, so a later broadcast cannot run it again.
     */
    private Runnable scanRunnable = new Runnable() {
        @Override public void run() {
            unregisterReceiver(scanReceiver);
            WifiManager wifiMan = (WifiManager) getApplicationContext().
                    getSystemService(Context.WIFI_SERVICE);
            List<ScanResult> results = wifiMan.getScanResults();
            for (int i = 0; i < results.size(); i++) {
                int freq = results.get(i).frequency;
                // Frequencies are in MHz, so 2400 to 2500 keeps the 2.4 GHz band. For example, a
                // 2437 result is kept and a 5180 result is dropped.
                if (freq >= 2400 && freq <= 2500) {
                    // SSIDs that P2pDevice recognises as device ids are left out. An SSID reported
                    // by several access points is added once per result.
                    if (!P2pDevice.isKnownDeviceId(results.get(i).SSID)) {
                        networkNames.add(results.get(i).SSID);
                    }
                }
            }
            // The loading dialog is dismissed before the list opens; showNetworkList then reads
            // networkNames as filled above.
            NewSetupCameraActivity.this.runOnUiThread(new Runnable() {
                @Override public void run() {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    showNetworkList();
                }
            });
        }
    };

    /**
     * Caps the new and confirm password fields at 15 characters once their show/hide toggle has
     * been used.
     */
    private InputFilter lengthFilter = new InputFilter.LengthFilter(15);

    /**
     * Rejects an edit if any inserted character is missing from the string resource of allowed
     * characters. Returning an empty string drops the whole insertion, and returning null keeps
     * it. For example, pasting three characters where one is not allowed inserts none of them.
     * Deletions always pass because start equals end, so the loop does not run.
     */
    private InputFilter passwordFilter = new InputFilter() {
        @Override public CharSequence filter(CharSequence source, int start, int end,
                Spanned dest, int dstart, int dend) {
            String fullCharList = getText(R.string.device_password_byte_definition).
                    toString();
            char fullCharArray[] = fullCharList.toCharArray();
            String fullCharString = new String(fullCharArray);
            for (int i = start; i < end; i++) {
                if (!fullCharString.contains(String.valueOf(source.charAt(i)))) {
                    return "";
                }
            }
            return null;
        }
    };
    
    /**
     * Same rule as passwordFilter, but the allowed characters come from the Wi-Fi password string
     * resource.
     */
    private InputFilter wifiPasswordFilter = new InputFilter() {
        @Override public CharSequence filter(CharSequence source, int start, int end,
                Spanned dest, int dstart, int dend) {
            String fullCharList = getText(R.string.rule_wifi_password).
                    toString();
            char fullCharArray[] = fullCharList.toCharArray();
            String fullCharString = new String(fullCharArray);
            for (int i = start; i < end; i++) {
                if (!fullCharString.contains(String.valueOf(source.charAt(i)))) {
                    return "";
                }
            }
            return null;
        }
    };
    
    /**
     * Handles camera events reposted by onTileReady and onDataReceived, so they are processed on
     * this handler's thread rather than the callback's thread. Payload bytes, when present, arrive
     * under the key data.
     */
    private Handler eventHandler = new Handler() {
        @Override public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            byte bData[] = null;
            if (data != null) {
                bData = data.getByteArray("data");
            }

            switch (msg.what) {
                case MSG_DEVICE_TIME_SYNCED:
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            // The circle update goes through runOnUiThread, as in the other
                            // stages.
                            animateCircleTo(360, 500);
                        }
                    });
                    if (camera != null) {
                        camera.syncDeviceTime();
                    }
                    // Success is reported 500 ms later, after the 360 move has had time to finish.
                    Message doneMsg = uiHandler.obtainMessage();
                    doneMsg.what = MSG_AVSERV_START;
                    uiHandler.sendMessageDelayed(doneMsg, 500);
                    break;

                case MSG_DEV_PASSWORD_SETUP:
                    if (bData != null) {
                        // Byte 0 decides the outcome. Zero means the camera accepted
                        // pendingPassword, which is then stored in AppSettings and on the camera
                        // before completeSetup records the device. Any other value shows a failure
                        // toast and leaves the reset dialog open for another try. A zero reply
                        // with no camera is ignored.
                        if (bData[0] == 0 && camera != null) {
                            AppSettings.setCloudAccount(pendingPassword);
                            camera.setViewerPassword(pendingPassword);
                            AppSettings.pushConfig(NewSetupCameraActivity.this);
                            completeSetup();
                        } else if (bData[0] != 0) {
                            DialogUtils.
                            showToast(NewSetupCameraActivity.this, NewSetupCameraActivity.this
                                      .getText(R.string.tips_fail_set_password).toString());
                        }
                    }
                    break;

                case MSG_CANCEL_CAMERA_SETUP:
                    // Set before the teardown so the retry timer stops on its next tick instead of
                    // reporting code 3.
                    cancelled = true;
                    synchronized (NewSetupCameraActivity.this) {
                        if (camera != null) {
                            camera.stopConnect(false);
                            camera = null;
                        }
                    }
                    // Fails with code 4, the value of MSG_CONFIG_FAILED.
                    onSetupFailed(MSG_CONFIG_FAILED);
                    break;
            }
        }
    };

    @Override public void onPause() {
        super.onPause();
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	this.getActionBar().hide();
        setContentView(R.layout.activity_sc_setup_camera_new_alc_style);
        // Views must be bound before either path below, because startSetup sets the circle angle
        // and saveRouterCredentials animates it.
        bindMainViews();
        Intent intent = this.getIntent();
        // The credentials from the extras are saved here, and that queues code 4 after 500 ms;
        // codes 5 and 6 follow from it. Without them the home Wi-Fi picker asks for them.
        this.fromOptexFlow = intent.getBooleanExtra("OPTEX_FLOW", false);
        if (intent.getStringExtra("router_ssid") != null) {
            saveRouterCredentials(intent.getStringExtra("router_ssid"),
                                  intent.getStringExtra("router_password"));
        } else {
            startSetup();
        }
    }

    @Override public void onBackPressed() {
        // Prevent user escaping from this activity.
    }

    /**
     * Binds the progress screen. The next button stays hidden until onSetupSucceeded shows it.
     */
    private void bindMainViews() {
        this.nextButton = (Button) findViewById(R.id.btnNext);
        this.nextButton.setVisibility(View.GONE);
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // "123456" is the same literal sent as the old password in the reset payload.
                // While the saved cloud account still equals it, the next button opens the
                // password change; otherwise it opens the storage guide.
                if (AppSettings.getCloudAccount().equals("123456")) {
                    NewSetupCameraActivity.this.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            showResetPasswordDialog();
                        }
                    });
                } else {
                    openGuideStorage();
                }
            }
        });

        this.circleView = (CircleView) findViewById(R.id.circleView);
        this.circleView.setBackgroundColor(Color.WHITE);
        this.circleView.setColor(0xFF8FD3F5);
        this.circleView.setStrokeWidth(60);

        this.destText = (TextView) findViewById(R.id.textDest);
        this.waitText = (TextView) findViewById(R.id.textWait);
    }

    /**
     * Wires the Wi-Fi picker's views. networkEdit and passwordEdit are fields because the scan
     * list writes into them later.
     */
    private void bindNetworkViews(View view)
    {
        this.networkEdit = (EditText) view.findViewById(R.id.editNetwork);
        this.networkEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                    networkEdit.setHint(R.string.sc_network_hint);
                else
                    networkEdit.setHint("");
            }
        });
        this.passwordEdit = (EditText) view.findViewById(R.id.editPassword);
        this.passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                    passwordEdit.setHint(R.string.sc_password_hint);
                else
                    passwordEdit.setHint("");
            }
        });
        ImageButton nextButton = (ImageButton) view.findViewById(R.id.btnNext);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // An empty network name opens a notice and keeps the picker open; an empty
                // password is allowed. Otherwise the credentials are saved, which starts stage 4,
                // and the picker is closed.
                if (networkEdit.getText().toString().length() == 0) {
                    showNoNetworkDialog();
                } else {
                    saveRouterCredentials(networkEdit.getText().toString(),
                                          passwordEdit.getText().toString());
                    networkDialog.dismiss();
                    networkDialog = null;
                }
            }
        });
        ImageButton searchWifiButton = (ImageButton) view.findViewById(R.id.btnSearchWifi);
        searchWifiButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                startWifiScan();
            }
        });
        this.showPasswordButton = (ImageButton) view.findViewById(R.id.btnShowPassword);
        this.showPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Toggles by comparing the exact input type; any type other than text-password
                // switches the field back to hidden.
                if (passwordEdit.getInputType() == (InputType.TYPE_CLASS_TEXT | 
                        InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | 
                        InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    showPasswordButton.setImageResource(R.drawable.icon_eye_show_field);
                } else {
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | 
                        InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    showPasswordButton.setImageResource(R.drawable.icon_eye_hide_field);
                }
                // The filter list is replaced here, so the Wi-Fi character rule applies from the
                // first toggle on. The cursor is then put back at the end of the text.
                passwordEdit.setFilters(new InputFilter[] {wifiPasswordFilter});
                passwordEdit.setSelection(passwordEdit.getText().length());
            }
        });
    }

    /**
     * Wires the reset-password dialog. On save, the new password goes to the camera, and the
     * answer arrives later as event 22 in eventHandler.
     */
    private void bindResetPasswordViews(View view)
    {
        final EditText newPasswordEdit = (EditText) view.findViewById(R.id.edtNewPassword);
        newPasswordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                    newPasswordEdit.setHint(R.string.sc_hint_enter_new_code);
                else
                    newPasswordEdit.setHint("");
            }
        });
        final EditText confirmPasswordEdit = (EditText) view.findViewById(R.id.edtConfirmPassword);
        confirmPasswordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                    confirmPasswordEdit.setHint(R.string.sc_hint_confirm_again);
                else
                    confirmPasswordEdit.setHint("");
            }
        });
        ImageButton saveButton = (ImageButton) view.findViewById(R.id.btnSave);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                String newPassword = newPasswordEdit.getText().toString();
                String reentryPassword = confirmPasswordEdit.getText().toString();
                // Checks run in this order: both fields filled, new password different from
                // "123456", the two entries match, and it fits in 32 bytes. Only the first failing
                // check shows its toast.
                if (newPassword.length() == 0 || reentryPassword.length() == 0) {
                    DialogUtils.
                    showToast(NewSetupCameraActivity.this, NewSetupCameraActivity.this
                            .getText(R.string.tips_all_field_can_not_empty).toString());
                } else if (newPassword.equals("123456")) {
                    DialogUtils
                    .showToast(NewSetupCameraActivity.this, NewSetupCameraActivity.this
                            .getText(R.string.tips_fail_set_password).toString());
                } else if (!newPassword.equals(reentryPassword)) {
                    DialogUtils.
                    showToast(NewSetupCameraActivity.this, NewSetupCameraActivity.this
                            .getText(R.string.tips_new_passwords_do_not_match).toString());
                } else if (newPassword.getBytes().length > 32) {
                    DialogUtils.
                    showToast(NewSetupCameraActivity.this, NewSetupCameraActivity.this
                            .getText(R.string.tips_fail_set_password).toString());
                } else {
                    synchronized (NewSetupCameraActivity.this) {
                        if (camera != null) {
                            // Old password in bytes 0-31, new password in bytes 32-63.
                            byte[] data = new byte[64];
                            byte[] bufOldPwd = new byte[32];
                            byte[] bufNewPwd = new byte[32];
                            Arrays.fill(bufOldPwd, (byte) 0);
                            Arrays.fill(bufNewPwd, (byte) 0);
                            // Example: for the new password abc, bytes 0-5 hold 123456, bytes
                            // 32-34 hold abc, and every other byte stays zero.
                            byte[] bOldPwd = "123456".getBytes();
                            byte[] bNewPwd = newPassword.getBytes();
                            System.arraycopy(bOldPwd, 0, bufOldPwd, 0, bOldPwd.length);
                            System.arraycopy(bNewPwd, 0, bufNewPwd, 0, bNewPwd.length);
                            System.arraycopy(bufOldPwd, 0, data, 0, 32);
                            System.arraycopy(bufNewPwd, 0, data, 32, 32);
                            // A positive return is taken as sent. Nothing is saved yet: the
                            // password waits in pendingPassword until the camera confirms it.
                            if (camera.sendRawIOCtrl(0x15, data, 64) > 0) {
                                pendingPassword = newPassword;
                            } else {
                                DialogUtils.
                                showToast(NewSetupCameraActivity.this, NewSetupCameraActivity.this
                                        .getText(R.string.tips_fail_set_password).toString());
                            }
                        } else {
                            DialogUtils.
                            showToast(NewSetupCameraActivity.this, NewSetupCameraActivity.this
                                    .getText(R.string.tips_fail_set_password).toString());
                        }
                    }
                }
            }
        });
        final ImageButton showNewPasswordButton = (ImageButton) view.
                findViewById(R.id.btnShowNewPassword);
        showNewPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (newPasswordEdit.getInputType() == (InputType.TYPE_CLASS_TEXT | 
                        InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                    newPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | 
                        InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    showNewPasswordButton.setImageResource(R.drawable.icon_eye_show_field);
                } else {
                    newPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | 
                        InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    showNewPasswordButton.setImageResource(R.drawable.icon_eye_hide_field);
                }
                // Installs the allowed-character rule and the 15-character cap. As with the Wi-Fi
                // field, the filters apply from the first toggle on.
                newPasswordEdit.setFilters(new InputFilter[] {passwordFilter, lengthFilter});
                newPasswordEdit.setSelection(newPasswordEdit.getText().length());
            }
        });
        final ImageButton showConfirmPasswordButton = (ImageButton) view.
                findViewById(R.id.btnShowConfirmPassword);
        showConfirmPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (confirmPasswordEdit.getInputType() == (InputType.TYPE_CLASS_TEXT | 
                        InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                    confirmPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | 
                        InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    showConfirmPasswordButton.setImageResource(R.drawable.icon_eye_show_field);
                } else {
                    confirmPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | 
                        InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    showConfirmPasswordButton.setImageResource(R.drawable.icon_eye_hide_field);
                }
                // Same filters as the new password field, so both entries follow one rule.
                confirmPasswordEdit.setFilters(new InputFilter[] {passwordFilter, lengthFilter});
                confirmPasswordEdit.setSelection(confirmPasswordEdit.getText().length());
            }
        });
    }

    /**
     * Records the configured camera and leaves the wizard. The device is added to DeviceDatabase
     * with the camera's session name, did and record file name before the camera is detached and
     * stopped. P2PDev_index carries the new database id, or -1 if the camera was already gone.
     */
    private void completeSetup()
    {
        long devId = -1;
        synchronized (this) {
            if (camera != null) {
                devId = DeviceDatabase.addDevice(
                        this, camera.getSessionName(), camera.getDid(), camera.getRecordFileName2());
                camera.removeListener(this);
                camera.removeEventListener(this);
                camera.stopConnect(false);
                camera = null;
            }
        }
        Intent intent = new Intent();
        intent.putExtra("P2PDev_index", devId);
        intent.putExtra("EqualsDefaultPWD", false); 
        intent.putExtra("needReconnect", true);
        // When fromOptexFlow is set, the caller gets RESULT_OK and this activity finishes.
        // Otherwise ActivityMain starts with NEW_TASK and CLEAR_TOP, which closes activities above
        // an existing ActivityMain in its task.
        if (fromOptexFlow) {
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            intent.setClass(this, ActivityMain.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Drops the camera connection before opening the storage guide; this activity is not finished
     * here.
     */
    private void openGuideStorage()
    {
        synchronized (this) {
            if (camera != null) {
                camera.removeListener(this);
                camera.removeEventListener(this);
                camera.stopConnect(false);
                camera = null;
            }
        }
        Intent intent = new Intent();
        intent.setClass(this, AdvGuideStorageActivity.class);
        NewSetupCameraActivity.this.startActivity(intent);
    }

    /**
     * Starts a Wi-Fi scan for the picker. The receiver is registered before startScan so the
     * results broadcast is not missed. scanRunnable is also scheduled 7 s later in case no
     * broadcast arrives, and networkNames is cleared first so names do not pile up across scans.
     */
    private void startWifiScan()  {
        this.loadingDialog = new LoadingDialog(this, 100, Integer.valueOf(R.string.tips_scanning), 
                                               null);
        this.loadingDialog.setCancelable(false);
        WifiManager wifiMan = (WifiManager) this.getApplicationContext()
                              .getSystemService(Context.WIFI_SERVICE);
        this.scanReceiver = new ScanResultReceiver();
        this.registerReceiver(this.scanReceiver, 
                new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        this.networkNames.clear();
        wifiMan.startScan();
        this.uiHandler.postDelayed(this.scanRunnable, 7000);
    }

    /**
     * Cancels the 7 s fallback and runs scanRunnable at once, which keeps it to one run per scan.
     */
    private class ScanResultReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            uiHandler.removeCallbacks(scanRunnable);
            uiHandler.post(scanRunnable);
        }
    }

    /**
     * Hands the saved SSID and password to ZenreLinClient. It is called on the stage-4 worker
     * thread, and its boolean chooses between error 1 and stage 5.
     */
    private boolean isDeviceReachable()
    {
        return ZenreLinClient.sendWifiCredentials(AppSettings.getSsid(),
                                                   AppSettings.getPassword());
    }

    /**
     * Sweeps from start to end degrees over duration ms. It can be called from any thread because
     * the work runs through runOnUiThread, and any running animation is cleared first so only one
     * drives the circle.
     */
    private void animateCircle(final int start, final int end, final long duration) {
        this.runOnUiThread(new Runnable() {
            @Override public void run() {
                circleView.clearAnimation();
                circleAnimation = new AngleAnimation(circleView, start, end);
                circleAnimation.setDuration(duration);
                circleView.startAnimation(circleAnimation);
            }
        });
    }

    /**
     * Same as animateCircle, but passes only a target angle to AngleAnimation.
     */
    private void animateCircleTo(final int angle, final long duration) {
        this.runOnUiThread(new Runnable() {
            @Override public void run() {
                circleView.clearAnimation();
                circleAnimation = new AngleAnimation(circleView, angle);
                circleAnimation.setDuration(duration);
                circleView.startAnimation(circleAnimation);
            }
        });
    }

    /**
     * Stores the router credentials in AppSettings, moves the circle to 30 and queues stage 4
     * after 500 ms. Called from onCreate with the intent extras, or from the picker's next button.
     */
    private void saveRouterCredentials(String ssid, String pass) {
        AppSettings.setSsid(ssid);
        AppSettings.setPassword(pass);
        this.animateCircleTo(30, 500);
        Message msg = this.uiHandler.obtainMessage();
        msg.what = MSG_CONFIG_FAILED;
        this.uiHandler.sendMessageDelayed(msg, 500);
    }

    /**
     * Opens the home Wi-Fi picker, closing any earlier one first. Back and outside taps do not
     * close it. Its height is set after show to 19/24 of the screen height, so a height of 1920
     * gives 1520.
     */
    private void showNetworkPicker() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.activity_sc_select_wifi_network, null);
        if (this.networkDialog != null) {
            this.networkDialog.dismiss();
            this.networkDialog = null;
        }
        this.networkDialog = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.AlertDialogCustom)).setView(view).create();
        this.bindNetworkViews(view);
        this.networkDialog.setCanceledOnTouchOutside(false);
        this.networkDialog.setCancelable(false);
        // The title feature must be dropped before show, while the window content is not yet
        // installed.
        this.networkDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.networkDialog.show();
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(this.networkDialog.getWindow().getAttributes());
        params.height = (ScreenUtils.getScreenHeight(this) * 19) / 24;
        this.networkDialog.getWindow().setAttributes(params);
    }

    /**
     * Tells the user a network name is required. The OK button's colour and the centred message
     * are set after show, because AlertDialog creates those views only when shown. The OK handler
     * is empty because the button dismisses the dialog by itself.
     */
    private void showNoNetworkDialog() {
        SpannableStringBuilder spanStr = new SpannableStringBuilder();
        String resource = this.getResources().getString(R.string.sc_null_wifi);
        SpannableString notNullWifiString = new SpannableString(resource);
        ForegroundColorSpan notNullWifiStringSpan = 
                new ForegroundColorSpan(0xFF000000);
        notNullWifiString.setSpan(notNullWifiStringSpan, 0, resource.length(), 0);
        spanStr.append(notNullWifiString);
        this.dialog = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.AlertDialogCustom)).
                setMessage(notNullWifiString).setPositiveButton(R.string.btn_ok,
                    new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int id) {
                        }
                    }).create();
        this.dialog.setCanceledOnTouchOutside(false);
        this.dialog.show();
        Button okButton = this.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        int lightBlue = this.getResources().getColor(R.color.light_blue);
        if (okButton != null) {
            okButton.setTextColor(lightBlue);
            okButton.invalidate();
        }
        TextView message = (TextView) this.dialog.findViewById(android.R.id.message);
        message.setGravity(Gravity.CENTER);
    }

    /**
     * Shows the scan results as a list over the picker, with the adapter built on networkNames
     * itself. Picking a network that differs from the typed one copies it into networkEdit and
     * clears passwordEdit. Picking the same one keeps the typed password.
     */
    private void showNetworkList() {
        LinearLayout linearLayout = new LinearLayout(
                new ContextThemeWrapper(this, R.style.CustomListView));
        linearLayout.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, 
                ActionBar.LayoutParams.WRAP_CONTENT));
        ListView listView = new ListView(this);
        listView.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, 
                ActionBar.LayoutParams.WRAP_CONTENT));
        listView.setBackgroundColor(Color.WHITE);
        listView.setDivider(new ColorDrawable(getResources().
                getColor(R.color.black)));
        listView.setDividerHeight(2);
        listView.setFadingEdgeLength(1);
        ArrayAdapter<String> networkAdapter = new ArrayAdapter<String>(this, 
                android.R.layout.simple_list_item_1, this.networkNames) {
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView text1 = (TextView) view.findViewById(android.R.id.text1);
                text1.setTextColor(Color.BLACK);
                return view;
            }
        };
        listView.setAdapter(networkAdapter);
        linearLayout.addView(listView);
        this.dialog = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.ListDialogCustom)).setView(linearLayout).
                setNegativeButton(R.string.btn_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).create();
        this.dialog.setCanceledOnTouchOutside(false);
        this.dialog.show();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String network = networkNames.get(position);
                if (!network.equals(networkEdit.getText().toString())) {
                    networkEdit.setText(network);
                    passwordEdit.setText("");
                }
                // dialog here is the activity field, which holds this list dialog unless another
                // dialog has replaced it.
                dialog.dismiss();
            }
        });
    }

    /**
     * Entry point when no router extras were given: the circle starts at 5 degrees and stage 3
     * opens the picker.
     */
    private void startSetup() {
        this.circleView.setAngle(5.0f);
        Message msg = this.uiHandler.obtainMessage();
        msg.what = 3;
        this.uiHandler.sendMessage(msg);
    }

    /**
     * Marks success for the retry timer, then shows the next button and the success text. The view
     * changes go through runOnUiThread.
     */
    public void onSetupSucceeded() {
        this.setupSucceeded = true;
        runOnUiThread(new Runnable() {
            @Override public void run() {
                NewSetupCameraActivity.this.nextButton.setVisibility(View.VISIBLE);
                NewSetupCameraActivity.this.destText.setText(R.string.sc_setup_success);
                NewSetupCameraActivity.this.waitText.setVisibility(View.INVISIBLE);
            }
        });
    }
    
    /**
     * Ends the wizard with errorCode: 1 for failed credential delivery, 2 for a DeviceWaiter
     * failure, 3 for the connection timeout and 4 for a cancel event. It can be called from the
     * stage-4 worker thread, so the camera teardown is locked and navigation runs on the UI
     * thread. With fromOptexFlow the caller gets RESULT_CANCELED and the code; otherwise
     * SetupCameraFailActivity opens.
     */
    public void onSetupFailed(final int errorCode) {
        synchronized(this) {
            if (camera != null) {
                camera.removeListener(this);
                camera.removeEventListener(this);
                camera.stopConnect(false);
                camera = null;
            }
        }
        runOnUiThread(new Runnable() {
            @Override public void run() {
                Intent intent = new Intent();
                intent.putExtra("errorCode", errorCode);
                if (fromOptexFlow) {
                    setResult(Activity.RESULT_CANCELED, intent);
                    finish();
                } else {
                    intent.setClass(NewSetupCameraActivity.this, SetupCameraFailActivity.class);
                    NewSetupCameraActivity.this.startActivity(intent);
                }
            }
        });
    }

    /**
     * Opens the password change dialog, replacing any dialog held in the shared field; back and
     * outside taps do not close it. Its height is 2/3 of the screen height and its width 0.715 of
     * that, so a height of 1920 gives 1280 by 915.
     */
    public void showResetPasswordDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_sc_resetpwd, null);
        if (this.dialog != null) {
            this.dialog.dismiss();
            this.dialog = null;
        }
        this.dialog = new AlertDialog.Builder(this,
                android.R.style.Theme_DeviceDefault_DialogWhenLarge).setView(view).create();
        this.bindResetPasswordViews(view);
        this.dialog.setCanceledOnTouchOutside(false);
        this.dialog.setCancelable(false);
        this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.dialog.show();
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(this.dialog.getWindow().getAttributes());
        params.height = (ScreenUtils.getScreenHeight(this) * 2) / 3;
        params.width = (int) (params.height * 0.715);
        this.dialog.getWindow().setAttributes(params);
    }

    /**
     * Forwards a tile event to eventHandler with type as the message code, channel in arg1 and
     * state in arg2. The type is matched against the same codes as data commands.
     */
    @Override public void onTileReady(int type, Object id, int channel, int state) {
        Message msg = this.eventHandler.obtainMessage();
        msg.what = type;
        msg.arg1 = channel;
        msg.arg2 = state;
        msg.obj = id;
        this.eventHandler.sendMessage(msg);
    }

    /**
     * Tile failures are not acted on; a stalled connection ends through the retry timer or a
     * cancel event.
     */
    @Override public void onTileFailed(int type, Object id, int channel, int state) {
    }

    /**
     * Forwards a device command to eventHandler with cmd as the message code. The payload, when
     * present, travels in a Bundle under the key data, which is where eventHandler reads it.
     */
    @Override public void onDataReceived(int cmd, Object id, byte[] data) {
        Message msg = this.eventHandler.obtainMessage();
        msg.what = cmd;
        msg.obj = id;
        if (data != null) {
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", data);
            msg.setData(bundle);
        }
        this.eventHandler.sendMessage(msg);
    }

    @Override public void onBitmapLoaded(Bitmap bitmap, Object tag) {
    }
}
