package com.zenrelin.wizard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zenrelin.HomeWifiSelActivity;

import jp.co.optex.optexvision.R;

/**
 * Guide page shown before a sensor camera is set up: once the camera is on, Next starts the
 * Wi-Fi steps (HomeWifiSelActivity, SensorWifiSelActivity, WifiSendActivity, SensorSetupActivity),
 * which end in NewSetupCameraActivity.
 */
public class FirstGuideOnActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sc_first_guide_on_alc_style);
        Button nextButton = (Button) findViewById(R.id.btnNext);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FirstGuideOnActivity.this, HomeWifiSelActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }
}
