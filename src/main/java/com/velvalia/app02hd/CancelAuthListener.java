/*
 * Closes the admin password dialog that the owning AdminAuthListener currently holds, without
 * sending any password.
 */
package com.velvalia.app02hd;

import android.view.View;

class CancelAuthListener implements android.view.View.OnClickListener {
    final AdminAuthListener owner;

    CancelAuthListener ( AdminAuthListener owner ) {
        this.owner= owner;
    }

    public void onClick(View v) {
        owner.dialog.dismiss();
    }
}
