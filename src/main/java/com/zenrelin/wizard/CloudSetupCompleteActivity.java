/*
 * Final screen of cloud setup: it shows a full ring, hides the back arrow and ignores back
 * presses. The only way out is Next, which opens ActivityMain with reconnect extras and clears
 * activities above it.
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

import com.lorsatec.view.CircleView;
import com.velvalia.app02hd.ActivityMain;

import jp.co.optex.optexvision.R;

public class CloudSetupCompleteActivity extends Activity {
    /**
     * Custom action bar with the sensor title; the back arrow is made invisible rather than
     * removed, so it keeps its layout space.
     */
    private void setupActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        LayoutInflater inflater = LayoutInflater.from(this);
        View actionBarView = inflater.inflate(R.layout.actionbar_sc_title, null);

        // Back button
        ImageButton imgBtnBack = (ImageButton) actionBarView.findViewById(R.id.imgBtnBack);
        imgBtnBack.setVisibility(View.INVISIBLE);

        // Title
        TextView textTitle = (TextView) actionBarView.findViewById(R.id.textTitle);
        textTitle.setText(R.string.sc_title_sensor);

        actionBar.setCustomView(actionBarView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        actionBar.setDisplayShowCustomEnabled(true);
    }

    private void setupViews() {
        Button nextButton = (Button) findViewById(R.id.btnNext);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the main screen with device index 0, EqualsDefaultPWD false and
                // needReconnect true; NEW_TASK with CLEAR_TOP reuses an existing ActivityMain and
                // drops the screens above it.
                Intent mIntent = new Intent();
                mIntent.setClass(CloudSetupCompleteActivity.this, ActivityMain.class);
                mIntent.putExtra("P2PDev_index", 0);
                mIntent.putExtra("EqualsDefaultPWD", false);
                mIntent.putExtra("needReconnect", true);
                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mIntent);
            }
        });

        // Drawn as a complete 360-degree ring with a stroke width of 60 on a white background.
        CircleView circleView = (CircleView) findViewById(R.id.circleView);
        circleView.setBackgroundColor(0xFFFFFFFF);
        circleView.setColor(0xFF8FD3F5);
        circleView.setStrokeWidth(60);
        circleView.setAngle(360.0f);
    }

    /**
     * Called when hardware back button pressed
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before setupViews, which looks up the button and ring by id.
        setContentView(R.layout.activity_sc_cloud_setup_complete);
        setupActionBar();
        setupViews();
    }
}
