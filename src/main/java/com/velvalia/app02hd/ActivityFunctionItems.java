/*
 * A single-choice list screen. It reads the items, the preselected index and the title from the
 * intent extras, and shows each item with a checkbox ticked only at selectedIndex. Tapping a row
 * sets RESULT_OK with the tapped position as "IndexOfFunctionItems" and closes the screen. The
 * back button closes it without calling setResult, so the caller gets the default RESULT_CANCELED.
 * The adapter and the click handler share selectedIndex and functionItems.
 */
package com.velvalia.app02hd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.optex.optexvision.R;

public class ActivityFunctionItems   extends Activity {

	public String[] functionItems;
	public TextView titleView;
	public int selectedIndex;
	public String title;
	ListView listView;	
	FunctionItemsAdapter adapter;
	CheckBox checkBox;
	Context context = null;
	public String tag="advanced setting items";
	private Button backButton;
	ArrayList<String> tmpList = new ArrayList<String>();
	private String className =  ActivityFunctionItems.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advancedsetting_items_listview);
		listView = (ListView) findViewById(R.id.lvContent);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		context = this.getApplicationContext();
		Bundle extras = getIntent().getExtras();
		// The adapter reads this array, so the extras must be read before the adapter is set on
		// the list.
		functionItems = extras.getStringArray("FunctionItems");
		selectedIndex = extras.getInt("SelectedItem");
		title = extras.getString("title");
	
		
		adapter = new FunctionItemsAdapter();		
		listView.setAdapter(adapter);
		Log.i(tag, "46/"+className+"  in " + Thread.currentThread().getStackTrace()[2].getMethodName());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos,
					long id) {
				Intent intent = new Intent();
				// Ticks the tapped row at once. The rebind that follows clears the previous tick.
				if (v.findViewById(R.id.checkstatus) instanceof CheckBox) {
					((CheckBox) v.findViewById(R.id.checkstatus)).setChecked(true);
				}
				selectedIndex = pos;
				adapter.notifyDataSetChanged();
				// The result is set before finish, so the caller receives the tapped position. For
				// example, tapping the third row returns 2.
				intent.putExtra("IndexOfFunctionItems", pos);
				setResult(Activity.RESULT_OK, intent);
				Log.e(tag, "52/"+className+"  in " + Thread.currentThread().getStackTrace()[2].getMethodName()
						+" timezoneitems="+functionItems[pos] );
				ActivityFunctionItems.this.finish();
			}
		});
		
		titleView = (TextView) findViewById(R.id.txvTitle);
		titleView.setText(title);
		backButton = (Button) findViewById(R.id.actionBarBack);
		backButton.setOnClickListener(backListener);
	}
	
	
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			ActivityFunctionItems.this.finish();
		}
	};
	
	
	class FunctionItemsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return functionItems.length;
		}

		@Override
		public Object getItem(int i) {
			return i;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View vv, ViewGroup parent) {
			View view = vv;

			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated with no parent, and only when no recycled row is available for reuse.
				view = inflater.inflate(
						R.layout.advancedsetting_items_inflater_view, null);
			}

			TextView textView = (TextView) view.findViewById(R.id.info);
			checkBox = (CheckBox) view.findViewById(R.id.checkstatus);
			textView.setText(functionItems[i]);

			// The tick is recomputed on every bind, because a recycled row may still show another
			// position's state.
			if (view.findViewById(R.id.checkstatus) instanceof CheckBox) {
				((CheckBox) view.findViewById(R.id.checkstatus)).setChecked(i == selectedIndex);
			}
			return view;
		}

	}

}
