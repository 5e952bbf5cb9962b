/*
 * Runs an Android setup wizard that adds a camera to the app. It finds the camera's soft AP, joins
 * the phone to it and opens a P2P session. It then sets the camera's name, security code and time
 * zone and passes it the home router's Wi-Fi. Finally it stores the camera in the device database
 * and returns a result. Fragment pages report user choices through handleAction, whose bundle
 * codes pick the next page. onActivityResult resumes the flow after the Wi-Fi or location
 * settings, the QR scanner or the helper activities. Network changes reach SsidReceiver, which
 * posts codes to WizardHandler; camera replies pass through onDataReceived to IoCtrlHandler, where
 * each reply triggers the next request. optexFlow, read once at construction, picks between two
 * variants of many steps, and static fields hold the soft AP scan, the camera's router list, the
 * matched router and the device prefix.
 */
package com.velvalia.wizard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import camera.protocol.ByteUtils;
import camera.protocol.MessageDialog;
import app.device.TileLoadListener;
import app.device.DataListener;
import app.device.WifiHelper;
import app.device.P2PDevice;
import app.device.CameraRegistry;
import app.device.DeviceSettings;
import app.device.DeviceDatabase;
import app.camera.video.AccountSession;
import app.cloudauth.DialogHelper;
import app.cloudauth.CloudWebController;
import app.ui.ButtonTextProvider;
import lib.timer.core.CountDownTimer2;
import com.lorsatec.view.SingleChoiceAdapter;
import com.zenrelin.AppSettings;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.p2p.pppp_api.SearchDID;
import com.p2p.pppp_api.SearchLAN_Result;
import com.velvalia.app02hd.ActivityMain;
import com.velvalia.app02hd.ActivitySetting;
import com.velvalia.app02hd.ActivityTimeZone;
import com.velvalia.app02hd.MainApplication;
import com.zenrelin.wizard.NewSetupCameraActivity;

import jp.co.optex.optexvision.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class FragmentActivityWizard extends FragmentActivity implements
        WizardActionListener,
        TileLoadListener,
        DataListener {
    private final static String TAG = "Wizard";
    /**
     * SSID of the camera's soft AP. setDeviceId derives it from the DID, or action 4 takes it from
     * a scan entry. It is static, so the receiver and every instance read the same value.
     */
    private static String deviceSsid;
    /**
     * Soft AP scan from the last connectSoftAp call, replaced as a whole on each scan; action 4
     * indexes into it.
     */
    private static List<ScanResult> scanResults = new ArrayList<>();
    /**
     * Router list reported by the camera; IoCtrlHandler case 28 clears and refills it.
     */
    private static ArrayList<MessageDialog> wifiApList = new ArrayList<>();
    /**
     * Entry of wifiApList whose SSID equals routerSsid, chosen in case 28 under optexFlow; the
     * password reply sends Wi-Fi only when this is set.
     */
    public static MessageDialog matchedWifiAp;
    public static boolean isSupportedDevice() {
        String ssid = getCurrentSsid();

        // A device counts as supported when the phone is on a camera soft AP named with the HD-,
        // ZenreLin- or RVDP- prefix.
        if (ssid.startsWith("HD-") ||
                ssid.startsWith("ZenreLin-") ||
                ssid.startsWith("RVDP-")) {
            return true;
        }
        return false;
    }

    public static String getCurrentSsid() {
        return WifiHelper.getInstance(MainApplication.getInstance().getApplicationContext()).getCurrentSsid();
    }

    public static String getWifiPassword(String ssid) {
        // Returns what WifiHelper.getCapabilities reports for the SSID; onActivityResult stores it
        // as routerSecurity.
        return WifiHelper.getInstance(MainApplication.getInstance()).getCapabilities(ssid);
    }

    public static int getWifiSignalLevel(int numLevels) {
        // Maps the current connection's RSSI onto numLevels steps; onActivityResult asks for 100
        // and appends a percent sign.
        return WifiManager.calculateSignalLevel(WifiHelper.getInstance(MainApplication.getInstance()).getWifiManager().getConnectionInfo().getRssi(), numLevels);
    }
    /**
     * A device's Wi-Fi status reads "ssid,level": the level after the last comma, 0 when it is
     * missing or not a number.
     */
    public static int parseSignalLevel(String wifiStatus) {
        try {
            // Example: "Home,Net,60" gives 60, while "Home" parses the whole text, fails and gives
            // 0.
            return Integer.parseInt(wifiStatus.substring(wifiStatus.lastIndexOf(',') + 1).trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** The SSID before the last comma of a device's Wi-Fi status, or the whole text without one. */
    public static String parseSsid(String wifiStatus) {
        int comma = wifiStatus.lastIndexOf(',');
        // Example: "Home,Net,60" gives "Home,Net", since only the last comma splits.
        return comma < 0 ? wifiStatus : wifiStatus.substring(0, comma);
    }

    public static String getDefaultPassword() {
        // The same literal is written out again in connectWithDefaultPassword, sendWifiToDevice
        // and saveDeviceAndFinish.
        return "123456";
    }

    public static int getScanSignalLevel(String ssid) {
        // Starting at Integer.MIN_VALUE makes an SSID absent from the scan map to the lowest
        // level.
        int level = Integer.MIN_VALUE;
        for (ScanResult scan: WifiHelper.getInstance(MainApplication.getInstance()).getWifiManager().getScanResults()) {
            // Scan entries may carry the SSID with or without surrounding quotes, so both forms
            // match; the first hit wins.
            if (scan.SSID.equals(ssid) || scan.SSID.equals("\"" + ssid + "\"")) {
                level = scan.level;
                break;
            }
        }
        return WifiManager.calculateSignalLevel(level, 100);
    }

    public static List<ScanResult> getScanResults2() {
        return scanResults;
    }
    public static String getDeviceSsid() {
        return deviceSsid;
    }
    public static ArrayList<MessageDialog> getWifiApList() {
        return wifiApList;
    }
    /**
     * Package-private reader of deviceSsid, used by the receiver and by action 4.
     */
    static String getDeviceSsidField() {
        return deviceSsid;
    }

    /**
     * Replays P2P callbacks from onTileReady and onDataReceived as messages; built in onCreate on
     * the main thread.
     */
    private Handler ioCtrlHandler;
    private Context context;
    /**
     * Session opened by startDeviceConnection; null until a camera connection starts, and checked
     * before each send.
     */
    private P2PDevice deviceConnection;
    private WifiHelper wifiHelper;
    private FragmentManager fragmentManager;
    /**
     * Shared by every page method, each of which begins a fresh transaction before replace and
     * commit.
     */
    private FragmentTransaction fragmentTransaction;
    private SetWifiFragment wifiSettingsFragment;
    private VerifySuccessFragment verifySuccessFragment;
    private FoundDeviceFragment foundDevicesFragment;
    private ChangeNameFragment changeNameFragment;
    private FieldInputFragment fieldInputFragment;
    private ChangeSecurityFragment securityCodeFragment;
    private TurnOnDeviceFragment turnOnTipsFragment;
    private WizardWifiPreviewFragment wifiPreviewFragment;
    private RouterTipsFragment routerTipsFragment;
    private QrScanFragment scanQrFragment;
    private SelectRouterFragment selectRouterFragment;
    private SearchingDeviceFragment searchDevicesFragment;
    private NoDeviceFragment devicesNotFoundFragment;
    private WizardFirstGuideFragment addSensorDevicesFragment;
    private WizardAddDeviceFragment addDevicesFragment;
    private IntentFilter wifiFilter;
    private RelativeLayout debugLayout;
    private TextView debugText;
    private TextView countdownText;
    private ImageView progressImage;
    /**
     * Taken from progressImage in onCreate; the show and hide helpers act only when it is
     * non-null.
     */
    private AnimationDrawable progressAnimation = null;
    /**
     * The turn-on-Wi-Fi progress dialog or null; WizardHandler codes 1001 and 1002 dismiss it.
     */
    private ProgressDialog progressDialog = null;
    private Handler wizardHandler;
    /**
     * The one countdown clearCountdown can cancel: the soft AP search wait or the 60 s connect
     * wait. The watchdog in action 5 is not stored here.
     */
    private CountDownTimer2 countDownTimer;
    private AlertDialog timeZoneDialog;
    private SingleChoiceAdapter timeZoneAdapter;
    private AlertDialog verifyDialog;
    /**
     * Index into DeviceSettings.TIME_ZONES. It is filled from the camera's time zone reply (case
     * 57) and changed in the time zone dialog.
     */
    private int timeZoneIndex;
    private boolean daylightSaving;
    /**
     * First entry of the last LAN search; its DID drives the connection.
     */
    private SearchLAN_Result lanResult;
    private LinkedList<SearchLAN_Result> lanResults;

    private String modelName;
    private String deviceId;
    private String deviceName;
    private String devicePassword;
    private String newSecurityCode;
    /**
     * Home router details: SSID, strength and security come from the connection after Wi-Fi
     * settings, and the password comes from the pages. A null routerPassword means no Wi-Fi is
     * sent to the camera.
     */
    private String routerSsid;
    private String routerStrength;
    private String routerSecurity;
    private String routerPassword;

    /**
     * Read once when the activity is constructed, so a later change to ActivityMain.sLiveMode
     * doesn't affect a running wizard.
     */
    private final boolean optexFlow = ActivityMain.sLiveMode;
    /**
     * True when the router page is reached after the turn-on-Wi-Fi dialog. It is passed to
     * RouterTipsFragment and decides whether action 32 may update addExistDevice.
     */
    private boolean newOrExistDialog = true;
    private boolean waitingForWifi = false;
    /**
     * Set when the user registers a camera that is already set up. It routes ID entry to the
     * security code page and sends verification straight to success.
     */
    private boolean addExistDevice = false;
    /**
     * passwordSet and wifiSet are set by the password and Wi-Fi replies; saveDeviceAndFinish and
     * the action 5 watchdog read them.
     */
    private boolean passwordSet = false;
    private boolean wifiSet = false;
    /**
     * Cleared only by the ZenreLin path; onDestroy restores the saved network while it stays true.
     */
    private boolean needReconnect = true;
    public boolean checkedFlag = false;
    /**
     * -1 means no network saved. checkWifiState fills it once, and restoreNetworkStatus clears it
     * only after a successful restore.
     */
    private int savedNetworkId = -1;
    private SsidReceiver ssidReceiver;

    /**
     * Undoes showSearchProgress: clears the dim background and hides the label and spinner.
     */
    private void hideSearchProgress() {
        if (progressAnimation != null) {
            debugLayout.setBackgroundColor(0);
            progressAnimation.stop();
            debugText.setVisibility(View.INVISIBLE);
            progressImage.setVisibility(View.INVISIBLE);
        }
    }

    private void showSearchProgress() {
        if (progressAnimation != null) {
            debugText.setText(getString(R.string.setting_wizard_searching_for_camera));
            // Semi-transparent black overlay behind the searching label; hideSearchProgress resets
            // it to 0, fully transparent.
            debugLayout.setBackgroundColor(0xc0000000);
            progressAnimation.start();
            debugText.setVisibility(View.VISIBLE);
            progressImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing when no countdown is stored, so any step may call it. Cancelling keeps a
     * pending onFinish from sending message 6 after the flow has moved on.
     */
    private void clearCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
            if (countdownText != null) {
                countdownText.setText("");
            }
        }
    }

    /**
     * The receiver acts only on network state and supplicant state changes; the other two actions
     * are delivered but ignored.
     */
    private void createWifiIntentFilter() {
        wifiFilter = new IntentFilter();
        wifiFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        wifiFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        wifiFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        wifiFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
    }

    /**
     * Watches the phone join the camera's soft AP after action 4. registerSsidReceiver installs
     * it, and it removes itself once the join succeeds.
     */
    private class SsidReceiver extends BroadcastReceiver {
        /**
         * Guards against repeated CONNECTED broadcasts that arrive before the receiver is removed,
         * so the next step starts once per receiver instance.
         */
        boolean connected = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                Parcelable parcelableExtra = intent
                        .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (parcelableExtra != null) {
                    NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                    NetworkInfo.State state = networkInfo.getState();
                    boolean isConnected = state == NetworkInfo.State.CONNECTED;

                    if (isConnected) {
                        String ssid = wifiHelper.getCurrentSsid();
                        // Joined some other network: the receiver reconnects to the camera SSID
                        // with the soft-AP password and waits for the next broadcast instead of
                        // going on.
                        if (!ssid.equals(FragmentActivityWizard.getDeviceSsidField())) {
                            String ip = wifiHelper.getIpString();
                            Log.w(TAG, ssid + " Connect failure ip:" + ip);
                            connectWifiNetwork(FragmentActivityWizard.getDeviceSsidField(), "12345678");
                            return;
                        }
                        if (!connected) {
                            connected = true;
                            // Under optexFlow an HD- soft AP leads to a P2P connect with the
                            // default password (1007), and other prefixes go straight to the name
                            // page. The other flow starts a LAN search for the DID (1003); both
                            // messages are delayed 3 s.
                            if (optexFlow) {
                                if (!ssid.startsWith("HD-")) {
                                    showChangeDeviceName();
                                } else {
                                    wizardHandler.sendEmptyMessageDelayed(1007, 3000);
                                }
                            } else {
                                wizardHandler.sendEmptyMessageDelayed(1003, 3000);
                            }
                            // Removed after the first successful join, so later network changes
                            // don't restart the flow.
                            unregisterSsidReceiver();
                        }
                        String ip = wifiHelper.getDhcpAddress();
                        Log.i("Wizard", ssid + " CONNECTED ip:" + ip);
                    }
                }
            }
            // Supplicant changes update the on-screen status label and the log.
            if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
                WifiInfo info = wifiHelper.getConnectionInfo();
                SupplicantState s = info.getSupplicantState();
                String supplicantState = "unkown";
                if (s == SupplicantState.ASSOCIATED) {
                    supplicantState = "正在連結(ASSOCIATED)...";
                } else if (s.toString().equals("AUTHENTICATING")) {
                    supplicantState = "正在驗證(AUTHENTICATING)";
                } else if (s == SupplicantState.ASSOCIATING) {
                    supplicantState = "正在連接(ASSOCIATING)...";
                } else if (s == SupplicantState.COMPLETED) {
                    supplicantState = "正在獲取IP位址...";
                } else if (s == SupplicantState.DISCONNECTED) {
                    supplicantState = "已斷開(DISCONNECTED)";
                } else if (s == SupplicantState.DORMANT) {
                    supplicantState = "暫停活動";
                } else if (s == SupplicantState.FOUR_WAY_HANDSHAKE) {
                    supplicantState = "正在連接(FOUR_WAY_HANDSHAKE)...";
                } else if (s == SupplicantState.GROUP_HANDSHAKE) {
                    supplicantState = "正在連接(GROUP_HANDSHAKE)...";
                } else if (s == SupplicantState.INACTIVE) {
                    supplicantState = "已斷開(INACTIVE)";
                } else if (s == SupplicantState.INVALID) {
                    supplicantState = "無效(INVALID)";
                } else if (s == SupplicantState.SCANNING) {
                    supplicantState = "正在掃描(SCANNING)...";
                } else if (s == SupplicantState.UNINITIALIZED) {
                    supplicantState = "未初始化(UNINITIALIZED)";
                }

                debugText.setText(supplicantState);

                Log.v("Wizard", "SUPPLICANT_STATE_CHANGED_ACTION:" + info.getSSID() + ", state:" + supplicantState);

                if (intent.hasExtra("supplicantError")) {
                    // The extra reads -1 when absent; only ERROR_AUTHENTICATING is acted on.
                    int supl_error = intent.getIntExtra("supplicantError", -1);
                    if (supl_error == WifiManager.ERROR_AUTHENTICATING) {
                        Log.e(TAG, "***** SSID_ConncetReceiver, ERROR_AUTHENTICATING *****");
                        wizardHandler.sendEmptyMessage(1005);
                    }
                }
            }
        }
    }

    /**
     * Replaces the field with a new receiver, so its connected flag starts false; it needs
     * wifiFilter from onCreate.
     */
    private void registerSsidReceiver() {
        ssidReceiver = new SsidReceiver();
        context.registerReceiver(ssidReceiver, wifiFilter);
    }

    /**
     * Any exception from unregisterReceiver is logged, not thrown, so onDestroy and the handler
     * can call this whatever state the receiver is in. The field is nulled only after a successful
     * unregister.
     */
    private void unregisterSsidReceiver() {
        debugText.setText("");
        if (ssidReceiver != null) {
            try {
                context.unregisterReceiver(ssidReceiver);
                ssidReceiver = null;
            } catch (IllegalStateException e) {
                Log.e(TAG, "unRegisterSsidReceiver IllegalStateException:" + e.toString());
            } catch (Exception e) {
                Log.e(TAG, "unRegisterSsidReceiver Exception:" + e.toString());
            }
        }
    }

    /**
     * Returns WifiHelper.connect's result; the callers here ignore it and rely on the receiver
     * instead.
     */
    private int connectWifiNetwork(String ssid, String password) {
        return wifiHelper.connect(ssid, password);
    }

    /**
     * Returns true only when the saved network was re-enabled; on failure the id is kept so a
     * later call can try again.
     */
    private boolean restoreNetworkStatus() {
        boolean success = false;

        if (savedNetworkId != -1) {
            // Passing true disables the other configured networks, so the phone moves back to the
            // saved one.
            success = wifiHelper.getWifiManager().enableNetwork(savedNetworkId, true);
            Log.i(TAG, "restoreNetworkStatus, Network Id:" + savedNetworkId + " success:" + success);
            if (success) {
                savedNetworkId = -1;
            }
        }
        return success;
    }

    /**
     * Asks WifiHelper for a configured network id, given the three camera prefixes; -1 is treated
     * as none found.
     */
    private int findDeviceNetworkId() {
        return wifiHelper.getNetworkIdExcluding("HD-", "ZenreLin-", "RVDP-");
    }

    /**
     * True when either the GPS or the network provider is off, or when the query throws; both must
     * be on to skip the location prompt.
     */
    private boolean isLocationDisabled() {
        LocationManager locationManager;
        boolean gps_enabled = false;
        boolean network_enabled;

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            ex.printStackTrace();
            network_enabled = false;
        }

        if (!gps_enabled || !network_enabled) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs wizard steps on the main thread, since onCreate builds it there without a looper
     * argument. The codes come from the receiver, the timers and worker threads.
     */
    @SuppressLint("HandlerLeak")
    private class WizardHandler extends Handler {

        WizardHandler(FragmentActivityWizard wizard) {
            new WeakReference<>(wizard);
        }

        /**
         * Receives the LAN search started by code 1003 and turns its first result into a P2P
         * connection or a hand-off to NewSetupCameraActivity.
         */
        final SearchDID.searchLANCallback lanSearchCallback = new SearchDID.searchLANCallback() {
            // Posts to the UI thread because the search reports from a worker. The dialog's only
            // button cancels and finishes the activity.
            private void showSearchError(int id) {
                FragmentActivityWizard.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(FragmentActivityWizard.this, AlertDialog.THEME_HOLO_LIGHT);

                        builder.setTitle(getText(R.string.tips))
                                .setMessage(getText(id))
                                .setPositiveButton(ButtonTextProvider.getButtonText(getText(R.string.btn_ok)), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        FragmentActivityWizard.this.setResult(Activity.RESULT_CANCELED);
                                        FragmentActivityWizard.this.finish();
                                    }
                                })
                                .show();
                    }
                });
            }

            @Override
            public void onFetchDeviceListCompleted(LinkedList<SearchLAN_Result> result) {
                FragmentActivityWizard.this.lanResults = result;
                Log.d(TAG, "On search Lan callback, list length:" + result.size());

                wizardHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        boolean filtered = false;
                        boolean started = false;
                        if (lanResults.size() < 1) {
                            showSearchError(R.string.tips_setting_wizard_cancel_by_no_match_device);
                            Log.w(TAG, "Handler, SEARCH_DID not found result size:" + lanResults.size());
                            return;
                        }
                        // Only the first camera found is used. Its DID also sets devicePrefix,
                        // deviceName and deviceSsid through setDeviceId.
                        lanResult = lanResults.get(0);
                        FragmentActivityWizard.this.setDeviceId(lanResult.getDevId());
                        modelName = lanResult.getModelName();
                        Log.d(TAG, "DID =" + deviceId + " model=" + lanResult.getModelName() + " devs count=" + CameraRegistry.getCount());

                        // A DID already in CameraRegistry is refused. With no cameras registered
                        // at all, P2PDevice state is reset before connecting.
                        if (CameraRegistry.getCount() > 0) {
                            if (CameraRegistry.getInstance().containsName(deviceId)) {
                                showSearchError(R.string.tips_same_did);
                                filtered = true;
                            }
                        } else {
                            P2PDevice.resetAll();
                        }
                        if (!filtered) {
                            // devicePrefix here is the one setDeviceId just chose when the DID
                            // matched; an RVDP- prefix starts neither path, and started stays
                            // false.
                            if (isHdDevice()) {
                                started = FragmentActivityWizard.this.connectWithDefaultPassword(FragmentActivityWizard.this.deviceId);
                            } else if (isZenreLinDevice()) {
                                // The ZenreLin path hands setup to NewSetupCameraActivity under
                                // request code 2. Clearing needReconnect stops onDestroy from
                                // switching back to the saved network.
                                needReconnect = false;
                                CloudWebController web = AppSettings.getCloudServer(FragmentActivityWizard.this);
                                web.setDeviceName(deviceName);
                                web.setDeviceId(deviceId);
                                web.setPassword(getString(R.string.device_default_security_psw));
                                Intent intent = new Intent();
                                intent.putExtra("OPTEX_FLOW", optexFlow);
                                intent.setClass(FragmentActivityWizard.this, NewSetupCameraActivity.class);
                                startActivityForResult(intent, 2);
                            }
                        }
                        Log.d(TAG, "Handler, DID =" + deviceId
                                + " size:" + lanResults.size()
                                + " started?" + started);
                    }
                });
            }
        };

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                // Sent 5 s after the Wi-Fi enable wait: it closes the progress dialog and rescans
                // soft APs for the current prefix.
                case 1001:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    connectSoftAp(FragmentActivityWizard.devicePrefix);
                    break;
                // Only closes the progress dialog.
                case 1002:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    break;
                // Sent by the receiver 3 s after joining the soft AP outside optexFlow. The LAN
                // search runs on its own thread and reports to lanSearchCallback.
                case 1003:
                    Log.d(TAG, "wizardHandler, device connected start search DID");
                    Runnable task = new Runnable() {
                        public void run() {
                            SearchDID.geInstance().searchLAN(20, 100, lanSearchCallback);
                        }
                    };
                    new Thread(task).start();
                    break;
                // Sent when a search or connect countdown expires. The receiver is removed;
                // optexFlow then shows the timeout failure, and the other flow shows the not-found
                // page.
                case 6:
                    unregisterSsidReceiver();
                    if (optexFlow) {
                        FragmentActivityWizard.this.postVerifyFailure(5005);
                    } else {
                        FragmentActivityWizard.this.showDevicesNotFound();
                    }
                    break;
                // From action 7: rescans soft APs for the current prefix.
                case 1006:
                    connectSoftAp(FragmentActivityWizard.devicePrefix);
                    break;
                // From the receiver under optexFlow for HD- soft APs: opens the P2P session with
                // the default password.
                case 1007:
                    connectWithDefaultPassword(FragmentActivityWizard.this.deviceId);
                    break;
            }
        }
    }

    /**
     * Ignores null, or a DID that P2PDevice.matchDid rejects, and leaves every field unchanged.
     * For a valid DID it stores the normalized form and derives the prefix, device name and
     * soft-AP SSID from it.
     */
    public void setDeviceId(String did) {
        if (did != null && P2PDevice.matchDid(did) != null) {
            this.deviceId = P2PDevice.normalizeDid(did);

            if (AccountSession.isRvdpDevice(deviceId)) {
                devicePrefix = "RVDP-";
            } else {
                devicePrefix = "HD-";
            }
            // Takes the second dash-separated part, so the normalized DID needs a dash. Example:
            // "ABCD-123456-XYZ" with the HD- prefix gives "HD-123456", which is also the SSID the
            // wizard joins later.
            deviceName = devicePrefix + deviceId.split("-")[1];
            deviceSsid = deviceName;
            Log.i(TAG, "setDeviceID, mDeviceID=" + deviceId + " mDeviceSSID=" + deviceSsid
                    + " mDeviceName=" + deviceName);
        }
    }

    /**
     * Request code 1; onActivityResult reads the new connection's SSID on return.
     */
    private void openWifiSettings() {
        startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 1);
    }

    /**
     * Sets up the shared P2PDevice for the DID before connecting. reset clears its earlier state,
     * and both listeners are registered before connect, so the first replies reach this activity.
     * Returns connect's result.
     */
    private boolean startDeviceConnection(String wizardDID, String passwd, String devName) {
        debugText.setText("Start connect to " + devName + " DID:" + wizardDID);
        deviceConnection = P2PDevice.getInstance(context, wizardDID);
        deviceConnection.setDeviceId(wizardDID);
        deviceConnection.setPassword(passwd);
        deviceConnection.setName(devName);
        deviceConnection.reset();
        deviceConnection.registerIoCtrlListener(this);
        deviceConnection.registerDataListener(this);
        CameraRegistry.setFlag(true);
        return deviceConnection.connect(0);
    }

    /**
     * A DID already registered ends in failure -6006 instead. Otherwise the session is closed, the
     * camera saved and the success page shown with devName, which may be null.
     */
    private void showVerifySuccess(String devName) {
        if (CameraRegistry.getInstance().containsName(deviceId)) {
            postVerifyFailure(-6006);
            return;
        }
        // With false, saveDeviceAndFinish saves the camera and sets the result without finishing,
        // so the success page can still appear. Outside optexFlow it saves only once the password
        // and Wi-Fi conditions hold.
        if (deviceConnection != null) {
            deviceConnection.unregisterListener(this);
            deviceConnection.disconnect(false);
        }
        saveDeviceAndFinish(false);
        Fragment fragment = verifySuccessFragment;
        if (fragment == null || !fragment.isAdded()) {
            try {
                Bundle bundle = new Bundle();

                bundle.putString("camName", devName);
                verifySuccessFragment = new VerifySuccessFragment();
                verifySuccessFragment.setArguments(bundle);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.main_container, verifySuccessFragment, "verifySuccess");
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lets callers on any thread show the failure dialog; the dialog itself is built on the UI
     * thread.
     */
    private void postVerifyFailure(final int error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showVerifyFailure(error);
            }
        });
    }

    /**
     * Shows a full-screen failure page that can't be cancelled. Its Next button either reopens an
     * input page for an existing camera or finishes the activity. A null dialog from DialogHelper
     * shows nothing.
     */
    private void showVerifyFailure(int error_id) {
        String subject = "";
        String message = "";
        AlertDialog dialog = DialogHelper.showFullscreenDialog(this, R.layout.settings_wizard_verify_fail);
        final int error = error_id;

        if (dialog == null) {
            return;
        }
        dialog.setCancelable(false);
        TextView textView = (TextView) dialog.findViewById(R.id.wizardSubject);
        TextView wizardHeading = (TextView) dialog.findViewById(R.id.wizardHeading);
        TextView wizardMessage = (TextView) dialog.findViewById(R.id.wizardMessage);

        // 5003 is a wrong DID and 5004 a wrong password. 5005 and -6007 are a timeout with connect
        // failure, 5006 a timeout with session closed and -6006 a duplicate DID. Any other code
        // leaves subject and message empty.
        switch (error) {
            case 5003:
                subject = getString(R.string.tips_wizard_wrong_did);
                break;
            case -6006:
                subject = getString(R.string.tips_same_did);
                break;
            case -6007:
            case 5005:
                subject = getString(R.string.tips_wizard_timeout);
                message = getString(R.string.tips_wizard_connect_fail);
                break;
            case 5004:
                subject = getString(R.string.tips_wizard_wrong_password);
                break;
            case 5006:
                subject = getString(R.string.tips_wizard_timeout);
                message = getString(R.string.tips_wizard_session_close);
                break;
        }

        if (textView != null) {
            textView.setText(subject);
        }
        if (wizardHeading != null) {
            // Appends the camera name to the heading text from the layout.
            wizardHeading.setText(wizardHeading.getText().toString() + " " + deviceName);
        }
        if (wizardMessage != null) {
            wizardMessage.setText(message);
        }

        TextView actionBarNext = (TextView) dialog.findViewById(R.id.wizardBtnNext);
        if (actionBarNext != null) {
            actionBarNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // For an existing camera, a wrong password reopens the security code page and
                    // a wrong DID reopens the ID page with the current DID. Every other case
                    // finishes.
                    switch (error) {
                        case 5004:
                            if (addExistDevice) {
                                showFieldInput("security_code", null);
                                return;
                            }
                            break;
                        case 5003:
                            if (addExistDevice) {
                                showFieldInput("device_id", deviceId);
                                return;
                            }
                    }
                    finish();
                }
            });
        }
    }

    /**
     * Same pattern as the other page methods: nothing happens while the last instance is still
     * added, otherwise the container is replaced. An IllegalStateException, which commit throws
     * after the state is saved, leaves the current page in place.
     */
    private void showAddDevices() {
        Fragment fragment = addDevicesFragment;
        if (fragment == null || !fragment.isAdded()) {
            try {
                addDevicesFragment = new WizardAddDeviceFragment();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.main_container, addDevicesFragment, "addDevices");
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {

            }
        }
    }

    private void showAddSensorDevices() {
        Fragment fragment = addSensorDevicesFragment;
        if (fragment == null || !fragment.isAdded()) {
            try {
                addSensorDevicesFragment = new WizardFirstGuideFragment();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.main_container, addSensorDevicesFragment, "addSensorDevices");
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {

            }
        }
    }

    /**
     * Uses the stored router SSID and newOrExistDialog, and always passes false for the
     * existing-device flag.
     */
    private void showSelectRouterTips() {
        showSelectRouterTips(routerSsid, newOrExistDialog, false);
    }

    /**
     * The arguments tell the page the router and which flow led here; action 31 calls this with
     * flags from the page's own bundle.
     */
    private void showSelectRouterTips(String ssid, boolean isNewDevice, boolean isExistingDevice) {
        Fragment fragment = routerTipsFragment;
        if (fragment == null || !fragment.isAdded()) {
            try {
                Bundle bundle = new Bundle();
                bundle.putString("router_ssid", ssid);
                bundle.putBoolean("new_or_exist_dialog", isNewDevice);
                bundle.putBoolean("setup_exist_device",isExistingDevice);
                routerTipsFragment = new RouterTipsFragment();
                routerTipsFragment.setArguments(bundle);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.main_container, routerTipsFragment, "selectRouterTips");
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {

            }
        }
    }

    /**
     * Stores the default as devicePassword, so saveDeviceAndFinish falls back to it when no new
     * code is set; deviceName comes from the earlier setDeviceId.
     */
    private boolean connectWithDefaultPassword(String did) {
        deviceId = did;
        devicePassword = "123456";
        return startDeviceConnection(did, "123456", deviceName);
    }

    /**
     * Replaces any open progress dialog with its own, then turns Wi-Fi on from a worker thread.
     */
    private void showTurnOnWifiProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = ProgressDialog.show(this, getString(R.string.tips_turn_on_wifi),
                getString(R.string.tips_wait_turn_on_wifi));

        Runnable task = new Runnable() {
            public void run() {
                // Polls every 100 ms while the state isn't ENABLED, at most 100 times, about 10 s;
                // an interrupt ends the wait. Either way message 1001 follows 5 s later.
                int timeout = 100;
                WifiManager mng = wifiHelper.getWifiManager();
                mng.setWifiEnabled(true);

                while(mng.getWifiState() != WifiManager.WIFI_STATE_ENABLED && timeout > 0) {
                    try {
                        Thread.currentThread().sleep(100);
                    } catch (InterruptedException e) {
                        timeout = 0;
                    }
                    if (timeout-- < 0) {
                        wizardHandler.sendEmptyMessage(1002);
                    }
                }
                wizardHandler.sendEmptyMessageDelayed(1001, 5000);
            }
        };
        new Thread(task).start();
    }

    /**
     * Both callers pass deviceSsid, as set by setDeviceId.
     */
    private void showTurnOnDeviceTips(String ssid) {
        Fragment fragment = turnOnTipsFragment;
        if (fragment == null || !fragment.isAdded()) {
            try {
                Bundle bundle = new Bundle();

                bundle.putString("device_ssid", ssid);
                turnOnTipsFragment = new TurnOnDeviceFragment();
                turnOnTipsFragment.setArguments(bundle);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.main_container, turnOnTipsFragment, "turnOnDeviceTips");
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {

            }
        }
    }

    /**
     * Shows the router details that will be sent. This page and showWifiSettingsPreview share the
     * tag wifiSettingsPreview, which onKeyDown routes to wifiPreviewFragment.
     */
    private void showWifiPreview() {
        Fragment fragment = wifiPreviewFragment;
        if (fragment == null || !fragment.isAdded()) {
            try {
                Bundle bundle = new Bundle();

                bundle.putString("router_ssid", routerSsid);
                bundle.putString("router_password", routerPassword);
                bundle.putString("router_strength",routerStrength);
                bundle.putString("router_security",routerSecurity);
                wifiPreviewFragment = new WizardWifiPreviewFragment();
                wifiPreviewFragment.setArguments(bundle);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.main_container, wifiPreviewFragment, "wifiSettingsPreview");
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {

            }
        }
    }

    /**
     * Preview used for RVDP cameras in action 19; it also carries the DID and device name.
     */
    private void showWifiSettingsPreview() {
        Fragment fragment = wifiSettingsFragment;
        if (fragment == null || !fragment.isAdded()) {
            try {
                Bundle bundle = new Bundle();

                bundle.putString("router_ssid", routerSsid);
                bundle.putString("router_password", routerPassword);
                bundle.putString("device_id", deviceId);
                bundle.putString("device_name", deviceName);
                wifiSettingsFragment = new SetWifiFragment();
                wifiSettingsFragment.setArguments(bundle);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.main_container, wifiSettingsFragment, "wifiSettingsPreview");
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {

            }
        }
    }

    /**
     * True only for a fragment with that tag that is added and shown; onKeyDown uses it to find
     * the current page.
     */
    private boolean isFragmentVisible(String tag) {
        Fragment frag = fragmentManager.findFragmentByTag(tag);
        boolean isVisible = (frag != null && frag.isVisible());
        Log.v(TAG, tag + " Is Visible?" + isVisible);

        return isVisible;
    }

    /**
     * Builds the time zone dialog from the layout, with the cancel button hidden and the dialog
     * not cancellable, so OK is the only way out.
     */
    private void showTimeZoneDialog() {
        timeZoneDialog = new AlertDialog.Builder(FragmentActivityWizard.this, AlertDialog.THEME_HOLO_LIGHT).create();
        View v = timeZoneDialog.getLayoutInflater().inflate(R.layout.time_stamp_dialog, null);
        timeZoneDialog.setCancelable(false);
        timeZoneDialog.setView(v);
        TextView tsTitle = (TextView) v.findViewById(R.id.tsSettingTitle);
        TextView tsText = (TextView) v.findViewById(R.id.tsSwText);
        CheckBox tsCheckBox = (CheckBox) v.findViewById(R.id.timeStampCheckBox);
        TextView tsBtnOk = (TextView) v.findViewById(R.id.timeStampBtnOk);
        TextView tsBtnCancel = (TextView) v.findViewById(R.id.timeStampBtnCancel);
        ListView tsLvZone = (ListView) v.findViewById(R.id.timeStampListView);

        tsTitle.setText(getText(R.string.txtTimeZone));
        tsText.setText(getText(R.string.txtDaylightSaving));
        tsBtnCancel.setVisibility(View.GONE);
        SingleChoiceAdapter.ItemClickListener tsOnItemClick = new SingleChoiceAdapter.ItemClickListener() {

            @Override
            public void onItemClick(View view, int pos) {
                // Tapping the row already selected does nothing.
                if (pos == timeZoneIndex) {
                    return;
                }
                timeZoneIndex = pos;
                timeZoneAdapter.setSelectedPosition(pos);

            }
        };

        View.OnClickListener btnOkOnClick = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                int if_TimeZone = 0;
                String timeZoneStr = "";

                // Sends only with a live session and an index inside TIME_ZONES. The send result
                // is only logged, and the wizard moves to the preview either way.
                if (deviceConnection != null && timeZoneIndex >= 0 && timeZoneIndex < DeviceSettings.TIME_ZONES.length) {
                    timeZoneStr = DeviceSettings.TIME_ZONES[timeZoneIndex];
                    if_TimeZone = deviceConnection.sendSetTimeZone(timeZoneStr, daylightSaving);
                    Log.d(TAG, "showTimeZoneSettingDialog, ret=" + if_TimeZone + " pos=" + timeZoneIndex + " timeZone=" + timeZoneStr + " daylight saving=" + daylightSaving);
                }

                timeZoneDialog.dismiss();

                showWifiPreview();
            }
        };

        View.OnClickListener btnCancelOnclick = new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                timeZoneDialog.dismiss();
            }
        };

        tsBtnOk.setOnClickListener(btnOkOnClick);
        tsBtnCancel.setOnClickListener(btnCancelOnclick);

        // The adapter must exist before the checkbox listener is attached and setChecked runs,
        // because the listener reloads its items.
        timeZoneAdapter = new SingleChoiceAdapter(context, timeZoneDialog.getLayoutInflater(), ActivityTimeZone.getTimeZoneNames(daylightSaving));
        timeZoneAdapter.setSelectedPosition(timeZoneIndex);
        timeZoneAdapter.setTextColor(R.color.PrimaryBlue);

        timeZoneAdapter.setRadioVisible(true);
        timeZoneAdapter.setOnItemClickListener(tsOnItemClick);

        CompoundButton.OnCheckedChangeListener tsSwOnCheck = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton sw, boolean isChecked) {
                // Time zone names depend on the daylight saving flag, so the list is rebuilt on
                // each toggle while the selected index is kept.
                daylightSaving = isChecked;
                if (isChecked == true) {
                    sw.setText(getString(R.string.sc_di_unlock_on));
                    sw.setTextColor(getResources().getColor(R.color.PrimaryBlue));
                } else {
                    sw.setText(getString(R.string.sc_di_unlock_off));
                    sw.setTextColor(getResources().getColor(R.color.PrimaryGrayContentsText));
                }
                timeZoneAdapter.setItems(ActivityTimeZone.getTimeZoneNames(daylightSaving));
            }
        };

        tsCheckBox.setOnCheckedChangeListener(tsSwOnCheck);
        // setChecked fires the listener only when it changes the box; the listener then labels it
        // and reloads the list for the stored flag.
        tsCheckBox.setChecked(daylightSaving);
        tsLvZone.setAdapter(timeZoneAdapter);
        tsLvZone.setVisibility(View.VISIBLE);
        timeZoneDialog.show();
    }

    /**
     * devicePrefix is static, so these tests see the prefix set by any instance.
     */
    public boolean isHdDevice() {
        return devicePrefix.equals("HD-");
    }

    /**
     * Starts as HD-; setDeviceId, startHdDeviceSetup and startZenreLinSetup change it.
     */
    protected static String devicePrefix = "HD-";

    public boolean isRvdpDevice() {
        return devicePrefix.equals("RVDP-");
    }
    public boolean isZenreLinDevice() {
        return devicePrefix.equals("ZenreLin-");
    }

    /**
     * Scans before showing the page, so scanResults is filled when the user picks a soft AP.
     */
    private void startHdDeviceSetup() {
        devicePrefix = "HD-";
        connectSoftAp("HD-");
        showAddDevices();
    }

    private void startZenreLinSetup() {
        devicePrefix = "ZenreLin-";
        connectSoftAp("ZenreLin-");
        showAddSensorDevices();
    }

    /**
     * Stops any running countdown first, so the connect wait can't send message 6 after the camera
     * is reached.
     */
    private void showChangeDeviceName() {
        clearCountdown();
        Fragment fragment = changeNameFragment;

        if (fragment == null || !fragment.isAdded()) {
            try {
                changeNameFragment = new ChangeNameFragment();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.main_container, changeNameFragment, "changeDeviceName");
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {

            }
        }
    }

    private void showFieldInput(String type, String data) {
        Fragment fragment = fieldInputFragment;

        // A field page of the other type is replaced too: the device-ID page leads to the
        // security-code page.
        if (fragment == null || !fragment.isAdded() || !type.equals(fragment.getArguments().getString("fieldType"))) {
            try {
                Bundle bundle = new Bundle();

                bundle.putString("fieldType", type);
                bundle.putString("field", data);
                bundle.putBoolean("setup_exist_device", addExistDevice);
                fieldInputFragment = new FieldInputFragment();
                fieldInputFragment.setArguments(bundle);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.main_container, fieldInputFragment, "fieldInput");
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {

            }
        }
    }

    /**
     * In its only caller, action 16, camName is the DID.
     */
    private void showChangeSecurityCode(String camName) {
        Bundle bundle = new Bundle();

        bundle.putString("camName", camName);
        Fragment fragment = securityCodeFragment;
        if (fragment == null || !fragment.isAdded()) {
            try {
                securityCodeFragment = new ChangeSecurityFragment();
                securityCodeFragment.setArguments(bundle);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.main_container, securityCodeFragment, "changeSecurityCode");
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {

            }
        }
    }

    /**
     * Passes the device name from case 28 under the DID key.
     */
    private void showFoundDevices(String did) {
        Fragment fragment = foundDevicesFragment;
        if (fragment == null || !fragment.isAdded()) {
            try {
                Bundle bundle = new Bundle();
                bundle.putString("DID", did);
                foundDevicesFragment = new FoundDeviceFragment();
                foundDevicesFragment.setArguments(bundle);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.main_container, foundDevicesFragment, "foundDevices");
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {

            }
        }
    }

    private void showSearchDevices() {
        Fragment fragment = searchDevicesFragment;
        if (fragment == null || !fragment.isAdded()) {
            try {
                searchDevicesFragment = new SearchingDeviceFragment();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.main_container, searchDevicesFragment, "searchDevices");
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {

            }
        }
    }

    /**
     * The argument is the text setup_exist_device for an existing camera and null otherwise.
     */
    private void showScanQrCode() {
        Fragment fragment = scanQrFragment;
        if (fragment == null || !fragment.isAdded()) {
            try {
                Bundle bundle = new Bundle();
                String type = null;

                if (addExistDevice) {
                    type = "setup_exist_device";
                }
                bundle.putString("setup_exist_device", type);

                scanQrFragment = new QrScanFragment();
                scanQrFragment.setArguments(bundle);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.main_container, scanQrFragment, "scanQrCode");
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {

            }
        }
    }

    private void showDevicesNotFound() {
        Fragment fragment = devicesNotFoundFragment;
        if (fragment == null || !fragment.isAdded()) {
            try {
                devicesNotFoundFragment = new NoDeviceFragment();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.main_container, devicesNotFoundFragment, "DevicesNotFound");
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {

            }
        }
    }

    /**
     * Returns how many soft APs with the prefix WifiHelper found and replaces the static
     * scanResults with its list. It joins no network; action 4 does that.
     */
    private int connectSoftAp(String prefix) {
        int found = wifiHelper.scanSoftAp(prefix);
        scanResults = wifiHelper.getSoftApList();
        return found;
    }

    /**
     * Opens the search page at once when a soft AP scan is cached or a new scan finds one.
     * Otherwise it keeps rescanning under a countdown that ends in message 6.
     */
    private void searchDevices() {
        List<ScanResult> mWifiList;

        mWifiList = FragmentActivityWizard.scanResults;

        if (mWifiList == null || mWifiList.size() <= 0) {
            int found = connectSoftAp(devicePrefix);

            Log.w(TAG, "searchDevices, scan result list not found. rescan soft ap:" + found);
            if (found <= 0) {
                clearCountdown();
                showSearchProgress();

                // An 11 s countdown with 1 s ticks; each tick shows count, which starts at 10, and
                // rescans. A hit hides the overlay, opens the search page and cancels, so onFinish
                // and message 6 don't follow.
                CountDownTimer2 timer = new CountDownTimer2(11000, 1000) {

                    int count = 10;

                    public void onTick(long millisUntilFinished) {
                        countdownText.setText(String.valueOf(count));
                        count--;
                        if (connectSoftAp(devicePrefix) > 0) {
                            hideSearchProgress();
                            showSearchDevices();
                            cancel();
                        }
                    }

                    public void onFinish() {
                        hideSearchProgress();
                        countdownText.setText("");
                        wizardHandler.sendEmptyMessage(6);
                    }
                };
                timer.start();
                countDownTimer = timer;
                return;
            }
        }
        showSearchDevices();
    }

    /**
     * Sends the security code change from the default to newSecurityCode. The Wi-Fi settings
     * follow in IoCtrlHandler case 22 once the camera accepts it. Does nothing without a session
     * or a new code.
     */
    private void sendWifiToDevice() {
        if (deviceConnection != null && newSecurityCode != null) {
            deviceConnection.sendSetPassword("123456".getBytes(), newSecurityCode.getBytes());
        }
    }

    /**
     * Stores the camera, sets RESULT_OK with the database id and whether Wi-Fi was set, and
     * finishes only when setWiFi is true.
     */
    private void saveDeviceAndFinish(boolean setWiFi) {
        if (optexFlow) {
            long lid;
            // Password order: new code, then the entered or default code, then the default
            // literal.
            String pwd = (newSecurityCode == null)?  devicePassword : newSecurityCode;

            if (pwd == null) {
                pwd = "123456";
            }
            lid = DeviceDatabase.addDevice(context, deviceName, deviceId, pwd);

            Log.i(TAG, "Update database, db_id=" + lid + " " + deviceName + ":" + deviceId);
            Intent intent = new Intent();
            intent.putExtra("P2PDev_id", lid);
            intent.putExtra("waitApConnected", wifiSet);
            FragmentActivityWizard.this.setResult(Activity.RESULT_OK, intent);
            if (deviceConnection != null) {
                deviceConnection.unregisterListener(this);
            }
            // With setWiFi false the result is set but the activity stays open.
            if (!setWiFi) {
                return;
            }
        } else {
            // Outside optexFlow the camera is saved only after the password change succeeded and,
            // if a router password was given, the Wi-Fi change too. The stored values come from
            // the session.
            if ((deviceConnection == null) || !passwordSet || (!wifiSet && (routerPassword != null))) {
                return;
            }
            Log.i(TAG, "Update database, bPwd:" + passwordSet + " bWifi:" + wifiSet);
            long lid;

            lid = DeviceDatabase.addDevice(context, deviceConnection.getName(), deviceConnection.getDeviceId(), deviceConnection.getPassword());
            Intent intent = new Intent();
            intent.putExtra("P2PDev_id", lid);
            intent.putExtra("waitApConnected", wifiSet);
            FragmentActivityWizard.this.setResult(Activity.RESULT_OK, intent);
            if (!setWiFi) {
                return;
            }
        }
        FragmentActivityWizard.this.finish();
    }

    /**
     * Forwards tiles to IoCtrlHandler with the size in arg1 and arg2; the handler casts obj to
     * P2PDevice.
     */
    @Override
    public void onTileReady(int dataType, Object tile, int w, int h) {
        Message msg = ioCtrlHandler.obtainMessage();

        msg.what = dataType;
        msg.arg1 = w;
        msg.arg2 = h;
        msg.obj = tile;
        ioCtrlHandler.sendMessage(msg);
    }

    @Override
    public void onTileFailed(int dataType, Object tile, int err, int retry) {

    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Object bindObject) {

    }

    /**
     * Copies the reply into a message, so IoCtrlHandler parses it on the main thread. blk goes in
     * obj and is cast to P2PDevice there, so it must be one or null.
     */
    @Override
    public void onDataReceived(int dataType, Object blk, byte[] data) {
        Message msg = ioCtrlHandler.obtainMessage();

        msg.what = dataType;
        msg.obj = blk;
        if (data != null) {
            Bundle bundle = new Bundle();

            bundle.putByteArray("data", data);
            msg.setData(bundle);
        }
        ioCtrlHandler.sendMessage(msg);
    }

    @SuppressLint("HandlerLeak")
    private class IoCtrlHandler extends Handler {
        private WeakReference<FragmentActivityWizard> activityRef;
        P2PDevice device = null;
        /**
         * Kept across messages, so an unhandled code shows whatever text the last handled message
         * left here.
         */
        String txt = "";

        IoCtrlHandler(FragmentActivityWizard activity) {
            activityRef = new WeakReference<FragmentActivityWizard>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Drops messages once the activity has been collected.
            FragmentActivityWizard activity = activityRef.get();

            if (activity == null) {
                return;
            }

            device = (P2PDevice) msg.obj;

            byte[] data = null;

            // Message.getData creates an empty bundle when none was set, so data stays null only
            // when onDataReceived got null.
            if ((msg.getData()) != null) {
                Bundle bundle = msg.getData();
                data = bundle.getByteArray("data");
            }

            switch (msg.what) {
                case 5006: {
                    if (device != null) {
                        txt = "ioCtrlHandler, " + device.getDeviceId() + " CONN_INFO_SESSION_CLOSED";
                    } else {
                        txt = "ioCtrlHandler, CONN_INFO_SESSION_CLOSED";
                    }
                    Log.w(TAG, txt);
                    // Under optexFlow with a live session, a closed session is only logged.
                    if (!optexFlow || deviceConnection == null) {
                        showAlertDialog(getText(R.string.tips), getText(R.string.info_session_closed));
                    }
                    break;
                }
                case 5001: {
                    txt = "ioCtrlHandler, CONN_INFO_CONNECTING";
                    break;
                }
                // Wrong DID: reported, then the session is detached and closed so no more
                // callbacks arrive.
                case 5003:
                    if (!optexFlow) {
                        showAlertDialog(getText(R.string.tips), getText(R.string.info_connect_wrong_did));
                    } else {
                        postVerifyFailure(5003);
                    }
                    if (deviceConnection != null) {
                        deviceConnection.unregisterListener(FragmentActivityWizard.this);
                        deviceConnection.disconnect(false);
                    }
                    break;
                // Connect failure closes the device that reported it, passing true, where the
                // wrong DID and password cases pass false.
                case 5005: {
                    if (device != null) {
                        device.disconnect(true);
                    }
                    if (!optexFlow) {
                        showAlertDialog(getText(R.string.tips), getText(R.string.info_connect_fail));
                    } else {
                        postVerifyFailure(5005);
                    }
                    break;
                }
                case 5004: {
                    Log.d(TAG, "ioCtrlHandler, CONN_INFO_CONNECT_WRONG_PWD");
                    if (!optexFlow) {
                        showAlertDialog(getText(R.string.tips), getText(R.string.info_connect_wrong_pwd));
                    } else {
                        postVerifyFailure(5004);
                    }
                    if (deviceConnection != null) {
                        deviceConnection.unregisterListener(FragmentActivityWizard.this);
                        deviceConnection.disconnect(false);
                    }
                    break;
                }
                // Device info reply: the session works. It asks for the camera's time zone, which
                // case 57 answers.
                case 6: {
                    txt = "ioCtrlHandler, IOCTRL_TYPE_DEVINFO_RESP";

                    if (device != null) {
                        device.requestTimeZone();
                        // An existing camera skips Wi-Fi setup and shows success after 1.2 s. A
                        // new camera is asked for the router list it sees, answered in case 28,
                        // and given its name.
                        if (optexFlow && addExistDevice) {
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (verifyDialog != null && verifyDialog.isShowing()) {
                                        verifyDialog.dismiss();
                                    }
                                    showVerifySuccess(deviceName);
                                }
                            }, 1200);
                        } else {
                            txt = "Connected, fetching WiFi list";
                            if (device != null) {
                                device.requestWifiList(true);
                                device.sendDeviceName(deviceConnection.getName());
                            }
                        }
                        // Model and firmware are written to the database row the device reports
                        // through getDbId.
                        modelName = device.getModelName();
                        if (modelName.length() > 0) {
                            DeviceDatabase.updateReserv1Column(context, modelName, device.getDbId());
                        }
                        if ((device.hasFirmwareVersion() == true) && (device.getFirmwareVersion().length() > 0)) {
                            DeviceDatabase.updateWakeupPattern(context, device.getFirmwareVersion(), device.getDbId());
                        }

                    }
                    break;
                }
                case 22: {
                    txt = "SETPASSWORD_RESP";
                    if (data != null) {
                        // First byte 0 means success. Any other value leaves passwordSet false, so
                        // the action 5 watchdog may show the busy toast.
                        int result = data[0];
                        if (result != 0) {

                        } else {
                            passwordSet = true;
                            if (deviceConnection != null) {
                                deviceConnection.setPassword(newSecurityCode);
                            }

                            // Goes on with the router settings only when case 28 matched the
                            // router and a password exists; the reply arrives in case 30.
                            if (FragmentActivityWizard.matchedWifiAp != null && routerPassword != null) {
                                deviceConnection.sendSetWifi(matchedWifiAp, routerPassword.getBytes());
                            } else {
                                saveDeviceAndFinish(true);
                            }
                        }
                    }
                    break;
                }
                case 57: {
                    // The reply needs at least 15 bytes: the time zone text decoded by ByteUtils,
                    // and byte 14, which is 1 when daylight saving is on.
                    if (data == null || data.length < 15) {
                        break;
                    }
                    String timeZoneStr = ByteUtils.decodeString(data);
                    int isDaylightSaving = data[14];
                    boolean dst = true;

                    if (isDaylightSaving != 1) {
                        dst = false;
                    }
                    timeZoneStr = DeviceSettings.normalizeTimeZone(timeZoneStr);
                    timeZoneIndex = DeviceSettings.indexOfTimeZone(timeZoneStr);
                    daylightSaving = dst;
                    break;
                }
                case 30: {
                    txt = "SETWIFI_RESP";
                    if (data == null) {
                        break;
                    }
                    // wifiSet becomes true whatever this result byte is; the byte is only logged.
                    int result = data[0] & 0xFF;
                    Log.v(TAG, "ioCtrlHandler, IOCTRL_TYPE_SETWIFI_RESP result:" + result);
                    wifiSet = true;
                    if (optexFlow) {
                        showVerifySuccess(null);
                        break;
                    }
                    saveDeviceAndFinish(true);
                    break;
                }
                case 28: {
                    if (data == null || data.length < 4) {
                        break;
                    }
                    // Layout: an entry count in bytes 0 to 3, read little-endian, then entries of
                    // MessageDialog.size() bytes. Each entry is a 32-byte SSID followed by four
                    // single-byte fields.
                    int AP_Count = ByteUtils.readIntLe(data, 0);
                    int entry_size = MessageDialog.size();
                    FragmentActivityWizard.wifiApList.clear();

                    txt = "IOCTRL_TYPE_LISTWIFIAP_RESP, count=" + AP_Count + ", data.length=" + data.length;

                    if ((AP_Count > 0) && (data.length >= 40)) {
                        // Stops at the count, or at the first entry whose 36 used bytes would pass
                        // the end. With an entry size of 36 and 76 bytes of data, entries 0 and 1
                        // end at 40 and 76 and are read; entry 2 would end at 112 and is skipped.
                        for (int i = 0; i < AP_Count && 4 + i * entry_size + 36 <= data.length; i++) {
                            byte[] ssid = new byte[32];
                            Arrays.fill(ssid, (byte) 0);

                            // Copies 31 bytes into a zeroed 32-byte buffer, so the SSID always
                            // ends in a zero byte.
                            System.arraycopy(data, 4 + i * entry_size, ssid, 0, 31);

                            FragmentActivityWizard.wifiApList.add(new MessageDialog(ssid,
                                    data[4 + i * entry_size + 32],
                                    data[4 + i * entry_size + 32 + 1],
                                    data[4 + i * entry_size + 32 + 2],
                                    data[4 + i * entry_size + 32 + 3]));
                        }
                    }
                    // A router list means the camera was reached, so any countdown is stopped.
                    clearCountdown();
                    if (!optexFlow) {
                        if (deviceConnection != null) {
                            showFoundDevices(deviceName);
                        }
                    } else {
                        FragmentActivityWizard.matchedWifiAp = null;
                        // There is no break, so when several entries match routerSsid the last one
                        // is kept.
                        for (MessageDialog nb : FragmentActivityWizard.wifiApList) {
                            Log.v(TAG, routerSsid + " equals " + nb.readString(0));
                            if (nb.readString(0).equals(routerSsid)) {
                                FragmentActivityWizard.matchedWifiAp = nb;
                            }
                        }
                        Log.i(TAG, "LISTWIFIAP_RESP, m_wifiList=" + FragmentActivityWizard.wifiApList.size() + " match=" + (FragmentActivityWizard.matchedWifiAp != null));
                        showChangeDeviceName();
                    }
                    break;
                }
                case 5099:
                    Log.d(TAG, "Dev CONNECTED, mResult=null?" + (lanResult == null));
                    break;
                // Unhandled codes show the leftover text in the debug label.
                default: {
                    debugText.setText(txt);
                    break;
                }
            }
        }
    }

    /**
     * The OK button cancels and finishes under optexFlow. Otherwise it returns to the add page for
     * the HD- or ZenreLin- prefix and does nothing for RVDP-.
     */
    protected void showAlertDialog(CharSequence title, CharSequence message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(FragmentActivityWizard.this, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(
                        ButtonTextProvider.getButtonText(getText(R.string.btn_ok)),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (optexFlow) {
                                    FragmentActivityWizard.this.setResult(RESULT_CANCELED);
                                    FragmentActivityWizard.this.finish();
                                } else {
                                    if (isHdDevice()) {
                                        showAddDevices();
                                    } else if (isZenreLinDevice()) {
                                        showAddSensorDevices();
                                    }
                                }
                            }
                        }
                );
        // Stops the countdown before showing, so it can't also report failure. A failing show,
        // such as after the window is gone, is logged and dropped.
        try {
            clearCountdown();
            builder.show();
        } catch (Exception e) {
            Log.e(TAG, "showAlertDialog exception, " + e.toString());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 0 is ActivitySetting from action 3; an OK result is handed up as result code 1.
        if (requestCode == 0) {
            if (resultCode != RESULT_OK) {
                return;
            }
            FragmentActivityWizard.this.setResult(1, data);
            FragmentActivityWizard.this.finish();
        } else if(requestCode == 1) {
            // Request 1 is the Wi-Fi settings, and the current network becomes the router. No SSID
            // reruns the Wi-Fi check, a camera soft AP is ignored and any other network opens the
            // router page.
            routerSsid = getCurrentSsid();
            routerStrength = (getWifiSignalLevel(100) + "%");
            routerSecurity = (getWifiPassword(routerSsid));

            if (routerSsid == null || routerSsid.isEmpty()) {
                checkWifiState();
            } else if (routerSsid.startsWith("HD-") ||
                    routerSsid.startsWith("ZenreLin-") ||
                    routerSsid.startsWith("RVDP-") ||
                    routerSsid.length() <= 0) {
            } else {
                // waitingForWifi marks a return from the turn-on-Wi-Fi dialog. Action 10 doesn't
                // set it, so that route leaves newOrExistDialog false.
                if (waitingForWifi) {
                    waitingForWifi = false;
                    newOrExistDialog = true;
                } else {
                    newOrExistDialog = false;
                }
                showSelectRouterTips();
            }
            Log.i(TAG, "Wi-Fi settings result SSID=" + routerSsid + ":" + routerStrength + ":" + routerSecurity);
        } else if(requestCode == 4) {
            // Request 4 is the location settings opened by checkWifiState's prompt.
            checkWifiState();
        } else if(requestCode == 2) {
            // Request 2 is NewSetupCameraActivity from the ZenreLin path; its extras are renamed
            // into this activity's result keys.
            Log.i(TAG, "Set rvdp wifi result, resultCode=" + resultCode);
            if (resultCode == RESULT_OK) {
                Intent sendData = new Intent();
                sendData.putExtra("P2PDev_id", data.getLongExtra("P2PDev_index", -1));
                sendData.putExtra("EqualsDefaultPWD", data.getBooleanExtra("EqualsDefaultPWD", false));
                sendData.putExtra("waitApConnected", data.getBooleanExtra("needReconnect", true));
                FragmentActivityWizard.this.setResult(RESULT_OK, sendData);
                FragmentActivityWizard.this.finish();
            } else if (resultCode == RESULT_CANCELED){
                Toast.makeText(context, getText(R.string.sc_setup_fail_title_1), Toast.LENGTH_LONG).show();
                int err = data.getIntExtra("errorCode", -1);
                Log.e(TAG, "Set rvdp wifi result failure.... err code=" + err);
            }
        } else if(requestCode == 3) {
            // Request 3 carries a chosen time zone index and daylight saving flag. An index
            // outside TIME_ZONES is only logged.
            if (data == null || resultCode != RESULT_OK) {
                return;
            }
            int ts = data.getIntExtra("index_TimeZone",	-1);
            boolean daylightSaving = data.getBooleanExtra("daylight_saving", false);

            if ((ts < 0) || (ts >= DeviceSettings.TIME_ZONES.length)) {
                Log.e(TAG, "onActivityResult getTimeZone error.");
            } else {
                // The stored index and flag change only when the send returns more than 0; the
                // preview follows regardless.
                if (deviceConnection.sendSetTimeZone(DeviceSettings.TIME_ZONES[ts],daylightSaving) > 0) {
                    timeZoneIndex = ts;
                    this.daylightSaving = daylightSaving;
                }
            }
            showWifiPreview();
        } else if(requestCode == 49374){
            // 49374 is the request code ZXing's IntentIntegrator uses. Scanned text that
            // P2PDevice.matchDid rejects is ignored.
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (result != null){
                String scan_content = result.getContents();
                String format = result.getFormatName();
                Log.i(TAG, "On QR Code result, code=" + scan_content + " format=" + format);

                if (P2PDevice.matchDid(scan_content) != null) {
                    setDeviceId(scan_content);
                    showFieldInput("device_id", scan_content);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Handlers, WifiHelper and the intent filter are set up before checkWifiState, which may
        // scan, start timers or register the receiver.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wizard_main);
        context = this;

        ioCtrlHandler = new IoCtrlHandler(this);
        wizardHandler = new WizardHandler(this);
        wifiHelper = WifiHelper.getInstance(this);
        createWifiIntentFilter();

        FrameLayout fragmentMainContainer = findViewById(R.id.main_container);
        debugLayout = findViewById(R.id.wizard_debug_layout);
        debugText = findViewById(R.id.wizard_debug);
        countdownText = findViewById(R.id.wizard_countdown);
        progressImage = findViewById(R.id.wizard_progress_dialog);
        // The spinner frames come from the ImageView's drawable, which must be an
        // AnimationDrawable.
        progressAnimation = (AnimationDrawable) progressImage.getDrawable();

        countdownText.setText("");
        progressImage.setVisibility(View.INVISIBLE);
        debugText.setVisibility(View.INVISIBLE);
        fragmentManager = getSupportFragmentManager();

        checkWifiState();
    }
    /**
     * Entry gate of the wizard, rerun after the Wi-Fi and location settings. It needs Wi-Fi on and
     * a network to return to, or location services on, before the first page.
     */
    private void checkWifiState() {
        Bundle bundle = new Bundle();
        // Back or cancel on these dialogs passes code 30, which handleAction turns into cancel and
        // finish.
        bundle.putInt("back_key_press", 30);


        if (wifiHelper.isWifiEnabled()) {
            // The network to return to is looked up only while none is saved, and routerSsid is
            // read from the current connection at that point.
            if (savedNetworkId == -1) {
                savedNetworkId = findDeviceNetworkId();
                if (savedNetworkId == -1) {
                    // The location prompt appears only when no network id was found and a provider
                    // is off. Under optexFlow it opens location settings as request 4, which
                    // reruns this check; in either flow this call stops here.
                    if (isLocationDisabled()) {
                        if (optexFlow) {
                            AlertDialog dialog = DialogHelper.showFullscreenDialog(FragmentActivityWizard.this, R.layout.settings_wizard_turn_on_wifi);
                            TextView textView = (TextView) dialog.findViewById(R.id.wizardSubject);
                            textView.setText(getString(R.string.setting_wizard_location_warning));
                            dialog.findViewById(R.id.wizardBtnNext).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 4);
                                    dialog.dismiss();
                                }
                            });
                            dialog.findViewById(R.id.actionBarBack).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    handleAction(bundle);
                                }
                            });
                            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    handleAction(bundle);
                                }
                            });
                            dialog.show();
                        }
                        return;
                    }
                }
                routerSsid = wifiHelper.getCurrentSsid();
            }
            // optexFlow starts with the router page; the other flow goes straight to scanning HD-
            // soft APs.
            if (optexFlow) {
                showSelectRouterTips();
            } else {
                startHdDeviceSetup();
            }
        } else {
            if (optexFlow) {
                // Wi-Fi off under optexFlow: the Next button sets waitingForWifi and opens the
                // Wi-Fi settings as request 1.
                AlertDialog dialog = DialogHelper.showFullscreenDialog(FragmentActivityWizard.this, R.layout.settings_wizard_turn_on_wifi);
                dialog.findViewById(R.id.wizardBtnNext).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        waitingForWifi = true;
                        openWifiSettings();
                        dialog.dismiss();
                    }
                });
                dialog.findViewById(R.id.actionBarBack).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleAction(bundle);
                    }
                });
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        handleAction(bundle);
                    }
                });
                dialog.show();
            } else {
                // The other flow turns Wi-Fi on itself; showTurnOnWifiProgress replaces this
                // dialog with its own.
                progressDialog = ProgressDialog.show(this, "Turn-on WiFi device", "Wait turn-on WiFi device, please try again later.");
                showTurnOnWifiProgress();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The saved network is restored before the receiver is removed, and it is skipped when the
        // ZenreLin path cleared needReconnect.
        wifiHelper.release();
        if (needReconnect) {
            restoreNetworkStatus();
        }
        unregisterSsidReceiver();
        clearCountdown();

        // The listener is removed before disconnect, so no callbacks reach a destroyed activity.
        if (deviceConnection != null) {
            deviceConnection.unregisterListener(this);
            deviceConnection.disconnect(true);
        }
        super.onDestroy();
    }

    /**
     * The back key is offered to the visible page by tag, checked in this order, and consumed. The
     * router tips page also gets the default back handling, the success page swallows the key and
     * any other page gets the default.
     */
    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isFragmentVisible("selectRouterTips")) {
                if (routerTipsFragment != null) {
                    routerTipsFragment.sendBackKeyPress();
                }
                return super.onKeyDown(keyCode, event);
            } else if (isFragmentVisible("selectRouter")) {
                if (selectRouterFragment != null) {
                    selectRouterFragment.handleAction();
                }
            } else if (isFragmentVisible("fieldInput")) {
                if (fieldInputFragment != null) {
                    fieldInputFragment.proceed();
                }
            } else if (isFragmentVisible("scanQrCode")) {
                if (scanQrFragment != null) {
                    scanQrFragment.goBack();
                }
            } else if (isFragmentVisible("verifySuccess")) {
            } else if (isFragmentVisible("turnOnDeviceTips")) {
                if (turnOnTipsFragment != null) {
                    turnOnTipsFragment.sendExistDeviceSetup();
                }
            } else if (isFragmentVisible("changeDeviceName")) {
                if (changeNameFragment != null) {
                    changeNameFragment.handleBack();
                }
            } else if (isFragmentVisible("wifiSettingsPreview")) {
                if (wifiPreviewFragment != null) {
                    wifiPreviewFragment.notifyBack();
                }
            } else if (isFragmentVisible("changeSecurityCode")) {
                if (securityCodeFragment != null) {
                    securityCodeFragment.handleBack();
                }
            } else {
                return super.onKeyDown(keyCode, event);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Pages report through one bundle. A nonzero back_key_press is back navigation, handled in the
     * first switch, which returns. A missing key reads as 0 and falls to the second switch on
     * action.
     */
    @Override
    public void handleAction(Bundle bundle) {
        switch (bundle.getInt("back_key_press")) {
            case 0:
                break;
            case 30:
                setResult(RESULT_CANCELED);
                finish();
                return;
            case 31:
                // The page's own flags win; newOrExistDialog is the fallback.
                boolean isNew = bundle.getBoolean("new_or_exist_dialog", newOrExistDialog);
                boolean isExist = bundle.getBoolean("setup_exist_device", false);
                showSelectRouterTips(routerSsid, isNew, isExist);
                return;
            case 32:
                // The existing-device flag is taken from the page only on the new-or-existing
                // path.
                if (newOrExistDialog) {
                    addExistDevice = bundle.getBoolean("setup_exist_device");
                }
                Log.d(TAG, "BACK_TO_SCAN_QRCODE, bAddExistDevice=" + addExistDevice);
                showScanQrCode();
                return;
            case 33:
                int inputType = bundle.getInt("field_input_type");
                // Type 12 reopens the device ID page with the current DID and type 11 the security
                // code page, matching the action codes those pages send.
                if (inputType == 12) {
                    showFieldInput("device_id", deviceId);
                } else if (inputType == 11) {
                    showFieldInput("security_code", null);
                }
                return;
            case 34:
                showChangeDeviceName();
                return;
            case 35:
                showWifiPreview();
                return;
            default:
                return;
        }

        switch (bundle.getInt("action")) {
            case 1:
                showAddDevices();
                break;
            case 2:
                searchDevices();
                break;
            case 3:
                startActivityForResult(new Intent(FragmentActivityWizard.this, ActivitySetting.class), 0);
                Log.d(TAG, "fragmentCallBack ADD_EXIST_DEVICES");
                break;
            case 4:
                Log.d(TAG, "fragmentCallBack CONNECT_SOFT_AP");
                // Connects to the device's soft AP using the fixed soft-AP password. The receiver
                // registered next watches the result, and the countdown started after it gives up
                // after 60 s. A scan index picks that soft AP.
                if (bundle.containsKey("index") && bundle.getInt("index") < scanResults.size()) {
                    deviceSsid = scanResults.get(bundle.getInt("index")).SSID;
                }
                connectWifiNetwork(FragmentActivityWizard.getDeviceSsidField(), "12345678");
                registerSsidReceiver();
                clearCountdown();
                // count runs down from 59, one per tick. showChangeDeviceName or a failure dialog
                // cancels the timer before onFinish can send message 6.
                CountDownTimer2 timer = new CountDownTimer2(60000, 1000) {

                    int count = 59;

                    public void onTick(long millisUntilFinished) {
                        countdownText.setText(String.valueOf(count));
                        count--;
                    }

                    public void onFinish() {
                        countdownText.setText("");
                        wizardHandler.sendEmptyMessage(6);
                    }
                };
                timer.start();
                countDownTimer = timer;

                break;
            case 5:
                newSecurityCode	= bundle.getString("new_security_code");
                routerPassword	= bundle.getString("router_password");
                // A 5 s watchdog polled every 200 ms that stops once the password and any needed
                // Wi-Fi change are done. At the end it shows the busy toast only when neither
                // succeeded and a router password was given. It isn't stored, so clearCountdown
                // doesn't stop it.
                new CountDownTimer2(5000, 200) {

                    public void onTick(long millisUntilFinished) {
                        if (passwordSet && (wifiSet || (routerPassword == null))) {
                            cancel();
                        }
                    }

                    public void onFinish() {
                        if (!passwordSet && !wifiSet && routerPassword != null) {
                            Toast.makeText(context, getText(R.string.toast_systembusy), Toast.LENGTH_LONG).show();
                        }
                    }
                }.start();
                sendWifiToDevice();
                break;
            case 6:
                // Under optexFlow a retry counts as a connect timeout. The other flow rescans and
                // returns to the add page for the current prefix.
                if (optexFlow) {
                    postVerifyFailure(5005);
                    return;
                }
                connectSoftAp(devicePrefix);
                if (isHdDevice()) {
                    showAddDevices();
                } else if (isZenreLinDevice()) {
                    showAddSensorDevices();
                }
                break;
            case 7:
                wizardHandler.sendEmptyMessage(1006);
                break;
            case 8:
                startHdDeviceSetup();
                break;
            case 9:
                startZenreLinSetup();
                break;
            case 10:
                openWifiSettings();
                break;
            case 11:
                // An existing camera with its ID and code goes straight to naming; verification
                // then follows from the device info reply or action 16.
                addExistDevice = true;
                setDeviceId(bundle.getString("device_id"));
                devicePassword = bundle.getString("security_code");
                Log.d(TAG, "INPUT_SECURITY_CODE, did=" + deviceId);
                showChangeDeviceName();
                break;
            case 12:
                // deviceSsid comes from setDeviceId; if the DID is rejected, the earlier SSID is
                // kept.
                setDeviceId(bundle.getString("device_id"));

                if (addExistDevice) {
                    showFieldInput("security_code", null);
                } else {
                    showTurnOnDeviceTips(deviceSsid);
                }
                break;
            case 13:
                routerPassword = bundle.getString("router_password");

                showScanQrCode();
                Log.i(TAG, "LAN_SEARCH_RESULT, router password set:" + (routerPassword != null));
                break;
            case 14:
                String select = bundle.getString("select");
                String qrDID = bundle.getString("device_id");

                // setDeviceId ignores a null DID, so manual input keeps the earlier one.
                setDeviceId(qrDID);
                Log.d(TAG, "DID_INPUT_SELECT, select=" + select + " qrCode did=" + qrDID + " add exist device=" + addExistDevice);

                if (select.equals("found_qr_code")) {
                    if (qrDID != null) {
                        if (addExistDevice) {
                            showFieldInput("security_code", null);
                        } else {
                            showTurnOnDeviceTips(deviceSsid);
                        }
                    }
                } else if (select.equals("manual_input")) {
                    showFieldInput("device_id", null);
                } else if (select.equals("did_selected")) {
                    showFieldInput("security_code", null);
                }
                break;
            case 15:
                finish();
                break;
            case 16:
                // The English name, when given, is what the camera receives; deviceName keeps the
                // entered one.
                deviceName = bundle.getString("device_name");
                String name_en = bundle.getString("device_name_en");
                if (deviceConnection != null) {
                    deviceConnection.sendDeviceName((name_en == null)? deviceName : name_en);
                }
                Log.d(TAG, "CHANGE_DEV_NAME_SUCCESS, mDeviceSSID=" + deviceName + " en name=" + name_en);
                if (addExistDevice) {
                    showVerifySuccess(deviceName);
                } else if (AccountSession.isRvdpDevice(deviceId)) {
                    showWifiPreview();
                } else {
                    showChangeSecurityCode(deviceId);
                }
                break;
            case 17:
                // The code is held for sendWifiToDevice; the time zone dialog's OK then leads to
                // the Wi-Fi preview.
                newSecurityCode = bundle.getString("new_security_code");
                Log.i(TAG, "Change security success, m_wifiList=" + wifiApList.size());
                showTimeZoneDialog();
                break;
            case 18:
                clearCountdown();
                break;
            case 19:
                // A non-empty value from the preview page replaces the router password.
                String security = bundle.getString("router_security");
                if (security != null && security.length() > 0) {
                    routerPassword = security;
                }

                // RVDP cameras get the settings preview; HD cameras start the password exchange,
                // which then sends the Wi-Fi settings.
                if (isRvdpDevice()) {
                    showWifiSettingsPreview();
                } else if (isHdDevice()) {
                    Log.i(TAG, "Set wifi to IpCam, mWifi is null?" + (FragmentActivityWizard.matchedWifiAp == null) + " router password set:" + (routerPassword != null));
                    sendWifiToDevice();
                }
                break;
            case 20:
                showVerifySuccess(null);
                break;
            case 21:
                // Failure code supplied by the page, 5005 when absent.
                int result = bundle.getInt("setup_wifi_result", 5005);
                postVerifyFailure(result);
                break;
            default:
                break;
        }
    }
}
