/*
 * Application class that publishes itself through a static instance and wraps the "omg_preference"
 * file. String flags hold "value_on" or "value_off" and read as on only for "value_on". onCreate
 * seeds the notification and hardware-decode flags when they are absent, and registers activity
 * lifecycle logging only when debugLog is true.
 */
package com.velvalia.app02hd;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

import com.lorsatec.utility.NotificationHelper;

public class MainApplication extends Application {
	private boolean debugLog = false;
	private String tag = MainApplication.class.getSimpleName();
	private ActivityLifecycleLogger lifecycleLogger = null;
	/**
	 * Assigned in onCreate, so getInstance returns null before the application has been created.
	 */
	public static MainApplication instance;
	
	public static MainApplication getInstance() {
		return instance;
	}

    /********** Configurations preferences ********************************/
	public String getPreference(String key) {
		SharedPreferences preferences = getSharedPreferences("omg_preference", MODE_PRIVATE);
        return preferences.getString(key, null);
    }
	
	/**
	 * Returns -1 when the key is absent, which cannot be told apart from a stored -1.
	 */
	public int getIntPreference(String key)
	{
		SharedPreferences preferences = getSharedPreferences("omg_preference", MODE_PRIVATE);
		return preferences.getInt(key, -1);
	}
	
	public void setIntPreference(String key, int value)
	{
		SharedPreferences preferences = getSharedPreferences("omg_preference", MODE_PRIVATE);
		// apply writes in the background and reports no result, unlike the commit in
		// setPreference2.
		preferences.edit().putInt(key, value).apply();
	}
	
	/**
	 * Returns false without writing for a null or empty key or value, and for the two unique-ID
	 * keys, which this method refuses to set. Otherwise commit writes synchronously and its
	 * success is returned.
	 */
	public boolean setPreference2(String key, String value) {
		if (key == null || value == null ||
				key.length() == 0 || value.length() == 0) {
			Log.w(tag, "setPreference(): Empty field of key or value!");
			return false;
		}
		if (key.equals("key_unique_id") || key.equals("key_unique_id_type")) {
			Log.w(tag, "setPreference(" + key + ") is not support!");
			return false;
		}
		SharedPreferences preferences = getSharedPreferences("omg_preference", MODE_PRIVATE);
		boolean result = preferences.edit().putString(key, value).commit();
		if (debugLog) {
			String x = result ? "successfully!" : "abortively!";
			Log.d(tag, "setPreference(" + key + ")=" + value + " " + x);
		}
        return result;
    }
	
	/**
	 * A missing key or any value other than "value_on" counts as off.
	 */
	private boolean isPreferenceOn(String key) {
		String value = getPreference(key);
        return (value != null)? value.equals("value_on") : false;
    }
	
	public boolean isPrivacyPolicyAccepted() {
		return isPreferenceOn("key_privacy_policy");
	}
	
	public boolean setPrivacyPolicy(boolean accept) {
		return setPreference2("key_privacy_policy", accept ? "value_on" : "value_off");
	}
	
	public boolean isGcmNotificationOn() {
		return isPreferenceOn("key_gcm_notification_switch");
	}
	
	public boolean setGcmNotification(boolean on) {
		return setPreference2("key_gcm_notification_switch", on ? "value_on" : "value_off");
	}
	
	public boolean isLiveviewHwDecodeOn() {
		return isPreferenceOn("key_liveview_hw_decode_switch");
	}
	
	public boolean setLiveviewHwDecode(boolean on) {
		return setPreference2("key_liveview_hw_decode_switch", on ? "value_on" : "value_off");
	}
	
	private class ActivityLifecycleLogger implements ActivityLifecycleCallbacks {

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			if (debugLog)
				Log.d(tag, "onActivityCreated(): " + activity.getClass().getSimpleName() + ", bundle=" + savedInstanceState);
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			if (debugLog)
				Log.d(tag, "onActivityDestroyed(): " + activity.getClass().getSimpleName());
		}

		@Override
		public void onActivityPaused(Activity activity) {
			if (debugLog)
				Log.d(tag, "onActivityPaused(): " + activity.getClass().getSimpleName());
		}

		@Override
		public void onActivityResumed(Activity activity) {
			if (debugLog)
				Log.d(tag, "onActivityResumed(): " + activity.getClass().getSimpleName());
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			if (debugLog)
				Log.d(tag, "onActivitySaveInstanceState(): " + activity.getClass().getSimpleName());
		}

		@Override
		public void onActivityStarted(Activity activity) {
			if (debugLog)
				Log.d(tag, "onActivityStarted(): " + activity.getClass().getSimpleName());
		}

		@Override
		public void onActivityStopped(Activity activity) {
			if (debugLog)
				Log.d(tag, "onActivityStopped(): " + activity.getClass().getSimpleName());
		}
		
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned first so code run afterwards can reach the application through getInstance.
		instance = this;

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // The notification status is read and logged only above API 19.
        if (Build.VERSION.SDK_INT > 19) {
			int status = NotificationHelper.getNotificationStatus(this);
			Log.i(tag, "Notification status:" + status);
		}
		
		if (debugLog)
			Log.d(tag, "onCreate(): ");
		if (debugLog) {
			lifecycleLogger = new ActivityLifecycleLogger();
			registerActivityLifecycleCallbacks(lifecycleLogger);
		}
		// Written directly, not through setPreference2; the default of on applies only when
		// nothing is stored, so a value the user set is kept across launches.
		if (getPreference("key_gcm_notification_switch") == null) {
			SharedPreferences preferences = getSharedPreferences("omg_preference", MODE_PRIVATE);
			preferences.edit().putString("key_gcm_notification_switch", "value_on").commit();
			if (debugLog)
				Log.d(tag, "onCreate(): KEY_FUNC_GCM_NOTIFICATION_SWITCH=" + getPreference("key_gcm_notification_switch"));
		}
		// Only when unset, hardware decoding defaults to on above API 16 and to off otherwise.
		if (getPreference("key_liveview_hw_decode_switch") == null) {
			if (Build.VERSION.SDK_INT > 16)
				setLiveviewHwDecode(true);
			else
				setLiveviewHwDecode(false);
			if (debugLog)
				Log.d(tag, "onCreate(): KEY_FUNC_LIVEVIEW_HW_DECODE_SWITCH=" + getPreference("key_liveview_hw_decode_switch"));
		}
	}
}
