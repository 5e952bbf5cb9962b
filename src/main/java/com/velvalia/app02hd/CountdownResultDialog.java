/*
 * When the inherited countdown ends, hands result code 11 with a "countdown" extra of 90 back to
 * the owning ActivitySettingAdvanced and finishes that activity.
 */
package com.velvalia.app02hd;

import android.content.Context;
import android.content.Intent;

class CountdownResultDialog extends CountdownDialog {
    final ActivitySettingAdvanced activity;

    CountdownResultDialog(ActivitySettingAdvanced activity, Context context, int waitSeconds, int tipId) {
        super(context, waitSeconds, tipId);
        this.activity = activity;
    }

    @Override
    public void onWaitEnded() {
        Intent intent = new Intent();
        intent.putExtra("countdown", 90);
        activity.setResult(11, intent);
        activity.finish();
    }
}
