/*
 * Runs the main screen: a list of the cameras held by the shared CameraRegistry, each row with a
 * thumbnail, its connection status and action icons, plus entry points to live view, event lists,
 * device settings, adding and deleting devices, and a side drawer of app options. Device callbacks
 * arrive through the TileLoadListener and DataListener methods at the end of the class, which only
 * wrap their arguments in Messages for mainHandler. DeviceMessageHandler then reacts on the main
 * thread: it updates rows, starts snapshot fetches, binds cloud status, posts event notifications
 * and checks the PIN. Push registration results reach cloudHandler instead. onCreate measures the
 * screen into the public static cell sizes, then either shows the PIN dialog, whose correct entry
 * calls startMainFlow through handler message 6000, or calls startMainFlow directly. Results of
 * the activities it starts return through onActivityResult, switched on the request code each
 * launch passed.
 */
package com.velvalia.app02hd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import app.device.CameraRegistry;
import app.device.CrashReporter;
import app.device.DataListener;
import app.device.DeviceDatabase;
import app.device.P2PDevice;
import app.device.P2pDevice;
import app.device.Stamp;
import app.device.TileLoadListener;
import app.device.WifiHelper;
import app.camera.video.AccountSession;
import app.cloudauth.CloudWebController;
import app.cloudauth.DialogHelper;
import app.cloudauth.DidStatusCallback;
import app.cloudauth.DriveCallback;
import app.cloudauth.ListItem;
import app.cloudauth.LoginCallback;
import app.cloudauth.LoginResult;
import app.cloudauth.SerialItem;
import camera.protocol.ByteUtils;
import camera.protocol.RangeInfo;
import app.ui.ButtonTextProvider;
import app.ui.popup.PopupMenuItem;
import app.ui.popup.PopupMenuView;

import com.lorsatec.utility.DisplayUtils;
import com.lorsatec.view.AdminPasswordDialog;
import com.lorsatec.view.AngleAnimation;
import com.lorsatec.view.CircleView;
import com.lorsatec.view.TipsDialogBuilder;
import com.velvalia.wizard.FragmentActivityWizard;

import jp.co.optex.optexvision.R;

import lib.timer.core.CountDownTimer2;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The activity passes itself to cameraRegistry.init in onCreate as both listener arguments. Its
 * callback methods therefore feed device events into mainHandler instead of touching views
 * directly, because they may run off the main thread.
 */
public class ActivityMain extends FragmentActivity implements TileLoadListener, DataListener {
    private static String TAG = ActivityMain.class.getSimpleName();

    /**
     * A local switch for verbose Log output only, separate from AppConstants.debugEnabled, which
     * decides whether the quad view and segment icons appear.
     */
    private boolean debugEnabled = false;

    private Context context;
    private Handler mainHandler;   // to post message to main thread
    /**
     * Receives the results of push registration, mapping and unmapping posted by PushManager.
     * CloudMessageHandler turns them into the gcmUsed flag and log lines.
     */
    private Handler cloudHandler;
    private MainApplication mainApp;

    private CameraRegistry cameraRegistry;
    private ListView camList;
    private BaseAdapter deviceAdapter;
    private DrawerLayout drawerLayout;
    private TextView settingText;
    private TextView quadViewText;
    private TextView reconnText;
    private TextView infoText;
    private View navView;

    /**
     * When true, rows show the "live" wording, hide statusText, show a progress circle for the
     * 5008 countdown and paint 5099 text white. loadMainLayout also always builds the device list
     * in this mode, even with no stored devices.
     */
    public static boolean sLiveMode = true;
    /**
     * Set to 1 before each live view or quad view launch. quadListener writes it from a worker
     * thread, so it is volatile to make the write visible to other threads.
     */
    public static volatile int sLiveViewState = 1;
    public static DisplayMetrics sDisplayMetrics = new DisplayMetrics();
    /**
     * All start at 1 and are filled in by onCreate from the display width. For a 1080 px wide
     * screen: sCellHeight43 = 3*1080/4 = 810, sCellHeight169 = 9*1080/16 = 607 (integer division),
     * sInnerWidth = 1068, sInnerHeight169 = 9*1068/16 = 600. bindThumbnail sizes each row image
     * from these values.
     */
    public static int sScreenWidth = 1, sScreenHeight = 1,
            sInnerWidth = 1, sInnerHeight169 = 1,
            sCellWidth = 1, sCellHeight43 = 1, sCellHeight169 = 1;

    /**
     * Holds the row id of the PIN record that isPinLockEnabled reads or creates. A fresh install
     * gets the id returned by the insert; otherwise the id comes from the stored record's time
     * field.
     */
    public static long sTabParaId = 0;
    /**
     * The stored PIN tag. A leading '1' turns the lock on, and the characters after it are the
     * code that message 6000 compares with what was typed. Empty means no lock.
     */
    public static String sPinCode = "";
    public static boolean sPendingFlag = false;
    /**
     * Only consulted by getStatusText for status 5005. true gives the "connect fail" text, false
     * gives "session closed".
     */
    public static boolean sConnectFailed = false;
    public static int sDefaultMode = 2;
    public static boolean sAllowRecon = true;
    public static boolean sReservedFlag = false;
    /**
     * false: the lite build, whose VideoPlayback shows its own controller and text labels.
     * Nothing in the app sets it.
     */
    public static boolean sFullVersion = false;

    /**
     * true from startLiveView until the next onResume. While true, messages 6 and 5215 skip
     * snapshot fetching and decoding, so thumbnails are not pulled while a live view is open.
     */
    private boolean liveViewActive = false;
    /**
     * Set by a drop that actually moves a camera. exitApp2 passes it to cameraRegistry.syncCameras
     * so the new order can be written back.
     */
    private boolean orderChanged = false;
    /**
     * Set in onPause whenever cameras exist. It makes onResume run checkAllDevices(false, true),
     * so every device is rechecked after the user returns.
     */
    private boolean pendingReconnect = false;
    /**
     * Set from the wizard result (request 5, result 1) when the new device kept the default
     * password. The next 5099 for a camera still using that password shows the modify-password
     * dialog and clears this flag, so the prompt appears once.
     */
    private boolean usingDefaultPwd = false;
    /**
     * Loaded from R.array.alarm_type in onCreate. postEventNotification indexes it by event type,
     * and handler case 12 only calls it for types 0 to 2.
     */
    String[] alarmTypes = null;

    /**
     * Maps a camera index in the registry to a quad-view slot from 0 to 3. toggleQuadSelection
     * keeps each slot used at most once and the map at no more than four entries. quadListener
     * turns each entry into a "segment<slot>" extra.
     */
    private Map<Integer, Integer> quadSelection = new HashMap<>();

    // dialog for PIN Code protection
    private AlertDialog pinDialog = null;
    /**
     * The four visible PIN boxes only show a mask. The real digits collect in pinHiddenInput,
     * which owns focus and the keyboard.
     */
    private EditText[] pinBoxes = new EditText[4];
    private EditText pinHiddenInput = null;
    /**
     * The index of the next box to fill. PinTextWatcher raises it as digits arrive, the delete key
     * lowers it, and a wrong PIN resets it to 0.
     */
    private int pinIndex = 0;
    /**
     * When true, the next non-empty afterTextChanged is skipped. The delete key sets it because it
     * has already cleared its box, and the text change that follows must not fill a box again.
     */
    private boolean pinSuppressText = false;
    /**
     * false between onPause and onResume. Handler message 225 is dropped while paused, so only
     * resumed screens redraw for it.
     */
    private boolean resumed = true;
    /**
     * Holds the result of PushManager.registerMapping (cloud message 6000) and starts true. While
     * it is false and notifications are on, event messages post local notifications and the back
     * key moves the task to the background.
     */
    public boolean gcmUsed = true;
    // notification intent
    private String notifDid = null;
    /**
     * The "EventType" extra of the launching or newest intent, 0 when absent. startLiveView
     * forwards it, and when a live view started with type 1 returns (request 2), the activity
     * finishes.
     */
    private int eventType = 0;

    /**
     * Cancels both notification ids this class posts (0 for the version notice, 1 for events),
     * hands the possibly changed camera order to the registry, then finishes. onDestroy and the
     * exit menu item both call it.
     */
    protected void exitApp2() {
        if (debugEnabled) {
            Log.d(TAG, "exitApp(): ");
        }

        cancelNotifications();
        cameraRegistry.syncCameras(orderChanged, context);

        finish();
    }

    /**
     * Runs once the PIN lock is passed or when no lock is set. The version notification is only
     * posted outside live mode, and handleNotifIntent must come after the layout so the registry
     * holds the cameras it searches.
     */
    protected void startMainFlow() {
        if (!sLiveMode) {
            showVersionNotification(String.format("Current Ver:%s", "1.4.0.0"));
        }

        // create the main layout of the application.
        loadMainLayout();

        // check notification intent and bind UI action
        handleNotifIntent();
    }

    /**
     * Chooses the list layout when in live mode or when the database has at least one device,
     * otherwise the "add first device" layout. Push setup runs on every call, including the reload
     * that settings results 100 and 101 trigger.
     */
    protected void loadMainLayout() {
        if (sLiveMode || getStoredDeviceCount() > 0) {
            showDeviceLayout(true);
        } else {
            showNoDeviceLayout();
        }
        initPushService();
    }

    /**
     * Builds a non-cancelable PIN dialog that keeps the screen on and forces the keyboard up.
     * Typing goes into the hidden EditText. PinTextWatcher masks each digit into the next box, and
     * at four digits it schedules handler message 6000, which checks the code and, on success,
     * dismisses the dialog and runs startMainFlow.
     */
    protected void showPinLockDialog() {
        pinDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).create();
        pinDialog.setCancelable(false);
        pinDialog.setTitle(R.string.pin_lock_verify_title);
        View lockView = pinDialog.getLayoutInflater().inflate(R.layout.passcodelock, null);
        pinDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        pinDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        pinDialog.setView(lockView);
        lockView.findViewById(R.id.flPinLockTitle).setVisibility(View.GONE);
        lockView.findViewById(R.id.llPinLockChkBox).setVisibility(View.GONE);
        TextView tips = (TextView) lockView.findViewById(R.id.passlock_tips);
        pinHiddenInput = (EditText) lockView.findViewById(R.id.passlock_editTextHide);
        pinBoxes[0] = (EditText) lockView.findViewById(R.id.passlock_editText1);
        pinBoxes[1] = (EditText) lockView.findViewById(R.id.passlock_editText2);
        pinBoxes[2] = (EditText) lockView.findViewById(R.id.passlock_editText3);
        pinBoxes[3] = (EditText) lockView.findViewById(R.id.passlock_editText4);
        tips.setText(getText(R.string.pin_lock_verify));
        pinHiddenInput.addTextChangedListener(new PinTextWatcher());
        pinHiddenInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Delete steps back one box. Example: after "12" pinIndex is 2; delete makes it 1,
                // clears box 1 and sets pinSuppressText so the hidden field shrinking to "1" does
                // not fill a box again. At index 0 it clamps to 0 and clears the suppress flag.
                // Returning false lets the EditText still apply the delete.
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                    pinIndex--;
                    if (pinIndex < 0) {
                        pinSuppressText = false;
                        pinIndex = 0;
                    } else {
                        pinBoxes[pinIndex].setText("");
                        pinSuppressText = true;
                    }
                } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                    finish();
                }
                return false;
            }
        });
        // Touching any box moves focus back to the hidden input and forces the keyboard, because
        // the visible boxes are never meant to receive text.
        for (int i = 0; i < 4; i++) {
            pinBoxes[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    pinHiddenInput.requestFocus();
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                            .showSoftInput(pinHiddenInput.findFocus(), InputMethodManager.SHOW_FORCED);
                    v.performClick();
                    return false;
                }
            });
        }
        pinDialog.show();
    }

    /**
     * Does nothing unless a notification named a device. The lookup runs in a posted Runnable with
     * zero delay, so it runs after the current message, then opens that camera's live view.
     * startSelectedLiveView returns early when getCameraAt gives null for the index found.
     */
    protected void handleNotifIntent() {
        if(notifDid == null)
            return;

        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int index = CameraRegistry.indexOfName(notifDid);
                startSelectedLiveView(index);
            }
        }, 0);
    }

    /**
     * On API 26 and later it creates three channels with low, default and high importance;
     * creating a channel that already exists does not duplicate it. It also deletes the
     * "fcm_default_channel" id. Registration then runs on a new thread so the main thread does not
     * wait on it, and results go to cloudHandler.
     */
    public void initPushService() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(
                    getString(R.string.common_notification_channel_id),
                    getString(R.string.common_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
            manager.createNotificationChannel(new NotificationChannel(
                    getString(R.string.event_notification_channel_id),
                    getString(R.string.event_notification_channel),
                    NotificationManager.IMPORTANCE_DEFAULT));
            manager.createNotificationChannel(new NotificationChannel(
                    getString(R.string.calling_notification_channel_id),
                    getString(R.string.calling_notification_channel),
                    NotificationManager.IMPORTANCE_HIGH));
            manager.deleteNotificationChannel("fcm_default_channel");
        }
        // get wifi mac and unique id
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The stored unique id is URL-encoded before registration. If no id is stored, or
                // encoding fails, null is passed to register.
                String uniqueID = mainApp.getPreference("key_unique_id");
                String macAddr = null;
                if (uniqueID != null) {
                    try {
                        macAddr = URLEncoder.encode(uniqueID, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                if (debugEnabled)
                    Log.v(TAG, "checkGCM, uniqueID=" + uniqueID + "\nWIFI MAC=" + macAddr);

                PushManager.getInstance().register(ActivityMain.this, macAddr, cloudHandler);
            }
        }).start();
    }

    /**
     * Replaces the content view with the empty-state layout, whose add image starts the wizard
     * with request code 5, the same as the list's add row.
     */
    private void showNoDeviceLayout() {
        // show the information tips. for example [no any device in here].
        setContentView(R.layout.main_0dev);
        findViewById(R.id.img_add_first_device).setOnClickListener(addDeviceListener);
    }

    /**
     * refreshCamera is false when the registry already holds the cameras, as after a wizard or
     * editor result. Then only the views are rebuilt. With true, cameras are loaded and the
     * pending notification device, if any, is passed to loadCameras together with a flag that is
     * true only when there is none.
     */
    private void showDeviceLayout(boolean refreshCamera) {
        // show the layout which use ListView.
        setContentView(R.layout.main);

        // Must run before refreshList and initQuadSelection, since it creates deviceAdapter and
        // the quad and action TextViews those use.
        initViews();
        if (refreshCamera) {
            cameraRegistry.loadCameras(context, notifDid, notifDid == null);
            refreshList();
        }

        initQuadSelection();
        setActionButtonsVisibility(View.VISIBLE);

        showPopupMenu();
    }

    /**
     * Binds the drawer items and the action bar texts to their listeners and hides the PIN and
     * setting drawer entries. A new DeviceListAdapter is created on every call, so each layout
     * rebuild gets a fresh adapter tied to the new ListView.
     */
    private void initViews() {
        drawerLayout = findViewById(R.id.drawer_layout);

        navView = findViewById(R.id.nav_view);

        navView.findViewById(R.id.menu_back_to_main).setOnClickListener(menuListener);
        navView.findViewById(R.id.menu_pin_code).setVisibility(View.GONE);
        navView.findViewById(R.id.menu_notif).setOnClickListener(menuListener);
        navView.findViewById(R.id.menu_video_acc).setOnClickListener(menuListener);
        navView.findViewById(R.id.menu_privacy).setOnClickListener(menuListener);
        navView.findViewById(R.id.menu_speed_test).setOnClickListener(menuListener);
        navView.findViewById(R.id.menu_open_source_licenses).setOnClickListener(menuListener);
        navView.findViewById(R.id.menu_about).setOnClickListener(menuListener);

        TextView settingMenu = (TextView) navView.findViewById(R.id.menu_setting);
        settingMenu.setOnClickListener(menuListener);
        settingMenu.setVisibility(View.GONE);

        TextView addDeviceButton = findViewById(R.id.text_add_device);
        addDeviceButton.setOnClickListener(addDeviceListener);
        settingText = findViewById(R.id.text_setting);
        settingText.setOnClickListener(settingListener);
        quadViewText = findViewById(R.id.text_quad_view);
        quadViewText.setOnClickListener(quadListener);
        reconnText = findViewById(R.id.text_reconn);
        reconnText.setOnClickListener(reconnListener);
        infoText = findViewById(R.id.text_info);
        infoText.setOnClickListener(infoListener);

        // The right side of the action bar is hidden based on the database count, not the
        // registry, so it reflects what is stored when the layout is built.
        if (getStoredDeviceCount() == 0) {
            findViewById(R.id.mainActionBarRight).setVisibility(View.INVISIBLE);
        }

        deviceAdapter = new DeviceListAdapter(this);
        camList = findViewById(R.id.lst_cams);
        camList.setAdapter(deviceAdapter);
    }

    /**
     * Opens a DeviceDatabase, reads the stored camera count and closes it again, so each call is a
     * separate database round trip.
     */
    private int getStoredDeviceCount() {
        DeviceDatabase db = new DeviceDatabase(this);
        int count = db.getCameraCount();
        db.close();
        return count;
    }

    /**
     * The quad view is offered only when AppConstants.debugEnabled is set and cameras exist. The
     * default selection puts the first cameras, up to four, in slots equal to their index.
     * Example: six cameras give {0:0, 1:1, 2:2, 3:3}. When the view is hidden, the existing map is
     * left as it was.
     */
    private void initQuadSelection() {
        int count = cameraRegistry.size();
        if (count <= 0 || !AppConstants.debugEnabled) {
            quadViewText.setVisibility(View.GONE);
        } else {
            quadSelection.clear();
            final int maxCount = 4;
            if (count > maxCount)
                count = maxCount;
            for (int i = 0; i < count; i++) {
                quadSelection.put(i, i);
            }
        }
    }

    private void cancelNotifications() {
        // Id 0 is the version notice from showVersionNotification and id 1 the event notice from
        // postEventNotification, so both cancel calls together clear everything this class posted.
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(0);
        manager.cancel(1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Order matters here: the handlers and registry must exist before init, because device
        // callbacks can start arriving through this activity right away.
        super.onCreate(savedInstanceState);

        context = this;
        mainHandler = new DeviceMessageHandler(this);
        cloudHandler = new CloudMessageHandler(this);

        mainApp = MainApplication.getInstance();

        cameraRegistry = CameraRegistry.getInstance();

        // The current network availability is handed to init. The returned code is only logged
        // further down.
        int code = cameraRegistry.init(isNetworkAvailable(null), this, this);
        // When switch 106 is on in the common settings, the registry's automatic reconnect is
        // enabled before any device connects.
        if (CommonSettingsActivity.isSwitchOn(106)) {
            cameraRegistry.enableReconnect();
        }

        // The log directory is set before the crash handler is installed, because CrashReporter
        // receives this path.
        AppConstants.logDirectory = getFilesDir().getPath();

        // The default handler is replaced only if it is not already a CrashReporter, so recreating
        // the activity does not wrap one reporter inside another.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        if (!(handler instanceof CrashReporter))
            Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this, ActivityMain.class,
                    mainApp, AppConstants.logDirectory, null));

        // A missing "Notif" extra leaves notifDid null, which means a normal start. A present one
        // later opens that device's live view and holds back snapshot fetching until then.
        notifDid = getIntent().getStringExtra("Notif");
        eventType = getIntent().getIntExtra("EventType", 0);

        // permitAll turns off StrictMode checks for the main thread, so the network and disk calls
        // made here on it are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // The shared metrics are read once here. Every static cell size below is derived from
        // widthPixels; the 12 px subtracted for sInnerWidth gives the inner image width.
        getWindowManager().getDefaultDisplay().getMetrics(sDisplayMetrics);
        Log.i(TAG, getText(R.string.API_ver) + P2PDevice.getApiVersion());
        sScreenWidth = sDisplayMetrics.widthPixels;
        sScreenHeight = sDisplayMetrics.heightPixels;
        sCellWidth = sScreenWidth;
        sCellHeight43 = 3 * sScreenWidth / 4;
        sCellHeight169 = 9 * sScreenWidth / 16;
        sInnerWidth = sScreenWidth - 12;
        sInnerHeight169 = 9 * sInnerWidth / 16;
        int innerHeight43 = 3 * sInnerWidth / 4;

        // The registry flag, logged as "Network Available" below, was set from the value passed to
        // init. When it is false, only a toast is shown and startup continues.
        if (!cameraRegistry.isFlagSet()) {
            DialogUtils.showToast(this, getText(R.string.tips_no_network).toString());
        }

        alarmTypes = getResources().getStringArray(R.array.alarm_type);

        Log.i(TAG, "onCreate P2P Init:" + code + " Network Available:" + cameraRegistry.isFlagSet() + " density=" + sDisplayMetrics.density + "," +
                "w=" + sScreenWidth + ",h=" + sScreenHeight + "\nGet notif:" + notifDid + " eventType:" + eventType);

        // Exactly one path leads to startMainFlow: directly here, or later from handler message
        // 6000 once the PIN matches.
        if (isPinLockEnabled())
            showPinLockDialog();
        else
            startMainFlow();

        // Both system prompts are requested on every creation. Each checks first and only opens a
        // settings screen when the exemption or permission is missing.
        requestIgnoreBatteryOptimization();
        checkOverlayPermission();

        // removeAllNetworks can throw SecurityException when the app is not allowed to change
        // Wi-Fi networks; the exception is ignored so startup continues.
        try {
            WifiHelper.getInstance(context).removeAllNetworks();
        } catch (SecurityException e) {
            // ignore the exception
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        exitApp2();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        // Back only moves the task to the background when cameras exist, event notifications are
        // on and no push mapping succeeded. This is the same condition under which handler case 12
        // posts local notifications; in every other case the default back handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && cameraRegistry.size() > 0) {

            if (mainApp.isGcmNotificationOn() && !gcmUsed) {
                moveTaskToBack(true);
                return true;
            }
        }
        return super.onKeyDown(keyCode, msg);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent replaces any pending notification device and event type, then
        // handleNotifIntent opens the matching live view.
        notifDid = intent.getStringExtra("Notif");
        eventType = intent.getIntExtra("EventType", 0);
        Log.i(TAG, "onNewIntent, notifDID=" + notifDid + " eventType=" + eventType);

        handleNotifIntent();
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // 取得是否已有选项
        final int groupId = 0;
        // The exit item is added only while the menu is empty, so showing the menu again does not
        // add duplicates.
        if (menu.size() == 0) {
            final int exitId = Menu.FIRST;
            menu.add(groupId, exitId, Menu.FIRST,
                    getText(R.string.opt_menuItem_exit).toString()).setIcon(
                    android.R.drawable.ic_menu_close_clear_cancel);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /* Handles item selections */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The exit item uses Menu.FIRST as its id, matching onPrepareOptionsMenu. The super call
        // still runs after exitApp2.
        final int exitId = Menu.FIRST;
        switch (item.getItemId()) {
            case exitId: {
                exitApp2();
            }
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Clearing resumed stops message 225 redraws while hidden. With cameras present, the
        // return to the foreground triggers a full recheck.
        resumed = false;
        if (cameraRegistry.size() > 0)
            pendingReconnect = true;
    }

    private void setActionButtonsVisibility(int visibility) {
        settingText.setVisibility(visibility);
        reconnText.setVisibility(visibility);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Coming back to this screen means no live view is in front any more, so snapshot fetching
        // and decoding are allowed again.
        resumed = true;
        liveViewActive = false;

        if (pendingReconnect)
            checkAllDevices(false, true);

        Log.i(TAG, "onResume, reconnect all:" + pendingReconnect);
    }

    @Override
    protected void onStart() {
        super.onStart();

        cloudLogin();
    }

    /**
     * Refreshes the list, then walks each connected camera. A forced check stops cameras that
     * support wake-up. Otherwise a camera with a valid UID that is connected in any mode gets its
     * cloud binding refreshed. Disconnected cameras are skipped here and left to
     * reconnectAllDevices, which receives the same flags in swapped parameter order.
     */
    private void checkAllDevices(boolean force, boolean recon) {
        refreshList();

        boolean connected;
        if (!cameraRegistry.isEmpty()) {
            for (P2PDevice curCam : cameraRegistry.getCameraList()) {
                connected = curCam.isConnected();
                Logger.verbose(TAG, "checkAllDevicsStatus, " + curCam.getLogTag() + " isConnected:" + connected + " isAuthorize:" + curCam.isAuthorized()
                        + " isRecvIOCtrlAliv:" + curCam.isRecvIOCtrlAlive());
                if (!connected)
                    continue;

                if (curCam.isWakeUpSupported() && force) {
                    curCam.stopConnect(true);
                } else if (curCam.isUidFormatValid() && curCam.isConnectedAny()) {
                    bindCloudDevice((P2pDevice) curCam);
                }

                // A connected camera whose control receive loop is not alive is only logged; no
                // recovery is attempted here.
                if (!curCam.isRecvIOCtrlAlive()) {
                    Log.e(TAG, "checkAllDevicsStatus, " + curCam.getLogTag() + " is connected but recvIoCtrl not alive....!!!");
                }
            }
        }
        reconnectAllDevices(recon, force);
    }

    /**
     * Without an active network the registry is not touched and only the no-network toast appears.
     * With one, updateCameraOrder gets the refresh and force flags.
     */
    private void reconnectAllDevices(boolean recon, boolean force) {
        if (debugEnabled)
            Log.d(TAG, "reconnAllDevices, refresh snapshot:" + recon);

        if (isNetworkAvailable(null))
            cameraRegistry.updateCameraOrder(recon, force);
        else {
            DialogUtils.showToast(this, getText(R.string.tips_no_network).toString());
        }
    }

    /**
     * The wizard's result comes back as request code 5, where onActivityResult loads the newly
     * stored camera into the registry.
     */
    private View.OnClickListener addDeviceListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final Intent intent = new Intent(ActivityMain.this, FragmentActivityWizard.class);
            ActivityMain.this.startActivityForResult(intent, 5);
        }
    };

    /**
     * Does nothing with an empty registry. The editor's result, request 8, re-sorts the stored
     * order and rechecks every device.
     */
    private View.OnClickListener settingListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (cameraRegistry.isEmpty())
                return;
            final Intent intent = new Intent(ActivityMain.this, ActivityDevicesEditor.class);
            ActivityMain.this.startActivityForResult(intent, 8);
        }
    };

    /**
     * Refreshing the cameras and starting the quad activity run on a new thread. Each map entry
     * becomes an extra named after its slot whose value is the camera index. Example: {0:2, 3:0}
     * gives segment2=0 and segment0=3. With an empty selection nothing happens.
     */
    private View.OnClickListener quadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (quadSelection.size() > 0) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        cameraRegistry.refreshCameras();
                        sLiveViewState = 1;
                        Intent intent = new Intent();
                        for (Integer camIndex : quadSelection.keySet()) {
                            intent.putExtra("segment" + quadSelection.get(camIndex), camIndex.intValue());
                        }
                        intent.setClass(ActivityMain.this, ActivityLiveViewQuad.class);

                        ActivityMain.this.startActivityForResult(intent, 2);
                    }
                }).start();
            }
        }
    };

    /**
     * Reconnect all is the same check that onResume runs: not forced, with the refresh flag set.
     */
    private View.OnClickListener reconnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            checkAllDevices(false, true);
        }
    };

    private View.OnClickListener infoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            drawerLayout.openDrawer(navView);
        }
    };

    /**
     * Dispatches by view id, then always closes the drawer, including for ids it does not handle.
     */
    private View.OnClickListener menuListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.menu_video_acc:
                    showHwDecodeDialog();
                    break;

                case R.id.menu_notif:
                    showNotificationDialog();
                    break;

                case R.id.menu_privacy: {
                    Intent privacyIntent = new Intent();
                    privacyIntent.setClass(ActivityMain.this, ActivityPrivacyPolicy.class);
                    startActivityForResult(privacyIntent, 14);
                }
                break;

                case R.id.menu_speed_test: {
                    // The speed test page is opened only if some installed activity can handle the
                    // VIEW intent. Otherwise the tap just closes the drawer.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://fast.com"));
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    }
                }
                break;

                case R.id.menu_open_source_licenses:
                    ActivityOpenSourceLicenses.start(ActivityMain.this,
                            getString(R.string.optOpenSourceLicenses),
                            getString(R.string.cfg_url_open_source_licenses_app), false);
                    break;

                case R.id.menu_about:
                    showAboutDialog();
                    break;
                case R.id.menu_setting:
                    openSettings();
                    break;
                case R.id.menu_ext:
                    MainApplication.getInstance().setPrivacyPolicy(false);
                    break;
                default:
                    break;
            }
            drawerLayout.closeDrawer(navView);
        }
    };

    /**
     * Request 12 comes back to onActivityResult, where result codes 100 and 101 rebuild the main
     * layout.
     */
    private void openSettings() {
        Intent settingIntent = new Intent(this, CommonSettingsActivity.class);
        startActivityForResult(settingIntent, 12);
    }

    private void openPasscodeLock() {
        Intent intent = new Intent();
        intent.setClass(this, ActivityPasscodeLock.class);
        startActivity(intent);
    }

    /**
     * Stops the thumbnail stream, asks a direct or cloud camera for its status while its codec is
     * still -1, and marks the camera active so message 6 will not start a snapshot for it. If
     * video is already enabled the live view opens at once. Otherwise a wait dialog shows and the
     * camera is polled every 200 ms for up to 5000 ms, about 25 checks. The first check that sees
     * video enabled opens the view and cancels the timer.
     */
    private void startSelectedLiveView(int index) {
        final P2PDevice curCam = CameraRegistry.getCameraAt(index);
        if (curCam == null) {
            Log.e(TAG, "startSelectedLiveView, index = " + index + " ms_devs size:" + cameraRegistry.size());
            return;
        }
        Log.d(TAG, "startSelectedLiveView,  camera name:" + curCam.getSessionName());

        if (curCam.isRunning()) {
            // stop the timer for fetching thumbnail.
            curCam.stopOnePicFromRealStream();
        }

        if (curCam.isDirectOrCloud()) {
            if (curCam.isConnected() && curCam.getVideoCodec() == -1) {
                curCam.fetchDeviceStatus();
            }
        }

        // The active flag is what messages 6, 5006 and 5215 read to treat this camera as being
        // opened, so it must be set before any waiting starts.
        curCam.active = true;
        MainApplication.getInstance().isLiveviewHwDecodeOn();

        if(curCam.isVideoEnabled()) {
            startLiveView(index, curCam.isOvSerial());
        } else {
            final int SHOW_ALERT_TIME = 5000;
            final ProgressDialog waitDialog = ProgressDialog.show(context,
                    getString(R.string.btn_load), getString(R.string.btn_load)+"...", true);

            // poll until the video is enabled, give up after the timeout
            new CountDownTimer2(SHOW_ALERT_TIME, 200) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if(curCam.isVideoEnabled()) {
                        startLiveView(index, curCam.isOvSerial());
                        if(waitDialog != null && waitDialog.isShowing()) {
                            waitDialog.dismiss();
                        }
                        cancel();
                    }
                }

                @Override
                public void onFinish() {
                    // On timeout the pending notification device is dropped and the camera is no
                    // longer active, so snapshot fetching is no longer held back.
                    notifDid = null;
                    // On timeout, clearing active lets message 6 fetch snapshots for this camera
                    // again, and the system-busy toast is the only feedback.
                    curCam.active = false;
                    if(waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }

                    Toast.makeText(ActivityMain.this.context, R.string.toast_systembusy, Toast.LENGTH_SHORT).show();
                }
            }.start();
        }
    }

    /**
     * Clearing notifDid ends the hold on snapshot fetching, and liveViewActive keeps fetches off
     * until onResume. Both branches of the class choice open ActivityLiveView, and the result
     * arrives as request 2, where an eventType of 1 finishes this screen.
     */
    private void startLiveView(int index, boolean isSerialNumber) {
        notifDid = null;
        sLiveViewState = 1;
        liveViewActive = true;
        Intent intent = new Intent();
        intent.putExtra("index", index);
        intent.putExtra("EventType", eventType);
        // Serial devices open the same live view as all others.
        intent.setClass(ActivityMain.this, (isSerialNumber)?
                ActivityLiveView.class : ActivityLiveView.class);
        startActivityForResult(intent, 2);
    }

    /**
     * Shows the version and the P2P API version. A long press on the message swaps in a longer
     * version string with an extra suffix, and returning false from that listener does not consume
     * the long click.
     */
    private void showAboutDialog() {
        String motto = getText(R.string.API_ver).toString() + P2PDevice.getApiVersion();
        TipsDialogBuilder tipsDialogBuilder = new TipsDialogBuilder(context,
                "V1.4.0.0" + "\n"+ motto);
        tipsDialogBuilder.showTitle(String.format("%s",getText(R.string.app_name).toString()));
        AlertDialog alertDialog = tipsDialogBuilder.create();
        tipsDialogBuilder.setOkButton(view -> {
            alertDialog.dismiss();
        });
        tipsDialogBuilder.setOnMessageLongClick(view -> {
            tipsDialogBuilder.showMessage("V1.4.0.0" + "(21)\n" + motto);
            return false;
        });

        alertDialog.show();
    }

    /**
     * The switch writes the hardware decode preference as soon as it flips. OK only dismisses the
     * dialog, so there is nothing to save or undo.
     */
    private void showHwDecodeDialog() {
        TipsDialogBuilder tipsDialogBuilder = new TipsDialogBuilder(context, null);
        AlertDialog alertDialog = tipsDialogBuilder.create();
        tipsDialogBuilder.showSwitch(getString(R.string.txtVideoHwDecodeEnable),
                mainApp.isLiveviewHwDecodeOn(), new TipsDialogBuilder.SwitchListener() {
            @Override
            public void onSwitchChanged(boolean flag) {
                mainApp.setLiveviewHwDecode(flag);
            }
        });
        tipsDialogBuilder.setOkButton(view -> {
            alertDialog.dismiss();
        });
        alertDialog.show();
    }

    /**
     * Toggles event notifications the same way. onKeyDown and handler case 12 read the stored flag
     * at the moment they run.
     */
    private void showNotificationDialog() {
        TipsDialogBuilder tipsDialogBuilder = new TipsDialogBuilder(context, null);
        AlertDialog alertDialog = tipsDialogBuilder.create();
        tipsDialogBuilder.showSwitch(getString(R.string.txtLiveNotification),
                mainApp.isGcmNotificationOn(), new TipsDialogBuilder.SwitchListener() {
            @Override
            public void onSwitchChanged(boolean flag) {
                mainApp.setGcmNotification(flag);
            }
        });
        tipsDialogBuilder.setOkButton(view -> {
            alertDialog.dismiss();
        });
        alertDialog.show();
    }

    /**
     * On first use the database has no parameter row, so an empty PIN record is inserted and its
     * id kept in sTabParaId. Otherwise the record's time becomes the id and its tag the code.
     * Example: a tag of "11234" enables the lock with PIN "1234"; "" or "01234" leaves it off.
     */
    private boolean isPinLockEnabled() {
        DeviceDatabase db = new DeviceDatabase(this);
        int nNum = db.getParaCount();
        System.out.println(" getCountFromTabPara(), nNum=" + nNum);

        String pinCode;
        if (nNum <= 0) {  // NO data
            pinCode = "";
            sTabParaId = DeviceDatabase.insertPinCodeValue(this, "");
            System.out.println(" getCountFromTabPara(), m_tabPara_id=" + sTabParaId);
        } else {
            Stamp stamp = db.getPinRecord();
            sTabParaId = stamp.getTime();
            pinCode = stamp.getTag();
        }
        sPinCode = pinCode;
        db.close();

        // Only the first character decides the result. An empty code also counts as disabled,
        // which keeps charAt(0) from running on an empty string.
        return (sPinCode.length() == 0 || sPinCode.charAt(0) != '1')? false : true;
    }

    /**
     * A camera already selected is removed. Otherwise it gets the lowest free slot from 0 to 3,
     * unless four are already taken. Example: {0:0, 1:1, 2:2}; tapping 1 gives {0:0, 2:2}; then
     * tapping 5 gives {0:0, 2:2, 5:1}.
     */
    private void toggleQuadSelection(int index) {
        if(quadSelection.containsKey(index)) {
            quadSelection.remove(index);
            return;
        }

        if(quadSelection.size() >= 4) {
            return;
        }

        for(int i = 0; i < 4; i++) {
            if(!quadSelection.containsValue(i)) {
                quadSelection.put(index, i);
                return;
            }
        }
    }

    /**
     * Below API 29 it reports true without checking. Otherwise it uses Settings.canDrawOverlays,
     * falling back to an AppOpsManager check through reflection if that method is missing. If the
     * reflective call throws, enable stays true. When the permission is missing, a non-cancelable
     * dialog sends the user to the overlay settings with request 15, whose result runs this check
     * again, so the dialog returns until permission is granted.
     */
    private boolean checkOverlayPermission() {
        boolean enable = true;
        if (Build.VERSION.SDK_INT < 29) return enable;

        try {
            enable = Settings.canDrawOverlays(this);
        } catch (NoSuchMethodError e) {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            try {
                // 24: system alert window operation
                int mode = (Integer) AppOpsManager.class.getMethod("checkOp", int.class, int.class, String.class)
                        .invoke(manager, Integer.valueOf(24), Integer.valueOf(Binder.getCallingUid()),
                        context.getApplicationContext().getPackageName());
                if (mode != AppOpsManager.MODE_ALLOWED) {
                    enable = false;
                }
            } catch (Exception se) {
                se.printStackTrace();
            }
        }

        if (!enable) {
            MessageDialog confirmDialog = new MessageDialog(getString(R.string.tips),
                    getString(R.string.tips_app_draw_overlay));
            confirmDialog.setPositiveButton(getString(R.string.btn_ok), (dialog, v) -> {
                Intent newIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                newIntent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(newIntent, 15);
                dialog.dismiss();
            });
            confirmDialog.setCancelable(false);
            confirmDialog.show(getSupportFragmentManager(), TAG);

        }
        return enable;
    }

    /**
     * Needs API 23, where battery optimisation exemptions exist. If the package is not yet exempt,
     * it opens the system request screen. Any exception, such as no activity to handle the intent,
     * is only printed.
     */
    private void requestIgnoreBatteryOptimization() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            return;
        }
        try {
            PowerManager powerManager = (PowerManager) getApplicationContext()
                    .getSystemService(Context.POWER_SERVICE);
            String packageName = getApplicationContext().getPackageName();
            if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                Intent intent = new Intent(
                        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                startActivity(intent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The boolean tells the drop handler whether the dragged camera was actually in the source
     * list, and the camera is reinserted only when it was.
     */
    private boolean removeFromList(List<P2PDevice> list, P2PDevice dev) {
        return list.remove(dev);
    }

    /**
     * Unregistering the push mapping runs on its own thread. The result is only logged, so a
     * failed unmapping does not stop a delete or a notify-off change.
     */
    private void removeGcmDevice(String did, String name) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = PushManager.getInstance().unRegisterMapping(did, name);
                if (debugEnabled)
                    Log.d(TAG, "removeDevIdFromGCM, did:" + did + " name:" + name + " success?" + ok);
            }
        }).start();
    }

    /**
     * deviceAdapter is null until initViews has run, for example while the PIN dialog is up, so
     * this quietly does nothing then.
     */
    private void refreshList() {
        if (deviceAdapter != null)
            deviceAdapter.notifyDataSetChanged();
    }

    /**
     * Builds an event notification that opens ActivityLiveView in a new task with CLEAR_TOP,
     * carrying the camera's registry position, its sub-camera index and a FromEventNotify flag.
     * The PendingIntent always uses request 0 with FLAG_UPDATE_CURRENT, and the notification
     * always uses id 1. Each new event therefore replaces the previous notice and its extras
     * rather than stacking. Any exception while building it is printed and the event is dropped.
     */
    private void postEventNotification(P2PDevice curCam, int camIndex, int type, long time) {
        NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        try {
            Intent intent;
            if(curCam.isOvSerial()) {
                intent = new Intent(this, ActivityLiveView.class);
            } else {
                intent = new Intent(this, ActivityLiveView.class);
            }

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            int index = cameraRegistry.positionOf(curCam);
            intent.putExtra("index", index);
            intent.putExtra("CamIndex", camIndex);
            intent.putExtra("FromEventNotify", true);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(TimeZone.getDefault());
            calendar.setTimeInMillis(time);
            // The alarm type string goes in the content text and the device name in the title. The
            // caller only passes types 0 to 2, which keeps the alarmTypes index in range.
            String title = String.format("%s %s", getText(R.string.app_name).toString(), alarmTypes[type]);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this,
                    getString(R.string.event_notification_channel_id));
            mBuilder.setSmallIcon(R.drawable.ntf_alert);
            String subName = curCam.getSessionName();
            mBuilder.setContentTitle(String.format(getText(R.string.ntfIncomingEvent).toString(), subName));
            mBuilder.setContentText(title);
            mBuilder.setWhen(calendar.getTimeInMillis());
            mBuilder.setContentIntent(pendingIntent);
            Notification note = mBuilder.build();
            // Sound is the only default applied. AUTO_CANCEL removes the notice when tapped and
            // NO_CLEAR keeps "clear all" from dismissing it.
            note.defaults = Notification.DEFAULT_SOUND;
            note.flags |= Notification.FLAG_AUTO_CANCEL;
            note.flags |= Notification.FLAG_NO_CLEAR;
            mNM.notify(0x00000001, note);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts an informational notice under id 0 whose tap brings this activity to the front with
     * CLEAR_TOP and SINGLE_TOP. The intent carries no "Notif" extra, so onNewIntent treats it as a
     * normal return and opens no live view.
     */
    private void showVersionNotification(String title) {
        Intent intent = new Intent(this, ActivityMain.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        String key = getString(R.string.common_notification_channel_id);
        NotificationCompat.Builder groupBuilder = new NotificationCompat.Builder(this, key);
        groupBuilder.setSmallIcon(R.drawable.logo);
        groupBuilder.setContentTitle(getString(R.string.app_name));
        groupBuilder.setContentText(title);
        groupBuilder.setContentIntent(pendingIntent);

        NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if(manager == null) {
            return;
        }

        manager.notify(0, groupBuilder.build());
    }

    /**
     * Reads the current display into the shared sDisplayMetrics as a side effect, so any caller
     * also refreshes the values other code reads from that object.
     */
    public static boolean isPortrait(Activity activity) {
        activity.getWindowManager().getDefaultDisplay().getMetrics(sDisplayMetrics);
        return sDisplayMetrics.widthPixels < sDisplayMetrics.heightPixels;
    }

    /**
     * Maps a connection status code to a row icon: 5001 connecting, 5099 connected, 204 and 5002
     * disconnected. Every other code, including 0, falls through to the wrong-password icon.
     */
    public static int getStatusIcon(int status) {
        int id;
        switch (status) {
            case 5001:
                id = R.drawable.img_connecting_02;
                break;
            case 5099:
                id = R.drawable.img_connected_01;
                break;
            case 204:
                id = R.drawable.img_disconnected_01;
                break;
            case 5002:
                id = R.drawable.img_disconnected_01;
                break;
            default:
                id = R.drawable.img_wrong_device_password_01;
        }
        return id;
    }

    /**
     * Starts from the live or connected text chosen by sLiveMode, so 5099 and any unlisted code
     * return that default. Only the listed codes replace it.
     */
    public static String getStatusText(Context context, int status) {
        String s = sLiveMode ? context.getString(R.string.info_live) : context.getString(R.string.info_connected);
        switch (status) {
            case 5001:
                s = context.getString(R.string.info_connecting);
                break;
            case 204:
                s = context.getString(R.string.liveview_video_busy);
                break;
            case 5002:
                s = context.getString(R.string.tips_no_network);
                break;
            case 5003:
                s = context.getString(R.string.info_connect_wrong_did);
                break;
            case 5004:
                s = context.getString(R.string.info_connect_wrong_pwd);
                break;
            case 5005:
                // 5005 is the one code whose text depends on a static flag, sConnectFailed, rather
                // than on the code alone.
                s = sConnectFailed ? context.getString(R.string.info_connect_fail) : context.getString(R.string.info_session_closed);
                break;
            case 5006:
                s = context.getString(R.string.info_session_closed);
        }
        return s;
    }

    /**
     * 204 and 5003 use the disconnected colour and 5099 uses white in live mode or the connected
     * colour otherwise. Every other code gets the plain status text colour.
     */
    public static int getStatusColor(Context context, int status) {
        int color;
        switch (status) {
            case 204:
                color = R.color.status_disconnected;
                break;
            case 5099:
                color = sLiveMode ? R.color.white:R.color.status_connected;
                break;
            case 5003:
                color = R.color.status_disconnected;
                break;
            default:
                color = R.color.status_text;
        }
        return context.getResources().getColor(color);
    }

    /**
     * Maps event type bytes 0 to 5 to their strings. Any other value returns an empty string
     * instead of throwing, so callers can show it directly.
     */
    public static final String getEventTypeText(Context context, byte type) {
        int id;
        switch (type) {
            case 5:
                id = R.string.evttype_sd_fault;
                break;
            case 1:
                id = R.string.evttype_motion_detection;
                break;
            case 0:
                id = R.string.evttype_all;
                break;
            case 3:
                id = R.string.evttype_video_lost;
                break;
            case 2:
                id = R.string.evttype_io_alarm;
                break;
            case 4:
                id = R.string.evttype_video_resume;
                break;
            default:
                return "";
        }
        return context.getText(id).toString();
    }

    /**
     * Masks each digit typed into the hidden field into the next visible box. Its constructor
     * requests focus on pinHiddenInput, so it must be created only after that field is assigned,
     * as showPinLockDialog does.
     */
    private class PinTextWatcher implements TextWatcher
    {
        PinTextWatcher() {
            pinHiddenInput.requestFocus();
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The hidden field becomes empty after a wrong PIN resets it or after deleting every
            // digit. The suppress flag is reset as well so the next digit fills box 0 normally.
            if(s.length() == 0) {
                pinSuppressText = false;
                return;
            }

            if(pinSuppressText) {
                pinSuppressText = false;
                return;
            }

            // The length guard keeps pinIndex at 3 or below, so a fifth character never indexes
            // past the last box. Each digit shows as "0" in its box.
            int len = s.toString().length();
            if(len <= 4) {
                pinBoxes[pinIndex].setText("0");
                ++pinIndex;
            }
            // At four digits the check is sent to mainHandler as message 6000 after a 200 ms delay
            // instead of running here, so the fourth box is updated before the result arrives.
            if(len == 4) {
                // verify the PIN in the handler
                mainHandler.sendEmptyMessageDelayed(6000, 200);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int iStart, int iBefore, int iAfter) {
        }

        @Override
        public void onTextChanged(CharSequence s, int iStart, int iBefore, int iAfter) {
        }
    }

    /**
     * Runs on every onStart. A login is attempted only while the shared controller has no OTP, and
     * success or failure is only logged through loginCallback.
     */
    private void cloudLogin() {
        String serverUrl = getString(R.string.config_cloud_server_domain);
        CloudWebController controller = CloudWebController.getInstance(this, serverUrl);
        if (!controller.hasOtp()) {
            controller.setLoginCallback(loginCallback);
            Logger.debug("AppMain", "Try to Login Web");
            controller.loadAccount();
        }
    }

    private LoginCallback loginCallback = new LoginCallback() {

        @Override
        public void onLoginSuccess() {
            Logger.debug("AppMain", "Login Success");
        }

        @Override
        public void onLoginFailed(LoginResult result) {
            Logger.debug("AppMain", "Login Fail, e = " + result.toString());
        }
    };

    /**
     * Builds a popup of PIN lock, event notification, hardware decoding and about entries with ids
     * 1 to 4. The notification entry is left out for one specific app name. The listener routes
     * each id to the same method the drawer uses, and id 5 is routed to openSettings.
     */
    private void showPopupMenu() {
        // set PIN lock
        PopupMenuItem pin = new PopupMenuItem(1, getText(R.string.menu_title_pin_lock).toString(),
                ContextCompat.getDrawable(context, R.drawable.img_wifi_lock_01));
        // open/close notify
        PopupMenuItem notify = new PopupMenuItem(2, getText(R.string.optEventNotify).toString(),
                ContextCompat.getDrawable(context, R.drawable.icon_notify_01));

        PopupMenuItem decodeAcc = new PopupMenuItem(3, getText(R.string.txtVideoHwDecodeEnable).toString(),
                ContextCompat.getDrawable(context, R.drawable.icon_acceleration_01));

        PopupMenuItem about = new PopupMenuItem(4, getText(R.string.optAbout).toString(),
                ContextCompat.getDrawable(context, R.drawable.icon_about_01));
        ContextCompat.getDrawable(context, R.drawable.img_setting_01);

        PopupMenuView popupMenu = new PopupMenuView(this, 1);
        popupMenu.addItem(pin);
        if (!getText(R.string.app_name).toString().equals("TVAC16000")) {
            popupMenu.addItem(notify);
        }
        popupMenu.addItem(decodeAcc);
        popupMenu.addItem(about);

        popupMenu.setOnItemSelectedListener(new PopupMenuView.ItemListener() {
            @Override
            public void onItemSelected(PopupMenuView menu, int position, int itemId) {
                if (itemId == 1) {
                    ActivityMain.this.openPasscodeLock();
                } else if (itemId == 2) {
                    ActivityMain.this.showNotificationDialog();
                } else if (itemId == 3) {
                    ActivityMain.this.showHwDecodeDialog();
                } else if (itemId == 4) {
                    ActivityMain.this.showAboutDialog();
                } else if (itemId == 5) {
                    ActivityMain.this.openSettings();
                }
            }
        });

        popupMenu.setOnDismissListener(new PopupMenuView.DismissListener() {
            @Override
            public void onDismiss() {

            }
        });

    }


    /**
     * Points the shared cloud controller at this device's DID and asks for its bind status.
     * Statuses below -1 are ignored, -1 means not bound and any other value means bound. The
     * result becomes the device's audio mode flag.
     */
    private void bindCloudDevice(P2pDevice device) {
        String serverUrl = getString(R.string.config_cloud_server_domain);
        CloudWebController controller = CloudWebController.getInstance(this, serverUrl);
        controller.setDeviceId(device.getDid());
        controller.getDidStatus(new DidStatusCallback() {
            @Override
            public void onDidStatus(int status, ListItem item) {
                if (status < -1)
                    return;
                boolean bind = status != -1;
                Log.v("AppMain", "DID BIND = " + bind);
                device.setAudioMode(bind);
            }
        });
    }


    /**
     * One listener per camera row, holding that row's camera as the drop target. It highlights the
     * row while a drag is over it and scrolls the list when the pointer strays far enough from
     * where the drag began. On drop it moves the dragged camera to the target's position in the
     * registry list.
     */
    class DeviceDragListener implements View.OnDragListener {
        P2PDevice dragDevice;
        int dragStartY;
        int lastDragY;
        /**
         * The scroll threshold is 2% of the screen height, for example 38 px on a 1920 px tall
         * screen.
         */
        int dragThreshold = sScreenHeight / 50;
        boolean dragScrolling = false;

        DeviceDragListener(P2PDevice curCam) {
            dragDevice = curCam;
        }

        @Override
        public boolean onDrag(View v, DragEvent event) {
            int color;
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    // The position is the row's top plus the event's y inside the row, so movement
                    // is measured in list coordinates across different rows.
                    dragStartY = Math.round(v.getY()) + Math.round(event.getY());
                    return true;
                case DragEvent.ACTION_DRAG_LOCATION: {
                    int newY = Math.round(v.getY()) + Math.round(event.getY());
                    // Scrolling starts only once the pointer has moved more than the threshold
                    // from the start. After that, every move of more than 3 px scrolls 60 px
                    // toward the pointer and updates the reference point.
                    if (!dragScrolling && Math.abs(dragStartY - newY) > dragThreshold) {
                        dragScrolling = true;
                        lastDragY = newY;
                    }
                    if (dragScrolling && Math.abs(newY - lastDragY) > 3) {
                        camList.smoothScrollBy(newY > lastDragY ? 60 : -60, 6);
                        lastDragY = newY;
                    }
                    return true;
                }
                // The drag's local state is a DragState describing the dragged row, camera and
                // source list. A drop onto its own position in the registry list only resets the
                // background.
                case DragEvent.ACTION_DROP: {
                    DragState state = (DragState) event.getLocalState();
                    View item = state.view;  // return the drag view.
                    P2PDevice dragCam = state.device;
                    List<P2PDevice> fromList = state.deviceList;

                    // The source ListView may be gone if the dragged row is no longer attached, so
                    // its adapter is refreshed only when one exists.
                    ListView fromCameraList = (ListView) item.getParent();
                    DeviceListAdapter fromAdapter = fromCameraList == null? null : (DeviceListAdapter) fromCameraList.getAdapter();
                    // current ListView
                    DeviceListAdapter toAdapter = (DeviceListAdapter) ((ListView) v.getParent()).getAdapter();
                    // Both positions are read before removal. Example: registry [A, B, C],
                    // dragging A onto C gives toPos 2; removing A gives [B, C], then inserting at
                    // 2 gives [B, C, A]. Dragging C onto A gives toPos 0 and [C, A, B].
                    int fromPos = fromList.indexOf(dragCam);
                    int toPos = cameraRegistry.getCameraList().indexOf(dragDevice);
                    if (fromList == cameraRegistry.getCameraList() && fromPos == toPos) {
                        color = getResources().getColor(R.color.gray_bg);
                        break;
                    }
                    // Marking the order changed here is what lets exitApp2 persist the new
                    // arrangement.
                    orderChanged = true;

                    if (removeFromList(fromList, dragCam)) {
                        cameraRegistry.getCameraList().add(toPos, dragCam);
                    }
                    if (fromAdapter != null)
                        fromAdapter.notifyDataSetChanged();
                    toAdapter.notifyDataSetChanged();

                    color = getResources().getColor(R.color.gray_bg);
                    break;
                }
                case DragEvent.ACTION_DRAG_ENDED:
                case DragEvent.ACTION_DRAG_EXITED:
                    color = getResources().getColor(R.color.gray_bg);
                    break;
                // ENTERED tints the row with translucent black. DROP, EXITED and ENDED set the
                // plain gray background again, and other actions leave the colour unchanged.
                case DragEvent.ACTION_DRAG_ENTERED:
                    color = 0x30000000;
                    break;
                default:
                    return true;
            }

            v.setBackgroundColor(color);
            return true;
        }
    }

    /**
     * Travels as the drag event's local state and is read back on drop as the dragged row view,
     * its camera and the list it came from.
     */
    class DragState {
        View view;
        P2PDevice device;
        List<P2PDevice> deviceList;
    }

    /**
     * Draws one row per registry camera plus a trailing add-device row. Rows are inflated fresh on
     * every getView call and the holder is only a local bundle of view lookups. A status change
     * therefore redraws through notifyDataSetChanged, or through updateDeviceStatus for visible
     * rows.
     */
    private class DeviceListAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;
        private Context context = null;

        public DeviceListAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // The extra row is the add-device entry, so an empty registry still shows one row.
            return cameraRegistry.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View rowView, ViewGroup parent) {
            // The last position is the add row. Example: three cameras give a count of 4, and
            // position 3 is the add row.
            boolean addView = (getCount() - 1) == position;
            P2PDevice curCam = CameraRegistry.getCameraAt(position);
            ViewHolder holder = new ViewHolder();
            rowView = inflater.inflate(R.layout.dev_list, parent, false);
            holder.camLayout = rowView.findViewById(R.id.layout_cam);
            holder.nameText = rowView.findViewById(R.id.cam_name1);
            holder.statusText = rowView.findViewById(R.id.cam_status1);
            holder.connectStatusText = rowView.findViewById(R.id.tvConnectStatus);
            holder.connectStatusIcon = rowView.findViewById(R.id.ivConnectStatus);

            holder.thumbnail = rowView.findViewById(R.id.ivScreenShot);
            holder.segmentIcon = rowView.findViewById(R.id.img_segment);

            holder.diListLayout = rowView.findViewById(R.id.linoutDiListInMain);
            holder.settingLayout = rowView.findViewById(R.id.linoutSettingInMain);
            holder.deleteLayout = rowView.findViewById(R.id.linoutDeleteInMain);
            holder.eventLayout = rowView.findViewById(R.id.linoutEventInMain);

            holder.diListIcon = rowView.findViewById(R.id.img_di_list);
            holder.editIcon = rowView.findViewById(R.id.img_edit1);
            holder.deleteIcon = rowView.findViewById(R.id.img_del1);
            holder.eventListIcon = rowView.findViewById(R.id.img_eventlist);

            holder.armStatusIcon = rowView.findViewById(R.id.dev_list_ArmStatus);
            holder.productTypeIcon = rowView.findViewById(R.id.product_type);
            holder.divider = rowView.findViewById(R.id.divider);
            holder.circleView = rowView.findViewById(R.id.circleView);

            holder.addLayout = rowView.findViewById(R.id.layout_cam_add);
            holder.addDeviceLayout = rowView.findViewById(R.id.main_add_device);

            // The divider shows under every camera row except the last one. Example: count 4 shows
            // it on positions 0 and 1, not on 2 (the last camera) or 3 (the add row).
            holder.divider.setVisibility((getCount() > 1 && position < getCount()-2)? View.VISIBLE : View.GONE);
            if (addView) {
                holder.addLayout.setVisibility(View.VISIBLE);
                holder.camLayout.setVisibility(View.GONE);
                // With no cameras the add row gets 30 dp of vertical padding, otherwise 10 dp.
                // Left and right padding are fixed at 16 and 46 dp.
                int margin = getCount() == 1? 30 : 10;
                int pad = (int) DisplayUtils.dpToPx(margin, context);
                holder.addDeviceLayout.setPadding((int)DisplayUtils.dpToPx(16, context), pad,
                        (int)DisplayUtils.dpToPx(46, context), pad);
                holder.addDeviceLayout.setOnClickListener(addDeviceListener);
            } else {
                // A missing camera returns the row as inflated, without hiding either layout or
                // wiring any listener.
                if (curCam == null)
                    return rowView;

                holder.addLayout.setVisibility(View.GONE);
                holder.camLayout.setVisibility(View.VISIBLE);
                holder.nameText.setVisibility(View.VISIBLE);
                holder.connectStatusText.setVisibility(View.VISIBLE);
                holder.statusText.setVisibility(sLiveMode ? View.GONE : View.INVISIBLE);
                holder.circleView.setVisibility(View.GONE);
                holder.deleteIcon.setVisibility(View.GONE);

                // The event, setting and info icons are hidden while the camera is disconnected or
                // waking up, and for a non-serial device reporting zero cameras. The info icon
                // appears only for model type 650.
                if ((!curCam.isOvSerial() && curCam.getCameraCount() == 0) || !curCam.isConnected()
                        || curCam.getWakeUpState() > 0) {
                    holder.eventLayout.setVisibility(View.INVISIBLE);
                    holder.settingLayout.setVisibility(View.INVISIBLE);
                    holder.diListLayout.setVisibility(View.INVISIBLE);
                } else {
                    holder.eventLayout.setVisibility(View.VISIBLE);
                    holder.settingLayout.setVisibility(View.VISIBLE);
                    holder.diListLayout.setVisibility((curCam.getSettings().getModelType() == 650)?
                            View.VISIBLE : View.INVISIBLE);
                }

                // Segment icons for quad selection appear only when AppConstants.debugEnabled is
                // set, and never for serial devices.
                holder.segmentIcon.setVisibility((AppConstants.debugEnabled && !curCam.isOvSerial())?
                        View.VISIBLE : View.GONE);

                // Each clickable view carries the row position as its tag. The click listeners
                // below read it back to find the camera through CameraRegistry.getCameraAt.
                holder.camLayout.setTag(position);
                holder.thumbnail.setTag(position);
                holder.diListIcon.setTag(position);
                holder.editIcon.setTag(position);
                holder.deleteIcon.setTag(position);
                holder.eventListIcon.setTag(position);
                holder.segmentIcon.setTag(position);

                holder.diListIcon.setOnClickListener(onInfoClick);
                holder.eventListIcon.setOnClickListener(onEventClick);
                holder.editIcon.setOnClickListener(onSettingClick);
                holder.deleteIcon.setOnClickListener(onDeleteClick);
                holder.segmentIcon.setOnClickListener(onQuadClick);

                bindThumbnail(holder, curCam);

                // set status icon, color, text; rotation animation
                holder.connectStatusIcon.clearAnimation();
                // A connected camera reporting 5099 shows the "found device" text in the connected
                // colour. Any other state is chosen from the status code below.
                int status = curCam.errorCode;
                if (curCam.isConnected() && status == 5099) {
                    holder.connectStatusIcon.setImageResource(R.drawable.img_connected_01);
                    holder.connectStatusText.setText(getText(R.string.setting_wizard_page_found_device_to_live).toString());
                    holder.connectStatusText.setTextColor(getResources().getColor(R.color.status_connected));
                    holder.connectStatusText.setVisibility(View.VISIBLE);
                } else {
                    switch (status) {
                        case 5001:
                            holder.connectStatusIcon.setImageResource(R.drawable.img_connected_01);
                            holder.connectStatusText.setText(getText(R.string.info_connecting).toString());
                            holder.connectStatusText.setTextColor(getResources().getColor(R.color.status_connected));
                            holder.connectStatusText.setVisibility(View.VISIBLE);
                            break;

                        // Outside live mode, 5008 shows session closed. In live mode a progress
                        // circle replaces the text, drawn at 3.6 degrees per second of duration,
                        // so 25 s gives 90 degrees and 100 s a full circle.
                        case 5008:
                            if (!sLiveMode) {
                                holder.connectStatusIcon.setImageResource(R.drawable.img_disconnected_01);
                                holder.connectStatusText.setText(getText(R.string.info_session_closed).toString());
                                holder.connectStatusText.setTextColor(getResources().getColor(R.color.status_disconnected));
                                holder.connectStatusText.setVisibility(View.VISIBLE);
                            } else if (holder.circleView.getVisibility() != View.VISIBLE) {
                                holder.circleView.setColor(getResources().getColor(R.color.PrimaryBlue));
                                holder.circleView.setBackgroundColor(getResources().getColor(R.color.white));
                                holder.circleView.setStrokeWidth(30);
                                holder.circleView.setAngle(3.6f * curCam.getDurationSeconds());
                                holder.circleView.setVisibility(View.VISIBLE);
                                holder.connectStatusText.setVisibility(View.GONE);
                            }
                            break;

                        // Any other code leaves the text set to session closed but hidden, so the
                        // row shows only the icon.
                        default:
                            holder.connectStatusIcon.setImageResource(R.drawable.img_connected_01);
                            holder.connectStatusText.setText(getText(R.string.info_session_closed).toString());
                            holder.connectStatusText.setTextColor(getResources().getColor(R.color.status_connected));
                            holder.connectStatusText.setVisibility(View.GONE);
                    }
                }

                holder.armStatusIcon.setVisibility(View.GONE);

                holder.nameText.setText(curCam.getSessionName());
                holder.connectStatusText.setText(holder.connectStatusText.getText());

                status = curCam.errorCode;
                // For 5008 the status text is left alone, because updateDeviceStatus writes the
                // countdown into it.
                if(status != 5008) {
                    holder.statusText.setTextColor(getStatusColor(context, status));
                    holder.statusText.setText(getStatusText(context, curCam.errorCode));
                }

                // A waking camera overrides everything above with the wrong-password text: in
                // connStatusText in live mode, in statusText otherwise.
                if (curCam.getWakeUpState() > 0) {
                    if (sLiveMode) {
                        holder.connectStatusIcon.setImageResource(R.drawable.img_wrong_device_password_01);
                        holder.connectStatusText.setTextColor(getResources().getColor(R.color.status_connected));
                        holder.connectStatusText.setText(getText(R.string.info_connect_wrong_pwd));
                        holder.connectStatusText.setVisibility(View.VISIBLE);
                    } else {
                        holder.statusText.setTextColor(getResources().getColor(R.color.status_disconnected));
                        holder.statusText.setText(getText(R.string.info_connect_wrong_pwd));
                    }
                }
                // set drag listener
                rowView.setOnDragListener(new DeviceDragListener(
                        (P2PDevice) cameraRegistry.getCameraList().get(position)));
            }
            return rowView;
        }

        /**
         * Model types 1 to 3 get a 4:3 cell and every other model 16:9, both full width. A stored
         * snapshot is shown as a plain bitmap only when connected with 5099. Otherwise it is
         * converted with DisplayUtils.toDrawable using the value 50. With no snapshot, a
         * placeholder image and zero padding are used.
         */
        private void bindThumbnail(ViewHolder holder, P2PDevice curCam) {
            holder.thumbnail.setOnClickListener(onThumbnailClick);
            int height = (curCam.getSettings().getModelType() > 0 &&
                    curCam.getSettings().getModelType() <= 3)?
                    sCellHeight43 : sCellHeight169;
            ViewGroup.LayoutParams params = holder.thumbnail.getLayoutParams();
            params.width = sCellWidth;
            params.height = height;
            holder.thumbnail.setLayoutParams(params);
            holder.thumbnail.invalidate();

            if (curCam.getSnapshot() != null) {
                int padding = (int) DisplayUtils.dpToPx(9, context);
                holder.thumbnail.setPadding(padding, 0, padding, 0);
                if (curCam.isConnected() && curCam.errorCode == 5099) {
                    holder.thumbnail.setImageBitmap(DisplayUtils.toBitmap(curCam.getSnapshot()));
                } else {
                    holder.thumbnail.setImageDrawable(DisplayUtils.toDrawable(ActivityMain.this.context, curCam.getSnapshot(), 50));
                }
            } else {
                holder.thumbnail.setPadding(0, 0, 0, 0);
                holder.thumbnail.setImageDrawable(ContextCompat.getDrawable(ActivityMain.this.context, R.drawable.img_disconnected_back_01));
            }
        }
    }

    /**
     * Opens the admin password dialog for the tapped camera with false as its last argument;
     * onSettingClick below makes the same call with true. Both dialogs are non-cancelable.
     */
    private View.OnClickListener onInfoClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            P2PDevice curCam = CameraRegistry.getCameraAt((Integer)v.getTag());
            if(curCam == null) {
                return;
            }
            AlertDialog alertDialog = AdminPasswordDialog.showAdminPasswordDialog(ActivityMain.this, curCam, false);
            alertDialog.setCancelable(false);
            alertDialog.show();
        }
    };

    private View.OnClickListener onSettingClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            P2PDevice curCam = CameraRegistry.getCameraAt((Integer)v.getTag());
            if(curCam == null) {
                return;
            }
            AlertDialog alertDialog = AdminPasswordDialog.showAdminPasswordDialog(ActivityMain.this, curCam, true);
            alertDialog.setCancelable(false);
            alertDialog.show();
        }
    };

    /**
     * Negative tags are ignored. A toggle changes quadSelection and then the whole list is
     * redrawn.
     */
    private View.OnClickListener onQuadClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = (Integer)v.getTag();
            if(index < 0) {
                return;
            }
            toggleQuadSelection(index);
            refreshList();
        }
    };

    /**
     * Confirms, then removes the device everywhere. It detaches this activity's listeners and
     * stops the connection, deletes the database row keyed by the device's start time, and deletes
     * recordings unless the keep box is ticked. It then drops the push mapping on a worker thread
     * and removes the camera from the registry.
     */
    private View.OnClickListener onDeleteClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int position = (Integer) v.getTag();
            if (position < 0) {
                return;
            }
            final P2PDevice curCam = CameraRegistry.getCameraAt(position);
            StringBuffer msgBuf = new StringBuffer().append(getText(R.string.tips_del2)).append(" '")
                    .append(curCam.getSessionName()).append("' ?");
            View dlgView = View.inflate(ActivityMain.this, R.layout.dlg_del_devices, null);
            dlgView.findViewById(R.id.keepSwLayout).setVisibility(View.VISIBLE);
            TextView msg = (TextView) dlgView.findViewById(R.id.dlg_del_msg);
            final CheckBox checkBox = (CheckBox)dlgView.findViewById(R.id.dlg_del_checkBox);
            msg.setText(msgBuf.toString());
            checkBox.setText(R.string.tips_del4);

            new AlertDialog.Builder(ActivityMain.this, AlertDialog.THEME_HOLO_LIGHT)
                    .setTitle(getText(R.string.tips_del1)).setView(dlgView).setPositiveButton(ButtonTextProvider.toButtonText(getText(R.string.btn_yes)),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The camera is looked up again by position when Yes is pressed, so
                            // the one removed is whichever sits at that index at that moment.
                            P2PDevice dev = CameraRegistry.getCameraAt(position);
                            dev.removeEventListener(ActivityMain.this);
                            dev.removeListener(ActivityMain.this);
                            dev.stopConnect(false);

                            DeviceDatabase.deleteDevice(ActivityMain.this, (int) dev.getStartTime());
                            if (!checkBox.isChecked()) {
                                dev.clearRecordDir();
                            }
                            removeGcmDevice(dev.getDid(), dev.getSessionName());
                            CameraRegistry.removeAt(position);

                            // Deleting the last camera switches to the empty-state layout;
                            // otherwise the list redraws.
                            if (cameraRegistry.isEmpty()) {
                                showNoDeviceLayout(); // back to main
                            } else {
                                refreshList();
                            }
                        }
                    }).setNegativeButton(ButtonTextProvider.toButtonText(getText(R.string.btn_no)), null).show();
        }
    };

    /**
     * A camera connected in any mode first fetches its cloud drive object behind a non-cancelable
     * loading dialog. Only the callback dismisses that dialog and opens the cloud event list with
     * the result. Other cameras open the local event list directly. Both pass the row position as
     * "P2PDev_index".
     */
    private View.OnClickListener onEventClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            if (position < 0)
                return;
            P2PDevice curCam = CameraRegistry.getCameraAt(position);
            if (curCam != null && curCam.isConnectedAny()) {
                final AlertDialog virtualDialog = DialogHelper.showDialog(ActivityMain.this, R.layout.loading_dlgwait);
                TextView msg = (TextView) virtualDialog.findViewById(R.id.text_tip);
                msg.setText(R.string.loading);
                virtualDialog.setCancelable(false);
                String serverUrl = getString(R.string.config_cloud_server_domain);
                CloudWebController controller = CloudWebController.getInstance(ActivityMain.this, serverUrl);

                controller.setDeviceId(curCam.getDid());
                controller.getDriveObject(new DriveCallback() {
                    @Override
                    public void onDriveInfo(SerialItem driveItem) {
                        Intent intent = new Intent(ActivityMain.this, ActivityScEventList.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("P2PDev_index", position);
                        intent.putExtra("DriveObject", driveItem);
                        if(virtualDialog != null && virtualDialog.isShowing()) {
                            virtualDialog.dismiss();
                        }
                        ActivityMain.this.startActivity(intent);
                    }
                });

            } else {
                Intent intent = new Intent(ActivityMain.this, ActivityEventList.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("P2PDev_index", position);
                ActivityMain.this.startActivity(intent);
            }
        }
    };

    /**
     * Negative positions show the offline toast. A connected camera with password checking enabled
     * that still uses the default password is sent to the modify-password dialog with code 1002
     * instead of live view.
     */
    private View.OnClickListener onThumbnailClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            if (position < 0) {
                DialogUtils.showToast(ActivityMain.this, getText(R.string.toast_sys_offline).toString());
                return;
            }
            P2PDevice curCam = CameraRegistry.getCameraAt(position);
            if (curCam != null) {
                if (curCam.isConnected() && curCam.getSettings().isPasswordCheckEnabled()
                        && curCam.getRecordFileName2().equals(AppConstants.defaultPassword)) {
                    AdminPasswordDialog.showModifyPasswordDialog(ActivityMain.this, curCam, 1002, false);
                } else {
                    startSelectedLiveView(position);
                }
            } else {
                DialogUtils.showToast(ActivityMain.this, getText(R.string.info_connect_fail).toString());
            }
        }
    };

    // The class is used to hold references for better
    // performance.
    private final class ViewHolder {
        public RelativeLayout camLayout;
        public LinearLayout addLayout;
        public LinearLayout addDeviceLayout;
        public LinearLayout diListLayout;
        public LinearLayout settingLayout;
        public LinearLayout deleteLayout;
        public LinearLayout eventLayout;
        public ImageView thumbnail;

        public TextView nameText;
        public TextView statusText;
        public TextView connectStatusText;
        public ImageView connectStatusIcon;

        public ImageView diListIcon;
        public ImageView editIcon;
        public ImageView deleteIcon;
        public ImageView eventListIcon;
        public ImageView segmentIcon;
        public ImageView armStatusIcon;
        public ImageView productTypeIcon;

        public View divider;
        public CircleView circleView;
    }

    /**
     * Runs every device callback on the main thread after the listener methods wrap it in a
     * Message. msg.what is the callback type, msg.obj the camera and the optional "data" bundle
     * entry the raw payload. The curCam field is overwritten by each message, so any work deferred
     * to a thread must copy it first.
     */
    private class DeviceMessageHandler extends Handler {
        P2PDevice curCam = null;
        private WeakReference<ActivityMain> activityRef;

        DeviceMessageHandler(ActivityMain activity) {
            activityRef = new WeakReference<ActivityMain>(activity);
        }

        /**
         * Only rows currently attached to the ListView are updated, matched by the position tag on
         * layout_cam. The scan stops at the first row without a tag, such as the add row. Rows off
         * screen are redrawn later by refreshList instead.
         */
        void updateDeviceStatus(P2PDevice dev, int status, int time) {
            View item;
            RelativeLayout layout;
            Integer itemIndex = null;
            for (int i = 0; i < camList.getChildCount(); ++i) {
                item = camList.getChildAt(i);
                layout = (RelativeLayout) item.findViewById(R.id.layout_cam);

                if (layout != null)
                    itemIndex = (Integer) layout.getTag();
                if (itemIndex == null)
                    break;
                if (CameraRegistry.getCameraAt(itemIndex) == dev) {
                    Logger.verbose(TAG, "doMessage, " + dev.getLogTag() + " codeInfo=" + status + ", curDev connInfo=" + dev.errorCode);
                    TextView statusTxt = item.findViewById(R.id.cam_status1);
                    TextView connStatusTxt = item.findViewById(R.id.tvConnectStatus);
                    CircleView circle = item.findViewById(R.id.circleView);
                    CharSequence info;
                    // For the 5008 countdown in live mode, the circle animates over 500 ms to 3.6
                    // degrees per second of the time value, and the status text reads the
                    // countdown followed by the seconds.
                    if (status == 5008) {
                        connStatusTxt.setVisibility(View.GONE);
                        circle.setVisibility(View.VISIBLE);
                        statusTxt.setVisibility(View.VISIBLE);
                        if (sLiveMode) {
                            circle.clearAnimation();
                            Animation animation = new AngleAnimation(circle, (int) (3.6f * time));
                            animation.setDuration(500);
                            circle.startAnimation(animation);
                        } else
                            statusTxt.setTextColor(getResources()
                                    .getColor(R.color.status_text));
                        info = getText(R.string.info_connect_countdown) + " "
                                + time + " " + getText(R.string.info_second);
                    } else {
                        connStatusTxt.setVisibility(View.VISIBLE);
                        circle.setVisibility(View.GONE);
                        statusTxt.setTextColor(getStatusColor(ActivityMain.this.context, status));
                        // A serial device on a direct or cloud link shows the power saving text
                        // when its current error code is 5003, 5004, 5005 or 5006. This test uses
                        // the device's stored errorCode rather than the status passed in.
                        if (dev.isOvSerial() && dev.isDirectOrCloud()) {
                            int errorCode = dev.errorCode;
                            // power saving mode flow
                            if (errorCode == 5005 || errorCode == 5006
                                    || errorCode == 5003 || errorCode == 5004)
                                info = getText(R.string.info_power_saving_mode);
                            else
                                info = getStatusText(ActivityMain.this.context, status);
                        } else
                            info = getStatusText(ActivityMain.this.context, status);

                    }
                    statusTxt.setText(info);
                    // Wake-up state overrides the text last, just as getView does, so both paths
                    // show the same wrong-password message.
                    if (dev.getWakeUpState() > 0) {
                        if (sLiveMode) {
                            connStatusTxt.setTextColor(getResources()
                                    .getColor(R.color.status_disconnected));
                            connStatusTxt.setText(getText(R.string.info_connect_wrong_pwd));
                        } else {
                            statusTxt.setTextColor(getResources()
                                    .getColor(R.color.status_disconnected));
                            statusTxt.setText(getText(R.string.info_connect_wrong_pwd));
                        }
                    }
                    break;
                }
            }
        }

        @Override
        public void handleMessage(Message msg) {
            ActivityMain activity = activityRef.get();

            if (activity == null)
                return;
            curCam = (P2PDevice) msg.obj;
            Bundle bundle = msg.getData();
            byte[] itemInfo = null;
            if (bundle != null)
                itemInfo = bundle.getByteArray("data");

            switch (msg.what) {
                // The payload holds the sub-camera index as the RangeInfo start and the event type
                // as its end. Only types 0 to 2 post a notification, and only while notifications
                // are on and no push mapping exists. The event time is a 4-byte little-endian
                // value at offset 16 in seconds, multiplied by 1000 for milliseconds.
                case 12: { // event notify
                    if (itemInfo != null) {
                        RangeInfo rangeInfo = new RangeInfo(itemInfo);
                        int camIndex = rangeInfo.getStart();
                        int eventType = rangeInfo.getEnd();

                        Log.v(TAG, curCam.getLogTag() + " IOCTRL_TYPE_EVENT_NOTIFY, type:" + eventType + " GCM used?" + gcmUsed);
                        if (eventType <= 2 && mainApp.isGcmNotificationOn() && !gcmUsed) {
                            long time = (long) (0xFFFFFFFF & ByteUtils.readIntLe(itemInfo, 16)) * 1000;
                            ActivityMain.this.postEventNotification(curCam, camIndex, eventType, time);
                        }
                    }
                    return;
                }

                // Message 6, the device info response. For a serial device with a non-empty
                // version string, that string is stored as its wake-up pattern, keyed by start
                // time.
                case 6: // device info response
                    if (curCam != null && curCam.isOvSerial() && curCam.getVersion().length() > 0) {
                        DeviceDatabase.updateWakeupPattern(context, curCam.getVersion(), curCam.getStartTime());
                    }

                    Log.d(TAG, "DEVINFO_RESP " + curCam.getLogTag() + " snapshot is null?" + (curCam.getSnapshot() == null) +
                            " bEnterLiveView?" + curCam.active + " notifDID=" + notifDid + " lowMAC addr:" + curCam.getVersion());

                    // A snapshot is fetched only once per camera: when authorised and none is
                    // stored yet, and when no live view, active open or pending notification is in
                    // progress. startGetOnePic runs on its own thread.
                    if (curCam != null && curCam.isAuthorized() && curCam.getSnapshot() == null && !curCam.active
                            && !liveViewActive && notifDid == null) {
                        final P2PDevice cam = curCam; // curCam is the next message's camera by the time the thread runs
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                cam.startGetOnePic();
                            }
                        }).start();
                    }

                    // After device info, a camera connected with a valid UID refreshes its cloud
                    // binding, and arm settings are requested when the model supports arming.
                    if (curCam != null && curCam.isUidFormatValid() && curCam.isConnectedAny()) {
                        bindCloudDevice((P2pDevice) curCam);
                    }
                    if (curCam != null && curCam.getSettings().isArmSupported()) {
                        curCam.sendFetchArmSetting();
                    }
                    return;

                case 189:
                    refreshList();
                    return;

                // 189 always redraws the list, while 225 redraws only while the activity is
                // resumed.
                case 225:
                    if (!resumed)
                        return;
                    refreshList();
                    return;

                case 5006: // session closed
                    if (curCam != null) {
                        Log.e(TAG, "SESSION_CLOSED " + curCam.alias + " will abnormalDisconn");
                        // Precedence makes this: serial devices always disconnect, while others
                        // disconnect only if not wrong-password, switch 107 is off and the camera
                        // is not being opened. A wrong-password camera then stops here; other
                        // cameras fall through to the row update.
                        if (curCam.isOvSerial() || curCam.errorCode != 5004
                                && !CommonSettingsActivity.isSwitchOn(107) && !curCam.active) {
                            curCam.abnormalDisconnect();
                        }
                        if (curCam.errorCode == 5004)
                            return;
                    }
                    // fall through
                case 5001:
                case 5003:
                case 5004:
                case 5005:
                    if (curCam != null && msg.what == 5004) {
                        Log.e(TAG, "CONNECT_WRONG_PWD " + curCam.alias + " will abnormalDisconn");
                    }
                    // fall through
                case 5099:
                    // Statuses 5001 to 5006 and 5099 share this path: update the visible row, run
                    // the extra 5099 steps, then redraw the whole list.
                    if (curCam == null)
                        return;
                    updateDeviceStatus(curCam, msg.what, 0);
                    if (msg.what == 5099) {
                        if (!curCam.isOvSerial()) {
                            // On a 5099 connect, non-serial cameras are sent the current UTC time
                            // in whole seconds.
                            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
                            curCam.sendSetAppTime(cal.getTimeInMillis() / 1000);
                        }
                        // Runs once after a wizard result that reported the default password: the
                        // first camera that connects still using it triggers the modify-password
                        // dialog, if the resource flag enables that flow.
                        if (usingDefaultPwd && curCam.getRecordFileName2().equals(
                                AppConstants.defaultPassword)
                            && getResources().getBoolean(
                                R.bool.setting_enable_flow_of_modify_default_view_psw)) {
                            usingDefaultPwd = false;
                            AdminPasswordDialog.showModifyPasswordDialog(ActivityMain.this, curCam, 1002, false);
                        }
                    }
                    refreshList();
                    return;

                case 5007: // connection info not initialized
                    if (curCam != null) {
                        Log.e(TAG, curCam.alias + " CONN_INFO_NOT_INITIALIZED");
                        final P2PDevice failedCam = curCam;
                        // Recovery runs on a new thread in a fixed order: disconnect the failed
                        // camera, initialise the P2P layer again, then reconnect all devices with
                        // the refresh flag set.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                failedCam.abnormalDisconnect();
                                P2PDevice.initialize();
                                reconnectAllDevices(true, false);
                            }
                        }).start();
                    }
                    return;

                // arg1 carries the remaining countdown seconds from onTileReady's status argument.
                case 5008: // reconnect countdown
                    if (curCam != null)
                        updateDeviceStatus(curCam, 5008, msg.arg1);
                    return;

                case 5009:
                    // 5009 sets the device's notify flag to 1, saved and in the camera the push
                    // mapping reads, and runs push registration again; 5010 sets it to 0 and
                    // removes the device's push mapping.
                    if (curCam != null) {
                        DeviceDatabase.updateReserv3Column(ActivityMain.this.context, 1, curCam.getStartTime());
                        curCam.setMode(1);
                    }
                    ActivityMain.this.initPushService();
                    return;

                case 5010:
                    if (curCam != null) {
                        DeviceDatabase.updateReserv3Column(ActivityMain.this.context, 0, curCam.getStartTime());
                        curCam.setMode(0);
                        removeGcmDevice(curCam.getDid(), curCam.getSessionName());
                    }
                    return;

                case 5214:
                    if (debugEnabled)
                        Log.d(TAG, "handler, " + curCam.getLogTag() + " GET_ONE_PIC_TIMEOUT");
                    return;

                // 5215 decodes the downloaded snapshot unless a live view is open, or the camera
                // is being opened but its session has already ended.
                case 5215:
                    if (curCam == null)
                        return;
                    if (debugEnabled)
                        Log.d(TAG, "handler, " + curCam.getLogTag() + " SNAPSHOT_DECODE decodeSnapshot...");

                    if (liveViewActive || (!curCam.isSessionAlive() && curCam.active))
                        return;
                    curCam.decodeSnapshot2();
                    return;

                // 5216 comes from onBitmapLoaded. Serial devices stop their stream capture once a
                // picture is in, and the list redraws to show it.
                case 5216:
                    if (debugEnabled)
                        Log.d(TAG, "handler, " + curCam.getLogTag() + " UPDATE_LAST_PIC_FROM_STREAM stopGetSnapshot...");

                    if (curCam != null && curCam.isOvSerial())
                        curCam.stopOnePicFromRealStream();
                    refreshList();
                    return;

                // A non-empty device name reported by the camera is saved into the reserv1 column
                // of the device's row, keyed by start time.
                case 5217:
                    if (debugEnabled)
                        Log.d(TAG, "handler, update model=" + (curCam == null ? "dev == null" : curCam.getDeviceName2()));
                    if (curCam != null && curCam.getDeviceName2().length() > 0)
                        DeviceDatabase.updateReserv1Column(ActivityMain.this.context, curCam.getDeviceName2(), curCam.getStartTime());
                    return;

                // Message 6000 comes from PinTextWatcher after four digits. The typed text must
                // equal the stored code without its leading enable flag. On a mismatch every box,
                // the index and the hidden field are cleared. On a match the keyboard is hidden,
                // the dialog closed and the main flow started.
                case 6000: { // PIN check
                    String pin = pinHiddenInput.getText().toString();
                    if (sPinCode.length() < 1 || !pin.equals(sPinCode.substring(1))) {
                        pinIndex = 0;
                        for (int i = 0; i < 4; i++) {
                            pinBoxes[i].setText("");
                        }
                        pinHiddenInput.setText("");
                        DialogUtils.showToast(ActivityMain.this, getText(R.string.pin_lock_wrong_pin).toString());
                        return;
                    }
                    if (pinHiddenInput != null) {
                        ((InputMethodManager) ActivityMain.this.getSystemService(Context.INPUT_METHOD_SERVICE))
                                .hideSoftInputFromWindow(pinHiddenInput.getWindowToken(), 0);
                    }
                    ActivityMain.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    pinDialog.dismiss();
                    startMainFlow();
                    return;
                }

                default:
                    return;
            }
        }
    }

    /**
     * Each request code matches a launch in this class. Request codes the switch does not list are
     * passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        if (debugEnabled) {
            Log.d(TAG, "onActivityResult(): requestCode=" + requestCode + ", resultCode=" + resultCode);
        }
        int camIndex;
        P2PDevice curCam;
        switch (requestCode) {
            case 1:
                if (resultCode != RESULT_OK) {
                    // Result 11 with data asks for a delayed reconnect: the "countdown" extra in
                    // seconds, 200 when absent, times 1000. Example: 30 gives 30000 ms.
                    if (resultCode == 11 && data != null) {
                        camIndex = data.getIntExtra("P2PDev_index", -1);
                        curCam = CameraRegistry.getCameraAt(camIndex);
                        if (curCam != null) {
                            int delay = data.getIntExtra("countdown", 200) * 1000;
                            curCam.reconnect(delay);
                        }
                    }
                    return;
                }
                // On OK the camera at "P2PDev_index" is reconnected from scratch only when
                // "needReconnect" is set, stopping it first if connected.
                camIndex = data.getIntExtra("P2PDev_index", -1);
                boolean needRefresh = data.getBooleanExtra("needReconnect", false);
                curCam = CameraRegistry.getCameraAt(camIndex);
                if (curCam == null)
                    return;
                if (needRefresh) {
                    if (curCam.isConnected())
                        curCam.stopConnect(false);
                    curCam.connectWithDelay(0);
                }
                refreshList();
                break;

            // Request 2 is the return from a live view. An event type of 1 finishes this activity.
            case 2:
                if (eventType == 1)
                    finish();
                break;
            case 5:
                if ((resultCode == RESULT_OK) && data != null) {
                    long pos = data.getLongExtra("P2PDev_id", -1);
                    boolean needPwd = data.getBooleanExtra("waitApConnected", false);
                    // The newest camera comes from the database, not from the result extras, which
                    // are only logged.
                    curCam = cameraRegistry.loadCamera(context);
                    Log.v(TAG, "RESULT_REQ_WIZARD, dbId:" + pos + " cam id:" + curCam.getStartTime() + " did:" + curCam.getDid() + " wait AP?" + needPwd);

                    boolean did20 = AccountSession.isExtendedDid(curCam.getDid());
                    // The flag passed to addCamera depends on whether the wizard is waiting for
                    // the access point: 5 for an extended DID, 100 for any other, and 0 when not
                    // waiting.
                    int flag = needPwd? (did20 ? 5 : 100) : 0;
                    cameraRegistry.addCamera(curCam, flag);

                    // The first camera added turns the empty-state layout into the list, reusing
                    // the registry without reloading it.
                    if (cameraRegistry.size() == 1)
                        showDeviceLayout(false);
                } else if ((resultCode == 1) && data != null) {
                    long pos = data.getLongExtra("P2PDev_id", -1);
                    usingDefaultPwd = data.getBooleanExtra("EqualsDefaultPWD", false);
                    Log.v(TAG, "updateUI, dbId=" + pos + " DefaultPWD?" + usingDefaultPwd);

                    if (!cameraRegistry.addDefaultCamera(context, 0))
                        return;
                    if (cameraRegistry.size() == 1)
                        showDeviceLayout(false);
                }
                else {
                    // Any other result switches to the list only if the empty-state layout is
                    // showing while the registry already holds cameras.
                    LinearLayout noDeviceLayout = (LinearLayout)findViewById(R.id.img_add_first_device);
                    if (noDeviceLayout != null && cameraRegistry.size() > 0) {
                        showDeviceLayout(false);
                        return;
                    }
                }
                refreshList();
                break;

            // Sends the old and new passwords as raw bytes to the camera at "deviceId". A missing
            // camera is ignored.
            case 7: // change password
                if (data != null && resultCode == RESULT_OK) {
                    String oldPw = data.getStringExtra("oldPwd");
                    String newPw = data.getStringExtra("newPwd");
                    int camId = data.getIntExtra("deviceId", -1);
                    Log.i(TAG, "RESULT_REQ_MODIFY_PASSWORD, id:" + camId);
                    curCam = CameraRegistry.getCameraAt(camId);
                    if (curCam != null)
                        curCam.sendChangePassword(oldPw.getBytes(), newPw.getBytes());
                }
                break;

            // After the editor, an OK result persists the new order, and every remaining camera is
            // rechecked. An emptied registry shows the empty-state layout outside live mode, or an
            // empty list in live mode.
            case 8:
                if (!cameraRegistry.isEmpty()) {
                    if(resultCode == RESULT_OK) {
                        // sort the DB if list was changed
                        cameraRegistry.sortCamerasInDb(context);
                    }
                    checkAllDevices(false, true);
                    break;
                }
                if (!sLiveMode)
                    showNoDeviceLayout();
                else
                    showDeviceLayout(false);
                break;

            // Only settings results 100 and 101 rebuild the main layout; other results leave it as
            // it is.
            case 12:
                if (resultCode >= 100 && resultCode <= 101) {
                    loadMainLayout();
                }
                break;

            case 9:
            case 10:
                break;

            // Runs the overlay check again after the user returns from its settings screen.
            case 15:
                checkOverlayPermission();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Any active network counts as available, regardless of its type. When an array is passed, its
     * first slot receives the network type; the calls shown here pass null.
     */
    private boolean isNetworkAvailable(int[] types) {
        ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        if (network != null) {
            if (types != null)
                types[0] = network.getType();
            return true;
        }
        return false;
    }

    /**
     * Null bitmaps are dropped. A loaded one posts 5216 with the tag as the camera, so the list
     * redraws on the main thread.
     */
    @Override
    public void onBitmapLoaded(Bitmap bmp, Object tag) {
        if (bmp == null)
            return;
        Message msg = mainHandler.obtainMessage();
        msg.what = 5216;
        msg.obj = tag;
        mainHandler.sendMessage(msg);
    }

    @Override
    public void onTileFailed(int msgType, Object tag, int prop, int width) {
    }

    /**
     * Forwards the tile type as msg.what, the status in arg1 and the duration in arg2. This is how
     * 5008 countdown values reach updateDeviceStatus.
     */
    @Override
    public void onTileReady(int type, Object tag, int status, int duration) {
        Message msg = mainHandler.obtainMessage();
        msg.what = type;
        msg.arg1 = status;
        msg.arg2 = duration;
        msg.obj = tag;
        mainHandler.sendMessage(msg);
    }

    /**
     * The payload, when present, is wrapped under "data", the key handleMessage reads it back
     * from.
     */
    @Override
    public void onDataReceived(int msgType, Object tag, byte[] data) {
        Message msg = mainHandler.obtainMessage();
        msg.what = msgType;
        msg.obj = tag;
        if (data != null) {
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", data);
            msg.setData(bundle);
        }
        mainHandler.sendMessage(msg);
    }

    /**
     * Handles push service results on the main thread. Only 6000, token received, changes state:
     * it registers a mapping for every camera in the registry and stores the outcome in gcmUsed.
     * The other codes only log, and 6003 warns when the reply lacks the "unmapping is OK" text.
     */
    private class CloudMessageHandler extends Handler {
        private WeakReference<ActivityMain> activityRef;

        CloudMessageHandler(ActivityMain activity) {
            activityRef = new WeakReference<ActivityMain>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ActivityMain activity = activityRef.get();

            if (activity == null)
                return;

            String data = (String)msg.obj;
            switch(msg.what) {
                case 6001:
                    if(debugEnabled)
                        Log.d(TAG, "Reg client, " + data);
                    break;
                case 6000:
                    gcmUsed = PushManager.initInstance(getApplicationContext()).registerMapping(cameraRegistry.getCameraList());
                    if(debugEnabled)
                        Log.d(TAG, "Get token success, register mapping success=" + gcmUsed);
                    break;
                case 6002:
                    if(debugEnabled)
                        Log.d(TAG, "Reg mapping, " + data);
                    logMappingResult(data);
                    break;
                case 6003:
                    if(debugEnabled)
                        Log.d(TAG, "Unmapping, " + data);
                    if(data != null && !data.contains("unmapping is OK")) {
                        Log.w(TAG, "Reg unmapping failure, " + data);
                    }
                    break;
                case 6004:
                    if(debugEnabled)
                        Log.d(TAG, "UnRegToken, " + data);
                    break;
            }
        }

        /**
         * Splits the server reply on "<br />" and extracts a UID from each entry, noting whether
         * the entry says "mapping is OK". The result is only logged, and only when debugEnabled is
         * set.
         */
        private void logMappingResult(String msg) {
            String[] result = msg.split("<br />");
            if(result == null || result.length == 0) {
                return;
            }

            String temp;
            for(String entry : result) {
                temp = P2PDevice.extractUid(entry);
                boolean mappingOkay = entry.contains("mapping is OK");
                if(debugEnabled && temp != null) {
                    Log.d(TAG, "did:" + temp + " mapping okay?" + mappingOkay);
                }
            }
        }
    }
}
