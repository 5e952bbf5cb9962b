/*
 * Text-entry dialog built on the base frame; its content area shows an optional hint and an edit
 * field filled in advance with the initial text. Once the dialog has been created, callers read
 * the entry through getInputText or getInputInt. NUMBER mode limits typed characters to digits.
 * autoFocus focuses the field and raises the keyboard after the activity is created.
 */
package com.velvalia.app02hd;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

public class EditContentDialog extends BaseDialogFragment {
    public enum InputType {
        DEFAULT, NUMBER
    }

    private static final String TAG = EditContentDialog.class.getSimpleName();
    private String hint;
    private String initialText;
    private EditText inputField;
    private boolean autoFocus = false;
    /**
     * DEFAULT leaves the layout's own input settings as they are; only NUMBER changes the field.
     */
    private InputType inputType;

    public EditContentDialog(String title, String hint, String initialText, InputType inputType) {
        this.title = title;
        this.hint = hint;
        this.initialText = initialText;
        this.inputType = inputType;
    }

    @Override
    public void dismiss() {
        // hideKeyboard ignores a null field, so calling dismiss before onCreateDialog has run
        // still reaches super.dismiss.
        hideKeyboard(inputField);

        super.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.d(TAG, "onCreateDialog: ");
        // Must come first, because contentView is assigned in super.onCreateDialog().
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        TextView tip = (TextView) contentView.findViewById(jp.co.optex.optexvision.R.id.tvTip);
        bindText(tip, hint);

        inputField = contentView.findViewById(jp.co.optex.optexvision.R.id.etContent);
        inputField.setText(initialText);
        if (inputType == InputType.NUMBER) {
            inputField.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
            inputField.setInputType(android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
            // DigitsKeyListener with both sign and decimal set to false accepts only the
            // characters 0 to 9, so minus signs and points cannot be typed.
            inputField.setKeyListener(DigitsKeyListener.getInstance(false, false));
        }

        return dialog;
    }

    @Override
    protected int getLayoutResId() {
        return jp.co.optex.optexvision.R.layout.dialog_edit_content;
    }

    public String getInputText() {
        // Works only after onCreateDialog has set inputField; an earlier call throws
        // NullPointerException.
        return inputField.getText().toString();
    }

    public int getInputInt() {
        // Throws NumberFormatException on empty text or on a value beyond the int range, for
        // example "2147483648"; NUMBER mode prevents neither case.
        return Integer.parseInt(getInputText());
    }

    /**
     * Read in onActivityCreated, so it must be set before the dialog is shown for it to take
     * effect.
     */
    public void setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
    }

    /**
     * Relies on inputField from onCreateDialog(). The 150 ms delay lets focus settle before the keyboard is
     * shown.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (autoFocus) {
            inputField.requestFocus();
            // show the keyboard after a short delay
            new Handler().postDelayed(this::showKeyboard, 150);
        }
    }
}
