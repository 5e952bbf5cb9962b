/*
 * Scans the local network for cameras and lets the user pick one from a list dialog. Construction
 * shows a wait dialog, builds the result dialog and starts a search on a new thread. The search
 * callback filters the results, swaps them into foundDevices on the UI thread and shows the list
 * only when it is non-empty. ResultAdapter and the item click handler both read foundDevices. Each
 * user choice (pick, QR scan, search again, cancel) goes to DeviceSearchListener, and the
 * searchCancelled flag lets the wait dialog's cancel discard a result that arrives later.
 */
package com.lorsatec.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.p2p.pppp_api.SearchDID;
import com.p2p.pppp_api.SearchLAN_Result;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import app.device.CameraRegistry;
import app.cloudauth.DialogHelper;
import app.camera.video.AccountSession;
import app.device.P2PDevice;
import jp.co.optex.optexvision.R;

public class DeviceSearchDialog {
    // Callback interface to communicate events back to the caller
    public interface DeviceSearchListener {
        void onDeviceSelected(SearchLAN_Result device);
        void onScanQrCode();
        void onSearchAgain();
        void onCancel();
        /**
         * Receives the filtered list from each completed, non-cancelled search; it is called
         * outside the runOnUiThread block, so on whatever thread delivers the search callback.
         */
        void onDevicesFound(List<SearchLAN_Result> devices);
    }

    private Activity activity;
    private DeviceSearchListener listener;
    /**
     * Only replaced inside the UI-thread runnable of the search callback, and each replacement is
     * followed by notifyDataSetChanged so the adapter and the click handler index the same list.
     */
    private List<SearchLAN_Result> foundDevices = new ArrayList<>();
    /**
     * Cleared whenever a wait dialog is shown and set by its cancel text; the SDK search keeps
     * running, and the flag only makes the callback drop its result.
     */
    private boolean searchCancelled = false;
    private AlertDialog resultDialog;
    private AlertDialog waitDialog;
    private ResultAdapter resultAdapter;
    private LinearLayout scanQrLayout;

    /**
     * Constructor that starts the search process immediately
     *
     * @param activity The activity context
     * @param listener The callback interface for device search events
     */
    public DeviceSearchDialog(Activity activity, DeviceSearchListener listener) {
        this.activity = activity;
        this.listener = listener;

        // Build the UI and start searching
        buildResultDialog();
    }

    /**
     * Start searching for devices on LAN
     * @param callback Callback to receive search results
     */
    private void startLanSearch(SearchDID.searchLANCallback callback) {
        // Each call starts a new thread for searchLAN, so the caller never waits on it; pressing
        // search again during a running search starts a second one, and whichever finishes last
        // decides the list.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SearchDID.geInstance().searchLAN(3, 100, callback);
            }
        }).start();
    }

    // Keeps only devices that are not registered yet and have a valid id
    SearchDID.searchLANCallback searchCallback = new SearchDID.searchLANCallback() {
        @Override
        public void onFetchDeviceListCompleted(LinkedList<SearchLAN_Result> results) {
            if (searchCancelled) {
                return;
            }

            // Each search replaces the list instead of adding to it. Devices already in
            // CameraRegistry and ids rejected by P2PDevice.isValidUid are skipped.
            final List<SearchLAN_Result> devices = new ArrayList<>();
            // For example, if three ids come back and one is already in CameraRegistry while
            // another fails isValidUid, devices holds only the remaining one.
            for (SearchLAN_Result result : results) {
                if (!CameraRegistry.getInstance().containsName(result.getDevId())
                        && P2PDevice.isValidUid(result.getDevId())) {
                    devices.add(result);
                }
            }

            // When no device survives the filter, the wait dialog is still dismissed. On the first
            // search nothing is then left on screen, while on a repeated search the already open
            // list just becomes empty.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissWaitDialog();
                    foundDevices.clear();
                    foundDevices.addAll(devices);
                    resultAdapter.notifyDataSetChanged();
                    if (foundDevices.size() > 0) {
                        if (resultDialog != null && !resultDialog.isShowing()) {
                            resultDialog.show();
                        }
                    }
                }
            });

            // Notify the listener
            listener.onDevicesFound(devices);
        }
    };

    /**
     * Build the device list dialog and start the search
     */
    private void buildResultDialog() {
        // The result dialog is only built here; the search callback shows it once a device is
        // found.
        showWaitDialog(activity);
        resultDialog = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT).create();
        LayoutInflater dialogInflater = resultDialog.getLayoutInflater();
        View dialogView = dialogInflater.inflate(R.layout.wizard_search_dev, null);

        // Not cancelable, so it closes only through a device pick, the QR option or the cancel
        // text.
        resultDialog.setCancelable(false);
        resultDialog.setView(dialogView);

        // Initialize UI components
        ListView resultList = (ListView) dialogView.findViewById(R.id.lstSearchResult);
        scanQrLayout = (LinearLayout) dialogView.findViewById(R.id.tvSearchScanQrCode);
        TextView applyButton = (TextView) dialogView.findViewById(R.id.tvSearchAgain);
        TextView cancelButton = (TextView) dialogView.findViewById(R.id.tvCancel);

        resultAdapter = new ResultAdapter(dialogInflater);
        resultList.setAdapter(resultAdapter);

        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Ignores a click on a row index past the current list.
                if (foundDevices != null && position < foundDevices.size()) {
                    // Notify listener of device selection
                    listener.onDeviceSelected(foundDevices.get(position));
                    // Dismiss dialog
                    resultDialog.dismiss();
                }
            }
        });

        scanQrLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onScanQrCode();
                resultDialog.dismiss();
            }
        });

        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the result dialog's window context so the wait dialog is created from the
                // open list; the listener hears of the new search only after it has started.
                showWaitDialog(resultDialog.getWindow().getContext());
                startLanSearch(searchCallback);
                listener.onSearchAgain();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SearchDID.geInstance().cancel();
                listener.onCancel();
                resultDialog.dismiss();
            }
        });

        startLanSearch(searchCallback);
    }

    private void showWaitDialog(Context context){
        // Each new wait dialog re-enables result delivery, so an earlier cancel does not block
        // later searches.
        searchCancelled = false;
        waitDialog = DialogHelper.showDialog(context, R.layout.connect_dlgwait);
        waitDialog.setCancelable(false);

        TextView tipsDialogCancel = (TextView) waitDialog.findViewById(R.id.tipsDialogCancel);
        tipsDialogCancel.setVisibility(View.VISIBLE);
        tipsDialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchCancelled = true;
                if (waitDialog != null && waitDialog.isShowing()) {
                    waitDialog.dismiss();
                }
            }
        });

        // Posted to the UI thread; when it runs, dismissWaitDialog and show both act on whatever
        // waitDialog refers to at that moment.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissWaitDialog();
                waitDialog.show();
            }
        });
    }

    /**
     * Null only before the first showWaitDialog call; Dialog allows dismiss on a dialog that is
     * not showing, so no isShowing check is needed.
     */
    private void dismissWaitDialog(){
        if (waitDialog != null) {
            waitDialog.dismiss();
        }
    }

    /**
     * Makes the QR code scan option visible
     */
    public void showScanQrButton() {
        if (scanQrLayout != null) {
            scanQrLayout.setVisibility(View.VISIBLE);
        }
    }

    // Adapter for displaying search results in the ListView
    private class ResultAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        ResultAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            return foundDevices == null ? 0 : foundDevices.size();
        }

        @Override
        public Object getItem(int i) {
            return foundDevices == null ? null : foundDevices.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder listItemView;

            // A row is inflated and tagged with a new ViewHolder only when convertView is null;
            // recycled rows reuse the tagged holder, so findViewById runs once per row view.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.wizard_search_dev_result, null);
                listItemView = new ViewHolder();
                listItemView.icon = (ImageView) convertView.findViewById(R.id.ivWiFiLevel);
                listItemView.deviceId = (TextView) convertView.findViewById(R.id.did);
                convertView.setTag(listItemView);
            } else {
                listItemView = (ViewHolder) convertView.getTag();
            }

            if (foundDevices != null && i < foundDevices.size()) {
                // The icon is picked on every bind because a recycled row may previously have
                // shown a different kind of device.
                listItemView.icon.setImageDrawable(
                        activity.getResources().getDrawable(
                                AccountSession.isDsDevice(foundDevices.get(i).getDevId()) ?
                                        R.drawable.icon_ds_01 : R.drawable.icon_camera_01
                        )
                );

                listItemView.deviceId.setText(foundDevices.get(i).getDevId());
            }

            return convertView;
        }

        public final class ViewHolder {
            public ImageView icon;
            public TextView deviceId;
        }
    }
}
