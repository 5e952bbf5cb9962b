package com.velvalia.app02hd;

import android.app.AlertDialog;
import android.view.View;

import app.cloudauth.CloudWebController;

import jp.co.optex.optexvision.R;

class ActivitySettingAdvanced$AdvancedSettingClickHandler$CloudServerListener implements View.OnClickListener {
	final ActivitySettingAdvanced$AdvancedSettingClickHandler handler;
	final AlertDialog dialog;

	ActivitySettingAdvanced$AdvancedSettingClickHandler$CloudServerListener(
			ActivitySettingAdvanced$AdvancedSettingClickHandler handler,
			AlertDialog dialog1) {
		super();
		this.handler = handler;
		this.dialog = dialog1;
	}

	@Override
	public void onClick(View view) {
		if (handler.activity.camera != null) {
			// The controller is fetched on each click with the configured domain. It gets the
			// device id, name and code before any URL is built.
			handler.activity.cloudDrive = CloudWebController.getInstance(handler.activity,
					handler.activity.getString(R.string.config_cloud_server_domain));
			handler.activity.cloudDrive.setDeviceId(handler.activity.camera.getDeviceUid());
			handler.activity.cloudDrive.setName(handler.activity.camera.getDeviceName());
			handler.activity.cloudDrive.setCode(handler.activity.camera.getDeviceCode());
			// If an OTP is already held, the device list page opens. Otherwise the login page
			// opens.
			String url = handler.activity.cloudDrive.hasOtp()
					? handler.activity.cloudDrive.getWappDidListUrl()
					: handler.activity.cloudDrive.getLoginUrl();
			handler.activity.openCloudSettingWeb(url);
		}
		// The dialog closes whether or not a camera exists.
		dialog.dismiss();
	}
}
