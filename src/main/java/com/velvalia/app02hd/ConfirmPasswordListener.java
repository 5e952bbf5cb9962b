/*
 * Sends the typed admin password to the camera for the lock whose control opened the dialog. The
 * clicked view's id maps to lock 1 or 2; any other id closes the dialog without sending anything.
 */
package com.velvalia.app02hd;

import android.util.Log;
import android.view.View;
import android.widget.EditText;

import jp.co.optex.optexvision.R;

class ConfirmPasswordListener implements View.OnClickListener {
    final EditText text;
    final AdminAuthListener owner;
    /**
     * This is the id of the view that opened the dialog, not a lock number.
     */
    final int buttonId;

    ConfirmPasswordListener(AdminAuthListener owner, EditText text, int buttonId) {
        this.owner= owner;
        this.text= text;
        this.buttonId= buttonId;
    }

    public void onClick(View v) {
        String pwd = text.getText().toString();
        // getBytes uses the platform default charset; an empty field sends an empty array.
        byte pwdBytes[] = pwd.getBytes();
        int lockIndex = 0;

        switch (buttonId) {
            case R.id.btnRvdpDoorLock1:
            case R.id.txvUnlock1:
                lockIndex = 1;
                break;
            case R.id.btnRvdpDoorLock2:
            case R.id.txvUnlock2:
                lockIndex = 2;
                break;
            default:
                Log.w(
                    owner.activity.logTag, "onClick(): Undefine! Cancel!"
                );
                owner.dialog.dismiss();
                return;
        }

        // The dialog closes 500 ms later whatever the camera returns; retCode is only logged.
        new DialogDismissTimer(this, 500, 500).start();
        if (owner.activity.camera != null && lockIndex > 0) {
            int retCode = owner.activity.camera.sendPassword(lockIndex, pwdBytes);
            if (owner.activity.debugEnabled) Log.d(
                    owner.activity.logTag, "onClick(): retCode=" + retCode
            );
        }
    }
}
