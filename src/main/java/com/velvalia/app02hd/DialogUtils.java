/*
 * Static helpers for one-off messages to the user: an alert with a warning icon, a title, a
 * message and a single button, and a short toast.
 */
package com.velvalia.app02hd;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

public class DialogUtils {
    public static void showAlertDialog(Context context, CharSequence title, CharSequence msg, CharSequence btnText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        builder.setTitle(title);
        builder.setMessage(msg);
        // The button's handler is empty, so pressing the button only triggers the alert's default
        // dismissal.
        builder.setPositiveButton(btnText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    public static void showToast(Context context, CharSequence txtTips) {
        Toast.makeText(context, txtTips, Toast.LENGTH_SHORT).show();
    }
}
