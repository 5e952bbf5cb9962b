/*
 * Wizard step where the user sets a new device security code by typing it twice, with eye icons
 * that toggle whether each field shows its text. onCreateView binds the views, and
 * onActivityCreated appends the camera name from the arguments and attaches the listeners. The OK
 * click runs verifyPassword. On success that method stores the code in newSecurityCode, and the
 * click then sends it to the host with action code 17. On failure a toast gives the reason and a
 * warning is logged. Back sends a bundle keyed back_key_press instead.
 */
package com.velvalia.wizard;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.lorsatec.view.PasswordChangeDialog;

import jp.co.optex.optexvision.R;

public class ChangeSecurityFragment extends Fragment {
    /**
     * Host activity, cast in onAttach(Activity); handleBack and the OK click both send their
     * bundles to it.
     */
    private WizardActionListener listener;
    private TextView back_textview;
    private TextView camname_textview;
    private TextView wizard_security_ok_textview;
    private EditText wizard_security_password_edittext;
    private EditText wizard_security_confirm_edittext;
    private ImageView security_password_imageview;
    private ImageView security_password_confirm_imageview;
    /**
     * Set only by a successful verifyPassword and read straight afterwards by the OK click.
     */
    private String newSecurityCode ="";
    /**
     * Separate visibility flags for the two fields, each flipped on a tap of its own icon.
     */
    private boolean passwordVisible = false;
    private boolean confirmVisible= false;

    private void showToast(int messageId)
    {
        Toast.makeText(getActivity(), messageId, Toast.LENGTH_SHORT).show();
    }

    // The new password must be set, differ from the default one and match its confirmation
    private boolean verifyPassword() {
        String newPassword = this.wizard_security_password_edittext.getText().toString();
        String confirmPassword = this.wizard_security_confirm_edittext.getText().toString();
        int messageId;
        if (newPassword.length() <= 0) {
            messageId = R.string.tips_all_field_can_not_empty;
            showToast(messageId);
            return false;
        }

        // Both fields are compared with the default code, so a confirmation equal to the default
        // is reported as same-as-old rather than as a mismatch. For example, a new code that
        // differs from the default plus a confirmation that equals it gives
        // tips_new_passwords_the_same_as_old.
        if (newPassword.equals(this.getString(R.string.device_default_security_psw))) {
            messageId = R.string.tips_new_passwords_the_same_as_old;
        }
        else
        {
            if (confirmPassword.equals(this.getString(R.string.device_default_security_psw))) {
                messageId = R.string.tips_new_passwords_the_same_as_old;
            } else
            {
                if (!newPassword.equals(confirmPassword)) {
                    messageId = R.string.toast_new_and_confirm_psw_not_match;
                }
                else
                {
                    // This is the only path that stores the code and returns true; every other
                    // path shows exactly one toast and returns false.
                    this.newSecurityCode = newPassword;
                    return true;
                }
            }
        }
        showToast(messageId);
        return false;
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    public void handleBack() {

        Bundle bundle = new Bundle();
        // Carries back_key_press with value 34 and no action key, unlike the bundle the OK click
        // sends.
        bundle.putInt("back_key_press", 34);
        this.listener.handleAction(bundle);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = this.getArguments();
        if (args != null) {
            String camName = args.getString("camName");
            if (camName != null) {
                // Appends ":" and the name to the label's current text. A re-created view is
                // inflated again, so the append starts from the layout text each time.
                this.camname_textview.setText(this.camname_textview.getText().toString() + ":" + camName);
            }
        }


        this.back_textview.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ChangeSecurityFragment.this.handleBack();
            }
        });

        this.security_password_imageview.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                ChangeSecurityFragment fragment = ChangeSecurityFragment.this;
                // Flips the flag first, then passes the new state, the field and its icon to
                // PasswordChangeDialog.setPasswordVisible.
                fragment.passwordVisible = !fragment.passwordVisible;
                PasswordChangeDialog.setPasswordVisible(fragment.getActivity(), fragment.passwordVisible, fragment.wizard_security_password_edittext, fragment.security_password_imageview);
            }
        });


        this.security_password_confirm_imageview.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ChangeSecurityFragment fragment = ChangeSecurityFragment.this;
                fragment.confirmVisible = !fragment.confirmVisible;
                PasswordChangeDialog.setPasswordVisible(fragment.getActivity(), fragment.confirmVisible, fragment.wizard_security_confirm_edittext, fragment.security_password_confirm_imageview);
            }
        });

        this.wizard_security_ok_textview.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                // Nothing is sent on failure; verifyPassword has already shown the reason in a
                // toast.
                if (ChangeSecurityFragment.this.verifyPassword()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("new_security_code", ChangeSecurityFragment.this.newSecurityCode);
                    bundle.putInt("action", 17);
                    ChangeSecurityFragment.this.listener.handleAction(bundle);
                    return;
                }
                Log.w("Wizard", "Verify new password failure.");
            }
        });

    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only the Activity overload is overridden here. A host that is not FragmentActivityWizard
        // makes the cast throw ClassCastException.
        this.listener = ((FragmentActivityWizard) activity);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_wizard_change_security, container, false);
        this.back_textview = ((TextView) view.findViewById(R.id.actionBarBack));
        this.camname_textview = ((TextView) view.findViewById(R.id.wizardCamName));
        this.wizard_security_ok_textview = ((TextView) view.findViewById(R.id.wizardSecurityOK));
        this.wizard_security_password_edittext = ((EditText) view.findViewById(R.id.wizardSecurityPassword));
        this.wizard_security_confirm_edittext = ((EditText) view.findViewById(R.id.wizardSecurityConfirm));
        this.security_password_imageview = ((ImageView) view.findViewById(R.id.securityPasswordVisible));
        this.security_password_confirm_imageview = ((ImageView) view.findViewById(R.id.securityPasswordConfirmVisible));
        return view;
    }
}
