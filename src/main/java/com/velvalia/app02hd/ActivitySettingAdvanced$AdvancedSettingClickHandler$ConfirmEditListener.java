package com.velvalia.app02hd;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

class ActivitySettingAdvanced$AdvancedSettingClickHandler$ConfirmEditListener
		implements DialogInterface.OnClickListener {

	final View inputView;
	final EditText inputEdit;
	final ActivitySettingAdvanced$AdvancedSettingClickHandler handler;

	ActivitySettingAdvanced$AdvancedSettingClickHandler$ConfirmEditListener(
			ActivitySettingAdvanced$AdvancedSettingClickHandler handler,
			View view, EditText editText) {
		super();
		this.handler = handler;
		this.inputView = view;
		this.inputEdit = editText;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		// The keyboard is hidden through the input view before the dialog is dismissed.
		handler.activity.hideKeyboard(inputView);
		dialogInterface.dismiss();
		// The text is sent as typed, even when empty.
		handler.activity.deviceSettings.submitEditedText(null, inputEdit.getText().toString());
	}
}
