/*
 * Wizard page shown while connecting to a device found in the Wi-Fi scan. On each resume it reads
 * the activity's scan results. With exactly one result it connects at once; with several it shows
 * a dialog listing the SSIDs and connects to the one tapped; with none it does nothing. Connecting
 * starts the scanning animation, sends action 4 with the chosen index and shows the device SSID in
 * the title. The results field is shared by onResume and SearchResultAdapter, which reads it for
 * every row.
 */
package com.velvalia.wizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.List;

import jp.co.optex.optexvision.R;

public class SearchingDeviceFragment extends Fragment {
    private TextView titleView;
    private ImageView scanningIcon;
    /**
     * Reassigned on each resume; the adapter reads this field directly rather than holding its own
     * reference.
     */
    List<ScanResult> results;
    WizardActionListener callback = null;

    /**
     * Taken from the icon's drawable in onCreateView, so that ImageView must carry an
     * AnimationDrawable or the cast fails.
     */
    private AnimationDrawable animation = null;
    /**
     * Kept so a dialog still showing from an earlier resume can be dismissed before a new one is
     * built.
     */
    private AlertDialog selectDialog = null;

    /**
     * devIndex is a position in results; only the index is sent, so the host must resolve it
     * against the same list.
     */
    private void connectToDevice(int devIndex) {
        animation.start();
        Bundle b = new Bundle();
        b.putInt("action", 4);
        b.putInt("index", devIndex);
        callback.handleAction(b);
        // The SSID is read only after handleAction returns.
        titleView.setText(FragmentActivityWizard.getDeviceSsid() + " " +
                getString(R.string.tips_setting_wizard_connecting_to_device));
    }

    @Override
    public void onResume() {
        super.onResume();

        if (selectDialog != null && selectDialog.isShowing()) {
            selectDialog.dismiss();
        }
        results = FragmentActivityWizard.getScanResults2();
        if (results.size() > 0) {
            if (results.size() == 1) {
                // A single result is connected without asking the user.
                connectToDevice(0);
            } else {
                final AlertDialog dialog = new AlertDialog.Builder(getActivity(), android.app.AlertDialog.THEME_HOLO_LIGHT).create();
                selectDialog = dialog;
                dialog.setTitle("Select Wi-Fi AP");
                dialog.setIcon(android.R.drawable.ic_menu_more);

                View layout = dialog.getLayoutInflater().inflate(R.layout.search_dev, null);

                dialog.setView(layout);

                ListView list = (ListView) layout.findViewById(R.id.lstSearchResult);
                Button backButton = (Button) layout.findViewById(R.id.btn_back);
                View scanAgainButton = layout.findViewById(R.id.btn_again);

                // The rescan button in this layout is hidden, leaving only the list and back.
                scanAgainButton.setVisibility(View.GONE);


                list.setAdapter(new SearchResultAdapter(dialog.getLayoutInflater()));

                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The list position equals the results index because the adapter serves
                        // results in order.
                        connectToDevice(position);
                        dialog.dismiss();
                    }
                });

                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        Bundle b = new Bundle();
                        // Back closes the dialog and sends action 1 without connecting.
                        b.putInt("action", 1);
                        callback.handleAction(b);
                    }
                });

                dialog.show();
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        callback = (FragmentActivityWizard) activity;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.setting_wizard_page_searching_device, container, false);
        titleView = (TextView) v.findViewById(R.id.tvSettingWizardPageSearchingDeviceTitle);
        scanningIcon = (ImageView) v.findViewById(R.id.ivSettingWizardPageSearchingScanning);

        animation = (AnimationDrawable) scanningIcon.getDrawable();

        return v;
    }

    /**
     * Lists one row per scan result, showing its SSID, and reuses rows through a ViewHolder stored
     * in the view's tag.
     */
    private class SearchResultAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public SearchResultAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            return results.size();
        }

        @Override
        public Object getItem(int position) {
            return results.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item ID.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Only a fresh row is inflated and looked up; a recycled row reuses the holder stored
            // in its tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.search_dev_result, null);
                holder = new ViewHolder();

                holder.ssidView = (TextView) convertView.findViewById(R.id.did);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.ssidView.setText(results.get(position).SSID);

            return convertView;
        }

        public final class ViewHolder {
            public TextView ssidView;
        }
    }

}
