/*
 * A Runnable posted to the UI thread that reopens the password-change flow with code 1001, using
 * the activity, device and mode held by the listener that created it.
 */
package com.lorsatec.view;

class AdminPasswordRetry implements Runnable {
    final AdminPasswordListener owner;
    AdminPasswordRetry(AdminPasswordListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        AdminPasswordListener listener = owner;
        AdminPasswordDialog.showModifyPasswordDialog(listener.activity, listener.device, 1001, listener.advanced);
    }
}
