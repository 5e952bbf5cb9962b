/*
 * Shows the storage step of the cloud setup guide with Yes, No and Sign out buttons. Yes and No
 * each open CloudSettingWeb, passing a different CloudWebController URL under the loadUrl extra
 * that CloudSettingWeb loads. Sign out logs out and closes the screen.
 */
package com.zenrelin.wizard;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import app.cloudauth.CloudWebController;

import jp.co.optex.optexvision.R;

public class AdvGuideStorageActivity extends Activity {

	private Button yesButton;
	private Button noButton;

	/**
	 * Obtained in onCreate; the click handlers read it only when pressed.
	 */
	private CloudWebController cloudConfig;

	/**
	 * Replaces the default action bar content with a custom view whose back arrow calls
	 * onBackPressed and whose title shows the storage heading.
	 */
	private void setupActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);

		LayoutInflater inflater = LayoutInflater.from(this);
		View actionBarView = inflater.inflate(R.layout.actionbar_sc_title, null);

		// Back button
		ImageButton imgBtnBack = (ImageButton) actionBarView.findViewById(R.id.imgBtnBack);
		imgBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		// Title
		TextView textTitle = (TextView) actionBarView.findViewById(R.id.textTitle);
		textTitle.setText(R.string.sc_title_storage);

		actionBar.setCustomView(actionBarView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		actionBar.setDisplayShowCustomEnabled(true);
	}

	private void setupButtons() {
		// Yes Button
		yesButton = (Button) findViewById(R.id.btnYes);
		// Yes opens the member-data update page in CloudSettingWeb.
		yesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(AdvGuideStorageActivity.this, CloudSettingWeb.class);
				Bundle bundle = new Bundle();
				bundle.putString("loadUrl", cloudConfig.getUpdateMemberDataUrl());
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		// No Button
		noButton = (Button) findViewById(R.id.btnNo);
		// No opens the DID list page in CloudSettingWeb instead.
		noButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(AdvGuideStorageActivity.this, CloudSettingWeb.class);
				Bundle bundle = new Bundle();
				bundle.putString("loadUrl", cloudConfig.getDidListUrl());
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		// Sign out Button
		Button signoutButton = (Button) findViewById(R.id.btnSignout);
		signoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Logs out first, then closes this screen through onBackPressed.
				cloudConfig.logout();
				onBackPressed();
			}
		});
	}

	/**
	 * Called when hardware back button pressed
	 */
	@Override
	public void onBackPressed() {
		// Back only finishes this activity, returning to the one beneath it.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Built from the cloud server domain in resources, before any button can be pressed.
		cloudConfig = CloudWebController.getInstance(this, getString(R.string.config_cloud_server_domain));

		// The layout must be set before setupButtons, which looks the buttons up by id.
		setContentView(R.layout.activity_sc_adv_guidestorage);

		setupActionBar();
		setupButtons();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String value = extras.getString("exitString", "exit"); //key, default value
		}
	}

	@Override
	public void onResume() {
		super.onResume();

	}
}
