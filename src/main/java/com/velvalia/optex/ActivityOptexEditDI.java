/*
 * Lets the user rename one DI entry of a camera device and reports the outcome to the caller
 * through the activity result. The camera index, DI index and current name arrive as intent
 * extras; the camera index is looked up in CameraRegistry, and the current name fills the edit
 * field. Save checks the length, registers a listener for reply type 273 and sends the new name
 * with setOptexDIName2; a reply that carries data closes the screen with RESULT_OK. Back closes it
 * with RESULT_CANCELED, and pendingListener lets a repeated save or onDestroy remove the listener
 * still waiting.
 */
package com.velvalia.optex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.device.CameraRegistry;
import app.device.DataListener;
import app.device.P2PDevice;

import com.velvalia.app02hd.DialogUtils;

import jp.co.optex.optexvision.R;

public class ActivityOptexEditDI extends Activity {

    private P2PDevice device;

    //data
    private int diIndex;
    private String diName;

    //view
    private EditText nameInput;

    /**
     * Holds the one save listener still registered on the device, or null; each save tap replaces
     * it and onDestroy removes it.
     */
    private DataListener pendingListener;

    private View.OnClickListener saveClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            // Only the character count is checked: 1 to 31 passes, while 0 or 32 shows the toast
            // and sends nothing.
            if(nameInput.getText().length() == 0 || nameInput.getText().length() >= 32) {
                DialogUtils.showToast(ActivityOptexEditDI.this, "Please enter 1~31 alphabet/numeric");
                return;
            }

            // If no device was resolved, the tap does nothing.
            if(device != null) {
                // wait for the device's reply before closing
                DataListener listener = new DataListener() {
                    @Override
                    public void onDataReceived(int type, Object obj, byte[] data) {
                        // The listener removes itself when the save reply arrives, so it
                        // handles a single reply.
                        //check which function responsed.
                        switch(type) {
                            case 273:
                                device.removeListener(this);
                                // A reply without a payload still unregisters the listener but
                                // leaves the screen open with no result set.
                                if(data==null) return;
                                setResult(RESULT_OK);
                                finish();
                                break;
                        }

                    }
                };
                // Dropping the earlier listener keeps a second tap from leaving two listeners that
                // would both call setResult and finish.
                if (pendingListener != null) {
                    device.removeListener(pendingListener);
                }
                pendingListener = listener;
                device.addMessageListener(listener);
                //send new value.
                device.setOptexDIName2(diIndex, nameInput.getText().toString());
            }
        }
    };

    private void loadIntentExtras() {
        Intent intent = getIntent();
        // A missing extra gives -1 for both indexes; the camera is resolved from the registry by
        // index.
        int camIndex = intent.getIntExtra("P2PDev_index", -1);
        diIndex = intent.getIntExtra("DI_index", -1);
        diName = intent.getStringExtra("DI_name");

        device = CameraRegistry.getCameraAt(camIndex);
        if (device == null) {
            // finish() does not return from onCreate, so initViews still runs after it.
            finish();
        }
    }

    private void initViews(){
        nameInput = (EditText) findViewById(R.id.diNameInputEd);
        nameInput.setText(diName);

        TextView title = (TextView) findViewById(R.id.tvDiNameTitle);
        title.setText(getResources().getString(R.string.sc_di_name_edit));
        TextView nextBtn = (TextView) findViewById(R.id.diNameInputBtnNext);
        nextBtn.setText(getResources().getString(R.string.btn_save));
        nextBtn.setOnClickListener(saveClickListener);
        ((TextView) findViewById(R.id.diNameInputBtnBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.di_name_input);
        loadIntentExtras();
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Removes the waiting listener so a late reply cannot reach an activity that is already
        // destroyed.
        if (device != null && pendingListener != null) {
            device.removeListener(pendingListener);
            pendingListener = null;
        }
        super.onDestroy();
    }


}
