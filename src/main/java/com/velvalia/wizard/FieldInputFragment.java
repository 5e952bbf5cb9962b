/*
 * Wizard page with one text field that runs in one of two modes chosen by the "fieldType"
 * argument: security code entry or device ID entry. onCreateView binds the views, then
 * onActivityCreated reads the arguments, sets titles and field state for the mode, restricts typed
 * characters and wires the buttons. The back button and the next button both report to the hosting
 * FragmentActivityWizard through the WizardActionListener captured in onAttach. Each sends a
 * Bundle whose keys depend on the mode. onActivityCreated relies on onCreateView having already
 * bound every view it touches.
 */
package com.velvalia.wizard;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.NumberKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.device.P2PDevice;
import jp.co.optex.optexvision.R;

public class FieldInputFragment extends Fragment {
    private TextView backButton, titleView, subjectView, headingView;
    private TextView nextButton;
    private EditText inputField;
    private ImageView passwordVisibleIcon;
    private WizardActionListener callback = null;
    /**
     * Defaults to security code mode when the arguments carry no fieldType. Any value other than
     * "security_code" or "device_id" leaves the title, heading and field as the layout defines
     * them.
     */
    private String fieldType = "security_code";
    /**
     * Copied from the setup_exist_device argument and sent back only by proceed() in device ID
     * mode.
     */
    private boolean existDevice;

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Sends a back-navigation request with back_key_press 31 in security code mode, or 32 in
     * device ID mode plus setup_exist_device. For any other fieldType the bundle goes out empty.
     */
    public void proceed() {
        Bundle b = new Bundle();
        int back_key_press_value = -1;
        if(fieldType.equals("security_code")) {
            back_key_press_value = 31;
            b.putInt("back_key_press", back_key_press_value);
        } else if(fieldType.equals("device_id")) {
            b.putBoolean("setup_exist_device", existDevice);
            back_key_press_value = 32;
            b.putInt("back_key_press", back_key_press_value);
        }
        callback.handleAction(b);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle b = getArguments();
        if (b != null) {
            // The null check keeps the default mode when the key is missing, so fieldType never
            // becomes null before the equals calls below.
            if(b.getString("fieldType") != null) {
                fieldType = b.getString("fieldType");
            }
            // getBoolean yields false when the key is absent.
            existDevice = b.getBoolean("setup_exist_device");
        }
        if (fieldType.equals("security_code")) {
            subjectView.setVisibility(View.GONE);
            titleView.setText(getString(R.string.setting_wizard_page_security_code));
            headingView.setText(getString(R.string.setting_wizard_page_security_code));
            if (inputField != null) {
                inputField.setEnabled(true);
                inputField.setFocusable(true);
                inputField.requestFocus();
                // Only a field whose input type is TYPE_NULL is switched to plain text; any other
                // configured type is kept.
                inputField.setInputType(inputField.getInputType() == InputType.TYPE_NULL
                        ? InputType.TYPE_CLASS_TEXT
                        : inputField.getInputType());
            }
        } else if (fieldType.equals("device_id")) {
            subjectView.setVisibility(View.VISIBLE);
            titleView.setText(getString(R.string.setting_wizard_page_input_device_id));
            headingView.setText(getString(R.string.setting_wizard_page_did));
            if (inputField != null) {
                // A device ID prefilled through the "field" argument is shown read-only, so the
                // user can only confirm it. Without one, the field is editable and gets focus.
                if (b.getString("field") != null) {
                    inputField.setText(b.getString("field"));
                    inputField.setEnabled(false);
                    inputField.setFocusable(false);
                } else {
                    inputField.setEnabled(true);
                    inputField.setFocusable(true);
                    inputField.requestFocus();
                }
            }
        }

        // Limits typed characters to the set held in a string resource, chosen per mode on each
        // call to getAcceptedChars.
        inputField.setKeyListener(new NumberKeyListener() {
            @NonNull
            @Override
            protected char[] getAcceptedChars() {
                char[] acceptChar = (fieldType.equals("security_code") ? getString(R.string.device_password_byte_definition) : getString(R.string.rule_device_id)).toCharArray();
                return acceptChar;
            }

            @Override
            public int getInputType() {
                // Declares plain text input so the soft keyboard is a text keyboard rather than a
                // numeric one.
                return InputType.TYPE_CLASS_TEXT;
            }
        });

        // The password visibility icon is not used on this page and stays hidden.
        passwordVisibleIcon.setVisibility(View.INVISIBLE);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                proceed();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String textString = inputField.getText().toString();
                // An empty field only shows a toast; nothing is sent.
                if (textString.length() == 0) {
                    Toast.makeText(getActivity(),
                            getString(R.string.tips_all_field_can_not_empty),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Bundle b = new Bundle();
                    if(fieldType.equals("security_code")) {
                        // A code equal to the default security password string is rejected with a
                        // toast; any other code goes out as action 11.
                        if (!textString.equals(getString(R.string.device_default_security_psw))) {
                            b.putString("security_code", textString);
                            b.putInt("action", 11);
                        } else {
                            Toast.makeText(getActivity(),R.string.tips_new_passwords_the_same_as_default, Toast.LENGTH_SHORT).show();
                        }
                    } else if (fieldType.equals("device_id")) {
                        // The entry counts as a device ID only when P2PDevice.extractUid returns
                        // non-null. The raw text, not the extracted value, is what is sent with
                        // action 12.
                        if (P2PDevice.extractUid(textString) != null) {
                            b.putString("device_id", textString);
                            b.putInt("action", 12);
                        }else {
                            Toast.makeText(getActivity(),getString(R.string.info_connect_wrong_did), Toast.LENGTH_SHORT).show();
                        }
                    }

                    // Reached for any non-empty text, so a rejected entry still passes on a bundle
                    // that has neither an action nor a value.
                    callback.handleAction(b);
                }
            }
        });
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        // The cast ties this page to FragmentActivityWizard; attaching to any other activity
        // throws ClassCastException.
        callback = (FragmentActivityWizard) activity;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.settings_wizard_field_input, container, false);
        backButton = (TextView) v.findViewById(R.id.tvBack);
        titleView = (TextView) v.findViewById(R.id.wizardTitle);
        subjectView = (TextView) v.findViewById(R.id.wizardSubject);
        headingView = (TextView) v.findViewById(R.id.wizardHeading);
        nextButton = (TextView) v.findViewById(R.id.wizardBtnNext);
        inputField = (EditText) v.findViewById(R.id.wizardField);

        passwordVisibleIcon = (ImageView) v.findViewById(R.id.targetPasswordVisible);

        return v;
    }
}
