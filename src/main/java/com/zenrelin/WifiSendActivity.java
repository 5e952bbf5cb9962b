/*
 * Sensor Wi-Fi step that shows the network name kept in AppSettings and takes a password. On Next
 * it stores the password in AppSettings and moves on to SensorSetupActivity. The values stay in
 * static memory for later screens; nothing is sent from here.
 */
package com.zenrelin;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velvalia.app02hd.ExitActivity;

import jp.co.optex.optexvision.R;

public class WifiSendActivity extends ExitActivity {

	private EditText wifiNameEdit;
	private EditText passwordEdit;
	private ImageButton nextButton;

	private void setupActionBar() {
		ActionBar actionbar = WifiSendActivity.this.getActionBar();
		actionbar.setDisplayShowHomeEnabled(false);
		actionbar.setDisplayShowTitleEnabled(false);
		LayoutInflater inflater = LayoutInflater.from(this);
		View custom = inflater.inflate(R.layout.actionbar_sc_title, null);
		
		ImageButton backButton = (ImageButton) custom.findViewById(R.id.imgBtnBack);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				WifiSendActivity.this.onBackPressed();
			}
		});
		TextView title=(TextView) custom.findViewById(R.id.textTitle);
		title.setText(R.string.sc_title_sensor);
		actionbar.setCustomView(custom, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		actionbar.setDisplayShowCustomEnabled(true);
	}

	private void initViews()
	{

		passwordEdit = (EditText)findViewById(R.id.editPassword);
		wifiNameEdit = (EditText)findViewById(R.id.editWifi);
		// Read once when the views are built, so a later AppSettings.setSsid is not shown until
		// the activity is created again.
		wifiNameEdit.setText(AppSettings.getSsid());
		nextButton = (ImageButton)findViewById(R.id.btnNext);


		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Only the password is written back on Next; the text in the network name field is
				// not read here.
				AppSettings.setPassword(passwordEdit.getText().toString());
				Intent currentLiveIntent = new Intent();
                currentLiveIntent.setClass(WifiSendActivity.this, SensorSetupActivity.class);
                startActivity(currentLiveIntent);
			}
		});

	}


	/**
	 * Starts HomeWifiSelActivity rather than finishing, so back leads to the home Wi-Fi selection
	 * screen instead of the previous one.
	 */
	@Override
	public void onBackPressed() {
		Intent currentLiveIntent = new Intent();
		currentLiveIntent.setClass(WifiSendActivity.this, HomeWifiSelActivity.class);
		startActivity(currentLiveIntent);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sc_wifisend);
		setupActionBar();
		initViews();
	}

	@Override
	public void onResume() {
		super.onResume();

	}
}
