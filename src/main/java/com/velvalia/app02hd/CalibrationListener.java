/*
 * Runs PTZ calibration from the PTZ dialog. It closes that dialog and, only when a camera exists,
 * sends the calibration command. It then shows a non-cancelable progress dialog that
 * CalibrationTimer advances about once a second and closes after ten seconds.
 */
package com.velvalia.app02hd;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;

import jp.co.optex.optexvision.R;

class CalibrationListener implements android.view.View.OnClickListener {

    final Dialog dialog;
    final PtzClickListener owner;

    CalibrationListener ( PtzClickListener owner, Dialog dialog ) {
        this.owner= owner;
        this.dialog= dialog;
    }

    public void onClick ( View v ) {
        dialog.dismiss();
        if (owner.activity.camera != null) {
            // PTZ command 16: start calibration
            owner.activity.camera.ptzCommand(16, 0);

            ProgressDialog g_pd = new ProgressDialog(owner.activity.context, AlertDialog.THEME_HOLO_LIGHT);

            g_pd.setTitle(owner.activity.getString(R.string.TitlePtzCalibration));
            g_pd.setMessage(owner.activity.getString(R.string.tips_waiting));
            g_pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Progress starts at 1 of a maximum of 10 and rises one step per timer tick; the null
            // formats hide the number and percent text.
            g_pd.setMax(10);
            g_pd.setProgress(1);
            g_pd.setCancelable(false);
            g_pd.setProgressNumberFormat(null);
            g_pd.setProgressPercentFormat(null);
            g_pd.show();

            new CalibrationTimer(
                    this,
                    10000L,
                    1000L,
                    g_pd
            ) .start();
        }
    }
}
