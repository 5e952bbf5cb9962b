/*
 * Builds a settings screen as an expandable list of three groups: device actions plus one item per
 * camera in CameraRegistry, live-view switches, and log viewers that appear only when their log
 * files exist. onCreate builds the groups first, then the adapter, and then applyPreferences
 * copies stored switch values into both the static switchStates map and the list items. Toggling a
 * switch saves "sw_enabled" or "sw_disabled" to the "preference_common_settings" file, and
 * switchStates changes only when that save succeeds. Tapping an item dispatches on its integer tag
 * to a LAN search, a bulk rename, a log dialog or an info dialog; the search and the rename can
 * close the screen with result codes 100 and 101.
 */
package com.velvalia.app02hd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.device.CameraRegistry;
import app.device.DeviceDatabase;
import app.device.P2PDevice;

import com.p2p.pppp_api.SearchDID;
import com.p2p.pppp_api.SearchLAN_Result;
import com.p2p.pppp_api.st_PPPP_NetInfo;
import com.velvalia.app02hd.SettingGroup.SettingItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jp.co.optex.optexvision.R;

@SuppressWarnings("deprecation")
public class CommonSettingsActivity extends Activity {

    /**
     * Set to this in onCreate; the search callback and the dialogs use it, so nothing here may run
     * before onCreate.
     */
    private Context context;
    /**
     * Built once in initGroups; the list view's group and child positions index straight into this
     * list, so its order must match what the adapter shows.
     */
    private List<SettingGroup> groups;
    private ExpandableListView listView;
    private GroupListAdapter adapter;
    /**
     * Holds only the most recently shown wait dialog, so the search result and onStop can close
     * it.
     */
    private ProgressDialog progressDialog;

    /**
     * Shows one string per row; the row layout's root must be a TextView because
     * onCreateViewHolder casts the inflated view to one.
     */
    public class LogAdapter extends RecyclerView.Adapter<LogAdapter.LogViewHolder> {
        private List<String> lines;
        LogAdapter(List<String> lines)
        {
            this.lines = lines;
        }

        class LogViewHolder extends RecyclerView.ViewHolder{
            TextView text;

            LogViewHolder(TextView text)
            {
                super(text);
                this.text = text;
            }
        }

        @Override
        public void onBindViewHolder(LogViewHolder holder, int position) {
            holder.text.setText(lines.get(position));
        }

        @Override
        public LogAdapter.LogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.dialog_log_item, parent, false);
            LogViewHolder viewHolder = new LogViewHolder((TextView) view);
            return viewHolder;
        }

        @Override
        public int getItemCount() {
            return lines.size();
        }
    }

    /**
     * Enables the preference and switch logging below; false unless changed here.
     */
    private boolean verboseLog = false;
    /**
     * Both paths are checked when the tracer group is built and opened again when tag 103 or 104
     * is tapped.
     */
    private String crashLogPath = AppConstants.logDirectory + AppConstants.stackTraceFile;
    private String cloudLogPath = AppConstants.logDirectory + AppConstants.gcmLogFile;

    /**
     * Static, so the states outlive this activity and other code can read them through isSwitchOn;
     * the defaults below hold until applyPreferences finds a stored value for a tag.
     */
    private static HashMap<Integer, Boolean> switchStates = new HashMap<Integer, Boolean>();
    /**
     * Maps each tag to its preference key; a tag with no entry here can be neither loaded nor
     * saved.
     */
    private static HashMap<Integer, String> switchKeys = new HashMap<Integer, String>();
    static {
        switchStates.put(100, false);
        switchKeys.put(100, "quick_add_all_devices");
        switchStates.put(101, false);
        switchKeys.put(101, "fast_rename_devices_nickname");
        switchStates.put(102, false);
        switchKeys.put(102, "show_session_info");
        switchStates.put(106, false);
        switchKeys.put(106, "parallel_connect");
        switchStates.put(107, true);
        switchKeys.put(107, "liveview_reconnect");
    }

    /**
     * Returns false for a tag with no entry, such as 105 or a camera tag, instead of unboxing
     * null.
     */
    public static boolean isSwitchOn(int tag)
    {
        return switchStates.get(tag) == null ? false : switchStates.get(tag);
    }

    /**
     * Reads storage, not switchStates: true only when the stored string is exactly "sw_enabled".
     */
    private boolean readSwitch(int tag)
    {
        return isSwitchEnabled(tag);
    }

    private SettingItem createSwitchItem(SettingGroup parent, int tag, String title) {
        return createItem(parent, null, tag, title, "", true);
    }

    private SettingItem createItem(SettingGroup parent, Drawable icon, int tag, String title, String subText,
                                   boolean showSwitch) {
        SettingItem item = new SettingItem();
        item.icon = icon;
        item.checkTag = tag;
        item.text = title;
        item.description = subText;
        // Action items hide the toggle, so only items made through createSwitchItem show one.
        item.checkVisibility = showSwitch ? View.VISIBLE : View.GONE;
        return item;
    }

    private SettingItem createActionItem(SettingGroup parent, int tag, String title) {
        return createItem(parent, null, tag, title, "", false);
    }

    /**
     * Insertion order fixes child positions: 105, 106, 100, 101, then one item per registered
     * camera. Camera items are tagged with the camera's start time cast to int, and the default
     * branch of childClickListener matches cameras by the same cast.
     */
    private SettingGroup createDevicesGroup()
    {
        SettingGroup group = new SettingGroup("Devices list");
        SettingItem item = createActionItem(group, 105, "My Phone");
        group.items.add(item);
        item = createSwitchItem(group, 106, "Parallel Connect");
        group.items.add(item);
        item = createActionItem(group, 100, "Quick add all devices");
        group.items.add(item);
        item = createActionItem(group, 101, "Quick change nickname");
        group.items.add(item);
        for (P2PDevice i : CameraRegistry.getCameras()) {
            item = createActionItem(group, (int) i.getStartTime(), i.getDid());
            group.items.add(item);
        }
        return group;
    }

    private SettingGroup createLiveViewGroup()
    {
        SettingGroup group = new SettingGroup("Live view");
        SettingItem item = createSwitchItem(group, 102, "Show Session Info");
        group.items.add(item);
        item = createSwitchItem(group, 107, "Auto reconnect");
        group.items.add(item);
        return group;
    }

    /**
     * Items for 103 and 104 are added only if their files exist when the group is built, so this
     * group can be empty.
     */
    private SettingGroup createTracerGroup()
    {
        SettingGroup group = new SettingGroup("Tracer");
        if (fileExists(crashLogPath)) {
            SettingItem item = createActionItem(group, 103, "App Crash Log");
            group.items.add(item);
        }
        if (fileExists(cloudLogPath)) {
            SettingItem item = createActionItem(group, 104, "Google Cloud Message Log");
            group.items.add(item);
        }
        return group;
    }

    private boolean fileExists(String path)
    {
        File f = new File(path);
        return f.exists();
    }

    /**
     * Walks every tag in switchStates; any stored string replaces the default with readSwitch's
     * result, so a stored value other than "sw_enabled" reads as off. Example: with nothing stored
     * for "parallel_connect", 106 stays false; a stored "sw_disabled" for 107 turns its default
     * true into false. The list items only change if the adapter already exists.
     */
    private void applyPreferences()
    {
        for (Map.Entry<Integer, Boolean> entry : switchStates.entrySet()) {
            int key = entry.getKey();
            boolean value = entry.getValue();
            if (loadSwitchValue(key) != null)
                value = readSwitch(key);
            switchStates.put(key, value);
            updateItemState(key, value);
            if (verboseLog)
                Log.v("CommonSettingsActivity", "Load preferences, key:" +
                        switchKeys.get(key) + " vaule:" + value);
        }
    }

    /**
     * Group order matters because onChildClick resolves groupPosition against this list.
     */
    private void initGroups()
    {
        groups = new ArrayList<SettingGroup>();
        SettingGroup devices = createDevicesGroup();
        groups.add(devices);
        SettingGroup liveview = createLiveViewGroup();
        groups.add(liveview);
        SettingGroup tracer = createTracerGroup();
        groups.add(tracer);
    }

    /**
     * Does nothing when no item has the tag or before the adapter is created.
     */
    private void updateItemState(int tag, boolean checked)
    {
        SettingItem item = findItem(tag);
        if (item != null && adapter != null) {
            item.checked = checked;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns the first item with the tag across all groups, or null for a negative tag or no
     * match.
     */
    private SettingItem findItem(int tag)
    {
        SettingItem item = null;
        if (tag >= 0) {
            for (SettingGroup g : groups) {
                for (SettingItem i : g.items) {
                    if (i.checkTag == tag) {
                        item = i;
                        break;
                    }
                }
                // The inner break leaves only the item loop, so this check is what stops the group
                // loop once a match is found.
                if (item != null)
                    break;
            }
        }
        return item;
    }

    private String loadSwitchValue(int tag)
    {
        return loadPreference(switchKeys.get(tag));
    }

    /**
     * Returns null for a null key or when nothing is stored under it.
     */
    private String loadPreference(String key)
    {
        if (key != null) {
            SharedPreferences preferences = getSharedPreferences("preference_common_settings", MODE_PRIVATE);
            return preferences.getString(key, null);
        }
        return null;
    }

    /**
     * Returns false without writing when the key or value is null or empty; otherwise commit
     * writes synchronously and reports whether it succeeded.
     */
    private boolean savePreference(String key, String value)
    {
        if (key == null || key.length() == 0 || value == null || value.length() == 0)
            return false;

        SharedPreferences preferences = getSharedPreferences("preference_common_settings", MODE_PRIVATE);
        return (preferences.edit().putString(key, value).commit());
    }

    private boolean isSwitchEnabled(int tag)
    {
        String value = loadSwitchValue(tag);
        return value != null && value.equals("sw_enabled");
    }

    /**
     * A tag without a key yields a null key, so savePreference returns false and the caller leaves
     * switchStates unchanged.
     */
    private boolean saveSwitch(int tag, boolean enabled)
    {
        String key = switchKeys.get(tag);
        return savePreference(key, enabled ? "sw_enabled" : "sw_disabled");
    }

    private void initViews() {
        listView = findViewById(R.id.expandableListView);
        // The adapter must exist before applyPreferences runs, since updateItemState skips items
        // while adapter is null.
        adapter = new GroupListAdapter(this, listView, groups, checkedChangeListener);
        listView.setAdapter(adapter);
        listView.setOnChildClickListener(childClickListener);
        applyPreferences();
    }

    private void showWaitDialog(String title, String msg, boolean cancelable)
    {
        // Overwrites the field, so an earlier dialog still showing can no longer be closed through
        // dismissWaitDialog.
        progressDialog = ProgressDialog.show(context, title, msg);
        progressDialog.setCancelable(cancelable);
    }

    private void dismissWaitDialog()
    {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_common_settings);
        // initGroups must run before initViews, which hands groups to the adapter and looks items
        // up in it.
        initGroups();
        initViews();
    }

    /**
     * Shows a non-cancelable wait dialog and runs the LAN search on a new thread so the UI thread
     * is not blocked; searchLANCallback closes the dialog and reports the outcome.
     */
    protected void searchCameras()
    {
        String title = getString(R.string.setting_wizard_searching_for_camera);
        String msg = getString(R.string.tips_waiting);
        showWaitDialog(title, msg, false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                SearchDID.geInstance().searchLAN(3, 100, searchLANCallback);
            }
        }).start();
    }

    /**
     * For each found device whose ID is not yet registered, names it model + "-" + the second
     * hyphen-separated part of the ID without its first three characters, and stores it with the
     * fixed string "0000". Example: model "CamX" and ID "ABC-1234567-XYZ" give "CamX-4567". An ID
     * without a hyphen, or whose second part is shorter than three characters, throws. Only
     * positive row indexes count as added.
     */
    SearchDID.searchLANCallback searchLANCallback = new SearchDID.searchLANCallback() {
        @Override
        public void onFetchDeviceListCompleted(LinkedList<SearchLAN_Result> list) {
            int n = 0;
            for (SearchLAN_Result i : list)
            {
                if (!CameraRegistry.getInstance().containsName(i.getDevId()))
                {
                    String deviceName = i.getModelName() + "-" + i.getDevId().split("-")[1].substring(3);
                    long index = DeviceDatabase.addDevice(context, deviceName, i.getDevId(), "0000");
                    if (index > 0)
                        ++n;
                    Log.v("CommonSettingsActivity", "Add " + i.getDevId() + " to db, idx=" +
                            (int)index);
                }
            }
            showResult(n);
            // The activity closes with result code 100 only when at least one device was added;
            // otherwise it stays open after the toast.
            if (n > 0) {
                setResult(100);
                finish();
            }
        }

        private void showResult(final int n)
        {
            // The UI work goes through runOnUiThread, so it works whichever thread delivers the
            // callback.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    String msg = "new devices not found.";
                    if (n > 0)
                        msg = n + " devices added.";
                    DialogUtils.showToast(context, msg);
                }
            });
        }
    };

    /**
     * Runs on the calling thread; for each camera with a non-empty model name, writes model + "-"
     * + the same ID suffix the search uses, keyed by start time (e.g. "CamX" and "ABC-1234567-XYZ"
     * give "CamX-4567"). It then closes with result code 101, and onStop dismisses the wait
     * dialog.
     */
    protected void renameAllDevices()
    {
        showWaitDialog("Rename all devices", getString(R.string.tips_waiting), false);
        for (P2PDevice i : CameraRegistry.getCameras())
        {
            if (i.getDeviceName2().length() == 0)
                continue;
            String name = i.getDeviceName2() + "-" + i.getDid().split("-")[1].substring(3);
            DeviceDatabase.updateName(context, name, i.getStartTime());
        }

        setResult(101);
        finish();
    }

    protected void showLogDialog(final File file)
    {
        final List<String> lines = readLines(file);
        // A read failure, including a missing file, shows no dialog at all.
        if (lines == null)
            return;

        final AlertDialog dialog = new AlertDialog.Builder(getWindow().getContext(), android.R.style.Theme_DeviceDefault_DialogWhenLarge_NoActionBar).create();
        // requestWindowFeature has to come before show, and setContentView after show replaces the
        // content the AlertDialog installs when it is shown.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
        dialog.setContentView(R.layout.dialog_scroll_view);
        RecyclerView recyclerView = (RecyclerView)dialog.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        RecyclerView.Adapter mAdapter = new LogAdapter(lines);
        recyclerView.setAdapter(mAdapter);

        Button buttonClose = (Button)dialog.findViewById(R.id.dialogScrollClose);
        Button buttonDelete = (Button)dialog.findViewById(R.id.dialogScrollDelect);
        Button buttonShare = (Button)dialog.findViewById(R.id.dialogShare);
        // Each button is wired only if the layout contains it.
        if (buttonClose != null) {
            buttonClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
        if (buttonDelete != null) {
            buttonDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tracer item stays in the list after deletion, because groups are built
                    // only in onCreate.
                    if (file.exists())
                        file.delete();
                    dialog.dismiss();
                }
            });
        }
        if (buttonShare != null) {
            buttonShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    Uri uri;
                    // From API 24 a file URI cannot be shared with other apps, so a FileProvider
                    // content URI with a read grant is used; older versions share the file URI
                    // directly.
                    if (Build.VERSION.SDK_INT >= 24) { // Build.VERSION_CODES.N
                        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        uri = FileProvider.getUriForFile(CommonSettingsActivity.this,
                                "jp.co.optex.optexvision.provider", file);
                    } else
                        uri = Uri.fromFile(file);
                    sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(Intent.createChooser(sendIntent, "Share Log using"));
                }
            });
        }
    }

    /**
     * Reads the whole file into memory; each entry holds the bytes of one read, at most 131072,
     * decoded with the platform default charset, not one text line. Example: if every read fills
     * the buffer, a 300000-byte file yields entries of 131072, 131072 and 37856 bytes. Returns
     * null on any IOException.
     */
    private List<String> readLines(File file)
    {
        List<String> lines = new ArrayList<>();
        final int CHUNK_SIZE = 131072;
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[CHUNK_SIZE];
            while (true) {
                int n = in.read(buffer);
                if (n == -1)
                    break;
                // Copies only the n bytes just read, so a short last chunk carries no leftover
                // bytes from the previous read.
                byte[] data = Arrays.copyOf(buffer, n);
                String line = new String(data);
                lines.add(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return lines;
    }

    /**
     * Tags 100 and 101 start the search and rename, 103 and 104 open the logs, 105 shows network
     * info, and any other tag is matched against camera start times. It always returns true,
     * marking the click as handled.
     */
    private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {

        @Override
        public boolean onChildClick(ExpandableListView parent, View view, int groupPosition,
                                    int childPosition, long id) {
            SettingGroup group = groups.get(groupPosition);
            SettingItem childItem = group.items.get(childPosition);
            switch (childItem.checkTag) {
                case 100:
                    searchCameras();
                    break;
                case 101:
                    renameAllDevices();
                    break;
                case 103:
                    showLogDialog(new File(crashLogPath));
                    break;
                case 104:
                    showLogDialog(new File(cloudLogPath));
                    break;
                case 105:
                    st_PPPP_NetInfo info = P2PDevice.detectNetwork();
                    String msg = null;
                    // When detectNetwork returns null, msg stays null and the dialog opens without
                    // network details.
                    if (info != null) {
                        msg = "\nLan IP:" + info.getMyLanIP() + "\nWan IP:" + info.getMyWanIP() +
                                "\nNAT Type:" + info.getNatType() + "\n DB Ver:" +
                                new DeviceDatabase(context).getDbVersion();
                    }
                    AboutDialog dialog = new AboutDialog(context, "My Phone", "V1.4.0.0", msg);
                    dialog.show();
                    break;
                default:
                    P2PDevice dev = null;
                    // There is no break, so when several cameras share the truncated start time
                    // the last one wins; switch tags reach this branch too and show nothing unless
                    // a camera's tag equals them.
                    for (P2PDevice camera : CameraRegistry.getCameras()) {
                        if ((int) camera.getStartTime() == childItem.checkTag)
                            dev = camera;
                    }
                    if (dev != null) {
                        String msg1 = "Camera name:" + dev.getSessionName() +
                                "\nModel name:" + dev.getDeviceName2();
                        AboutDialog dlg = new AboutDialog(context, dev.getDid(), msg1, null);
                        dlg.show();
                    }
                    break;
            }
            return true;
        }
    };

    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Unboxes the button's tag, so a null or non-Integer tag throws here.
            int tag = (Integer)buttonView.getTag();
            // switchStates changes only after a successful save, keeping memory in line with
            // storage when the write fails.
            if (saveSwitch(tag, isChecked))
                switchStates.put(tag, isChecked);
            if (verboseLog)
                Log.i("CommonSettingsActivity", "On switch changed, " +
                    switchKeys.get(tag) + " change to " + isChecked + " saved value:" + switchStates.get(tag));
        }
    };

    @Override
    protected void onStop() {
        // Closes any wait dialog before the window goes away, as after finish in renameAllDevices.
        dismissWaitDialog();
        super.onStop();
    }
}
