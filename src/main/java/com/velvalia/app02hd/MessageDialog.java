/*
 * Base-frame dialog whose content area shows a single message. As with the title, a null or empty
 * message hides its view instead of leaving blank space.
 */
package com.velvalia.app02hd;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

public class MessageDialog extends BaseDialogFragment {
    private String message;

    public MessageDialog(String title, String message) {
        this.title = title;
        this.message = message;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Looked up in contentView, the subclass layout, not in the base frame.
        TextView textView = contentView.findViewById(jp.co.optex.optexvision.R.id.tvMessage);
        if (!TextUtils.isEmpty(message)) {
            textView.setText(message);
        } else {
            textView.setVisibility(View.GONE);
        }

        return dialog;
    }

    @Override
    protected int getLayoutResId() {
        return jp.co.optex.optexvision.R.layout.dialog_message_content;
    }
}
