/*
 * Switch listener that shows the unlock state as on or off text, blue when on and gray when off,
 * and sends the new state to the device settings.
 */
package com.velvalia.app02hd;

import android.widget.CompoundButton;
import android.widget.TextView;

import jp.co.optex.optexvision.R;

class UnlockCheckedListener
		implements CompoundButton.OnCheckedChangeListener {

	final AdvancedSettingClickHandler handler;
	final TextView statusText;

	UnlockCheckedListener(
			AdvancedSettingClickHandler handler, TextView textView) {
		super();
		this.handler = handler;
		this.statusText = textView;
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		statusText.setText(isChecked ? R.string.sc_di_unlock_on : R.string.sc_di_unlock_off);
		statusText.setTextColor(handler.host.getResources().getColor(
				isChecked ? R.color.PrimaryBlue : R.color.PrimaryGrayContentsText));
		// This also fires for changes made in code through setChecked, so each one sends the state
		// to the device.
		handler.host.deviceSettings.setUnlockEnabled(isChecked);
	}
}
