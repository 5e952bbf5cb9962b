package com.zenrelin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import app.device.WifiHelper;

import jp.co.optex.optexvision.R;

/**
 * First step of the sensor-camera Wi-Fi setup: the home network (the phone's current one by
 * default) is kept in AppSettings, then SensorWifiSelActivity follows.
 */
public class HomeWifiSelActivity extends Activity {
	private EditText ssidEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sc_swificheck);
		ssidEdit = (EditText) findViewById(R.id.editWifi);
		ImageButton nextButton = (ImageButton) findViewById(R.id.btnNext);
		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppSettings.setSsid(ssidEdit.getText().toString());
				startActivity(new Intent(HomeWifiSelActivity.this, SensorWifiSelActivity.class));
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		String ssid = WifiHelper.getInstance(this).getCurrentSsid();
		if (ssid != null && ssidEdit.getText().length() == 0) {
			ssidEdit.setText(ssid);
		}
	}
}
