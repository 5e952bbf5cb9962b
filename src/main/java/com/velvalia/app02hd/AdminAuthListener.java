/*
 * Opens an admin password dialog when a lock control is tapped. The tapped view's id goes to
 * ConfirmPasswordListener, which maps it to a lock number. The dialog is kept in a field so the
 * cancel, confirm and timed-dismiss paths can close it.
 */
package com.velvalia.app02hd;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import jp.co.optex.optexvision.R;

class AdminAuthListener implements View.OnClickListener {

    final ActivityLiveView activity;

    /**
     * Replaced on each click; every dismissal acts on whichever dialog the field holds at that
     * moment.
     */
    AlertDialog dialog;

    AdminAuthListener ( ActivityLiveView a ) {
        activity= a;
    }

    public void onClick(View v) {
        int lockIndex = v.getId();
        View authDialogView = activity.getLayoutInflater().inflate(R.layout.auth_admin_passwd, null);
        EditText pwdEditText = (EditText)authDialogView.findViewById(R.id.edtAdminPassword);

        authDialogView.findViewById(R.id.btnOK).setVisibility(View.VISIBLE);
        authDialogView.findViewById(R.id.btnOK).setOnClickListener(
            new ConfirmPasswordListener(this, pwdEditText, lockIndex)
        );

        authDialogView.findViewById(R.id.btnCancel).setVisibility(View.VISIBLE);
        authDialogView.findViewById(R.id.btnCancel).setOnClickListener(
                new CancelAuthListener(this)
        );

        dialog = new AlertDialog.Builder(activity.context,AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(R.string.dialog_AuthAdminPasswd)
                .setIcon(android.R.drawable.ic_menu_more)
                .setView(authDialogView)
                .create();
        dialog.show();
    }

}
