/*
 * Forwards the row chosen in a spinner to device settings as a device option index, reaching the
 * activity through the shared click handler.
 */
package com.velvalia.app02hd;

import android.view.View;
import android.widget.AdapterView;

class SpinnerSelectionListener
		implements AdapterView.OnItemSelectedListener {

	final AdvancedSettingClickHandler handler;

	SpinnerSelectionListener(
			AdvancedSettingClickHandler handler) {
		super();
		this.handler = handler;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Only positions inside deviceOptions are forwarded. Spinner rows beyond the array are
		// ignored.
		if (handler.host.deviceOptions.length > position) {
			handler.host.deviceSettings.selectDeviceOption(position);
		}
	}

	/**
	 * Clearing the selection forwards nothing to device settings.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {
	}
}
