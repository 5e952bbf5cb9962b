package com.zenrelin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zenrelin.wizard.NewSetupCameraActivity;

/**
 * Last step of the sensor-camera Wi-Fi setup: hands the home network kept in AppSettings to
 * NewSetupCameraActivity, which sends it to the camera and connects.
 */
public class SensorSetupActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, NewSetupCameraActivity.class);
		intent.putExtra("router_ssid", AppSettings.getSsid());
		intent.putExtra("router_password", AppSettings.getPassword());
		startActivity(intent);
		finish();
	}
}
