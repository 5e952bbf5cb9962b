/*
 * Adds a camera or edits one already registered, taking a name, a device ID and a viewer password
 * and returning them to the caller through setResult. onCreate binds the views, loads the device
 * chosen by the "P2PDev_index" extra (or makes a blank one when the intent has no extras), then
 * attaches the listeners. After that, work is driven by those listeners, by dialogs, and by device
 * messages that onDataReceived forwards to messageHandler. Admin login and admin password change
 * form a small state machine kept in the state field and changed only through setState2, which
 * also shows or hides adminProgress and starts or cancels a ten-second timeoutTimer. Device IDs
 * come from a LAN search, a QR scan or the loaded device. saveClickListener validates them before
 * saveSettings stores them and finishes.
 */
package com.velvalia.app02hd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import app.device.Base64Codec;
import app.device.CameraRegistry;
import app.device.DataListener;
import app.device.DeviceDatabase;
import app.device.P2PDevice;
import app.device.P2pDevice;
import app.device.WifiHelper;
import camera.protocol.ConfigPacket;
import app.ui.ButtonTextProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.lorsatec.view.PasswordChangeDialog;
import com.lorsatec.view.TipsDialogBuilder;
import com.kyleduo.switchbutton.SwitchButton;
import com.p2p.pppp_api.SearchDID;
import com.p2p.pppp_api.SearchLAN_Result;
import com.zenrelin.wizard.FirstGuideOnActivity;
import com.zenrelin.AppSettings;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import jp.co.optex.optexvision.R;

public class ActivitySetting<setKeyListener> extends Activity implements DataListener {
    private String tag = ActivitySetting.class.getSimpleName();
    /**
     * Debug switch: when true, extra logging runs and LAN search results already in the registry
     * are kept instead of filtered out.
     */
    private boolean debug = false;
    /**
     * Adds per-message and per-tick logging, but only while debug is also true.
     */
    private boolean verbose = false;
    /**
     * When true, IDs in the ID field, the search list and the QR code are shown Base64-encoded
     * through Base64Codec, while devId itself keeps the plain form.
     */
    private boolean encodeDid = false;
    private boolean passwordVisible = false;
    /**
     * Gates binding of the QR image in bindViews. While false, barcodeImage stays null, so the QR
     * bitmap and the scan click listener are both skipped.
     */
    private boolean barcodeEnabled = false;
    /**
     * When true, bindViews adds the name-length watcher and locks the device ID field. When false,
     * the disarm row can be shown for devices that support arming.
     */
    private boolean nameWatcherEnabled = true;
    /**
     * Current step of the admin login and password-change flow. It is null until onCreate calls
     * setState2(START), and it is changed only through setState2.
     */
    private AdminState state = null;

    private Context context;
    private EditText camNameEdit;
    private EditText devIdEdit;
    private EditText viewPasswordEdit;
    private ImageView armImage;
    private ImageView barcodeImage;
    private ImageView showPasswordImage;
    private Button saveButton;
    private TextView cancelView;
    private TextView searchView;
    private TextView advancedView;
    private TableRow emailRow;
    private TableRow eventNotifyRow;
    private TableRow disarmRow;
    private SwitchButton emailSwitch;
    private CheckBox eventNotifyCheck;

    /**
     * True when the activity was started with intent extras, meaning a registered camera is being
     * edited rather than a new one added.
     */
    private boolean existingDevice = false;
    private boolean settingsChanged = false; // Used to determine if SDK needs to re-connect
    /**
     * Siren level and interval read from the get-arm reply (message 189) and handed to the
     * advanced settings screen after a successful admin login.
     */
    private int sirenVolume = 0;
    private int sirenDuring = 0;
    private P2PDevice p2pDevice = null;
    /**
     * Registry index of the edited camera taken from the "P2PDev_index" extra. It is -1 when the
     * extra is absent, and -1 is returned to the caller for new devices.
     */
    private int devIndex = -1;

    private Bitmap barcodeBitmap = null;
    /**
     * Admin password just sent for login, kept until the login reply so it can be compared with
     * the device default. It is cleared as soon as that comparison runs.
     */
    private String pendingPassword = null;
    /**
     * Plain (not Base64) device ID being set. It is filled from the loaded device, a search pick
     * or a scan, and is read from the ID field at save time only while still null.
     */
    private String devId = null;
    /**
     * The open admin password dialog, shared by the advanced and arm flows so that reply handlers
     * and cancel buttons can close it.
     */
    private AlertDialog adminDialog = null;
    /**
     * Despite its name, a false value marks that a pending admin login or password change should
     * open the advanced settings screen on success. The code that opens the screen sets the flag
     * back to true, so the screen opens only once per request.
     */
    private boolean navigateOnSuccess = true;

    /**
     * LAN search hits shown by SearchResultAdapter. startSearch clears them and the search
     * callback refills them on the UI thread.
     */
    private List<SearchLAN_Result> searchResults = new ArrayList<>();
    /**
     * Filtered access-point list backing WifiScanAdapter. scanSoftAp replaces it entirely on each
     * scan.
     */
    private static List<ScanResult> scanResults = new ArrayList<>();
    private static WifiManager wifiManager = null;
    private ProgressDialog wifiProgress = null;
    private ProgressDialog adminProgress = null;
    /**
     * Admin login timeout of 10000 ms that ticks every 1000 ms. It is started and cancelled only
     * from setState2.
     */
    private TimeoutTimer timeoutTimer = new TimeoutTimer(10000, 1000);

    private View.OnClickListener saveClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int messageId;

            // Checks run in this order: name, viewer password, duplicate ID, then ID format. The
            // first failing check shows a tip and returns without saving.
            if(camNameEdit.getText().toString().trim().length() == 0) {
                messageId = R.string.tips_input_camname;
                showTip(R.string.tips, messageId);
                return;
            }

            if(viewPasswordEdit.getText().toString().length() == 0) {
                messageId = R.string.tips_input_password;
                showTip(R.string.tips, messageId);
                return;
            }

            // For a new camera, an ID already in the registry is rejected, and the device object
            // that saveSettings will fill is created. This uses devId as set by search or scan,
            // before the field text below is consulted.
            if (!existingDevice) {
                // Check duplicate SDT UID
                if(CameraRegistry.getInstance().containsName(devId)){
                    messageId = R.string.tips_same_did;
                    showTip(R.string.tips, messageId);
                    return;
                }
                p2pDevice = P2PDevice.create(context, devId);
            }

            // When no ID was chosen by search or scan, the text typed into the ID field is used.
            if (devId == null) {
                devId = devIdEdit.getText().toString();
            }

            // Length picks the path: 18 to 24 characters is treated as Base64 and decoded, 15 to
            // 17 as a plain ID, and any other length is rejected. For example, a 20-character
            // entry is decoded, while a 14- or 25-character entry falls into the third branch and
            // shows the 15-character tip.
            if(devId == null || devId.length() == 0) {
                messageId = R.string.tips_input_devid;
                showTip(R.string.tips, messageId);
                return;
            } else if (devId.length() > 17 && devId.length() <= 24) {
                // A decode failure throws IllegalArgumentException, which becomes an invalid-ID
                // tip. On success, devId holds the decoded text for saveSettings.
                byte[] ids = devId.getBytes();
                try {
                    byte[] cis = Base64Codec.decode(ids, 0, ids.length);
                    devId = new String(cis);
                } catch (IllegalArgumentException ex) {
                    showTip(R.string.tips, R.string.tips_invalid_did);
                    return;
                }
            } else if (devId.length() < 15 || devId.length() > 17) {
                messageId = R.string.tips_did_15_char;
                showTip(R.string.tips, messageId);
                return;
            } else {
                // The normalized form replaces devId only when it passes isValidDid.
                String znid = P2PDevice.normalizeDid(devId);
                if (P2PDevice.isValidDid(znid)) {
                    devId = znid;
                } else {
                    showTip(R.string.tips, R.string.tips_invalid_did);
                }
                // The uppercase UID check can stop the save only while ActivityMain.sConnectFailed
                // is false.
                if (!ActivityMain.sConnectFailed && !P2PDevice.isValidUid(devId.toUpperCase())) {
                    showTip(R.string.tips, R.string.tips_invalid_did);
                    return;
                }
            }

            // A boolean resource decides between asking for confirmation through showSaveConfirm
            // and saving at once.
            if (getResources().getBoolean(R.bool.settingShowSaveConfirmDialog)) {
                showSaveConfirm();
            } else {
                saveSettings();
            }
        }

        // Shows one message in a TipsDialogBuilder dialog whose OK button only closes it. The
        // builder receives just the content string.
        private void showTip(int title, int content) {
            TipsDialogBuilder builder = new TipsDialogBuilder(context, getString(content));
            final AlertDialog dialog = builder.create();
            builder.setOkButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    };

    /**
     * Keeps a second search dialog from opening while one is in use. It is reset by a result
     * click, a long click, the back button and dialog cancel.
     */
    private boolean searching = false;
    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (searching) {
                return;
            }

            searching = true;

            // This progress dialog stays up until the first search callback dismisses it and shows
            // the result dialog in its place.
            final ProgressDialog progress = ProgressDialog.show(context,
              getString(R.string.setting_wizard_searching_for_camera),
              getString(R.string.tips_waiting));

            final AlertDialog dialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).create();
            dialog.setTitle(getText(R.string.title_dlg_search));
            dialog.setIcon(android.R.drawable.ic_menu_more);

            View layout = dialog.getLayoutInflater().inflate(R.layout.search_dev, null);
            dialog.setView(layout);
            ListView sdtList = (ListView)layout.findViewById(R.id.lstSearchResult);
            Button btnSearchAgain = (Button)layout.findViewById(R.id.btn_again);
            Button btnSearchBack = (Button)layout.findViewById(R.id.btn_back);

            final SearchResultAdapter adapter = new SearchResultAdapter(dialog.getLayoutInflater());
            sdtList.setAdapter(adapter);

            // Runs on the search thread started by startSearch. It filters the results, then posts
            // them to searchResults along with the dialog and list updates on the UI thread.
            final SearchDID.searchLANCallback callback = new SearchDID.searchLANCallback() {
                @Override
                public void onFetchDeviceListCompleted(LinkedList<SearchLAN_Result> list) {

                    Log.d(tag, "On search Lan callback, list length:" + list.size());

                    final List<SearchLAN_Result> found = new ArrayList<>();
                    // An ID is skipped if it is already in the registry (unless debug is on), or
                    // if it fails isValidUid while ActivityMain.sConnectFailed is false. Because
                    // && binds tighter than ||, each of these two tests decides on its own.
                    for(SearchLAN_Result p : list) {
                        // Check duplicate SDT UID
                        if (CameraRegistry.getInstance().containsName(p.getDevId()) && !debug ||
                            !ActivityMain.sConnectFailed && !P2PDevice.isValidUid(p.getDevId())) {
                            continue;
                        } else {
                            found.add(p);
                        }
                    }

                    // The filtered hits are copied into searchResults on the UI thread because the
                    // adapter reads that list during layout. The dialog is shown only if not
                    // already visible, so "search again" reuses the same dialog.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            searchResults.addAll(found);
                            if (progress != null) {
                                progress.dismiss();
                            }

                            if (dialog != null && !dialog.isShowing()) {
                                dialog.show();
                            }

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            };

            sdtList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position maps straight into searchResults because SearchResultAdapter
                    // reads the same list.
                    SearchLAN_Result p = searchResults.get(position);
                    if(p != null){
                        devId = p.getDevId();
                        devIdEdit.setText(encodeDid ? Base64Codec.encode(devId) : devId);
                        if (P2PDevice.isValidDid(devId)) {
                            // The suggested name is "HD-" plus the second dash-separated part of
                            // the ID, and is set only when isValidDid passes. For an ID of the
                            // form "AAA-123456-BBB" the name becomes "HD-123456".
                            camNameEdit.setText("HD-" + devId.split("-")[1]);
                        }
                    }
                    searching = false;
                    dialog.dismiss();
                }
            });

            sdtList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    SearchLAN_Result p = searchResults.get(position);
                    Toast.makeText(context, p.getIPAddr(), Toast.LENGTH_SHORT).show();
                    searching = false;
                    return false;
                }
            });

            btnSearchAgain.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Clears the old hits and runs a new search with the same callback, which
                    // refreshes this dialog's adapter when results arrive.
                    startSearch(callback);
                }
            });

            btnSearchBack.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    searching = false;
                    dialog.dismiss();
                }
            });

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    searching = false;
                    Log.i(tag, "btnSearchListener, on calcel listener.....!!!!");
                }
            });

            startSearch(callback);
        }

        // Clears previous hits on the UI thread, then runs the blocking LAN search on a new
        // thread. Results come back through callback.onFetchDeviceListCompleted, which posts them
        // to the UI thread.
        private void startSearch(final SearchDID.searchLANCallback callback) {
            searchResults.clear();

            Log.d(tag, "searchDidOnLan, Run...");
            new Thread(new Runnable() {
                public void run() {
                    SearchDID.geInstance().searchLAN(3, 100, callback);
                }
            }).start();
        }
    };

    private View.OnLongClickListener wifiLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            // With Wi-Fi on, this lists nearby camera access points to join. With Wi-Fi off, it
            // turns Wi-Fi on in the background and asks the user to retry. Returning true consumes
            // the long press, so the normal search click does not also run.
            wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager.isWifiEnabled() == true) {
                final AlertDialog dialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).create();

                dialog.setTitle("Search Wi-Fi AP");
                dialog.setIcon(android.R.drawable.ic_menu_more);

                View layout = dialog.getLayoutInflater().inflate(R.layout.search_dev, null);
                dialog.setView(layout);
                ListView sdtList = (ListView)layout.findViewById(R.id.lstSearchResult);
                Button btnSearchAgain = (Button)layout.findViewById(R.id.btn_again);
                Button btnSearchBack = (Button)layout.findViewById(R.id.btn_back);

                // scanSoftAp fills scanResults before the adapter is created, so the first display
                // already shows the filtered list.
                scanSoftAp();

                final WifiScanAdapter adapter = new WifiScanAdapter(dialog.getLayoutInflater());
                sdtList.setAdapter(adapter);

                sdtList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        WifiConfiguration wifiConfig = new WifiConfiguration();
                        // WifiConfiguration expects the SSID wrapped in double quotes.
                        wifiConfig.SSID = "\"" + scanResults.get(position).SSID + "\"";

                        String pwd = "12345678";
                        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                        // A key of 64 or more hex digits is passed raw. Anything else is wrapped
                        // in quotes, the form WifiConfiguration uses for a text passphrase.
                        pwd = pwd.matches("[0-9A-Fa-f]{64,}") ? pwd : "\"" + pwd + "\"";
                        wifiConfig.preSharedKey = pwd;

                        // Tries to update an existing configuration first and falls back to adding
                        // a new one. The result counts only when the id is not negative.
                        wifiConfig.networkId = WifiHelper.findNetworkId(wifiManager, wifiConfig.SSID);
                        // updateNetwork returns a negative id when no saved network matches
                        // networkId, and in that case addNetwork is tried instead.
                        int netId = wifiManager.updateNetwork(wifiConfig);

                        boolean success = false;
                        if(netId >= 0) {
                            // The sequence is disconnect, then enableNetwork with true so other
                            // networks are disabled, then reconnect. success reflects the last of
                            // these calls that actually ran.
                            wifiManager.disconnect();
                            success = wifiManager.enableNetwork(netId, true);
                            if (success) {
                                success = wifiManager.reconnect();
                            }
                        } else {
                            netId = wifiManager.addNetwork(wifiConfig);
                            wifiManager.disconnect();
                            if (netId >= 0) {
                                success = wifiManager.enableNetwork(netId, true);
                                if (success) {
                                    success = wifiManager.reconnect();
                                }
                            }
                        }
                        Log.d(tag, "connect wifi-ap SSID=" + wifiConfig.SSID + " netId:" + netId + " succes=" + success);

                        dialog.dismiss();
                    }
                });

                btnSearchAgain.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        scanSoftAp();
                        adapter.notifyDataSetChanged();
                    }
                });

                btnSearchBack.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            } else {
                // The background thread turns Wi-Fi on and polls every 100 ms while the state is
                // ENABLING. It then sends message 1001 so messageHandler closes this progress
                // dialog on the UI thread.
                wifiProgress = ProgressDialog.show(context, "Turn-on WiFi device", "Wait turn-on WiFi device, please try again later.");
                new Thread(new Runnable() {
                    public void run() {
                        wifiManager.setWifiEnabled(true);
                        while(wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING) {
                            try {
                                Thread.currentThread().sleep(100);
                            } catch (InterruptedException e) {
                            }
                        }
                        messageHandler.sendEmptyMessage(1001);
                    }
                }).start();
            }
            return true;
        }
    };

    /**
     * Adapter over searchResults that shows each device ID, Base64-encoded when encodeDid is set.
     * A view holder in the row tag avoids repeated view lookups when rows are reused.
     */
    private class SearchResultAdapter extends BaseAdapter {

        private LayoutInflater inf;

        public SearchResultAdapter(LayoutInflater inflater) {
            inf = inflater;
        }

        @Override
        public int getCount() {
            return searchResults.size();
        }

        @Override
        public Object getItem(int arg0) {
            return searchResults.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }


        @Override
        public View getView(int arg0, View convertView, ViewGroup arg2) {

            SearchLAN_Result p = (SearchLAN_Result) getItem(arg0);


            final ResultViewHolder holder;
            if (convertView == null) {
                convertView = inf.inflate(R.layout.search_dev_result, null);
                holder = new ResultViewHolder();
                holder.label = (TextView) convertView.findViewById(R.id.did);
                convertView.setTag(holder);
            } else {
                holder = (ResultViewHolder) convertView.getTag();
            }

            holder.label.setText(encodeDid ? Base64Codec.encode(p.getDevId()) : p.getDevId());
            return convertView;
        }

        public final class ResultViewHolder {
            public TextView label;
        }

    }

    /**
     * Adapter over the static scanResults that shows each SSID. It reads the list live, so
     * notifyDataSetChanged is needed after each rescan.
     */
    private class WifiScanAdapter extends BaseAdapter {

        private LayoutInflater inf;

        public WifiScanAdapter(LayoutInflater inflater) {
            inf = inflater;
        }

        @Override
        public int getCount() {
            return scanResults.size();
        }

        @Override
        public Object getItem(int arg0) {
            return scanResults.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }


        @Override
        public View getView(int arg0, View convertView, ViewGroup arg2) {

            final WifiViewHolder holder;
            if (convertView == null) {
                convertView = inf.inflate(R.layout.search_dev_result, null);
                holder = new WifiViewHolder();
                holder.label = (TextView) convertView.findViewById(R.id.did);
                convertView.setTag(holder);
            } else {
                holder = (WifiViewHolder) convertView.getTag();
            }

            holder.label.setText(scanResults.get(arg0).SSID);
            return convertView;
        }

        public final class WifiViewHolder {
            public TextView label;
        }

    }

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Leaves without saving and reports RESULT_CANCELED to the caller.
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    };

    private View.OnClickListener advancedClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v1) {
            if(debug) Log.d(tag, "onClick(): " + v1 + ", state=" + state);
            // Any earlier dialog reference is dropped before a new one is built.
            if(adminDialog != null) {
                adminDialog = null;
            }

            // The advanced flow starts with the flag set. A successful login send below clears it,
            // so the login reply opens the advanced screen.
            navigateOnSuccess = true;
            final View v = LayoutInflater.from(context).inflate(R.layout.auth_admin_passwd, null);
            final EditText passwordET = (EditText)v.findViewById(R.id.edtAdminPassword);
            ((Button)v.findViewById(R.id.btnOK)).setVisibility(View.GONE);
            ((Button)v.findViewById(R.id.btnCancel)).setVisibility(View.GONE);

            adminDialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                .setCancelable(false)
                .setView(v)
                .setTitle(R.string.dialog_AuthAdminPasswd)
                .setPositiveButton(ButtonTextProvider.format(getText(R.string.btn_ok)), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hideKeyboard(v);
                        String password = passwordET.getText().toString();
                        if(password.length() == 0) {
                            Toast.makeText(context, R.string.tips_input_password, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if (p2pDevice != null) {
                            // loginAdmin only sends the request. A non-negative return moves to
                            // QUERY_ADMIN_PSW_SENDING, which shows adminProgress and starts the
                            // timeout while the app waits for message 48.
                            int ret = p2pDevice.loginAdmin(password.getBytes());
                            if(ret >= 0) {
                                navigateOnSuccess = false;
                                pendingPassword = password;
                                setState2(AdminState.QUERY_ADMIN_PSW_SENDING); // IOCTRL_TYPE_AUTH_ADMIN_PASSWORD_RESP
                            } else {
                                new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                                    .setMessage(getText(R.string.toast_fail_send_admin_passwd))
                                    .setPositiveButton(ButtonTextProvider.format(getText(R.string.btn_ok)), null)
                                    .show();
                            }
                        }
                    }
                })
                .setNegativeButton(ButtonTextProvider.format(getText(R.string.btn_cancel)), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hideKeyboard(v);
                        adminDialog.dismiss();
                    }
                })
                .create();
            adminDialog.show();
            // This state is set after the dialog is shown and falls into setState2's default
            // branch, which closes any leftover progress and cancels the timer.
            setState2(AdminState.QUERY_ADMIN_PSW);
        }
    };

    View.OnClickListener armClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v1) {

            // Same admin password dialog as the advanced flow, but the password is sent with an
            // arm-change request instead of a login.
            final View v = LayoutInflater.from(context).inflate(R.layout.auth_admin_passwd, null);
            final EditText passwordET = (EditText)v.findViewById(R.id.edtAdminPassword);
            ((Button)v.findViewById(R.id.btnOK)).setVisibility(View.GONE);
            ((Button)v.findViewById(R.id.btnCancel)).setVisibility(View.GONE);
            adminDialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                .setCancelable(false)
                .setView(v)
                .setTitle(R.string.dialog_AuthAdminPasswd)
                .setPositiveButton(ButtonTextProvider.format(getText(R.string.btn_ok)), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hideKeyboard(v);
                        String password = passwordET.getText().toString();
                        if (password.length() == 0) {
                            Toast.makeText(context, R.string.tips_input_password, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        final ProgressDialog progress = new ProgressDialog(context);
                        progress.setCancelable(false);
                        if (p2pDevice != null) {
                            progress.show();
                            // Requests the opposite of the current primary mode, so each confirmed
                            // tap toggles arming. The device's answer arrives as message 187.
                            int ret = p2pDevice.sendArmSetting(!p2pDevice.isPrimaryMode(), password);

                            if(ret  < 0) {
                                Log.e(tag, "Set alarm status failured.");
                            }

                            // The progress dialog closes after one second whatever the outcome;
                            // the reply itself is handled by messageHandler.
                            final Handler mHandler = new Handler();
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Dismiss waiting
                                    if (progress != null && progress.isShowing()) {
                                        progress.dismiss();
                                    }
                                }
                            }, 1000L);
                        }
                    }
                })
                .setNegativeButton(ButtonTextProvider.format(getText(R.string.btn_cancel)), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hideKeyboard(v);
                        adminDialog.dismiss();
                    }
                })
                .create();
            adminDialog.show();
        }
    };

    private View.OnClickListener scanClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Starts the barcode scanner library for every code format, with locked orientation,
            // camera 0 and no beep. The scanned text returns in onActivityResult under
            // IntentIntegrator.REQUEST_CODE.
            IntentIntegrator ii = new IntentIntegrator(ActivitySetting.this);
            ii.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
            ii.setOrientationLocked(true);

            ii.setCameraId(0);
            ii.setBeepEnabled(false);

            ii.setBarcodeImageEnabled(true);
            ii.initiateScan();

        }
    };

    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Handles device messages on the thread that created this handler. msg.what is the
            // data type from onDataReceived, and the payload comes from the "data" bundle entry,
            // which is null when none was sent.
            Bundle b;
            byte[] data = null;
            if(debug && verbose) Log.d(tag, "handleMessage(): state=" + state);
            b = msg.getData();
            if(b != null) {
                data = b.getByteArray("data");
            }

            String dump = "";
            switch(msg.what) {

                case 48: // auth admin password response
                    Log.d(tag, "AUTH_ADMIN_PASSWORD_RESP, " + state.toString());
                    // The same reply is read differently depending on the current admin state: a
                    // login in progress versus the change-password dialog being open.
                    switch(state) {
                        case QUERY_ADMIN_PSW_SENDING:{
                            if(debug) {
                                for(int i = 0; i < data.length; i++) {
                                    dump += (int)data[i];
                                }
                                Log.d(tag, "handleMessage(): IOCTRL_TYPE_AUTH_ADMIN_PASSWORD_RESP=" + dump);
                            }

                            // A non-zero byte 0 means the login failed. Byte 1 then tells a wrong
                            // password (0) apart from settings locked by another user (non-zero).
                            if (data[0] != 0) {
                                if (data[1] == 0) {
                                    Toast.makeText(context, R.string.toast_wrong_admin_passwd, Toast.LENGTH_SHORT).show();
                                    setState2(AdminState.QUERY_ADMIN_PSW_WAS_WRONG);
                                } else {
                                    Toast.makeText(context, R.string.toast_adv_set_locked_by_other_user, Toast.LENGTH_SHORT).show();
                                    setState2(AdminState.QUERY_ADMIN_PSW_WAS_LOCK);
                                }
                                break;
                            }

                            // For devices where isOvSerial is false and the resource flag is on, a
                            // login made with the default admin password opens the change-password
                            // dialog instead of the advanced screen. pendingPassword is cleared,
                            // so this check runs once per login.
                            if (!p2pDevice.isOvSerial() &&
                                    getResources().getBoolean(R.bool.setting_enable_flow_of_modify_default_admin_psw) &&
                                    pendingPassword != null) {
                                String oldAdminPassword = pendingPassword;
                                String defAdminPassword = getString(R.string.device_default_admin_psw);
                                pendingPassword = null;
                                if(oldAdminPassword.equals(defAdminPassword)) {
                                    if(debug) Log.i(tag, "handleMessage(): please modify admin password!");
                                    if(adminDialog != null) {
                                        adminDialog.dismiss();
                                    }

                                    showModifyPasswordDialog();
                                    break;
                                }
                            }

                            if(adminDialog != null) {
                                adminDialog.dismiss();
                                adminDialog = null;
                            }

                            // The advanced screen opens with request code 9 only when the login
                            // came from the advanced flow. It receives the device index and the
                            // siren values read from message 189.
                            if (!navigateOnSuccess) {
                                navigateOnSuccess = true;
                                Intent i = new Intent();
                                i.putExtra("P2PDev_index", devIndex);
                                i.putExtra("SirenVolume", sirenVolume);
                                i.putExtra("SirenDuring", sirenDuring);
                                i.setClass(context, ActivitySettingAdvanced.class);
                                startActivityForResult(i, 9);
                            }
                            setState2(AdminState.QUERY_ADMIN_PSW_WAS_READY);
                            break;
                        }
                        // A login reply while the change-password dialog is open only resets the
                        // state to START.
                        case MODIFY_ADMIN_PSW:{
                            if(debug) {
                                for(int i = 0; i < data.length; i++) {
                                    dump += (int)data[i];
                                }
                                Log.d(tag, "handleMessage(): IOCTRL_TYPE_AUTH_ADMIN_PASSWORD_RESP=" + dump);
                            }
                            setState2(AdminState.START);
                            break;
                        }
                        default: {
                            if(debug) Log.d(tag, "handleMessage(): Undefine!");
                            break;
                        }
                    }
                    break;

                case 50: // set admin password response
                    // A set-password reply without data is ignored.
                    if(data == null) {
                        break;
                    }

                    if(debug) {
                        for(int i = 0; i < data.length; i++) {
                            dump += (int)data[i];
                        }
                        Log.d(tag, "handleMessage(): IOCTRL_TYPE_SET_ADMIN_PASSWORD_RESP=" + dump);
                    }

                    switch(state) {
                        case MODIFY_ADMIN_PSW_SENDING: {
                            // On failure, the admin session is logged out, a wrong-password toast
                            // is shown and the method returns, leaving the state at
                            // MODIFY_ADMIN_PSW_SENDING.
                            if (data[0] != 0) {
                                logoutAdmin2();
                                Toast.makeText(context, R.string.toast_wrong_admin_passwd, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            Toast.makeText(context, R.string.toast_change_admin_passwd_success, Toast.LENGTH_SHORT).show();

                            // After one second the advanced screen opens if the flag is still
                            // clear. It is still clear when this change followed the
                            // default-password check in the login reply, since that path does not
                            // reset it.
                            CountDownTimer timer = new CountDownTimer(1000L, 100) {
                                public void onTick(long millisUntilFinished) {
                                }

                                public void onFinish() {
                                    if (!navigateOnSuccess) {
                                        navigateOnSuccess = true;
                                        Intent i = new Intent();
                                        i.putExtra("P2PDev_index", devIndex);
                                        i.setClass(context, ActivitySettingAdvanced.class);
                                        startActivityForResult(i, 9);
                                    }
                                }
                            };
                            timer.start();
                            break;
                        }
                        default: {
                            if (debug) {
                                Log.w(tag, "handleMessage(): Invalid state! (" + state + ")");
                            }
                            // A reply in any other state only shows a toast and returns, so the
                            // state is left unchanged.
                            Toast toast = (data[0] != 0)
                                    ? Toast.makeText(context, R.string.toast_wrong_admin_passwd, Toast.LENGTH_SHORT)
                                    : Toast.makeText(context, R.string.toast_change_admin_passwd_success, Toast.LENGTH_SHORT);
                            toast.show();
                            return;
                        }
                    }
                    // Only the successful MODIFY_ADMIN_PSW_SENDING branch reaches this reset to
                    // START.
                    setState2(AdminState.START);
                    break;

                case 5006: // session closed
                    Logger.warning(tag, "CONN_INFO_SESSION_CLOSED");

                    // Closing the session dismisses any admin dialog and moves to
                    // QUERY_ADMIN_PSW_WAS_TIMEOUT, which makes setState2 stop and restart the
                    // device connection.
                    if (adminDialog != null) {
                        adminDialog.dismiss();
                    }
                    Toast.makeText(context, p2pDevice.getSessionName() + "2131689502", Toast.LENGTH_SHORT).show();
                    setState2(AdminState.QUERY_ADMIN_PSW_WAS_TIMEOUT);
                    break;
                case 18: // email alert status
                    // Syncs both controls with the device and enables them, since loadDevice can
                    // leave them disabled.
                    emailSwitch.setChecked(p2pDevice.isEmailAlert());
                    eventNotifyCheck.setChecked(p2pDevice.isArmed());

                    emailSwitch.setEnabled(true);
                    eventNotifyCheck.setEnabled(true);

                    break;
                case 187: // set arm response
                    // ConfigPacket.isActive marks a successful arm change. On success, the arm
                    // image is redrawn from isPrimaryMode and the admin dialog is closed;
                    // otherwise a wrong-password toast is shown.
                    if (p2pDevice != null && data != null) {
                        ConfigPacket pkg = new ConfigPacket();
                        pkg.parse(data);
                        if (pkg.isActive()) { // Return alarm status: success
                            setArmImage(p2pDevice.isPrimaryMode(), false);
                            if (adminDialog != null) {
                                adminDialog.dismiss();
                                adminDialog = null;
                            }
                        } else { // Return alarm status: failure
                            String failMsg = getText(R.string.toast_wrong_admin_passwd).toString();
                            DialogUtils.showToast(context, failMsg);
                        }
                    }
                    break;
                case 189: // get arm response
                    // Stores the siren level and interval for the advanced screen and redraws the
                    // arm image. It may also reveal the disarm row, using the same condition as
                    // loadDevice.
                    if(p2pDevice != null && data != null) {
                        ConfigPacket pkg = new ConfigPacket();
                        pkg.parse(data);
                        if (!nameWatcherEnabled && p2pDevice.getSettings().supportsArm()
                                && !AppConstants.containsCode(p2pDevice.getSettings().getModelCode())) {
                            disarmRow.setVisibility(View.VISIBLE);
                        }
                        sirenVolume = pkg.getLevel();
                        sirenDuring = pkg.getInterval();
                        setArmImage(p2pDevice.isPrimaryMode(), false);

                        Log.v(tag, "GET_ARM_RESP, status:" + pkg.isEnabled() + " vol index:" + sirenVolume + " during:" + sirenDuring);
                    }
                    break;

                case 1001: // Wi-Fi turned on
                    // Sent by the Wi-Fi-enabling thread once the Wi-Fi state leaves ENABLING.
                    wifiProgress.dismiss();
                    break;
            }
        }
    };

    /**
     * Attached to the email switch by bindListeners but reacts to nothing. The switch value is
     * read only in saveSettings.
     */
    CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        }
    };

    View.OnClickListener passwordToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each tap flips visibility, and PasswordChangeDialog updates the field and the eye
            // icon together.
            passwordVisible = !passwordVisible;
            PasswordChangeDialog.setPasswordVisible(context, passwordVisible, viewPasswordEdit, showPasswordImage);
        }
    };

    /**
     * Pushes changed settings to the device and the database, then finishes with RESULT_OK.
     * settingsChanged becomes true only when the ID or the viewer password changed, and it is
     * returned as needReconnect.
     */
    private void saveSettings() {
        // Email alert and event notify are sent only when the control differs from the device's
        // current value.
        if (p2pDevice.isEmailAlert() != emailSwitch.isChecked()) {
            p2pDevice.sendSetEmailAlert(emailSwitch.isChecked());
        }

        if (p2pDevice.isArmed() != eventNotifyCheck.isChecked()) {
            p2pDevice.setEventNotify(eventNotifyCheck.isChecked());
        }

        if (!p2pDevice.getDid().equals(devId)) {
            p2pDevice.setDeviceUid(devId);
            settingsChanged = true;
        }

        // The trimmed field text is compared with the stored value, but the untrimmed text is what
        // gets stored.
        if (!p2pDevice.getRecordFileName2().equals(viewPasswordEdit.getText().toString().trim())) {
            p2pDevice.setViewerPassword(viewPasswordEdit.getText().toString());
            settingsChanged = true;
        }

        // The trimmed name is set before the database write because both database calls read it
        // back through getSessionName.
        p2pDevice.setDeviceKey(camNameEdit.getText().toString().trim());
        p2pDevice.updateLogTag();
        if (existingDevice) {
            // An existing camera is updated in place in DeviceDatabase, and its password is sent
            // to the device again.
            DeviceDatabase.updateDevice(context, p2pDevice.getSessionName(), p2pDevice.getDid(),
                p2pDevice.getRecordFileName2(), p2pDevice.getStartTime());
            p2pDevice.sendEncryptedPassword(p2pDevice.getSessionName());
        } else {
            // Sync setup: Skip wizard
            if (p2pDevice.isOvSerial() && ((P2pDevice) p2pDevice).isZenreLin()) {
                showSkipWizard(p2pDevice.getSessionName());
                return;
            }

            // addDevice returns a value that is stored with setTimeOffset only when it is not
            // negative.
            long justNow = DeviceDatabase.addDevice(context, p2pDevice.getSessionName(), p2pDevice.getDid(), p2pDevice.getRecordFileName2());
            if (justNow >= 0) {
                p2pDevice.setTimeOffset(justNow);
            }
        }
        // New cameras report index -1. EqualsDefaultPWD tells the caller whether the stored viewer
        // value equals the default security password.
        Intent result = new Intent();
        result.putExtra("P2PDev_index", existingDevice ? devIndex : -1);
        result.putExtra("P2PDev_id", p2pDevice.getStartTime());
        result.putExtra("EqualsDefaultPWD", p2pDevice.getRecordFileName2().equals(
            getString(R.string.device_default_security_psw)));
        result.putExtra("needReconnect", settingsChanged);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    /**
     * Asks for the old, new and confirmed admin passwords and sends the change. The reply arrives
     * as message 50 and is handled in its MODIFY_ADMIN_PSW_SENDING branch.
     */
    private void showModifyPasswordDialog() {
        if(debug) {
            Log.v(tag, "askToSetAdminPsw(): ");
        }

        final AlertDialog dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).create();
        final View v = dialog.getLayoutInflater().inflate(R.layout.modify_admin_passwd_with_default_psw, null);
        final EditText oldPasswordET = (EditText)v.findViewById(R.id.edtOldPassword);
        final EditText newPasswordET = (EditText)v.findViewById(R.id.edtNewPassword);
        final EditText confirmNewPasswordET = (EditText)v.findViewById(R.id.edtConfirmPassword);
        final Button OKButton = (Button) v.findViewById(R.id.btnOK);
        final Button CancelButton = (Button) v.findViewById(R.id.btnCancel);

        OKButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View btn) {
                String oldpassword = oldPasswordET.getText().toString();
                String newpassword = newPasswordET.getText().toString();
                String confirmpassword = confirmNewPasswordET.getText().toString();
                // The do-while(false) lets each failed check break to the end with a toast while
                // the dialog stays open. The checks are: all three fields filled, new differs from
                // old, and new matches confirm. For example, old "a", new "b", confirm "c" fails
                // only the last check.
                do{
                    if(oldpassword.length() > 0 && newpassword.length() > 0 && confirmpassword.length() > 0) {
                        if (newpassword.equals(oldpassword)) {
                            Toast.makeText(context, R.string.tips_new_passwords_the_same_as_old, Toast.LENGTH_SHORT).show();
                            break;
                        }
                    } else {
                        Toast.makeText(context, R.string.toast_all_field_can_not_empty, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    if(newpassword.equals(confirmpassword)) {
                        if(p2pDevice != null) {
                            p2pDevice.sendChangeAdminPassword(oldpassword.getBytes(), newpassword.getBytes());
                        }
                        // The state must change before dismiss, because the dismiss listener logs
                        // out of admin mode in every state except MODIFY_ADMIN_PSW_SENDING.
                        setState2(AdminState.MODIFY_ADMIN_PSW_SENDING);
                        dialog.dismiss();
                        return;
                    } else {
                        Toast.makeText(context, R.string.toast_new_and_confirm_psw_not_match, Toast.LENGTH_SHORT).show();
                        break;
                    }
                }while(false);
            }
        });

        CancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View btn) {
                dialog.dismiss();
            }
        });

        dialog.setTitle(R.string.dialog_ModifyAdminPasswd);
        dialog.setIcon(android.R.drawable.ic_menu_more);

        dialog.setView(v);
        // Closing by Cancel or back before anything is sent logs out of admin mode. A close that
        // follows a send keeps the session open for the reply.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){

            @Override
            public void onDismiss(DialogInterface dialog) {
                switch(state) {
                    case MODIFY_ADMIN_PSW_SENDING:{
                        break;
                    }
                    default: {
                        logoutAdmin2();
                    }
                }
            }
        });
        dialog.show();
        // Set after show so that a login reply (message 48) arriving now takes the
        // MODIFY_ADMIN_PSW branch.
        setState2(AdminState.MODIFY_ADMIN_PSW);
    }

    /**
     * Hides the soft keyboard for the window that holds v; a null view is ignored.
     */
    private void hideKeyboard(View v) {
        if (v != null) {
            InputMethodManager inputMgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMgr.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Encodes content as a square QR bitmap of size pixels per side, or returns null when encoding
     * fails. The caller checks for null before using it.
     */
    private Bitmap createQrBitmap(Context context, String content, int size) {
        try {
            return new BarcodeEncoder().encodeBitmap(content, BarcodeFormat.QR_CODE, size, size);
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Fills the form from the registry when the intent has extras, or prepares a blank device
     * otherwise, and sets which rows and controls are visible or enabled. It is called from
     * onCreate after bindViews and before bindListeners.
     */
    private void loadDevice() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // All optional rows start hidden. The later branches adjust only the advanced view, the
        // disarm row and the email controls.
        emailRow.setVisibility(View.GONE);
        eventNotifyRow.setVisibility(View.GONE);
        searchView.setVisibility(View.GONE);
        advancedView.setVisibility(View.GONE);
        // Any extras at all mark the device as existing. If P2PDev_index is absent, getCameraAt
        // receives -1.
        if(bundle != null) {
            existingDevice = true;
            try {
                devIndex = intent.getIntExtra("P2PDev_index", -1);
                p2pDevice = CameraRegistry.getCameraAt(devIndex);
                if (p2pDevice != null) {
                    // Name
                    camNameEdit.setText(p2pDevice.getSessionName());

                    // Device Id
                    devId = p2pDevice.getDid();
                    devIdEdit.setText(encodeDid ? Base64Codec.encode(devId) : devId);

                    // Key / Viewer Password
                    viewPasswordEdit.setText(p2pDevice.getRecordFileName2());
                }

            } catch (Exception e) {
                // Exceptions from the registry lookup are shown as a toast instead of ending the
                // activity.
                DialogUtils.showToast(context, "Exception:" + e.getMessage());
            }

            if (p2pDevice != null) {
                // Advanced settings appear only when supported, connected and
                // ActivityMain.sLiveMode is false. A supported but offline camera keeps the view
                // at its initial hidden state and disabled.
                if (p2pDevice.getSettings().supportsAdvancedSetting()) {
                    if (p2pDevice.isConnected()) {
                        advancedView.setVisibility(ActivityMain.sLiveMode ? View.INVISIBLE : View.VISIBLE);
                        advancedView.setEnabled(true);
                    } else {
                        advancedView.setEnabled(false);
                    }
                } else {
                    advancedView.setVisibility(View.INVISIBLE);
                }

                // Control Email Alert
                if (p2pDevice.getSettings().supportsEmailAlert()) {
                    emailSwitch.setChecked(p2pDevice.isEmailAlert());
                } else {
                    emailRow.setVisibility(View.GONE);
                }
                eventNotifyCheck.setChecked(p2pDevice.isArmed());

                // Subscribes to device messages. onStop removes this listener and onRestart adds
                // it back for existing devices.
                p2pDevice.addMessageListener(this);

                if(!p2pDevice.isOvSerial()) {
                    p2pDevice.fetchFunctionStatus();
                }

                // Disarm
                if (!nameWatcherEnabled && p2pDevice.getSettings().supportsArm()
                        && !AppConstants.containsCode(p2pDevice.getSettings().getModelCode())) {
                    // An ack result of -1 hides the row and asks the device, whose reply (message
                    // 189) can reveal the row. Otherwise, 1 draws the armed image and any other
                    // value the disarmed one.
                    if (p2pDevice.getAckResult() == -1) {
                        disarmRow.setVisibility(View.GONE);
                        p2pDevice.sendFetchArmSetting();
                    } else {
                        setArmImage(p2pDevice.getAckResult() == 1, false);
                        disarmRow.setVisibility(View.VISIBLE);
                    }
                } else {
                    disarmRow.setVisibility(View.GONE);
                }
            } else {
                disarmRow.setVisibility(View.GONE);
                advancedView.setVisibility(View.INVISIBLE);
                emailSwitch.setEnabled(false);
                eventNotifyCheck.setEnabled(false);
            }
        } else {
            emailSwitch.setEnabled(false);
            eventNotifyCheck.setEnabled(false);
            disarmRow.setVisibility(View.GONE);
            advancedView.setVisibility(View.GONE);
            // A new camera gets a blank device object here. saveClickListener replaces it with
            // P2PDevice.create once the duplicate check passes.
            p2pDevice = new P2PDevice(context);
        }

        // Posted so it runs after layout, when the ID field has a measured height. The image is
        // sized to 80% of that height and the QR bitmap drawn at 110%; for a 50 px field, the view
        // is 40 px and the bitmap 55 px.
        devIdEdit.post(new Runnable() {
            @Override
            public void run() {
                if (p2pDevice != null && barcodeImage != null) {
                    double height = devIdEdit.getHeight();
                    int imageSize = (int) (height * 0.8);
                    barcodeImage.getLayoutParams().height = imageSize;
                    barcodeImage.getLayoutParams().width = imageSize;
                    barcodeImage.requestLayout();

                    barcodeBitmap = createQrBitmap(context,
                            encodeDid ? Base64Codec.encode(p2pDevice.getDid()) : p2pDevice.getDid(),
                            (int) (height * 1.1));
                    if (barcodeBitmap != null) {
                        barcodeImage.setImageBitmap(barcodeBitmap);
                    }
                }
            }
        });

    }

    /**
     * Looks up the views of R.layout.setting. It must run before loadDevice and bindListeners,
     * which read these fields.
     */
    private void bindViews(){
        cancelView = (TextView) findViewById(R.id.setting_tv_cancel);
        saveButton = (Button) findViewById(R.id.settings_btn_save);
        searchView = (TextView) findViewById(R.id.setting_tv_search);
        advancedView = (TextView) findViewById(R.id.setting_tv_adv);
        camNameEdit = (EditText) findViewById(R.id.cam_name);
        devIdEdit = (EditText) findViewById(R.id.dev_id1);
        viewPasswordEdit = (EditText) findViewById(R.id.view_pwd);
        armImage = (ImageView) findViewById(R.id.imageViewArm);
        // barcodeImage stays null unless barcodeEnabled, and later code checks for that.
        if (barcodeEnabled) {
            barcodeImage = (ImageView) findViewById(R.id.settingBarcode);
        }
        showPasswordImage = (ImageView) findViewById(R.id.settingShowPW);
        emailSwitch = (SwitchButton) findViewById(R.id.check_email);
        eventNotifyCheck = (CheckBox) findViewById(R.id.check_event_notify);

        emailRow = (TableRow) findViewById(R.id.TableRow_email);
        eventNotifyRow = (TableRow) findViewById(R.id.TableRow_eventnotify);
        disarmRow = (TableRow) findViewById(R.id.settingTableRowDisarm);

        if (nameWatcherEnabled) {
            camNameEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable arg0) {
                }

                @Override
                public void beforeTextChanged(CharSequence arg0, int arg1,
                                              int arg2, int arg3) {
                }

                @Override
                public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {
                    // Shows a toast whenever the name length reaches or passes the maximum from
                    // resources. The text itself is not shortened here.
                    if (arg0.length() >= getResources().getInteger(R.integer.rule_di_name_length_max)) {
                        Toast.makeText(context, R.string.tips_character_max_length, Toast.LENGTH_SHORT).show();
                    }

                }

            });
            // The ID field becomes read-only and styled as plain grey text, so IDs come from
            // search, scan or the loaded device.
            devIdEdit.setEnabled(false);
            devIdEdit.setTextColor(getResources().getColor(R.color.PrimaryGrayContentsText));
            devIdEdit.setBackground(null);
        }

    }


    /**
     * Ends the admin session on the device, and does nothing when no device is set.
     */
    private void logoutAdmin2() {
        if (debug) {
            Log.d(tag, "logoutAdmin(): ");
        }
        if (p2pDevice != null) {
            p2pDevice.sendLogoutAdmin();
        }
    }

    /**
     * startScan only requests a new scan, so getScanResults returns whatever the system holds now,
     * which may come from an earlier scan. The returned list is then filtered in place.
     */
    private void scanSoftAp() {
        wifiManager.startScan();
        scanResults = wifiManager.getScanResults();
        if (scanResults.size() > 0) {
            // Walking from the end keeps indexes valid while removing. For [HD-1, Home, HD-2],
            // index 2 stays, index 1 is removed and index 0 stays.
            for (int i = scanResults.size() - 1; i >= 0; i--) {
                String ssid = scanResults.get(i).SSID;
                boolean remove = false;
                // Keeps only access points whose SSID starts with "HD-" or "ZenreLin-".
                if (!scanResults.get(i).SSID.startsWith("HD-") && !scanResults.get(i).SSID.startsWith("ZenreLin-")){
                    scanResults.remove(i);
                    remove = true;
                }
                Log.v(tag, "scanSoftAP, SSID:" + ssid + " removed?" + remove);
            }
        }
    }

    /**
     * With animate false, shows a still frame for the armed or disarmed state. With animate true,
     * sets an animation drawable and starts it, which needs both animation resources to be
     * Animatable.
     */
    private void setArmImage(boolean arm, boolean animate) {
        if(arm) {
            armImage.setImageResource(animate
                ? R.drawable.animation_arm
                : R.drawable.img_animate_disarm05_setting);
        } else {
            armImage.setImageResource(animate
                ? R.drawable.animation_disarm
                : R.drawable.img_animate_disarm01_setting);
        }
        if (animate) {
            Animatable aniArm = (Animatable) armImage.getDrawable();
            aniArm.start();
        }
    }

    /**
     * The scan listener is attached only when barcodeImage exists. The search view gets both a
     * click (LAN search) and a long click (Wi-Fi access-point list).
     */
    private void bindListeners() {
        saveButton.setOnClickListener(saveClickListener);
        cancelView.setOnClickListener(cancelClickListener);
        advancedView.setOnClickListener(advancedClickListener);
        searchView.setOnClickListener(searchClickListener);
        searchView.setOnLongClickListener(wifiLongClickListener);
        if (barcodeImage != null) {
            barcodeImage.setOnClickListener(scanClickListener);
        }
        armImage.setOnClickListener(armClickListener);
        showPasswordImage.setOnClickListener(passwordToggleListener);
        emailSwitch.setOnCheckedChangeListener(checkChangeListener);
    }

    /**
     * The only place state changes, so progress and timer always follow it. Entering
     * QUERY_ADMIN_PSW_SENDING shows adminProgress and starts the timer unless progress is already
     * showing, so a repeated call does not restart the timeout. Cancel and timeout close both and
     * restart the connection with connectWithDelay(100); every other state only closes them.
     * adminProgress must exist before the first call.
     */
    private void setState2(AdminState state) {
        if(debug) Log.d(tag, "setState(): " + state);
        this.state = state;
        switch(state) {
            case QUERY_ADMIN_PSW_SENDING: {
                if(!adminProgress.isShowing()) {
                    timeoutTimer.start();
                    adminProgress.show();
                }
                break;
            }

            case QUERY_ADMIN_PSW_WAS_CANCEL:
            case QUERY_ADMIN_PSW_WAS_TIMEOUT: {
                if(adminProgress.isShowing()) {
                    timeoutTimer.cancel();
                    adminProgress.dismiss();
                }
                if (p2pDevice != null) {
                    p2pDevice.stopConnect(true);
                    p2pDevice.connectWithDelay(100);
                } else {
                    Log.w(tag, "Can't get P2PDev instance!");
                }
                break;
            }
            default: {
                if(adminProgress.isShowing()) {
                    timeoutTimer.cancel();
                    adminProgress.dismiss();
                }
                break;
            }
        }
    }

    /**
     * Offers setup or skip for a newly added device. Setup stores cloudUid, the device ID and the
     * getRecordFileName2 value in AppSettings, then opens FirstGuideOnActivity. Skip pushes the
     * AppSettings config and returns to ActivityMain as a new task that clears activities above
     * it, passing index 0 and needReconnect. Both paths finish this activity.
     */
    private void showSkipWizard(final String cloudUid) {
        final View skipWizardView = LayoutInflater.from(this).inflate(R.layout.skip_wizard, null);
        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom))
                .setView(skipWizardView)
                .setPositiveButton(R.string.btn_setup, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d("JswAddDev", "It is sensor cam = " + p2pDevice.getDid());
                        AppSettings.setCloudUid(cloudUid);
                        AppSettings.setWebAccount(p2pDevice.getDid());
                        AppSettings.setCloudAccount(p2pDevice.getRecordFileName2());

                        Intent intent = new Intent();
                        intent.putExtra("isOvSerial", p2pDevice.isOvSerial());
                        intent.setClass(ActivitySetting.this, FirstGuideOnActivity.class);
                        startActivity(intent);
                        finish();
                    }
                })
                .setNegativeButton(R.string.btn_skip, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppSettings.pushConfig(ActivitySetting.this);

                        Intent i = new Intent();
                        i.setClass(ActivitySetting.this, ActivityMain.class);
                        i.putExtra("P2PDev_index", 0);
                        i.putExtra("EqualsDefaultPWD", false);
                        i.putExtra("needReconnect", true);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);

                        finish();
                    }
                })
                .create();

        // A touch outside does not close the dialog, so one of the two buttons must decide.
        dialog.setCanceledOnTouchOutside(false);

        // The title feature must be requested before show.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();

        // Button colours are set after show because getButton returns null until the dialog has
        // been shown.
        int blue = getResources().getColor(R.color.light_blue);
        Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (btn != null) {
            btn.setTextColor(blue);
            btn.invalidate();
        }
        btn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (btn != null) {
            btn.setTextColor(blue);
            btn.invalidate();
        }
    }

    /**
     * Title and message differ for new and existing devices. OK runs saveSettings, which finishes
     * the activity, and then closes the dialog.
     */
    private void showSaveConfirm() {
        TipsDialogBuilder builder = new TipsDialogBuilder(context, getText(existingDevice
            ? R.string.tips_save4
            : R.string.tips_save5));
        builder.showMessage(getText(existingDevice
            ? R.string.tips_save2
            : R.string.tips_save6));
        final AlertDialog dialog = builder.create();
        builder.setOkButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSettings();
                dialog.dismiss();
            }
        });

        builder.setCancelButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * QUERY_ states cover admin login and MODIFY_ states cover the password change. Only
     * QUERY_ADMIN_PSW_SENDING shows progress with a timeout, and the CANCEL and TIMEOUT states
     * also reset the connection.
     */
    private enum AdminState {
        START, QUERY_ADMIN_PSW, QUERY_ADMIN_PSW_SENDING, QUERY_ADMIN_PSW_WAS_CANCEL,
        QUERY_ADMIN_PSW_WAS_TIMEOUT, QUERY_ADMIN_PSW_WAS_READY, QUERY_ADMIN_PSW_WAS_LOCK,
        QUERY_ADMIN_PSW_WAS_WRONG, MODIFY_ADMIN_PSW, MODIFY_ADMIN_PSW_SENDING
    }

    @Override
    public void onDataReceived(int dataType, Object obj, byte[] data) {
        // Repackages a device callback as a Message so the UI work happens in messageHandler. The
        // payload goes into a Bundle under "data", and no Bundle is attached when data is null.
        Message sMsg = messageHandler.obtainMessage();
        sMsg.what = dataType;
        sMsg.obj = obj;

        if(data != null) {
            Bundle b = new Bundle();
            b.putByteArray("data", data);
            sMsg.setData(b);
        }
        messageHandler.sendMessage(sMsg);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 9 is the advanced settings screen; IntentIntegrator.REQUEST_CODE below is
        // the barcode scanner.
        if(requestCode == 9){
            switch(resultCode){
            // 0 is RESULT_CANCELED, so nothing changes.
            case 0:
                return;
            // 1002 carries a new viewer password, which is shown in the field.
            case 1002: {
                String newViewPwd = null;
                if (data == null) return;
                newViewPwd = data.getStringExtra("newPassword");
                if (viewPasswordEdit != null && newViewPwd != null)
                    viewPasswordEdit.setText(newViewPwd);
                return;
            }
            // 1404 closes this screen after one second.
            case 1404: {
                Handler h = new Handler();
                h.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 1000L);
                return;
            }
            // 11 is passed on to this activity's caller with the device index and a countdown,
            // which is 200 unless the advanced screen sent one.
            case 11:{
                Intent advansePII = new Intent();
                advansePII.putExtra("P2PDev_index", devIndex);
                int countdown = 200;
                if(data != null) {
                    countdown = data.getIntExtra("countdown", 200);
                }
                advansePII.putExtra("countdown", countdown);
                setResult(11, advansePII);
                finish();
                return;
            }
            }

        } else
        if(requestCode == IntentIntegrator.REQUEST_CODE) {
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            String did = null;
            // A scanned ID that is already valid is used as is. Otherwise the text is
            // Base64-decoded and used only if the result passes isValidDid. In both cases the name
            // becomes "HD-" plus the second dash-separated part.
            if (scanResult != null && (did = scanResult.getContents()) != null) {
                if (P2PDevice.isValidDid(did)) {
                    devId = did;
                    camNameEdit.setText("HD-" + devId.split("-")[1]);
                    devIdEdit.setText(encodeDid ? Base64Codec.encode(devId) : devId);
                } else {
                    byte[] src = did.getBytes();
                    byte[] re;
                    try {
                        re = Base64Codec.decode(src, 0, src.length);
                    } catch (IllegalArgumentException ex) {
                        Toast.makeText(context, R.string.info_connect_wrong_did, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String decodedId = new String(re);
                    if (P2PDevice.isValidDid(decodedId)) {
                        devId = decodedId;
                        camNameEdit.setText("HD-" + devId.split("-")[1]);
                        // With encodeDid on, the field shows the scanned text unchanged, which is
                        // the encoded form of devId.
                        devIdEdit.setText(encodeDid ? did : devId);
                    } else {
                        Toast.makeText(context, R.string.info_connect_wrong_did, Toast.LENGTH_SHORT).show();
                    }
                }
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // bindViews must come before loadDevice and bindListeners, which use its fields.
        // adminProgress must be built before setState2 runs.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        context = this;

        bindViews();
        loadDevice();
        bindListeners();

        camNameEdit.requestFocus();

        adminProgress = new ProgressDialog(context, AlertDialog.THEME_HOLO_LIGHT);
        adminProgress.setCancelable(false);
        adminProgress.setTitle(R.string.info_verify_admin_pwd);
        adminProgress.setMessage(getString(R.string.tips_waiting));
        setState2(AdminState.START);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Puts back the listener that onStop removed, but only for existing devices.
        if (existingDevice && p2pDevice != null) {
            p2pDevice.addMessageListener(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen during a login counts as a cancel, which closes the progress and
        // restarts the connection. The listener is then removed, so no replies are handled while
        // stopped.
        switch(state) {
            case QUERY_ADMIN_PSW_SENDING: {
                Toast.makeText(context, R.string.btn_cancel, Toast.LENGTH_SHORT).show();
                setState2(AdminState.QUERY_ADMIN_PSW_WAS_CANCEL);
                break;
            }

            default:
                break;
        }
        if (p2pDevice != null) {
            p2pDevice.removeListener(this);
        }
    }

    /**
     * Timeout for an admin login. It copies debug, verbose and tag from the activity when it is
     * built.
     */
    private class TimeoutTimer extends CountDownTimer {
        private boolean debug = ActivitySetting.this.debug;
        private boolean verbose = ActivitySetting.this.verbose;
        private String tag = ActivitySetting.this.tag + "." + TimeoutTimer.class.getSimpleName();

        public TimeoutTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            if(debug) Log.d(tag, "CDTLinker(" + millisInFuture + ", " + countDownInterval + ")");
        }

        @Override
        public void onFinish() {
            if(debug) Log.d(tag, "onFinish(): state=" + state);
            // Acts only if still waiting for the login reply. Any other state means the reply
            // already arrived or the flow has moved on.
            switch (state) {
                case QUERY_ADMIN_PSW_SENDING: {
                    Toast.makeText(context, R.string.Timeout, Toast.LENGTH_SHORT).show();
                    setState2(AdminState.QUERY_ADMIN_PSW_WAS_TIMEOUT);
                    break;
                }

                default:
                    break;
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if(debug && verbose) {
                Log.v(tag, "onTick(): " + millisUntilFinished);
            }
        }
    }
}
