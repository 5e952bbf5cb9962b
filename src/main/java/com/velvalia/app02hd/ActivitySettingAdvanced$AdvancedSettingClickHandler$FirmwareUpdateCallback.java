package com.velvalia.app02hd;

import jp.co.optex.optexvision.R;

class ActivitySettingAdvanced$AdvancedSettingClickHandler$FirmwareUpdateCallback
		implements LoadingDialog.DismissCallback {

	final ActivitySettingAdvanced$AdvancedSettingClickHandler handler;

	ActivitySettingAdvanced$AdvancedSettingClickHandler$FirmwareUpdateCallback(
			ActivitySettingAdvanced$AdvancedSettingClickHandler handler) {
		super();
		this.handler = handler;
	}

	/**
	 * Called when the loading dialog times out. It reports the firmware as already updated.
	 */
	@Override
	public void onTimeout() {
		handler.activity.showFirmwareMessage(handler.activity.getString(R.string.tips_firmware_already_updated));
	}
}
