package com.velvalia.app02hd;

import android.view.View;
import android.widget.AdapterView;

class ActivitySettingAdvanced$AdvancedSettingClickHandler$SpinnerSelectionListener
		implements AdapterView.OnItemSelectedListener {

	final ActivitySettingAdvanced$AdvancedSettingClickHandler handler;

	ActivitySettingAdvanced$AdvancedSettingClickHandler$SpinnerSelectionListener(
			ActivitySettingAdvanced$AdvancedSettingClickHandler handler) {
		super();
		this.handler = handler;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Only positions inside deviceOptions are forwarded. Spinner rows beyond the array are
		// ignored.
		if (handler.activity.deviceOptions.length > position) {
			handler.activity.deviceSettings.selectDeviceOption(position);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {
	}
}
