/*
 * Shows the entries of the video_quality string array as a one-column list with a checkbox per
 * row. Tapping a row ticks that row's checkbox and closes the screen at once, and the back button
 * also just closes it. Neither path calls setResult, so no choice is passed back through the
 * activity result.
 */
package com.velvalia.app02hd;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.optex.optexvision.R;

public class ActivityVideoQuality extends Activity {
    ListView listView;
    Context context = null;
    CheckBox checkBox;
    public TextView titleView;
    ArrayAdapter<Object> adapter;

    ArrayList<Object> list =new ArrayList<Object>();
    public String logTag = "advanced setting items";
    public String className = ActivityTimeZone.class.getSimpleName();
    private Button backButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.advancedsetting_items_listview);
        listView = (ListView) findViewById(R.id.lvContent);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        context = this.getApplicationContext();

        // The adapter loads the text array by resource id. Its row layout is fixed inside the
        // constructor rather than passed in.
        adapter = new VideoQualityAdapter<Object>(this, R.array.video_quality);

        ArrayAdapter.createFromResource(this, R.array.video_quality, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        Log.i(logTag, "46/" + className + "  in " + Thread.currentThread().getStackTrace()[2].getMethodName());

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i,
                                    long l) {

                // instanceof is false for a null lookup, so a row without a checkstatus CheckBox
                // is skipped instead of throwing.
                if (view.findViewById(R.id.checkstatus) instanceof CheckBox) {
                    CheckBox cBox = (CheckBox) view.findViewById(R.id.checkstatus);
                    cBox.setChecked(true);
                }
                adapter.notifyDataSetChanged();
                // The activity closes right after the tap, so the ticked state is never read or
                // stored.
                finish();
            }
        });

        titleView = (TextView) findViewById(R.id.liveview_title);
        titleView.setText(R.string.dialog_setup_video_quality);

        backButton = (Button) findViewById(R.id.actionBarBack);
        backButton.setOnClickListener(backClickListener);


    }
    /**
     * Inside this class, CharSequence names a type parameter rather than java.lang.CharSequence.
     */
    private class VideoQualityAdapter<CharSequence> extends ArrayAdapter<Object> {


        public VideoQualityAdapter(Context context, int resourceId) {
            super(context, R.layout.advancedsetting_items_inflater_view, context.getResources().getTextArray(resourceId));
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the label, so getView has to call super.getItem to
            // get the text.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses recycled row views and inflates only when none is supplied, using the
            // activity's application context.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.advancedsetting_items_inflater_view, parent, false);
            }
            TextView txtView = (TextView) convertView.findViewById(R.id.info);
            // super.getItem returns the array entry at this position, and String.valueOf turns
            // that CharSequence into the displayed text.
            txtView.setText(String.valueOf(super.getItem(position)));
            // The shared checkBox field is overwritten on each bind, so it refers to whichever row
            // was bound last.
            checkBox = (CheckBox) convertView.findViewById(R.id.checkstatus);

            return convertView;
        }
    }

    /**
     * Closes without setting a result, so the caller sees RESULT_CANCELED.
     */
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ActivityVideoQuality.this.finish();
        }
    };

}
