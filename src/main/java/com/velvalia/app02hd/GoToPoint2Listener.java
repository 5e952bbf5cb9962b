/*
 * Handles the second go-to row of the PTZ dialog: it moves the camera to presetIndex2 through
 * PtzClickListener.goToPoint, then closes the dialog.
 */
package com.velvalia.app02hd;

import android.app.Dialog;
import android.view.View;

class GoToPoint2Listener implements android.view.View.OnClickListener {

    final Dialog dialog;
    final PtzClickListener owner;

    GoToPoint2Listener ( PtzClickListener owner, Dialog dialog ) {
        this.owner= owner;
        this.dialog= dialog;
    }

    public void onClick ( View v ) {
        owner.goToPoint(owner.activity.presetIndex2);
        dialog.dismiss();
    }
}
