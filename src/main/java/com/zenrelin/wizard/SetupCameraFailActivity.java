package com.zenrelin.wizard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velvalia.app02hd.ActivityMain;

import jp.co.optex.optexvision.R;

/**
 * Shown when NewSetupCameraActivity fails outside the wizard: the step that failed (extra
 * "errorCode": 1 sending the Wi-Fi, 2 the camera never joined it, 3 no P2P connection, 4 the
 * configuration failed), and OK back to the camera list.
 */
public class SetupCameraFailActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sc_setup_camera_fail);
        int errorCode = getIntent().getIntExtra("errorCode", 0);
        String[] reasons = getResources().getStringArray(R.array.sc_setup_fail_reasons);
        TextView reasonText = (TextView) findViewById(R.id.textFailReason);
        reasonText.setText(reasons[errorCode >= 0 && errorCode < reasons.length ? errorCode : 0]);
        Button okButton = (Button) findViewById(R.id.btnFailOk);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SetupCameraFailActivity.this, ActivityMain.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
    }
}
