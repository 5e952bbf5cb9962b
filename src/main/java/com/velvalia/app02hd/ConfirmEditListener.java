/*
 * Handles the confirm button of a text dialog: hides the keyboard, closes the dialog and submits
 * the edited text to the device settings.
 */
package com.velvalia.app02hd;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

class ConfirmEditListener
		implements DialogInterface.OnClickListener {

	final View inputView;
	final EditText inputEdit;
	final AdvancedSettingClickHandler handler;

	ConfirmEditListener(
			AdvancedSettingClickHandler handler,
			View view, EditText editText) {
		super();
		this.handler = handler;
		this.inputView = view;
		this.inputEdit = editText;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		handler.host.hideKeyboard(inputView);
		dialogInterface.dismiss();
		// The first argument is passed as null; only the text, read at click time, is given.
		handler.host.deviceSettings.submitEditedText(null, inputEdit.getText().toString());
	}
}
