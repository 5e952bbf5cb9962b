/*
 * Setup screen that only shows the activity_sc_wifisend layout under a custom action bar with a
 * back button; it reads and writes no settings.
 */
package com.zenrelin;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import com.velvalia.app02hd.ExitActivity;

import jp.co.optex.optexvision.R;

public class WebCompleteActivity extends ExitActivity {


	/**
	 * The custom bar hides the system home icon and title. Unlike the other setup screens, no
	 * title text is set, so the layout's own text shows. Back goes through onBackPressed, which is
	 * not overridden here.
	 */
	private void setupActionBar() {
		ActionBar actionbar = WebCompleteActivity.this.getActionBar();
		actionbar.setDisplayShowHomeEnabled(false);
		actionbar.setDisplayShowTitleEnabled(false);
		LayoutInflater inflater = LayoutInflater.from(this);
		View custom = inflater.inflate(R.layout.actionbar_sc_title, null);
		
		ImageButton backButton = (ImageButton) custom.findViewById(R.id.imgBtnBack);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				WebCompleteActivity.this.onBackPressed();
			}
		});

		actionbar.setCustomView(custom, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		actionbar.setDisplayShowCustomEnabled(true);
	}

	private void initViews()
	{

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
