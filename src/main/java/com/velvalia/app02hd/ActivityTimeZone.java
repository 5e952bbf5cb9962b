/*
 * Lets the user choose a time zone, as an index into DeviceSettings.TIME_ZONES, and a
 * daylight-saving flag, then hands both back to the caller as the activity result. The caller's
 * intent extras seed the selection and flag. ActivityMain.sLiveMode picks one of two UIs: a modal
 * dialog with a checkbox and a single-choice list, or the in-layout list with a switch and a back
 * button. Both UIs write the same selectedIndex and daylightSaving fields. sendResult reads those
 * fields, and it must run before finish() for the caller to receive them.
 */
package com.velvalia.app02hd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import app.device.DeviceSettings;

import com.lorsatec.view.SingleChoiceAdapter;
import com.kyleduo.switchbutton.SwitchButton;

import java.util.ArrayList;

import jp.co.optex.optexvision.R;

public class ActivityTimeZone extends Activity {
    /**
     * Application context that TimeZoneAdapter uses to get a LayoutInflater for its rows.
     */
    Context context = null;
    ListView listView;
    TimeZoneAdapter adapter;
    private AlertDialog dialog;
    private SingleChoiceAdapter dialogListAdapter;
    ArrayList<Object> list =new ArrayList<Object>();
    /**
     * Starts as the raw zone entries. Dialog mode replaces it with formatted names, while list
     * mode formats each entry as its row is bound.
     */
    private String[] items = DeviceSettings.TIME_ZONES;
    /**
     * Position in items of the chosen zone, shared by both UIs and written out by sendResult.
     */
    private int selectedIndex = 0;
    boolean daylightSaving = false;
    boolean hideCancelButton = false;

    private Button backButton;
    private SwitchButton daylightSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this.getApplicationContext();

        setContentView(R.layout.advancedsetting_items_listview);
        Intent intent = getIntent();
        selectedIndex = intent.getIntExtra("index_TimeZone", 29);
        daylightSaving = intent.getBooleanExtra("daylight_saving", false);
        hideCancelButton = intent.getBooleanExtra("hide_cancel_button", false);
        // Live mode hides the embedded title and list, so the dialog is the only UI.
        if(ActivityMain.sLiveMode){
            findViewById(R.id.timeZoneTitle).setVisibility(View.GONE);
            findViewById(R.id.timeZoneListview).setVisibility(View.GONE);
            showTimeZoneDialog(daylightSaving, selectedIndex);
        }else{
            findViewById(R.id.timezone_ll_daylight).setVisibility(View.VISIBLE);
            backButton = findViewById(R.id.actionBarBack);
            backButton.setOnClickListener(backClickListener);
            daylightSwitch = findViewById(R.id.chkDaylightSaving);
            // Seeded before the listener is attached, so the initial value does not go through
            // onCheckedChanged.
            daylightSwitch.setChecked(daylightSaving);
            daylightSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    daylightSaving = isChecked;
                }
            });
            listView = (ListView) findViewById(R.id.lvContent);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            adapter = new TimeZoneAdapter();
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // A tap only records the index and redraws. getView derives each check mark
                    // from selectedIndex, so exactly one row shows as checked, and nothing is
                    // returned until back is pressed.
                    selectedIndex = i;
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Back is the only exit in list mode that reports a result, and it calls setResult before
     * finish so the caller sees RESULT_OK with the current values.
     */
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendResult();
            ActivityTimeZone.this.finish();
        }
    };

    /**
     * Uses the same extra keys that onCreate reads, so a caller can pass the returned values
     * straight into the next launch.
     */
    private void sendResult(){
        Intent result = new Intent();
        result.putExtra("index_TimeZone", selectedIndex);
        result.putExtra("daylight_saving", daylightSaving);
        setResult(Activity.RESULT_OK, result);
    }

    /**
     * Output has the same length and order as TIME_ZONES, so any index from either list maps to
     * the same zone whichever flag formatted the names.
     */
    public static String[] getTimeZoneNames(boolean withDaylightSaving) {
        String[] names = DeviceSettings.TIME_ZONES;
        String[] timeZoneNames = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            timeZoneNames[i] = DeviceSettings.formatTimeZone(names[i], withDaylightSaving);
        }
        return timeZoneNames;
    }

    /**
     * The currentTimeZoneIndex argument overwrites selectedIndex, and that selection is what OK
     * returns unless the user taps another row.
     */
    private void showTimeZoneDialog(boolean daylightSaving, int currentTimeZoneIndex) {
        selectedIndex = currentTimeZoneIndex;
        dialog = new AlertDialog.Builder(this, 3).create();
        LayoutInflater factory = dialog.getLayoutInflater();
        View view = factory.inflate(R.layout.time_stamp_dialog, null);
        // With cancelling off, a back press or outside tap cannot close the dialog, so only OK or
        // Cancel close it, and each also finishes the activity.
        dialog.setCancelable(false);
        dialog.setView(view);
        final TextView titleTextView = view.findViewById(R.id.tsSettingTitle);
        final TextView daylightSavingTextView = view.findViewById(R.id.tsSwText);
        final CheckBox daylightSavingCheckbox = view.findViewById(R.id.timeStampCheckBox);
        final TextView okButton = view.findViewById(R.id.timeStampBtnOk);
        final TextView cancelButton = view.findViewById(R.id.timeStampBtnCancel);
        final ListView itemsListView = view.findViewById(R.id.timeStampListView);
        titleTextView.setText(getText(R.string.txtTimeZone));
        daylightSavingTextView.setText(getText(R.string.txtDaylightSaving));
        cancelButton.setVisibility(hideCancelButton ? View.GONE : View.VISIBLE);
        SingleChoiceAdapter.ItemClickListener timeZoneItemOnClick =
                new SingleChoiceAdapter.ItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Tapping the row that is already selected changes nothing and does not
                        // touch the adapter.
                        if(position == selectedIndex) return;
                        selectedIndex = position;
                        dialogListAdapter.setSelectedPosition(position);
                    }
                };

        View.OnClickListener okClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK dismisses the dialog, stores the result and closes the activity.
                dialog.dismiss();
                sendResult();
                ActivityTimeZone.this.finish();
            }
        };

        View.OnClickListener cancelClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel never calls setResult, so the caller gets RESULT_CANCELED and no extras.
                dialog.dismiss();
                ActivityTimeZone.this.finish();
            }
        };
        okButton.setOnClickListener(okClick);
        cancelButton.setOnClickListener(cancelClick);

        // Formats the list for the incoming flag before the checkbox is set up.
        items = getTimeZoneNames(this.daylightSaving);
        dialogListAdapter = new SingleChoiceAdapter(context, dialog.getLayoutInflater(), items);
        dialogListAdapter.setSelectedPosition(currentTimeZoneIndex);
        dialogListAdapter.setTextColor(R.color.PrimaryBlue);
        dialogListAdapter.setItemsEnabled(true);
        dialogListAdapter.setOnItemClickListener(timeZoneItemOnClick);
        // The listener is attached before setChecked below, so an initial true value runs it,
        // setting the checkbox text and colour and reformatting the list.
        daylightSavingCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                ActivityTimeZone.this.daylightSaving = checked;
                compoundButton.setText(getString(checked ? R.string.sc_di_unlock_on : R.string.sc_di_unlock_off));
                compoundButton.setTextColor(getResources().getColor(checked ? R.color.PrimaryBlue: R.color.PrimaryGrayContentsText));
                // Rebuilds every name for the new flag. The positions stay the same, so
                // selectedIndex still points at the same zone.
                dialogListAdapter.setItems(getTimeZoneNames(ActivityTimeZone.this.daylightSaving));
            }
        });
        daylightSavingCheckbox.setChecked(daylightSaving);
        itemsListView.setAdapter(dialogListAdapter);

        itemsListView.setVisibility(View.VISIBLE);
        dialog.show();
    }

    @Override
    public void finish() {
        super.finish();
    }

    class TimeZoneAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            // In list mode items still holds the unformatted TIME_ZONES entries, one row each.
            return items.length;
        }

        @Override
        public Object getItem(int i) {
            // The item is just its position, because rows read items and selectedIndex directly.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder = null;
            // Inflates and caches the two child views only for new rows, and recycled rows reuse
            // the holder stored in their tag.
            if(view == null){
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.advancedsetting_items_inflater_view, viewGroup,false);
                holder = new ViewHolder();
                holder.label = (TextView) view.findViewById(R.id.info);
                holder.checkBox = (CheckBox) view.findViewById(R.id.checkstatus);
                view.setTag(holder);
            }else{
                holder = (ViewHolder) view.getTag();
            }
            // Row text comes from DeviceSettings.toDisplayText with a fixed true argument, and the
            // switch state is not passed in.
            holder.label.setText(DeviceSettings.toDisplayText(items[i], true));
            // Set on every bind, so a recycled row never keeps the check mark of the row it last
            // showed.
            holder.checkBox.setChecked(i == selectedIndex);
            return view;
        }

        public final class ViewHolder{
            public TextView label;
            public CheckBox checkBox;
        }
    }
}
