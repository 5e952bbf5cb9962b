/*
 * Runs a four-digit PIN screen that verifies a stored PIN, changes it or sets a new one. All
 * keystrokes go into a hidden EditText; the four visible boxes only mirror how many digits have
 * been typed. Once the fourth digit arrives, PinTextWatcher posts pendingMessageWhat to
 * pinHandler, and the matching handler case checks or saves the code. Each case then clears the
 * input and sets the next step, or exits. The stored value lives in ActivityMain.sPinCode as a
 * one-digit "remember" flag followed by the PIN, and savePasscode writes it to DeviceDatabase.
 */
package com.velvalia.app02hd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.device.DeviceDatabase;
import app.ui.ButtonTextProvider;

import jp.co.optex.optexvision.R;

public class ActivityPasscodeLock extends Activity
{
    /**
     * Receives the real keystrokes; its full text is what the handler compares and saves.
     */
    EditText hiddenPinInput;
    LinearLayout pinCheckBoxLayout;
    /**
     * Display boxes, one per digit, filled in order by pinIndex.
     */
    private EditText[] pinBoxes = new EditText[4];
    TextView tipsText;
    Button backButton;
    CheckBox passcodeCheckBox;
    /**
     * Holds the first entry of a new PIN until the second entry confirms it in step 4.
     */
    private String firstPinCode = "";
    /**
     * Index of the next display box to fill, kept between 0 and 4 by the watcher and key listener.
     */
    private int pinIndex = 0;
    /**
     * Set by the delete-key listener so the text change caused by that deletion does not fill
     * another box.
     */
    private boolean isDeletingPin = false;
    /**
     * Step the handler runs when four digits are in: 1 verifies before opening ActivityMain, 2
     * checks the old PIN before a change, 3 takes the first new entry, 4 confirms it.
     */
    private int pendingMessageWhat = 3;
    
    private View.OnClickListener exitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideKeyboardAndExit();
        }
    };

    /**
     * Each case reads the hidden input's whole text; the cases that continue the flow clear the
     * input and set pendingMessageWhat to the next step.
     */
    private Handler pinHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    // An empty stored code always counts as wrong; otherwise the flag digit is
                    // skipped, so stored "11234" accepts input "1234".
                    String inputCode = hiddenPinInput.getText().toString();

                    // the stored code is the "remember" flag digit followed by the PIN
                    if (ActivityMain.sPinCode.length() == 0 || !ActivityMain.sPinCode.substring(1).equals(inputCode)) {
                        clearPinInput();
                        DialogUtils.showToast(ActivityPasscodeLock.this, getText(R.string.pin_lock_wrong_pin).toString());
                    } else {
                        hideKeyboardAndExit();        
                        
                        // Only a correct PIN reaches the main activity, opened with a fade
                        // transition.
                        Intent intentLogin = new Intent(ActivityPasscodeLock.this, ActivityMain.class);
                        startActivity(intentLogin);
                        finish();                        
                        // 设置动画
                        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                    }
                    return;
                case 2:
                    String oldPinCode = hiddenPinInput.getText().toString();

                    // The old PIN matched, so the screen switches to entering a new one and shows
                    // the check box so the flag can be changed with it.
                    if (ActivityMain.sPinCode.length() != 0 && ActivityMain.sPinCode.substring(1).equals(oldPinCode)) {
                        tipsText.setText(getText(R.string.pin_lock_enter1));
                        pinCheckBoxLayout.setVisibility(View.VISIBLE);
                        clearPinInput();
                        pendingMessageWhat = 3;
                    } else {
                        // On a wrong old PIN the step stays at 2, so the next four digits are
                        // checked again.
                        clearPinInput();
                        new AlertDialog.Builder(ActivityPasscodeLock.this, AlertDialog.THEME_HOLO_LIGHT)
                                .setTitle(getText(R.string.tips))
                                .setMessage(getText(R.string.pin_lock_wrong_pin))				
                                .setPositiveButton(ButtonTextProvider.getButtonText(getText(R.string.btn_ok)), null)
                                .show();
                    }
                    return;
                case 3:
                    tipsText.setText(getText(R.string.pin_lock_enter2));
                    // The first entry is kept in memory only; nothing is saved until step 4
                    // matches it.
                    firstPinCode = hiddenPinInput.getText().toString();

                    System.out.println(" m_strPinCodeFirst entered");
                    clearPinInput();
                    pendingMessageWhat = 4;
                    return;
                case 4:
                    String secondPinCode = hiddenPinInput.getText().toString();

                    // A match saves the check box state with the PIN; checked with "1234" stores
                    // "11234".
                    if (secondPinCode.equals(firstPinCode)) {
                        savePasscode(ActivityPasscodeLock.this, passcodeCheckBox.isChecked(), firstPinCode);

                        System.out.println("Twice PIN code is OK");
                        hideKeyboardAndExit();
                        return;
                    }

                    // On a mismatch the first entry is dropped and the flow restarts at step 3.
                    clearPinInput();
                    tipsText.setText(getText(R.string.pin_lock_enter1));
                    pendingMessageWhat = 3;
                    new AlertDialog.Builder(ActivityPasscodeLock.this, AlertDialog.THEME_HOLO_LIGHT)
                            .setTitle(getText(R.string.tips))
                            .setMessage(getText(R.string.pin_lock_dont_match))				
                            .setPositiveButton(ButtonTextProvider.getButtonText(getText(R.string.btn_ok)), null)
                            .show();
            }
        }
    };

    /**
     * Setting the hidden text to empty also fires afterTextChanged with length 0, which resets
     * isDeletingPin.
     */
    private void clearPinInput() {
        pinIndex = 0;
        for (int i = 0; i < 4; ++i) {
            pinBoxes[i].setText("");
        }
        hiddenPinInput.setText("");
    }

    /**
     * The keyboard is hidden only when the hidden input has been bound.
     */
    private void hideKeyboardAndExit() {
        InputMethodManager imm;

        if (hiddenPinInput != null) {
            imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(hiddenPinInput.getWindowToken(), 0);
        }
        // Mode 3 is SOFT_INPUT_STATE_ALWAYS_HIDDEN, so the keyboard does not reappear as the
        // window closes.
        getWindow().setSoftInputMode(3);
        finish();
    }

    private void bindViews() {
        pinCheckBoxLayout = (LinearLayout) findViewById(R.id.llPinLockChkBox);
        passcodeCheckBox = (CheckBox) findViewById(R.id.passlock_chk);

        tipsText = (TextView) findViewById(R.id.passlock_tips);

        pinBoxes[0] = (EditText) findViewById(R.id.passlock_editText1);
        pinBoxes[1] = (EditText) findViewById(R.id.passlock_editText2);
        pinBoxes[2] = (EditText) findViewById(R.id.passlock_editText3);
        pinBoxes[3] = (EditText) findViewById(R.id.passlock_editText4);

        hiddenPinInput = (EditText) findViewById(R.id.passlock_editTextHide);

        backButton = (Button) findViewById(R.id.passlock_back);
    }

    /**
     * Returns false without writing when passcode is null. Otherwise it builds flag plus PIN,
     * stores it for ActivityMain.sTabParaId and updates the cached copy so later checks see it.
     */
    public static boolean savePasscode(Context context, boolean isChecked, String passcode) {
        if (passcode == null) {
            return false;
        }

        String s = String.format("%d%s", new Object[] {Integer.valueOf(isChecked?1 : 0), passcode});

        DeviceDatabase.updatePinCode(context, s, ActivityMain.sTabParaId);
        ActivityMain.sPinCode = s;
        return true;
    }

    private void setupListeners() {
        backButton.setOnClickListener(exitClickListener);

        passcodeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // With no stored PIN there is nothing to update; otherwise the same PIN is saved
                // again with the new flag.
                if (ActivityMain.sPinCode.length() == 0) {
                    return;
                }

                String pinCode = ActivityMain.sPinCode.substring(1);

                savePasscode(ActivityPasscodeLock.this, isChecked, pinCode);
            }
        });

        hiddenPinInput.addTextChangedListener(new PinTextWatcher());
        hiddenPinInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Key code 67 is KEYCODE_DEL and action 0 is ACTION_DOWN. Each delete press clears
                // the last filled box, and the index is clamped at 0 when nothing is left.
                if ((keyCode == 67) && (event.getAction() == 0)) {
                    ActivityPasscodeLock.this.pinIndex--;
                    if (ActivityPasscodeLock.this.pinIndex < 0) {
                        ActivityPasscodeLock.this.isDeletingPin = false;
                        ActivityPasscodeLock.this.pinIndex = 0;
                    } else {
                        ActivityPasscodeLock.this.pinBoxes[pinIndex].setText("");
                        ActivityPasscodeLock.this.isDeletingPin = true;
                    }
                }
                // Returning false lets the EditText also handle the key, so the hidden text loses
                // a character too.
                return false;
            }
        });

        // Touching any display box moves focus to the hidden input and forces the keyboard open
        // (flag 2 is SHOW_FORCED).
        for (int i = 0; i < 4; ++i)
            pinBoxes[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hiddenPinInput.requestFocus();
                    ((InputMethodManager) ActivityPasscodeLock.this.getSystemService("input_method"))
                            .showSoftInput(hiddenPinInput.findFocus(), 2);
                    return false;
                }
            });
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Mode 5 is SOFT_INPUT_STATE_ALWAYS_VISIBLE, so the keyboard opens with the screen.
        getWindow().setSoftInputMode(5); 

        setContentView(R.layout.passcodelock);

        bindViews();
        setupListeners();

        // A non-zero extra selects verify-to-login mode; its absence gives 0.
        int doModeVerify = getIntent().getIntExtra("DO_MODE_VERIFY_toLogin", 0);

        if(doModeVerify != 0) {
            pendingMessageWhat = 1;
            tipsText.setText(getText(R.string.pin_lock_verify));
            // Visibility 4 is View.INVISIBLE, which hides the flag check box while keeping its
            // space.
            pinCheckBoxLayout.setVisibility(4);

            // The on-screen back button is removed here, but the hardware back key still exits
            // through onKeyDown.
            backButton.setVisibility(View.GONE);

            setTitle(R.string.pin_lock_verify_title);
        } else if (ActivityMain.sPinCode.length() != 0) {
            pendingMessageWhat = 2;
            tipsText.setText(getText(R.string.pin_lock_verify));
            pinCheckBoxLayout.setVisibility(4);

            System.out.println(" onCreate, m_tabPara_pin_code is set");
            // Restores the check box from the flag digit. A change in its state fires the
            // listener, which rewrites the same stored value.
            if (ActivityMain.sPinCode.charAt(0) == '1')
                passcodeCheckBox.setChecked(true);
            else
                passcodeCheckBox.setChecked(false);
        } else {
            // No PIN is stored yet, so input goes straight to choosing a new one.
            pendingMessageWhat = 3;

            passcodeCheckBox.setChecked(false);
        }
    }

    /**
     * Returns true for every key, so no key reaches the default handling; back closes the screen.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            hideKeyboardAndExit();
        }
        return true;
    }

    public class PinTextWatcher
            implements TextWatcher {
        /**
         * Created in setupListeners, so focus moves to the hidden input during onCreate.
         */
        public PinTextWatcher() {
            hiddenPinInput.requestFocus();
        }

        public void afterTextChanged(Editable s) {
            // An empty text comes from clearPinInput, and a deletion was already handled by the
            // key listener; neither fills a box.
            if (s.length() == 0) {
                isDeletingPin = false;
                return;
            }
            if (isDeletingPin) {
                isDeletingPin = false;
                return;
            }
            int inputLength = s.toString().length();

            // Each new digit marks the next box with "0" rather than the digit. The third digit
            // has length 3, fills box 2 and moves pinIndex to 3.
            if (inputLength <= 4) {
                pinBoxes[pinIndex].setText("0");
                ++pinIndex;
            }
            // The fourth digit posts the current step after 200 ms, and the handler then reads all
            // four digits.
            if (inputLength == 4)
                pinHandler.sendEmptyMessageDelayed(pendingMessageWhat, 200L);
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}
