/*
 * Whenever its dialog is dismissed, sets result code 1404 on the owning activity and then finishes
 * that activity.
 */
package com.velvalia.app02hd;

import android.content.DialogInterface;

class ActivityDismissListener implements DialogInterface.OnDismissListener {
    final ActivitySettingAdvanced activity;

    ActivityDismissListener(ActivitySettingAdvanced activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.setResult(1404);
        activity.finish();
    }
}
