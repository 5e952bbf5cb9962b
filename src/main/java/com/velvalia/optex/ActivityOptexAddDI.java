/*
 * Runs a wizard that pairs a new unit with a P2P camera and then names it. showSelectDs opens the
 * first dialog, and showPairing sends the pairing request. The device's reply arrives through
 * onDataReceived and is handled in messageHandler, which opens a success or a fail dialog. After a
 * success, showChangeName or showNameInput sends the chosen name together with the paired value
 * kept in pairResult, and the reply with code 273 opens the final success dialog. The shared
 * fields device, pairResult, pairingDialog, waitDialog and selectedIndex link these steps.
 */
package com.velvalia.optex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import camera.protocol.IndexPair;

import app.cloudauth.DialogHelper;

import app.device.DataListener;
import app.device.CameraRegistry;
import app.device.P2PDevice;

import com.velvalia.app02hd.DialogUtils;

import jp.co.optex.optexvision.R;

public class ActivityOptexAddDI extends Activity implements DataListener {
    private static final String logTag = ActivityOptexAddDI.class.getSimpleName();
    private String name = "";
    /**
     * Tab ids that selectedIndex, selectTab and nameOf compare against; they must stay distinct,
     * because nameOf falls through to the office view for any value that matches neither front nor
     * back.
     */
    private int frontIndex = 1;
    private int backIndex = 2;
    private int officeIndex = 3;
    private P2PDevice device;
    private TextView frontNameView;
    private TextView backNameView;
    private TextView officeNameView;

    // Input
    private EditText nameInput;
    /**
     * Shown by both naming paths while the device applies the name; handleMessage dismisses it
     * when code 273 arrives, and it is reassigned on each submit.
     */
    private AlertDialog waitDialog;

    // Selected, front->1,2->back,3->office
    private int selectedIndex = 1;
    /**
     * Held so handleMessage can close it when a pairing reply arrives; only showPairing sets it.
     */
    private AlertDialog pairingDialog;
    /**
     * Null until a pairing reply with data arrives; getFirst is read as the status and getSecond
     * is later passed to setOptexDIName2.
     */
    private IndexPair pairResult;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity,
     * which is the main thread, so the dialog and view work in handleMessage runs there.
     */
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // When onDataReceived got null bytes, no bundle was attached, so getByteArray yields
            // null here and both cases below skip their main work.
            byte[] data = null;
            Bundle bundleData = msg.getData();
            if (bundleData != null) {
                data = bundleData.getByteArray("data");
            }

            switch (msg.what) {
                // Codes 263 and 265 are handled alike as a pairing reply; a reply without data is
                // ignored and leaves the pairing dialog open.
                case 263:
                case 265:
                    if (data != null) {
                        if (pairingDialog != null && pairingDialog.isShowing())
                            pairingDialog.dismiss();

                        // Kept in a field because every naming path later sends pairResult.getSecond()
                        // with the name, so a name screen must only open after this is set. A
                        // first value of 0 means success; any other value opens the failure
                        // screen.
                        pairResult = new IndexPair(data);
                        if (pairResult.getFirst() == 0) {
                            showPairingSuccess();
                        } else {
                            showPairingFail();
                        }
                    }
                    break;
                // Reply to setOptexDIName2: the wait dialog is closed even without data, but the
                // success dialog opens only when data came.
                case 273:
                    if (waitDialog != null)
                        waitDialog.dismiss();
                    if (data != null) {
                        showAddSuccess();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before any dialog is built so that device is set before a button can use it.
        initDevice();

        showSelectDs();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Registration is added in onResume and removed here, so this activity receives device
        // data only while it is resumed.
        if (device != null)
            device.removeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (device != null)
            device.addMessageListener(this);
    }

    /**
     * 名称入力
     */
    private void showNameInput() {
        // Replaces the whole content view, so the tab views are off screen; Back rebuilds them
        // through showChangeName.
        setContentView(R.layout.di_name_input);

        nameInput = findViewById(R.id.diNameInputEd);
        findViewById(R.id.diNameInputLayout).setVisibility(View.VISIBLE);

        // 1. 戻る
        findViewById(R.id.diNameInputBtnBack).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showChangeName();
            }
        });

        // 2. 次へ
        findViewById(R.id.diNameInputBtnNext).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // 1 to 31 characters pass; empty text or 32 and more shows the toast and sends
                // nothing. For example "Gate" (4) passes, while a 32-character name is rejected.
                if (nameInput.getText().length() == 0 || nameInput.getText().length() >= 32) {
                    DialogUtils.showToast(ActivityOptexAddDI.this, "Please enter 1~31 alphabet/numeric");
                    return;
                }

                // The wait dialog cannot be cancelled, so the user stays on it until code 273
                // reaches handleMessage.
                waitDialog = DialogHelper.showDialog(ActivityOptexAddDI.this, R.layout.connect_dlgwait);
                waitDialog.setCancelable(false);
                waitDialog.show();

                if (device != null) {
                    // pairResult was set by the successful pairing reply, the only path that leads
                    // to this screen.
                    device.setOptexDIName2(pairResult.getSecond(), nameInput.getText().toString());
                }
            }
        });
    }

    // 追加する成功
    private void showAddSuccess() {

        // The same layout is reused by showPairingSuccess with another heading; here both buttons
        // end the activity with RESULT_OK.
        AlertDialog dialog = DialogHelper.showDialog(this, R.layout.di_add_success);
        dialog.setCancelable(false);
        dialog.show();

        OnClickListener clickBack = new OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        };
        dialog.findViewById(R.id.diSuccessBtnBack).setOnClickListener(clickBack);
        dialog.findViewById(R.id.diSuccessBtnNext).setOnClickListener(clickBack);

    }

    private void showPairing() {
        pairingDialog = DialogHelper.showDialog(this, R.layout.di_pairing);
        // With a null dialog the method returns before the pairing request, so sendOptexDIPairing
        // is sent only while the dialog is showing.
        if (pairingDialog == null)
            return;

        pairingDialog.setCancelable(false);
        pairingDialog.show();

        // With OK hidden, the dialog closes only on a pairing reply in handleMessage or through
        // Back.
        pairingDialog.findViewById(R.id.diPairingBtnOk).setVisibility(View.GONE);

        ImageView img = (ImageView) pairingDialog.findViewById(R.id.diPairAnim);
        // The cast requires the ImageView's drawable to be an AnimationDrawable; any other
        // drawable throws ClassCastException.
        AnimationDrawable drawable = (AnimationDrawable) img.getDrawable();
        drawable.start();

        pairingDialog.findViewById(R.id.diPairingBtnBack).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pairingDialog.dismiss();
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // Replies are posted to the main-thread handler, so one is handled only after this method
        // returns, when pairingDialog is already set.
        if (device != null) {
            device.sendOptexDIPairing();
        }
    }

    // 初回ペアリング失敗
    private void showPairingFail() {

        // Status 1 maps to "Time out" and 2 to "Duplicated"; any other nonzero status leaves
        // result empty, which affects only the log line.
        String result = "";

        switch (pairResult.getFirst()) {
            case 1:
                result = "Time out";
                break;
            case 2:
                result = "Duplicated";
                break;
        }

        Log.w(logTag, "showDiPairingFailDialog, result=" + result);

        // Both buttons close with RESULT_CANCELED; this dialog offers no retry.
        final AlertDialog dialog = DialogHelper.showDialog(this, R.layout.di_pairing_fail);
        dialog.setCancelable(false);
        dialog.show();

        // back - don't pairing
        dialog.findViewById(R.id.diPairingFailBtnBack).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // next - close as well
        dialog.findViewById(R.id.diPairingFailBtnNext).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    // 初回ペアリング成功
    private void showPairingSuccess() {

        // Reuses the add-success layout and swaps only the heading text.
        final AlertDialog dialog = DialogHelper.showDialog(this, R.layout.di_add_success);

        TextView message = (TextView)dialog.findViewById(R.id.diSuccessHeading);
        message.setText(R.string.sc_di_pairing_success_msg);

        dialog.setCancelable(false);
        dialog.show();

        // 1. 戻る
        dialog.findViewById(R.id.diSuccessBtnBack).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back skips the name screens and goes straight to submitName.
                submitName();
            }
        });

        // 2. 次へ(input name)
        dialog.findViewById(R.id.diSuccessBtnNext).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name screen is set before the dialog is dismissed; pairResult is already
                // set, which its Next button needs.
                showChangeName();
                dialog.dismiss();
            }
        });
    }

    /**
     * 初回登録
     */
    private void showSelectDs() {

        // Back finishes with the default result, RESULT_CANCELED; Next closes this dialog and
        // starts pairing.
        final AlertDialog dialog = DialogHelper.showDialog(this, R.layout.di_select_ds);
        dialog.setCancelable(false);
        dialog.show();

        // 1. Back
        dialog.findViewById(R.id.selectDsbtnBack).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 2. Next
        dialog.findViewById(R.id.diSelectDsBtnNext).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                showPairing();
            }
        });
    }

    private void initDevice() {
        Intent intent = getIntent();
        // A missing extra gives -1, which is passed to getCameraAt unchanged; a null device
        // finishes the activity.
        int i = intent.getIntExtra("P2PDev_index", -1);
        device = CameraRegistry.getCameraAt(i);
        if (device == null) {
            finish();
            return;
        }
    }

    private void showChangeName() {
        // Each call inflates a fresh layout and rebinds the three tab fields that nameOf and
        // selectTab read; one listener switches on the clicked view's id.
        setContentView(R.layout.settings_wizard_change_name);

        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {

                switch (v.getId()) {
                    case R.id.tvName_front:
                        selectTab(frontIndex);
                        break;
                    case R.id.tvName_back:
                        selectTab(backIndex);
                        break;
                    case R.id.tvName_office:
                        selectTab(officeIndex);
                        break;
                    case R.id.wizardChangeNameManual:
                        showNameInput();
                        break;
                    case R.id.wizardChangeNameNext:

                        waitDialog = DialogHelper.showDialog(ActivityOptexAddDI.this, R.layout.connect_dlgwait);
                        waitDialog.setCancelable(false);
                        waitDialog.show();

                        if (device != null) {
                            // selectedIndex starts at 1, so Next without a tab tap sends the front
                            // label's text.
                            device.setOptexDIName2(pairResult.getSecond(), nameOf(selectedIndex));
                        }

                        break;

                }
            }
        };

        TextView tvNamePrompt = (TextView) findViewById(R.id.tvDiName);
        tvNamePrompt.setText(getText(R.string.sc_di_name));

        frontNameView = (TextView) findViewById(R.id.tvName_front);
        backNameView = (TextView) findViewById(R.id.tvName_back);
        officeNameView = (TextView) findViewById(R.id.tvName_office);
        TextView nameManual = (TextView) findViewById(R.id.wizardChangeNameManual);
        TextView nameNext = (TextView) findViewById(R.id.wizardChangeNameNext);

        frontNameView.setOnClickListener(clickListener);
        backNameView.setOnClickListener(clickListener);
        officeNameView.setOnClickListener(clickListener);
        nameManual.setOnClickListener(clickListener);
        nameNext.setOnClickListener(clickListener);
    }

    private String nameOf(int i){
        // Maps 1 to front, 2 to back and any other value to office; for example nameOf(3) and
        // nameOf(7) both return the office label's text.
        TextView view = i == frontIndex ? frontNameView : i == backIndex ? backNameView : officeNameView;
        return view.getText().toString();
    }

    private void selectTab(int i) {
        // Set first so the next Next sends this tab; the chosen view gets white text on
        // PrimaryBlue, the other two get black text on white.
        selectedIndex = i;
        int selectTextColor = ContextCompat.getColor(this, R.color.white);
        int unselectTextColor = ContextCompat.getColor(this, R.color.black);
        int selectColor = ContextCompat.getColor(this, R.color.PrimaryBlue);
        int unselectColor = ContextCompat.getColor(this, R.color.white);

        frontNameView.setTextColor(i == frontIndex ? selectTextColor : unselectTextColor);
        backNameView.setTextColor(i == backIndex ? selectTextColor : unselectTextColor);
        officeNameView.setTextColor(i == officeIndex ? selectTextColor : unselectTextColor);

        frontNameView.setBackgroundColor(i == frontIndex ? selectColor : unselectColor);
        backNameView.setBackgroundColor(i == backIndex ? selectColor : unselectColor);
        officeNameView.setBackgroundColor(i == officeIndex ? selectColor : unselectColor);
    }

    private void submitName() {
        if (device != null) {
            device.setOptexDIName2(pairResult.getSecond(), name);
        }
        // The result is set to OK without waiting for a device reply, unlike the name screens,
        // which wait for code 273.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onDataReceived(int what, Object id, byte[] data) {
        // obtainMessage takes a pooled Message; the id goes in obj, but handleMessage reads only
        // what and the bundled bytes.
        Message msg = messageHandler.obtainMessage();
        msg.what = what;
        msg.obj = id;
        // No bundle is attached for null data, and handleMessage treats that as data == null.
        if (data != null) {
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", data);
            msg.setData(bundle);
        }
        messageHandler.sendMessage(msg);
    }
}
