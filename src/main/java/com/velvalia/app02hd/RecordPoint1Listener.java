/*
 * Handles the first record button of the PTZ dialog. It stores the camera position under
 * presetIndex1 through recordPoint, which may enable that rfDeviceList entry, then closes the
 * dialog.
 */
package com.velvalia.app02hd;

import android.app.Dialog;
import android.view.View;

class RecordPoint1Listener implements android.view.View.OnClickListener {

    final Dialog dialog;
    final PtzClickListener owner;

    RecordPoint1Listener ( PtzClickListener owner, Dialog dialog ) {
        this.owner= owner;
        this.dialog= dialog;
    }

    public void onClick ( View v ) {
        owner.recordPoint(owner.activity.presetIndex1);
        dialog.dismiss();
    }
}
