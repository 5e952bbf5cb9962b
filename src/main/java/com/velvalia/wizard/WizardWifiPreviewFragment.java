/*
 * Shows the chosen router's details and lets the user confirm its password. onActivityCreated
 * fills the views from the "router_ssid", "router_password", "router_strength" and
 * "router_security" arguments and wires the buttons. The back button sends the host
 * "back_key_press" 34. OK shows a wait dialog the user cannot cancel and sends action 19 with the
 * typed password. The eye icon toggles password visibility through PasswordChangeDialog, and
 * onStop dismisses the wait dialog.
 */
package com.velvalia.wizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.cloudauth.DialogHelper;
import com.lorsatec.view.PasswordChangeDialog;

import jp.co.optex.optexvision.R;

public class WizardWifiPreviewFragment extends Fragment {
    private TextView backButton;
    private TextView wifiNameText;
    private TextView strengthText;
    private TextView securityText;
    private TextView okButton;
    private EditText passwordEdit;
	private WizardActionListener callback = null;
    /**
     * Replaced on each OK press, so onStop dismisses only the latest dialog.
     */
    AlertDialog waitDialog;
    /**
     * Replaced in onActivityCreated by the "router_password" argument, which may be null.
     */
    private String password = "";
    private ImageView passwordVisibleToggle;
    /**
     * Starts false, and each tap of the toggle flips it before it is passed to the helper.
     */
    private boolean passwordVisible = false;

    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onStop() {
        // Dismissed before super.onStop so the dialog does not outlive the visible fragment.
        if (waitDialog != null) {
            waitDialog.dismiss();
        }
        super.onStop();
    }
    /**
     * Public, so code outside the back button can trigger it too. The Bundle has no "action" key,
     * only "back_key_press".
     */
    public void notifyBack() {
        Bundle args = new Bundle();
        args.putInt("back_key_press", 34);
        callback.handleAction(args);
    }
    @Override
    public void onActivityCreated(Bundle b) {
        super.onActivityCreated(b);
        // Uses views assigned in onCreateView, so it must have run before this.
        Bundle args = getArguments();

        if (args != null) {
            String ssid = args.getString("router_ssid");
            password = args.getString("router_password");
            String strength = args.getString("router_strength");
            String security = args.getString("router_security");
            if( ssid != null){
                wifiNameText.setText(ssid);
            }
            // When the argument is missing, the layout's own text stays in the field.
            if (password != null) {
                passwordEdit.setText(password);
            }
            if( strength != null){
                // Appends the value to the label text from the layout instead of replacing it.
                strengthText.setText(strengthText.getText().toString()+strength);
            }
            if( security != null){
                securityText.setText(securityText.getText().toString()+security);
            }
        }
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyBack();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog cannot be cancelled by the user. Within this class it is dismissed
                // only in onStop.
                waitDialog = DialogHelper.showDialog(getActivity(), R.layout.connect_dlgwait);
                waitDialog.setCancelable(false);
                waitDialog.show();
                Bundle args = new Bundle();
                // The typed password, not the security type, is sent under the key
                // "router_security".
                args.putString("router_security", passwordEdit.getText().toString());
                args.putInt("action", 19);
                callback.handleAction(args);
            }
        });

        passwordVisibleToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new state is passed to PasswordChangeDialog.setPasswordVisible with both the
                // field and the icon, so the flag and the display change together.
                passwordVisible = !passwordVisible;
                PasswordChangeDialog.setPasswordVisible(getActivity(), passwordVisible, passwordEdit, passwordVisibleToggle);
            }
        });
    }
    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        // Throws ClassCastException unless the host is FragmentActivityWizard.
        callback = (FragmentActivityWizard) a;
    }
    @Override
    public View onCreateView(LayoutInflater i, ViewGroup c, Bundle b) {
        View v= i.inflate(R.layout.settings_wizard_set_wifi_preview, c, false);
        backButton = (TextView) v.findViewById(R.id.actionBarBack);
        wifiNameText = (TextView) v.findViewById(R.id.wizardWiFiName);
        strengthText = (TextView) v.findViewById(R.id.wizardWiFiStrength);
        securityText = (TextView) v.findViewById(R.id.wizardWiFiSecurity);
        okButton = (TextView) v.findViewById(R.id.wizardWifiSettingOK);
        passwordEdit = (EditText)v.findViewById(R.id.wizardWiFiPassword);
        passwordVisibleToggle = (ImageView)v.findViewById(R.id.wifiPasswordVisible);

        return v;
    }
}
