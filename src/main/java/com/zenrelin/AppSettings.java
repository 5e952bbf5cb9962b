/*
 * Holds the current setup values in static fields shared by every screen of the process; they
 * start as empty strings and live only in memory. Setters fill them and getters read them.
 * pushConfig turns the account, UID and cloud values into a P2PDevice and registers it.
 * saveWebCredentials is the only method that writes to storage.
 */
package com.zenrelin;

import android.content.Context;
import android.content.SharedPreferences;

import app.device.DeviceDatabase;
import app.device.P2PDevice;
import app.device.CameraRegistry;
import app.cloudauth.CloudWebController;

import jp.co.optex.optexvision.R;

public class AppSettings {
	private static String webAccount = "";
	private static String cloudAccount = "";
	private static String cloudUid = "";
	private static String ssid = "";
	private static String password = "";

	/**
	 * Maps webAccount to both the creation argument and the device UID, cloudUid to the device key
	 * and cloudAccount to the viewer password, so the setters must run first. The device is
	 * registered only when its start time is zero or more.
	 */
	public static void pushConfig(Context context) {
		P2PDevice camera = P2PDevice.create(context, webAccount);
		camera.setDeviceKey(cloudUid);
		camera.setDeviceUid(webAccount);
		camera.setViewerPassword(cloudAccount);
		camera.setTimeOffset(DeviceDatabase.queryTimeOffset(context, camera.getSessionName(), camera
				.getDid(), camera.getRecordFileName2()));
		if(camera.getStartTime() >= 0) {
			camera.updateLogTag();
			CameraRegistry.addIfAbsent(camera);
		}
	}

	public static String getWebAccount () {
		return webAccount;
	}

	public static String getCloudUid () {
		return cloudUid;
	}

	public static String getCloudAccount () {
		return cloudAccount;
	}

	public static String getSsid () {
		return ssid;
	}

	public static String getPassword () {
		return password;
	}

	public static CloudWebController getCloudServer(Context context) {
		return CloudWebController.getInstance(
				context, context.getString(R.string.config_cloud_server_domain));
	}

	/**
	 * Each putString is committed on its own, so the two keys are written to the private
	 * Preference file in two separate synchronous writes.
	 */
	public static void saveWebCredentials(Context context, String name, String pass) {
		SharedPreferences preferences = context.getSharedPreferences("Preference", Context.MODE_PRIVATE);
		preferences.edit().putString("webaccount", name).commit();
		preferences.edit().putString("webpassword", pass).commit();
	}

	public static void setWebAccount(String webAccount) {
		AppSettings.webAccount = webAccount;
	}

	public static void setCloudUid(String cloudUid) {
		AppSettings.cloudUid = cloudUid;
	}

	public static void setCloudAccount(String cloudAccount) {
		AppSettings.cloudAccount = cloudAccount;
	}

	public static void setSsid(String ssid) {
		AppSettings.ssid = ssid;
	}

	public static void setPassword(String password) {
		AppSettings.password = password;
	}
}
