/*
 * Closes the owning activity's log dialog on click and clears the field; logDialog must be
 * non-null when the click arrives.
 */
package com.velvalia.app02hd;

import android.view.View;

class DismissClickListener implements View.OnClickListener {
    final ActivitySettingAdvanced activity;

    DismissClickListener(ActivitySettingAdvanced activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.logDialog.dismiss();
        activity.logDialog = null;
    }
}
