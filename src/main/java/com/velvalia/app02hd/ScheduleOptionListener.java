/*
 * Handles the confirm button of the lighting list. Row 0 opens the lighting schedule screen with
 * the on and off schedule from the camera config. In legacy mode any other row sets lighting mode
 * 2; otherwise the mode is the row itself, and row 1 first shows a toast.
 */
package com.velvalia.app02hd;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import camera.protocol.CameraConfig;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.optex.optexvision.R;

class ScheduleOptionListener
		implements DialogInterface.OnClickListener {

	final AdvancedSettingClickHandler handler;

	ScheduleOptionListener(
			AdvancedSettingClickHandler handler) {
		super();
		this.handler = handler;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		dialogInterface.dismiss();

		CameraConfig cameraConfig = handler.host.deviceSettings.getCameraConfig();

		int optionIndex = ((AlertDialog) dialogInterface).getListView().getCheckedItemPosition();

		if (optionIndex == 0) {
			Intent intent = new Intent(handler.host, ActivityLightingSchedule.class);
			// Each on/off group sends an enabled flag plus hour, minute and week values, taken
			// from the config's gain and motion getters respectively.
			intent.putExtra("onenabled", cameraConfig.isGainEnabled());
			intent.putExtra("onHour", cameraConfig.getGainLevel());
			intent.putExtra("onMin", cameraConfig.getGainArea());
			intent.putExtra("onWeek", cameraConfig.getGainDelay());
			intent.putExtra("offenabled", cameraConfig.isMotionEnabled());
			intent.putExtra("offHour", cameraConfig.getMotionLevel());
			intent.putExtra("offMin", cameraConfig.getMotionArea());
			intent.putExtra("offWeek", cameraConfig.getMotionDelay());
			// Request code 13 tags the schedule screen's result when it returns to the host.
			handler.host.startActivityForResult(intent, 13);
		} else if (handler.host.legacyMode) {
			handler.host.deviceSettings.setLightingMode(2);
		} else {
			if (optionIndex == 1) {
				Toast toast;
				// A zero in either value gives a failure toast in place of the times, and the
				// lighting mode is still set afterwards.
				if (cameraConfig.getUid() == 0 || cameraConfig.getSerial() == 0) {
					toast = Toast.makeText(handler.host.context,
							handler.host.getString(R.string.tips_get_sunrise_sunset_failed), 1);
				} else {
					SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
					// Both values are seconds, and 1000L turns them into long epoch milliseconds
					// shown as HH:mm in GMT; for example, 21600 gives 06:00.
					timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
					String sunTimeText = cameraConfig.getName() + ", " + cameraConfig.getPassword() + "\n"
							+ timeFormat.format(Long.valueOf(
									cameraConfig.getUid() * 1000L)) + "-"
							+ timeFormat.format(Long.valueOf(
									cameraConfig.getSerial() * 1000L));
					toast = Toast.makeText(handler.host.context, sunTimeText, 1);
				}
				toast.show();
			}
			handler.host.deviceSettings.setLightingMode(optionIndex);
		}
	}
}
