/*
 * Shows a single-choice list of detection modes taken from the intent extras, ticks the selected
 * row, and returns the choice together with day and night level values as the activity result.
 * onCreate binds the views and attaches the slider listeners first. readExtras then loads the
 * items, title, selection, the index of the row that reveals the level sliders, and the starting
 * levels, and populateViews pushes them onto the screen. Tapping a row sets the result at once and
 * closes the screen, except for the level row, which stays open so the sliders can be moved. Each
 * slider release resends the result with that row's index. The click handler, adapter and slider
 * listeners share dayValue, nightValue, selectedItem and switchIndex.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.co.optex.optexvision.R;

public class ActivityDetectMode extends Activity {

	public String[] functionItems;
	public TextView titleView;
	public String title;
	ListView listView;
	DetectModeAdapter adapter;
	public LinearLayout levelLayout;
	public int itemCount;
	public SeekBar daySeekBar;
	public SeekBar nightSeekBar;
	/**
	 * Level percentages shown as "(n%)" in the labels. Each defaults to 10 when its extra is
	 * missing, and the slider listeners keep them current.
	 */
	public int dayValue;
	public int nightValue;
	/**
	 * Index of the ticked row. The adapter compares every position against it when binding.
	 */
	public int selectedItem;
	CheckBox checkBox;
	/**
	 * Application context, kept so the adapter can fetch the layout inflater.
	 */
	Context context = null;
	public String tag = "advanced DetectMode";
	private Button backButton;

	public TextView dayValueView;
	public TextView nightValueView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advancedsetting_detectmode);

		// The slider listeners are attached here, before any values exist. populateViews must run
		// after readExtras and after the adapter is set, because it reads title, selectedItem,
		// switchIndex and both levels.
		bindViews();
		context = this.getApplicationContext();
		readExtras();
		// The adapter sizes itself from functionItems, so readExtras has to fill that array before
		// the list is given the adapter.
		adapter = new DetectModeAdapter();
		listView.setAdapter(adapter);
				
		populateViews();
		listView.setOnItemClickListener(itemClickListener);
		backButton.setOnClickListener(backListener);

	}

	private void bindViews() {
		listView = (ListView) findViewById(R.id.lvContent);
		levelLayout = (LinearLayout) findViewById(R.id.linearLayoutMotionDetectLevel);
		titleView = (TextView) findViewById(R.id.txvTitle);
		backButton = (Button) findViewById(R.id.actionBarBack);

		dayValueView = (TextView) findViewById(R.id.txtMotionDetectDay);
		nightValueView = (TextView) findViewById(R.id.txtMotionDetectNight);

		daySeekBar = (SeekBar) findViewById(R.id.sBarMotionDetectionDay);
		daySeekBar.setOnSeekBarChangeListener(dayListener);
		nightSeekBar = (SeekBar) findViewById(R.id.sBarMotionDetectionNight);
		nightSeekBar.setOnSeekBarChangeListener(nightListener);
	}
	
	

	private void readExtras() {

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			functionItems = extras.getStringArray("FunctionItems");
			// FunctionItems must be in the extras. itemCount is taken from its length.
			itemCount = functionItems.length;
			title = extras.getString("title");
			selectedItem = extras.getInt("SelectedItem");

			// A default of -1 matches no list position, so without this extra the level panel
			// stays hidden and no tap keeps the screen open.
			switchIndex = extras.getInt("SoftwareMotionIndex", -1);
			dayValue = extras.getInt("para_sBarMotionDetectDay", 10);
			nightValue = extras.getInt("para_sBarMotionDetectNight", 10);

			Log.v(tag, "81/" + "getDataFromOriginalActivity" + ", " + "SelectedItem="
					+ selectedItem);

		} else {
			Log.e(tag, "getDataFromOriginalActivity" + ", " + "get bundle is null");
		}
	}

	private void populateViews() {


		titleView.setText(title);
		
		// The panel shows only when the preselected row is the level row. For example,
		// SoftwareMotionIndex 2 with SelectedItem 2 shows it, while SelectedItem 0 hides it.
		if (selectedItem == switchIndex) {
			levelLayout.setVisibility(View.VISIBLE);
		} else {
			levelLayout.setVisibility(View.GONE);
		}
	
		// Labels read as the localized prefix followed by the value, e.g. ":(10%)" for the default
		// level.
		dayValueView.setText(getText(R.string.motion_detection_day)+ ":("+ String.valueOf(dayValue)+ "%)");
		nightValueView.setText(getText(R.string.motion_detection_night)+ ":("+ String.valueOf(nightValue)+ "%)");
		// The slider listeners are already attached, so a progress change here runs
		// onProgressChanged, which rewrites the label in the same form.
		daySeekBar.setProgress(dayValue);
		nightSeekBar.setProgress(nightValue);
	}

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {

			// Ticks the tapped row right away. notifyDataSetChanged then rebinds every visible row
			// from selectedItem, which clears the tick on the previous row.
			if (v.findViewById(R.id.checkstatus) instanceof CheckBox) {
				((CheckBox) v.findViewById(R.id.checkstatus)).setChecked(true);
			}

			selectedItem = pos;
			adapter.notifyDataSetChanged();

			// The result is stored before any finish call, so the caller receives it even when the
			// screen closes on the next lines.
			sendBackData(pos);
			Log.d(tag, "OnItemClickListener pos=" + selectedItem+" sw index:"+switchIndex);
			
			// the software motion item keeps the screen open to adjust its levels
			if (selectedItem == switchIndex) {
				levelLayout.setVisibility(View.VISIBLE);
			} else {
				ActivityDetectMode.this.finish();				
			}
			
		}
	};

	/**
	 * Each call replaces any earlier result, so the last call before the activity finishes decides
	 * what the caller sees. Both levels are sent every time, whichever index is passed.
	 */
	private void sendBackData(int index){
		Log.v(tag, "sendBackData" +", " +"index:"+index+" Dat:"+dayValue+" Night:"+nightValue);
		Intent returnIntent = new Intent();
		returnIntent.putExtra("para_sBarMotionDetectDay", dayValue);
		returnIntent.putExtra("para_sBarMotionDetectNight", nightValue);
		returnIntent.putExtra("IndexOfFunctionItems", index);
		setResult(Activity.RESULT_OK, returnIntent);
	}
	
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			ActivityDetectMode.this.finish();
		}
	};
	
	
	/**
	 * Feeds functionItems into the list. Item and id are just the position.
	 */
	class DetectModeAdapter extends BaseAdapter {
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

			// A recycled row is reused, so its checkbox state must be reset for the new position
			// below.
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(
						R.layout.advancedsetting_items_inflater_view, parent,
						false);

			}

			TextView textView = (TextView) view.findViewById(R.id.info);
			// The field is overwritten on each bind and so only refers to the most recently bound
			// row's box.
			checkBox = (CheckBox) view.findViewById(R.id.checkstatus);
			
			 

			// Both branches are needed because a recycled row may arrive still ticked from another
			// position.
			if (i == selectedItem) {
				checkBox.setChecked(true);
			} else {
				checkBox.setChecked(false);
			}


			textView.setText(functionItems[i]);

			
			
			return view;
		}

	}
	
	

	SeekBar.OnSeekBarChangeListener dayListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Runs while the user drags and also when populateViews sets the progress. It updates
			// the value and label only; the result is resent on release.
			dayValue = progress;
			daySeekBar.setProgress(progress);
			dayValueView.setText(getText(R.string.motion_detection_day)+ ":("+ String.valueOf(dayValue)+ "%)");
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// The sliders belong to the software motion row, so they report its index along with
			// both levels.
			sendBackData(switchIndex);
		}
	};
	
	SeekBar.OnSeekBarChangeListener nightListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Mirrors the day listener for the night level and label.
			nightValue = progress;
			nightSeekBar.setProgress(progress);
			nightValueView.setText(getText(R.string.motion_detection_night)+ ":("+ String.valueOf(nightValue)+ "%)");
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Like the day slider, reports the level row's index with both current levels.
			sendBackData(switchIndex);
		}
	};
	
	/**
	 * The -1 initializer applies when the object is built, before onCreate, so readExtras always
	 * replaces it with a value.
	 */
	private int switchIndex=-1;
	
	 

}
