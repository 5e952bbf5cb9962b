/*
 * Wizard step shown once a device has been found. It collects a new device password, then the
 * password of a Wi-Fi network picked from the list the wizard activity holds, and passes both to
 * the host. onActivityCreated appends the DID to the device name, loads the access-point list from
 * FragmentActivityWizard and opens the password dialog while no code is set. Confirming that
 * dialog opens an SSID chooser, and a pick there shows the Wi-Fi dialog, where the password is
 * checked and stored in routerPassword. Tapping the tips text stores the selected access point in
 * FragmentActivityWizard.matchedWifiAp and sends both values with action code 5.
 */
package com.velvalia.wizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import camera.protocol.MessageDialog;

import com.lorsatec.utility.BaseLegacyCaps;
import com.lorsatec.view.PasswordChangeDialog;

import java.util.ArrayList;

import jp.co.optex.optexvision.R;

public class FoundDeviceFragment extends Fragment {
    /**
     * Empty until the password dialog succeeds; onActivityCreated opens that dialog while it is
     * still empty.
     */
    private String newSecurityCode ="";
    /**
     * Null until the Wi-Fi dialog's OK succeeds, and sent as it is, possibly null, when the tips
     * text is tapped.
     */
    private String routerPassword;
    private com.velvalia.wizard.WizardActionListener listener = null;
    private TextView tvSettingWizardPageFoundDeviceTipsToLive;
    private TextView tvSettingWizardPageFoundDeviceName;
    private boolean passwordVisible= false;
    /**
     * Access points taken from FragmentActivityWizard.getWifiApList() in onActivityCreated. The
     * spinner and the chooser both index into it by position.
     */
    private ArrayList<MessageDialog> amApList;
    /**
     * Set when an SSID is picked in the chooser or the spinner, stays null if none was picked, and
     * is copied to matchedWifiAp on the final tap.
     */
    private MessageDialog amSelectedAP;

    private void hideKeyboard(View view) {
        if (view != null) {
            // Uses the given view's window token, so a keyboard opened for an edit field in that
            // dialog window is hidden.
            InputMethodManager inputMethodManager = (InputMethodManager)this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


private void showModifyPasswordDialog()
{
    // The dialog cannot be cancelled, and its Cancel button and old-password row are hidden, so
    // the only way to close it is a valid new password.
    AlertDialog dialog = new AlertDialog .Builder(this.getActivity(), 3).create();
    dialog.setTitle(R.string.dialog_ModifyDevPasswd);
    dialog.setIcon(android.R.drawable.ic_menu_more);
    dialog.setCancelable(false);
    LayoutInflater layoutInflater = dialog.getLayoutInflater();
    View dialogView = layoutInflater.inflate(R.layout.modify_dev_passwd, null);
    dialog.setView(dialogView);
    LinearLayout oldPasswordLayout = (LinearLayout)dialogView.findViewById(R.id.layoutOldPassword);
    final EditText newPasswordEdit = (EditText)dialogView.findViewById(R.id.edtNewPassword);
    final EditText confirmPasswordEdit = (EditText)dialogView.findViewById(R.id.edtConfirmPassword);
    Button okButton = (Button)dialogView.findViewById(R.id.btnOK);
    Button cancelButton = (Button)dialogView.findViewById(R.id.btnCancel);
    cancelButton.setVisibility(View.GONE);
    oldPasswordLayout.setVisibility(View.GONE);
    okButton.setOnClickListener(new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // The checks run in order: empty field, equal to the default password, then mismatch.
            // The first that fails shows its toast and leaves the dialog open.
            String defaultPassword = FragmentActivityWizard.getDefaultPassword();
            String newPassword = newPasswordEdit.getText().toString();
            String confirmPassword = confirmPasswordEdit.getText().toString();
            if ((newPassword.length() == 0) || (confirmPassword.length() == 0))
            {
                Toast.makeText(FoundDeviceFragment.this.getActivity(), R.string.tips_all_field_can_not_empty, Toast.LENGTH_SHORT).show();
            }
            else if (newPassword.equals(defaultPassword))
            {
                Toast.makeText(FoundDeviceFragment.this.getActivity(), R.string.tips_new_passwords_the_same_as_old, Toast.LENGTH_SHORT).show();
            }
            else if (!newPassword.equals(confirmPassword))
            {
                Toast.makeText(FoundDeviceFragment.this.getActivity(), R.string.tips_new_passwords_do_not_match, Toast.LENGTH_SHORT).show();
            }
            else
            {
                // amApList is assigned in onActivityCreated before this dialog is first shown.
                FoundDeviceFragment.this.newSecurityCode = newPassword;
                // Continue with the Wi-Fi setup while no router password was entered yet
                if (((FoundDeviceFragment.this.routerPassword == null)
                        || ((FoundDeviceFragment.this.routerPassword != null)
                        && (FoundDeviceFragment.this.routerPassword.length() == 0)))
                        && (FoundDeviceFragment.this.amApList.size() > 0))
                {
                    FoundDeviceFragment.this.showWifiDialog();
                }
                // Dismissed after showWifiDialog has already shown the SSID chooser, so the
                // chooser stays on screen while this dialog closes.
                dialog.dismiss();
            }
        }
    });
    dialog.show();
}

private void showWifiDialog()
{
    // Built but not shown here; it appears only after a pick in the SSID chooser created at the
    // end of this method.
    final AlertDialog wifiDialog = new AlertDialog.Builder(this.getActivity(), 3).create();
    wifiDialog.setTitle(this.getText(R.string.dialog_ManagWiFiNetworks));
    wifiDialog.setIcon(android.R.drawable.ic_menu_more);
    LayoutInflater layoutInflater = wifiDialog.getLayoutInflater();
    final View dialogView = layoutInflater.inflate(R.layout.manage_device_wifi, null);
    wifiDialog.setView(dialogView);
    final Spinner ssidSpinner = (Spinner)dialogView.findViewById(R.id.spinWiFiSSID);
    final TextView signalView = (TextView)dialogView.findViewById(R.id.txtWiFiSignal);
    final TextView securityView = (TextView)dialogView.findViewById(R.id.txtWiFiSecurity);
    final EditText passwordEdit = (EditText)dialogView.findViewById(R.id.edtWiFiPassword);
    final ImageView showPasswordIcon = (ImageView)dialogView.findViewById(R.id.ivShowHiddenPassword);
    final Button okButton = (Button)dialogView.findViewById(R.id.btnOK);
    Button cancelButton = (Button)dialogView.findViewById(R.id.btnCancel);
    cancelButton.setVisibility(View.GONE);
    // Each SSID is the access point's buffer decoded with the platform default charset and
    // trimmed, which strips spaces, NULs and other control characters at both ends.
    String[] ssids = new String[this.amApList.size()];
    for (int i = 0; i < this.amApList.size(); i++)
        ssids[i] = new String(this.amApList.get(i).buffer).trim();
    // An empty list disables the spinner, the eye icon, the password field and the OK button.
    if (this.amApList.size() == 0)
    {
        ssidSpinner.setEnabled(false);
        okButton.setEnabled(false);
        showPasswordIcon.setEnabled(false);
        passwordEdit.setEnabled(false);
    }
    ArrayAdapter adapter = new ArrayAdapter(this.getActivity(), android.R.layout.simple_spinner_item, ssids);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    ssidSpinner.setAdapter(adapter);
    // A spinner selection updates the selected access point and shows its security name, derived
    // from level, and its signal as index followed by " %". For example, an index of 72 shows "72
    // %".
    ssidSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            FoundDeviceFragment.this.amSelectedAP = FoundDeviceFragment.this.amApList.get(position);
            securityView.setText(FoundDeviceFragment.this.getSecurityName(FoundDeviceFragment.this.amApList.get(position).level));
            signalView.setText((int) FoundDeviceFragment.this.amApList.get(position).index + " %");
        }

        public void onNothingSelected(AdapterView<?> parent)
        {
        }
    });
    showPasswordIcon.setOnClickListener(new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // XOR with true flips the flag. The flag is a field, so its state carries over into
            // Wi-Fi dialogs opened later.
            FoundDeviceFragment.this.passwordVisible = (FoundDeviceFragment.this.passwordVisible ^ true);
            PasswordChangeDialog.setPasswordVisible(FoundDeviceFragment.this.getActivity(), FoundDeviceFragment.this.passwordVisible, passwordEdit, showPasswordIcon);
        }
    });
    okButton.setOnClickListener(new View.OnClickListener()
    {
        public void onClick(View v)
        {
            FoundDeviceFragment.this.hideKeyboard(dialogView);
            String password = passwordEdit.getText().toString();
            // Open networks need no password
            if (!securityView.getText().toString().equals("None"))
                if (password.length() == 0)
                {
                    Toast.makeText(FoundDeviceFragment.this.getActivity(),
                            R.string.tips_all_field_can_not_empty,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                else if ((password.length() < 8) || (password.length() > 31))
                {
                    String message = FoundDeviceFragment.this.getText(R.string.tips_fail_set_password) + " [Length 8-31]";
                    Toast.makeText(FoundDeviceFragment.this.getActivity(), message, Toast.LENGTH_SHORT).show();
                    return;
                }
            BaseLegacyCaps.checkPassword(password);
            // This is the only place the value is stored. The dialog then closes, and the value
            // waits for the final tap on the tips text.
            FoundDeviceFragment.this.routerPassword = password;
            wifiDialog.dismiss();
        }
    });
    AlertDialog.Builder listBuilder = new AlertDialog.Builder(this.getActivity(), 3);
    listBuilder.setTitle(this.getText(R.string.sc_network_hint));
    // The chooser lists the same SSIDs. A pick syncs the spinner, the selected access point, the
    // security name and the signal, then shows the Wi-Fi dialog.
    listBuilder.setItems(ssids, new DialogInterface.OnClickListener()
    {
        public void onClick(DialogInterface dialog, int position)
        {
            ssidSpinner.setSelection(position);
            FoundDeviceFragment.this.amSelectedAP = FoundDeviceFragment.this.amApList.get(position);
            securityView.setText(FoundDeviceFragment.this.getSecurityName(FoundDeviceFragment.this.amApList.get(position).level));
            signalView.setText((int) FoundDeviceFragment.this.amApList.get(position).index + " %");
            wifiDialog.show();
        }
    });
    listBuilder.show();
}

@Override
public void onResume()
{
    super.onResume();
}

@Override
public void onDestroy()
{
    super.onDestroy();
}

/**
 * Maps the level byte to a display name: 0 Invalid, 1 None, 2 WEP, 3 WPA TKIP, 4 WPA AES, 5 WPA2
 * TKIP, 6 WPA2 AES, and any other value to the localized Unknown string. The Wi-Fi OK check
 * compares against the "None" result.
 */
protected String getSecurityName(byte level)
{
    String name;
    if (level == 0)
        name = "Invalid";
    else if (level == 1)
        name = "None";
    else if (level == 2)
        name = "WEP";
    else if (level == 6)
        name = "WPA2 AES";
    else if (level == 5)
        name = "WPA2 TKIP";
    else if (level == 4)
        name = "WPA AES";
    else if (level == 3)
        name = "WPA TKIP";
    else
        name = this.getText(R.string.Unknown).toString();
    return name;
}

@Override
public void onActivityCreated(Bundle savedInstanceState)
{
    super.onActivityCreated(savedInstanceState);
    Bundle args = getArguments();
    if (args != null)
    {
        String did = args.getString("DID");
        if ((did != null) && (this.tvSettingWizardPageFoundDeviceName != null))
        {
            // The DID is appended directly after the label's layout text, with no separator.
            this.tvSettingWizardPageFoundDeviceName.setText(this.tvSettingWizardPageFoundDeviceName.getText().toString() + did);
        }
    }
    // Shared list from the wizard activity; this fragment only reads its size and entries.
    this.amApList = FragmentActivityWizard.getWifiApList();
    // Ask for a new device password first while none is set
    if ((this.newSecurityCode == null) || ((this.newSecurityCode != null) && (this.newSecurityCode.length() == 0)))
    {
        showModifyPasswordDialog();
    }
    this.tvSettingWizardPageFoundDeviceTipsToLive.setOnClickListener(new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // Publishes the selected access point through the activity's static field before
            // sending, so the field is null when no SSID was picked.
            FragmentActivityWizard.matchedWifiAp = FoundDeviceFragment.this.amSelectedAP;
            Bundle bundle = new Bundle();
            bundle.putString("new_security_code", FoundDeviceFragment.this.newSecurityCode);
            bundle.putString("router_password", FoundDeviceFragment.this.routerPassword);
            // The bundle carries both codes and action code 5; routerPassword is still null if no
            // Wi-Fi password was confirmed.
            bundle.putInt("action", 5);
            FoundDeviceFragment.this.listener.handleAction(bundle);
        }
    });
}

@Override
public void onAttach(Activity activity)
{
    super.onAttach(activity);
    // Only the Activity overload is overridden here, and the cast requires the host to be a
    // FragmentActivityWizard.
    this.listener = ((FragmentActivityWizard)activity);
}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
{
    // Only the two text views this page uses are bound; the dialogs inflate their own layouts.
    View view = inflater.inflate(R.layout.setting_wizard_page_found_device, container, false);
    this.tvSettingWizardPageFoundDeviceTipsToLive = ((TextView)view.findViewById(R.id.tvSettingWizardPageFoundDeviceTipsToLive));
    this.tvSettingWizardPageFoundDeviceName = ((TextView)view.findViewById(R.id.tvSettingWizardPageFoundDeviceName));
    return view;
}
}
