/*
 * Shows the setup activity's sensorList as a list with an icon and name for each sensor, plus an
 * add button. onCreateView inflates the layout and hides the title and list areas.
 * onActivityCreated runs after it, shows those areas when the list is non-empty, and installs
 * SensorAdapter. The adapter reads the list object captured in the constructor, so rows reflect
 * its contents whenever the ListView asks. A tap on the add button or on a row goes to the hosting
 * activity through callback.handleAction with an "action" code; a row tap also carries its
 * position as "listIndex".
 */
package com.velvalia.sensor;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import camera.protocol.Message2;

import com.velvalia.wizard.WizardActionListener;

import java.util.List;

import jp.co.optex.optexvision.R;

public class SensorListFragment extends Fragment {
    WizardActionListener callback = null;

    /**
     * The same list object the activity's static sensorList referred to when this fragment was
     * constructed. If that static field is later pointed at another list, this fragment keeps the
     * old one.
     */
    private List<Message2> sensors;

    private ImageView addButton;
    private ListView sensorListView;
    private SensorAdapter adapter;

    private LinearLayout titleLayout;
    private LinearLayout listLayout;

    public SensorListFragment() {
        sensors = FragmentActivitySensorSetup.sensorList;
    }

    /**
     * Sends only the action code; the activity decides how to add a sensor.
     */
    View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final Bundle bundle = new Bundle();
            bundle.putInt("action", 1);

            callback.handleAction(bundle);
        }
    };

    /**
     * position equals the index in sensors, because getItem maps positions directly onto the list.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final Bundle bundle = new Bundle();
            bundle.putInt("action", 4);
            bundle.putInt("listIndex", position);

            callback.handleAction(bundle);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The layouts can be touched here because onCreateView has already assigned them. With an
        // empty list, both areas stay GONE as onCreateView left them.
        if (sensors.size() > 0) {
            this.titleLayout.setVisibility(View.VISIBLE);
            this.listLayout.setVisibility(View.VISIBLE);
        }

        // Built from the hosting activity's context, since the adapter inflates rows with it; the
        // click listener is set before the adapter.
        adapter = new SensorAdapter(this.getActivity());
        this.sensorListView.setOnItemClickListener(this.itemClickListener);
        this.sensorListView.setAdapter(adapter);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // The cast requires the host to be FragmentActivitySensorSetup; any other activity throws
        // ClassCastException here.
        this.callback = (FragmentActivitySensorSetup)activity;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.setting_sensor_devices_list, container, false);

        // View
        this.addButton = (ImageView)v.findViewById(R.id.ivAddSensor);
        this.sensorListView = (ListView)v.findViewById(R.id.list_sensor);
        this.titleLayout = (LinearLayout)v.findViewById(R.id.llSensorTitle);
        this.listLayout = (LinearLayout)v.findViewById(R.id.llSensorList);

        // Both stay hidden until onActivityCreated finds at least one sensor.
        this.titleLayout.setVisibility(View.GONE);
        this.listLayout.setVisibility(View.GONE);

        this.addButton.setOnClickListener(this.addClickListener);

        return v;
    }

    /**
     * Adapter over the outer fragment's sensors list; it holds no copy, so getCount and getItem
     * read the list as it is at each call.
     */
    public class SensorAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        /**
         * Caches a row's two child views in the row's tag, so recycled rows skip findViewById.
         */
        private final class ViewHolder {
            public ImageView icon;
            public TextView nameText;
        }

        public SensorAdapter(final Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return SensorListFragment.this.sensors.size();
        }

        @Override
        public Object getItem(int position) {
            return SensorListFragment.this.sensors.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Message2 sensor = (Message2)this.getItem(position);

            ViewHolder holder;
            // A null convertView means there is no row to recycle: inflate one and store a fresh
            // holder in its tag. Otherwise reuse the holder already stored there.
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.sensor_list, parent, false);

                holder = new ViewHolder();
                holder.icon = (ImageView)convertView.findViewById(R.id.sensor_icon);
                holder.nameText = (TextView)convertView.findViewById(R.id.sensor_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            // Sensor type codes; subtype selects the icon variant
            if (sensor.type == 16) {
                if (sensor.subtype == 0)
                    holder.icon.setImageDrawable(SensorListFragment.this.getResources().getDrawable(R.drawable.img_mag03_sensorsetup));
                else
                    holder.icon.setImageDrawable(SensorListFragment.this.getResources().getDrawable(R.drawable.img_mag04_sensorsetup));
            } else if (sensor.type == 17) {
                if (sensor.subtype == 0)
                    holder.icon.setImageDrawable(SensorListFragment.this.getResources().getDrawable(R.drawable.img_pir03_sensorsetup));
                else
                    holder.icon.setImageDrawable(SensorListFragment.this.getResources().getDrawable(R.drawable.img_pir04_sensorsetup));
            } else if (sensor.type == 38) {
                if (sensor.subtype == 0)
                    holder.icon.setImageDrawable(SensorListFragment.this.getResources().getDrawable(R.drawable.img_power03_sensorsetup));
                else
                    holder.icon.setImageDrawable(SensorListFragment.this.getResources().getDrawable(R.drawable.img_power04_sensorsetup));
            } else if (sensor.type == 37) {
                if (sensor.subtype == 0)
                    holder.icon.setImageDrawable(SensorListFragment.this.getResources().getDrawable(R.drawable.img_indoor_siren03_sensorsetup));
                else
                    holder.icon.setImageDrawable(SensorListFragment.this.getResources().getDrawable(R.drawable.img_indoor_siren04_sensorsetup));
            } else if (sensor.type == 55) {
                if (sensor.subtype == 0)
                    holder.icon.setImageDrawable(SensorListFragment.this.getResources().getDrawable(R.drawable.img_smork_detect03_sensorsetup));
                else
                    holder.icon.setImageDrawable(SensorListFragment.this.getResources().getDrawable(R.drawable.img_smork_detect04_sensorsetup));
            } else if (sensor.type == 22) {
                if (sensor.subtype == 0)
                    holder.icon.setImageDrawable(SensorListFragment.this.getResources().getDrawable(R.drawable.img_remote03_sensorsetup));
                else
                    holder.icon.setImageDrawable(SensorListFragment.this.getResources().getDrawable(R.drawable.img_remote04_sensorsetup));
            } else if (sensor.type == 40) {
                if (sensor.subtype == 0)
                    holder.icon.setImageDrawable(SensorListFragment.this.getResources().getDrawable(R.drawable.img_chime03_sensorsetup));
                else
                    holder.icon.setImageDrawable(SensorListFragment.this.getResources().getDrawable(R.drawable.img_chime04_sensorsetup));
            }

            holder.nameText.setText(sensor.text);

            // Visibility is set in both branches because convertView may come from a row that was
            // hidden. The row's content is hidden, not the row, so a hidden row takes no height.
            int visibility = sensor.enabled == 0 ? View.GONE : View.VISIBLE;
            holder.icon.setVisibility(visibility);
            holder.nameText.setVisibility(visibility);

            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            // With an empty list no position is enabled; otherwise BaseAdapter's default applies,
            // which treats every row as enabled.
            if (SensorListFragment.this.sensors.size() == 0)
                return false;
            else
                return super.isEnabled(position);
        }
    }
}
