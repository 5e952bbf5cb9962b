/*
 * When the host has a camera, points the cloud web controller at that camera's id, name and code
 * and opens the cloud settings page; the dialog closes either way.
 */
package com.velvalia.app02hd;

import android.app.AlertDialog;
import android.view.View;

import app.cloudauth.CloudWebController;

import jp.co.optex.optexvision.R;

class CloudServerListener implements View.OnClickListener {
	final AdvancedSettingClickHandler handler;
	final AlertDialog dialog;

	CloudServerListener(
			AdvancedSettingClickHandler handler,
			AlertDialog dialog1) {
		super();
		this.handler = handler;
		this.dialog = dialog1;
	}

	@Override
	public void onClick(View view) {
		if (handler.host.camera != null) {
			handler.host.cloudDrive = CloudWebController.getInstance(handler.host,
					handler.host.getString(R.string.config_cloud_server_domain));
			handler.host.cloudDrive.setDeviceId(handler.host.camera.getDeviceId());
			handler.host.cloudDrive.setName(handler.host.camera.getDeviceName());
			handler.host.cloudDrive.setCode(handler.host.camera.getCode());
			// If a one-time password is already held, the device-list page opens; otherwise the
			// login page opens.
			String url = handler.host.cloudDrive.hasOtp()
					? handler.host.cloudDrive.getWappDidListUrl()
					: handler.host.cloudDrive.getLoginUrl();
			handler.host.openCloudSettingWeb(url);
		}
		dialog.dismiss();
	}
}
