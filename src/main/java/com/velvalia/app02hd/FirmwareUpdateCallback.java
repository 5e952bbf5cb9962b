/*
 * Loading-dialog callback that, when the wait times out, shows the host's firmware message saying
 * the firmware is already updated.
 */
package com.velvalia.app02hd;

import jp.co.optex.optexvision.R;

class FirmwareUpdateCallback
		implements LoadingDialog.DismissCallback {

	final AdvancedSettingClickHandler handler;

	FirmwareUpdateCallback(
			AdvancedSettingClickHandler handler) {
		super();
		this.handler = handler;
	}

	@Override
	public void onTimeout() {
		handler.host.showFirmwareMessage(handler.host.getString(R.string.tips_firmware_already_updated));
	}
}
