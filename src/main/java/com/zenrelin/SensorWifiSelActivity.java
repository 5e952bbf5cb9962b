/*
 * Sensor setup screen that shows the phone's current Wi-Fi network name. Tapping the name field
 * opens the system Wi-Fi settings. Coming back runs onResume, which reloads the name from
 * WifiManager, so the field follows the live connection. Next opens WifiSendActivity, and back
 * opens HomeWifiSelActivity.
 */
package com.zenrelin;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import jp.co.optex.optexvision.R;

public class SensorWifiSelActivity extends Activity {
	private TextView wifiCheckText;
	private EditText ssidEdit;
	private ImageButton nextButton;

	private void setupActionBar() {
		ActionBar actionbar = SensorWifiSelActivity.this.getActionBar();
		actionbar.setDisplayShowHomeEnabled(false);
		actionbar.setDisplayShowTitleEnabled(false);
		LayoutInflater inflater = LayoutInflater.from(this);
		View custom = inflater.inflate(R.layout.actionbar_sc_title, null);
		
		ImageButton backButton = (ImageButton) custom.findViewById(R.id.imgBtnBack);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SensorWifiSelActivity.this.onBackPressed();
			}
		});
		TextView title=(TextView) custom.findViewById(R.id.textTitle);
		title.setText(R.string.sc_title_sensor);
		actionbar.setCustomView(custom, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		actionbar.setDisplayShowCustomEnabled(true);
	}

	private void initViews()
	{
		wifiCheckText = (TextView)findViewById(R.id.textWifiCheck);
		ssidEdit = (EditText) findViewById(R.id.editWifi);
		// Placeholder only: onResume runs after onCreate and replaces it with the connected
		// network's name whenever connection info is available.
		ssidEdit.setText("XXX");

		nextButton = (ImageButton) findViewById(R.id.btnNext);
		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent currentLiveIntent = new Intent();
                currentLiveIntent.setClass(SensorWifiSelActivity.this, WifiSendActivity.class);
                startActivity(currentLiveIntent);
			}
		});


		// The field acts as a button into the system Wi-Fi settings rather than a place to type.
		// The user switches network there, and the new name appears when onResume runs on return.
		ssidEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent myIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
				startActivity(myIntent);
			}
		});

	}


	 /**
	  * Starts HomeWifiSelActivity instead of calling super, so the default back behaviour of
	  * finishing this screen does not happen.
	  */
	 @Override
	 public void onBackPressed() {
		 Intent currentLiveIntent = new Intent();
	     currentLiveIntent.setClass(SensorWifiSelActivity.this, HomeWifiSelActivity.class);
	     startActivity(currentLiveIntent);
	 }


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sc_swificheck);
		setupActionBar();
		initViews();
	}

	@Override
	public void onResume() {
		super.onResume();
		WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if (wifiInfo != null){
			Log.d("JswZenreLinTst", " Current SSID ="+wifiInfo.getSSID());
			// getSSID wraps a UTF-8 name in double quotes, so they are stripped; for example
			// "Office" with its quotes becomes Office.
			ssidEdit.setText(wifiInfo.getSSID().replaceAll("\"", ""));
		}
	}
}
