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
    private String newSecurityCode ="";
    private String routerPassword;
    private com.velvalia.wizard.WizardActionListener listener = null;
    private TextView tvSettingWizardPageFoundDeviceTipsToLive;
    private TextView tvSettingWizardPageFoundDeviceName;
    private boolean passwordVisible= false;
    private ArrayList<MessageDialog> amApList;
    private MessageDialog amSelectedAP;

    private void hideKeyboard(View paramView) {
        // A null view is ignored, so callers need not check.
        if (paramView != null) {
            InputMethodManager localInputMethodManager = (InputMethodManager)this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            localInputMethodManager.hideSoftInputFromWindow(paramView.getWindowToken(), 2);
        }
    }


private void showModifyPasswordDialog()
{
    // Not cancelable, and both the Cancel button and the old-password row are hidden, so OK with
    // an accepted password is the only way to close it.
    AlertDialog localAlertDialog = new AlertDialog .Builder(this.getActivity(), 3).create();
    localAlertDialog.setTitle(R.string.dialog_ModifyDevPasswd);
    localAlertDialog.setIcon(android.R.drawable.ic_menu_more);
    localAlertDialog.setCancelable(false);
    LayoutInflater layoutInflater = localAlertDialog.getLayoutInflater();
    View localView = layoutInflater.inflate(R.layout.modify_dev_passwd, null);
    localAlertDialog.setView(localView);
    LinearLayout oldPasswordLayout = (LinearLayout)localView.findViewById(R.id.layoutOldPassword);
    final EditText localEditText1 = (EditText)localView.findViewById(R.id.edtNewPassword);
    final EditText localEditText2 = (EditText)localView.findViewById(R.id.edtConfirmPassword);
    Button localButton1 = (Button)localView.findViewById(R.id.btnOK);
    Button localButton2 = (Button)localView.findViewById(R.id.btnCancel);
    localButton2.setVisibility(8);
    oldPasswordLayout.setVisibility(8);
    localButton1.setOnClickListener(new View.OnClickListener()
    {
        public void onClick(View paramAnonymousView)
        {
            String str1 = FragmentActivityWizard.getDefaultPassword();
            String str2 = localEditText1.getText().toString();
            String str3 = localEditText2.getText().toString();
            // Checked in order: both fields filled, the new password differs from the wizard
            // default, then it matches the confirmation; each failure keeps the dialog open.
            if ((str2.length() == 0) || (str3.length() == 0))
            {
                Toast.makeText(FoundDeviceFragment.this.getActivity(), R.string.tips_all_field_can_not_empty, Toast.LENGTH_SHORT).show();
            }
            else if (str2.equals(str1))
            {
                Toast.makeText(FoundDeviceFragment.this.getActivity(), R.string.tips_new_passwords_the_same_as_old, Toast.LENGTH_SHORT).show();
            }
            else if (!str2.equals(str3))
            {
                Toast.makeText(FoundDeviceFragment.this.getActivity(), R.string.tips_new_passwords_do_not_match, Toast.LENGTH_SHORT).show();
            }
            else
            {
                // amApList is assigned in onActivityCreated before this dialog is first shown.
                FoundDeviceFragment.this.newSecurityCode = str2;
                // Continue with the Wi-Fi setup while no router password was entered yet
                if (((FoundDeviceFragment.this.routerPassword == null)
                        || ((FoundDeviceFragment.this.routerPassword != null)
                        && (FoundDeviceFragment.this.routerPassword.length() == 0)))
                        && (FoundDeviceFragment.this.amApList.size() > 0))
                {
                    FoundDeviceFragment.this.showWifiDialog();
                }
                localAlertDialog.dismiss();
            }
        }
    });
    localAlertDialog.show();
}

private void showWifiDialog()
{
    // Two dialogs are involved: the network list built below appears first, and this detail dialog
    // opens only once an entry is picked.
    final AlertDialog localAlertDialog = new AlertDialog.Builder(this.getActivity(), 3).create();
    localAlertDialog.setTitle(this.getText(R.string.dialog_ManagWiFiNetworks));
    localAlertDialog.setIcon(android.R.drawable.ic_menu_more);
    LayoutInflater layoutInflater = localAlertDialog.getLayoutInflater();
    final View localView = layoutInflater.inflate(R.layout.manage_device_wifi, null);
    localAlertDialog.setView(localView);
    final Spinner localSpinner = (Spinner)localView.findViewById(R.id.spinWiFiSSID);
    final TextView localTextView1 = (TextView)localView.findViewById(R.id.txtWiFiSignal);
    final TextView localTextView2 = (TextView)localView.findViewById(R.id.txtWiFiSecurity);
    final EditText localEditText = (EditText)localView.findViewById(R.id.edtWiFiPassword);
    final ImageView localImageView = (ImageView)localView.findViewById(R.id.ivShowHiddenPassword);
    final Button localButton1 = (Button)localView.findViewById(R.id.btnOK);
    Button localButton2 = (Button)localView.findViewById(R.id.btnCancel);
    localButton2.setVisibility(8);
    String[] arrayOfString = new String[this.amApList.size()];
    for (int i = 0; i < this.amApList.size(); i++)
        arrayOfString[i] = new String(((MessageDialog)this.amApList.get(i)).buffer).trim();
    // With no networks every input is disabled, and the list picker then has no entries.
    if (this.amApList.size() == 0)
    {
        localSpinner.setEnabled(false);
        localButton1.setEnabled(false);
        localImageView.setEnabled(false);
        localEditText.setEnabled(false);
    }
    ArrayAdapter localArrayAdapter = new ArrayAdapter(this.getActivity(), android.R.layout.simple_spinner_item, arrayOfString);
    localArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    localSpinner.setAdapter(localArrayAdapter);
    localSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {
        public void onItemSelected(AdapterView<?> paramAnonymousAdapterView, View paramAnonymousView, int paramAnonymousInt, long paramAnonymousLong)
        {
            // The spinner and the list picker both set amSelectedAP and the two labels; the two
            // handlers must stay alike.
            FoundDeviceFragment.this.amSelectedAP = ((MessageDialog)FoundDeviceFragment.this.amApList.get(paramAnonymousInt));
            localTextView2.setText(FoundDeviceFragment.this.getSecurityName(((MessageDialog)FoundDeviceFragment.this.amApList.get(paramAnonymousInt)).level));
            // Signal is shown as a whole percentage, e.g. 72 becomes "72 %".
            localTextView1.setText((int) ((MessageDialog)FoundDeviceFragment.this.amApList.get(paramAnonymousInt)).index + " %");
        }

        public void onNothingSelected(AdapterView<?> paramAnonymousAdapterView)
        {
        }
    });
    localImageView.setOnClickListener(new View.OnClickListener()
    {
        public void onClick(View paramAnonymousView)
        {
            FoundDeviceFragment.this.passwordVisible = (FoundDeviceFragment.this.passwordVisible ^ true);
            PasswordChangeDialog.setPasswordVisible(FoundDeviceFragment.this.getActivity(), FoundDeviceFragment.this.passwordVisible, localEditText, localImageView);
        }
    });
    localButton1.setOnClickListener(new View.OnClickListener()
    {
        public void onClick(View paramAnonymousView)
        {
            FoundDeviceFragment.this.hideKeyboard(localView);
            // The skip relies on the literal "None" that getSecurityName returns for level 1;
            // changing either string breaks it.
            String str1 = localEditText.getText().toString();
            // Open networks need no password
            if (!localTextView2.getText().toString().equals("None"))
                if (str1.length() == 0)
                {
                    Toast.makeText(FoundDeviceFragment.this.getActivity(),
                            R.string.tips_all_field_can_not_empty,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                else if ((str1.length() < 8) || (str1.length() > 31))
                {
                    // Both bounds are inclusive: 8 to 31 characters pass, 7 or 32 are rejected.
                    String str2 = FoundDeviceFragment.this.getText(R.string.tips_fail_set_password) + " [Length 8-31]";
                    Toast.makeText(FoundDeviceFragment.this.getActivity(), str2, Toast.LENGTH_SHORT).show();
                    return;
                }
            BaseLegacyCaps.checkPassword(str1);
            // Stored even when empty on an open network; the detail dialog closes without
            // reopening the list.
            FoundDeviceFragment.this.routerPassword = str1;
            localAlertDialog.dismiss();
        }
    });
    AlertDialog.Builder localBuilder = new AlertDialog.Builder(this.getActivity(), 3);
    localBuilder.setTitle(this.getText(R.string.sc_network_hint));
    localBuilder.setItems(arrayOfString, new DialogInterface.OnClickListener()
    {
        public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
        {
            // Moves the spinner to the list choice before the detail dialog is shown.
            localSpinner.setSelection(paramAnonymousInt);
            FoundDeviceFragment.this.amSelectedAP = ((MessageDialog)FoundDeviceFragment.this.amApList.get(paramAnonymousInt));
            localTextView2.setText(FoundDeviceFragment.this.getSecurityName(((MessageDialog)FoundDeviceFragment.this.amApList.get(paramAnonymousInt)).level));
            localTextView1.setText((int) ((MessageDialog)FoundDeviceFragment.this.amApList.get(paramAnonymousInt)).index + " %");
            localAlertDialog.show();
        }
    });
    localBuilder.show();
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
 * Level codes 0 to 6 get fixed English names and any other value gets the localized Unknown
 * string; the Wi-Fi OK button compares "None" as text.
 */
protected String getSecurityName(byte paramByte)
{
    String str;
    if (paramByte == 0)
        str = "Invalid";
    else if (paramByte == 1)
        str = "None";
    else if (paramByte == 2)
        str = "WEP";
    else if (paramByte == 6)
        str = "WPA2 AES";
    else if (paramByte == 5)
        str = "WPA2 TKIP";
    else if (paramByte == 4)
        str = "WPA AES";
    else if (paramByte == 3)
        str = "WPA TKIP";
    else
        str = this.getText(R.string.Unknown).toString();
    return str;
}

@Override
public void onActivityCreated(Bundle paramBundle)
{
    super.onActivityCreated(paramBundle);
    Bundle localBundle = getArguments();
    if (localBundle != null)
    {
        String str = localBundle.getString("DID");
        // The DID is appended with no separator, e.g. label "ID:" and DID "X1" give "ID:X1".
        if ((str != null) && (this.tvSettingWizardPageFoundDeviceName != null))
        {
            TextView localTextView2 = this.tvSettingWizardPageFoundDeviceName;
            TextView localTextView1 = this.tvSettingWizardPageFoundDeviceName;
            localTextView2.setText(localTextView1.getText().toString() + str);
        }
    }
    // Must be set before the password dialog opens, because its OK button reads the list size.
    this.amApList = FragmentActivityWizard.getWifiApList();
    // Ask for a new device password first while none is set
    if ((this.newSecurityCode == null) || ((this.newSecurityCode != null) && (this.newSecurityCode.length() == 0)))
    {
        // newSecurityCode starts as "", so the dialog opens on the first run, and again on any
        // later run while no password has been accepted.
        showModifyPasswordDialog();
    }
    this.tvSettingWizardPageFoundDeviceTipsToLive.setOnClickListener(new View.OnClickListener()
    {
        public void onClick(View paramAnonymousView)
        {
            // Published through a static field. amSelectedAP is null if no network was chosen, and
            // routerPassword is null if the Wi-Fi dialog was never confirmed.
            FragmentActivityWizard.matchedWifiAp = FoundDeviceFragment.this.amSelectedAP;
            Bundle localBundle = new Bundle();
            localBundle.putString("new_security_code", FoundDeviceFragment.this.newSecurityCode);
            localBundle.putString("router_password", FoundDeviceFragment.this.routerPassword);
            localBundle.putInt("action", 5);
            FoundDeviceFragment.this.listener.handleAction(localBundle);
        }
    });
}

@Override
public void onAttach(Activity paramActivity)
{
    super.onAttach(paramActivity);
    // A host that is not a FragmentActivityWizard makes this cast throw ClassCastException.
    this.listener = ((FragmentActivityWizard)paramActivity);
}

@Override
public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
{
    View localView = paramLayoutInflater.inflate(R.layout.setting_wizard_page_found_device, paramViewGroup, false);
    this.tvSettingWizardPageFoundDeviceTipsToLive = ((TextView)localView.findViewById(R.id.tvSettingWizardPageFoundDeviceTipsToLive));
    this.tvSettingWizardPageFoundDeviceName = ((TextView)localView.findViewById(R.id.tvSettingWizardPageFoundDeviceName));
    return localView;
}
}
