/*
 * Shows a dialog for choosing between DHCP and a fixed IP address. The bound views come from
 * contentView after the base class builds the dialog. The two radio buttons only set useDhcp and
 * call applyMode, which keeps the buttons, the text field and the keyboard in step with that flag.
 * The caller reads the result through isUseDhcp and getIpAddress.
 */
package com.velvalia.app02hd;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.widget.EditText;
import android.widget.RadioButton;

import jp.co.optex.optexvision.R;

public class RtspNetworkDialog extends BaseDialogFragment {

    private RadioButton dhcpButton;
    private RadioButton fixedButton;
    private EditText fixedIpEdit;
    /**
     * Current mode: it starts from the constructor and changes on each radio click.
     * onActivityCreated applies it to the views.
     */
    private boolean useDhcp;
    private String ipAddress;

    public RtspNetworkDialog(String title,boolean useDhcp, String ipAddress) {
        this.title = title;
        this.useDhcp = useDhcp;
        this.ipAddress = ipAddress;
    }

    /**
     * Both buttons are set from one flag, so they can never be checked together. The text field is
     * editable only in fixed mode.
     */
    private void applyMode(boolean dhcp) {
        dhcpButton.setChecked(dhcp);
        fixedButton.setChecked(!dhcp);

        // 固定発時EditTextの活性非活性
        fixedIpEdit.setEnabled(!dhcp);

        // In fixed mode the field gets focus with the cursor after the existing text, so the user
        // can edit the address straight away.
        if (!dhcp) {
            // 固定
            fixedIpEdit.requestFocus();
            // カーソルを最後に
            fixedIpEdit.setSelection(fixedIpEdit.getText().length());
            // キーボードを少し遅れて出す
            new Handler().postDelayed(this::showKeyboard, 150);
        } else {
            // DHCP → フォーカスと IME をクリア
            fixedIpEdit.clearFocus();
            hideKeyboard(fixedIpEdit);
        }
    }

    @Override
    public void dismiss() {
        // ダイアログを閉じるときにもしキーボードが残っていたら隠す
        hideKeyboard(fixedIpEdit);
        super.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // contentView is read right after this call, so the base call must have set it up before
        // the views below can be found.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dhcpButton = contentView.findViewById(R.id.rbDhcp);
        fixedButton = contentView.findViewById(R.id.rbFixed);
        fixedIpEdit = contentView.findViewById(R.id.etFixed);
        // The field is filled even in DHCP mode, so switching to fixed mode shows the earlier
        // address.
        fixedIpEdit.setText(this.ipAddress);
        dhcpButton.setOnClickListener(view -> {
            useDhcp = true;
            applyMode(useDhcp);
        });
        fixedButton.setOnClickListener(view -> {
            useDhcp = false;
            applyMode(useDhcp);
        });
        return dialog;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.dialog_rtsp_network_content;
    }

    /**
     * Before onCreateDialog has bound the field, this returns the constructor value. After that it
     * reads and caches the field text whatever the mode is.
     */
    public String getIpAddress() {
        if (fixedIpEdit != null) {
            ipAddress = fixedIpEdit.getText().toString();
        }
        return ipAddress;
    }

    public boolean isUseDhcp() {
        return useDhcp;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // ここで UI 要素は参照可能
        applyMode(useDhcp);
    }
}
