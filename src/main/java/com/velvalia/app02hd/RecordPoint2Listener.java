/*
 * Handles the second record button of the PTZ dialog. It stores the camera position under
 * presetIndex2 through recordPoint, which may enable that rfDeviceList entry, then closes the
 * dialog.
 */
package com.velvalia.app02hd;

import android.app.Dialog;
import android.view.View;

class RecordPoint2Listener implements android.view.View.OnClickListener {

    final Dialog dialog;
    final PtzClickListener owner;

    RecordPoint2Listener ( PtzClickListener owner, Dialog dialog ) {
        this.owner= owner;
        this.dialog= dialog;
    }

    public void onClick ( View v ) {
        owner.recordPoint(owner.activity.presetIndex2);
        dialog.dismiss();
    }
}
