/*
 * Shows an expandable list of setting groups for one camera and edits that camera's settings
 * through a DeviceSettings subclass. The camera is taken from CameraRegistry by the "P2PDev_index"
 * intent extra. onCreate builds the DeviceSettings, then the menu groups, whose items are keyed by
 * integer tags. Device callbacks write item descriptions, switches and buttons by those tags,
 * either through the runOnUiThread helpers or through messageHandler, whose message codes reuse
 * the same tag numbers. Results from child activities return through onActivityResult by request
 * code and are forwarded to DeviceSettings, while firmware checking, download and upload run as
 * chains of dialogs driven by OtaManager or by upload stage codes.
 */
package com.velvalia.app02hd;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.device.AudioPrefs;
import app.device.CameraRegistry;
import app.device.DeviceDatabase;
import app.device.DeviceSettings;
import app.device.OtaManager;
import app.device.P2PDevice;
import app.device.P2pDevice;
import app.camera.video.AccountSession;
import app.cloudauth.CloudWebController;
import app.cloudauth.DialogHelper;
import app.cloudauth.DidStatusCallback;
import app.cloudauth.ListItem;
import app.stream.StreamConfig;
import camera.protocol.CameraSlot;
import camera.protocol.ChannelSettings;
import camera.protocol.StorageInfo;
import camera.protocol.RemoteCameraList;

import app.device.Base64Codec;
import com.lorsatec.view.PasswordChangeDialog;
import com.lorsatec.view.SingleChoiceAdapter;
import com.lorsatec.view.TipsDialogBuilder;
import com.kyleduo.switchbutton.SwitchButton;
import com.velvalia.app02hd.SettingGroup.SettingItem;
import com.velvalia.wizard.FragmentActivityWizard;
import com.zenrelin.wizard.CloudSettingWeb;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import jp.co.optex.optexvision.R;

public class ActivitySettingAdvanced extends FragmentActivity {
	static String TAG = ActivitySettingAdvanced.class.getSimpleName();
	/**
	 * Static, so it outlives a single screen. onWifiScanResult replaces it with the device's scan
	 * list, and the basic-group builders clear it. Positions in it line up one-to-one with the
	 * ssids array that showWifiListDialog builds from it.
	 */
	static ArrayList<camera.protocol.MessageDialog> wifiNetworks = new ArrayList<>();
	/**
	 * Read by onLightModeChanged: while true, a device light mode of 2 is shown as option index 1.
	 */
	boolean legacyMode = true;
	Context context;
	/**
	 * Taken from camera.isOvSerial() in onCreate. It selects which menu items are built, and
	 * whether device info arrives as StorageInfo with an OtaManager-based firmware check.
	 */
	boolean isNewDevice = false;
	/**
	 * Within this class it is set by showSetWifiDialog after configureWifi succeeds.
	 * backClickListener then sends command 79 and holds a reboot spinner for 6 s before returning
	 * RESULT_OK.
	 */
	boolean settingsChanged = false;
	private boolean showPassword = false;
	private TextView backButton;
	private ExpandableListView menuList;
	List<SettingGroup> menuGroups;
	private GroupListAdapter menuAdapter;
	/**
	 * Stays null when the intent index finds no camera; onCreate then skips all setup, so the
	 * menu, DeviceSettings and back button stay unset.
	 */
	P2PDevice camera = null;
	AccountSession capabilities = null;
	/**
	 * -1 when the intent carries no "P2PDev_index" extra.
	 */
	int cameraIndex = -1;
	CountdownDialog formatDialog = null;
	AlertDialog logDialog = null;
	int busyResult = 0;
	/**
	 * The siren, light, power-saving, frame-rate and record-cycle fields below hold positions in
	 * the matching option arrays, not raw device codes; the find*Index helpers convert codes into
	 * these positions.
	 */
	int sirenVolumeIndex = 0;
	int lightModeIndex = 0;
	int powerSavingIndex = 0;
	int frameRateIndex = 0;
	int recCycleIndex = 0;
	int sirenDurationIndex = 0;
	String[] resolutionOptions;
	String[] environmentOptions;
	String[] frameRateOptions;
	String[] brightnessOptions;
	String[] motionDetectionOptions;
	String[] detectModeOptions;
	String[] flipOptions;
	/**
	 * Placeholder description for items whose values arrive later through DeviceSettings
	 * callbacks.
	 */
	String emptySummary;
	private ResourceLabels optionLookup;
	String[] rtspAuthOptions;
	String[] rtspAuthTipOptions;
	String[] sirenVolumeOptions;
	String[] sirenDurationOptions;
	String[] externalChimeOptions;
	String[] unlock1Options;
	String[] unlock2Options;
	String[] lightModeOptions;
	String[] powerSavingOptions;
	String[] recCycleOptions;
	String[] deviceOptions;
	String[] doorBellOptions;
	String[] doorChimeOptions;
	DeviceSettings deviceSettings;
	CloudWebController cloudDrive;
	AlertDialog timeStampDialog;
	private AlertDialog wifiChoiceDialog;
	/**
	 * At most one wait dialog is tracked: showWaitDialog dismisses the previous one before making
	 * a new one.
	 */
	private ProgressDialog waitDialog;
	String expireText = "";
	String cloudStatus = "";
	public String deviceName = "";
	public int requestId = 0;
	CountDownTimer logTimer;
	boolean wifiPasswordVisible = false;
	/**
	 * Filled from the firmware file at upload stage 1 and released by sendFirmwareChunks once the
	 * packets are sent.
	 */
	public byte[] firmwareBytes;
	private TipsDialogBuilder firmwareProgress;
	private AlertDialog firmwareDialog;
	/**
	 * Timed step count from 0 to 100 advanced by FirmwareUploadTask; it is not tied to bytes
	 * actually sent.
	 */
	private int uploadProgress = 0;
	private FirmwareUploadTask uploadTask;
	private CountDownTimer uploadTimer;
	LoadingDialog firmwareCheckDialog = null;
	private FirmwareWaitDialog uploadWaitDialog = null;
	/**
	 * Set when a download finishes with result 1. From then on, checkOrUpdateFirmware uploads
	 * instead of checking for a new version.
	 */
	private boolean firmwareReady = false;
	/**
	 * Created in onCreate for new devices only. The OtaManager paths here run in that case, and
	 * onDestroy releases it.
	 */
	private OtaManager firmwareDownloader = null;
	AlertDialog spareDialog;
	String cloudLimit = "";
	/**
	 * Clicks on child rows of the expandable list are handled by AdvancedSettingClickHandler,
	 * which is given this activity.
	 */
	private ExpandableListView.OnChildClickListener childClickListener = new AdvancedSettingClickHandler(this);

	/**
	 * onBackPressed calls this same listener, so the hardware back key and the on-screen back
	 * button leave by the same route.
	 */
	private View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (settingsChanged) {
				if (camera != null)
				{
					// The command goes out only when a camera is bound; the reboot spinner and the
					// delayed finish happen either way.
					camera.sendIoCtrlSimple(79);
				}
				final ProgressDialog progress = new ProgressDialog(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
				progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progress.setTitle(getString(R.string.sc_system_rebooting));
				progress.setMessage(getString(R.string.sc_system_rebooting_message));
				progress.setCancelable(false);
				progress.show();
				// Waits 6000 ms before dismissing the spinner and returning RESULT_OK. onDestroy
				// removes every pending handler callback, so if the activity is destroyed first,
				// this finish does not run.
				messageHandler.postDelayed(new Runnable() {
					public void run () {
						if (progress != null && progress.isShowing()) {
							progress.dismiss();
						}
						setResult(RESULT_OK);
						finish();
					}
				}, 6000);
			} else  {
				setResult(RESULT_CANCELED);
				finish();
			}
		}
	};

	/**
	 * Given to GroupListAdapter for every switch row. Each switch must carry its item tag as an
	 * Integer view tag, because a null tag unboxed in the switch statement throws
	 * NullPointerException. Tags with no case here are ignored.
	 */
	public CompoundButton.OnCheckedChangeListener toggleListener = new CompoundButton.OnCheckedChangeListener() {
		@Override		
		public void onCheckedChanged(CompoundButton v, boolean isChecked) {
			Integer tag = (Integer) v.getTag();		
			switch (tag) {
			case 1011: {
				deviceSettings.setNotifyEnabled(isChecked);
				Log.i(TAG, "on notify enabled changed to " + (isChecked ? "on" : " off"));
				break;
			}
			case 1506: {
				deviceSettings.setDoorBellEnabled(isChecked);
				Log.i(TAG, "on door bell enabled changed to " + (isChecked ? "on" : " off"));
				break;
			}
			case 1701: {
				deviceSettings.setBatterySaving(isChecked);
				break;
			}
			case 1013: {
				// The echo canceler setting is stored in local audio preferences, not sent to the
				// device; onDeviceInfoUpdated reads it back from there.
				AudioPrefs.setAudioAec(ActivitySettingAdvanced.this, isChecked);
				break;
			}
			case 1302:
				deviceSettings.setSdOverwrite(isChecked);
				Log.i(TAG, "on sd card overwrite changed to " + (isChecked ? "on" : " off"));
				break;
			case 1303:		
				// The switch means "microphone on" while the device setting is "muted", so the
				// value is inverted: checked sends muted = false.
				deviceSettings.setAudioMuted(!isChecked);
				break;
			case 2101: {
				StreamConfig config = deviceSettings.getStreamConfig();
				// The change is applied only after the RTSP status has been read, which is when
				// getEnabled() is non-null. The item is updated without a list refresh because the
				// switch on screen already shows the new state.
				if (config != null && config.getEnabled() != null) {
					config.setEnabled(isChecked);
					setItemActiveOnUi(2101, isChecked, false);
				}
				break;
			}
			default:
			break;
			}
		}
	};

	/**
	 * A saved profile is recognised by the "model" key that saveProfile writes. The preference
	 * file is named after the model, so any camera of the same model can restore it. A dialog
	 * appears only when such a key exists.
	 */
	final void confirmRestoreProfile() {
		if (!context.getSharedPreferences(deviceSettings.getDeviceInfo().getModelName(), Context.MODE_PRIVATE).contains("model")) {
			Toast.makeText(context, R.string.toast_profile_notfound, Toast.LENGTH_SHORT).show();
		} else {
			StringBuffer sb = new StringBuffer();
			sb.append(getText(R.string.tips_save4));
			String title = getString(R.string.tips_save2);
			new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
			.setTitle(title)
			.setMessage(sb.toString()).setPositiveButton(getText(R.string.btn_yes), restoreListener).show();
		}
	}

	/**
	 * Applies the saved profile in two phases. Flip, environment, brightness, time zone,
	 * overwrite, notification and SMTP settings are sent at once. Video quality, detect mode,
	 * motion detection, and time stamp with mask then follow at 6, 12, 18 and 19 seconds.
	 * onDestroy clears pending callbacks, so leaving the screen early skips the later steps.
	 */
	private DialogInterface.OnClickListener restoreListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// A non-cancelable 20-second countdown with an empty onWaitEnded covers the first part
			// of the restore.
			AlertDialog dialog_modify = new CountdownDialog(context, 20, R.string.btnModifyPasswd) {
				@Override
				public void onWaitEnded() {
					
				}
			};
			dialog_modify.setCancelable(false);
			dialog_modify.show();
			final SharedPreferences prefs = context.getSharedPreferences(deviceSettings.getDeviceInfo().getModelName(), Context.MODE_PRIVATE);
			// Missing keys fall back to these defaults, for example time stamp position 3 and font
			// color 1 further down.
			deviceSettings.setVideoFlip(prefs.getInt("videoFlip", 0));
			deviceSettings.setEnvironment(prefs.getInt("environment", 0));
			deviceSettings.setVideoBrightness(prefs.getInt("videobright", 0));
			deviceSettings.setTimeZone(prefs.getInt("index_TimeZone", 0), prefs.getBoolean("daylightsaving", true));
			// The "overwite" key spelling matches the one saveProfile writes; the two must change
			// together or the saved value is never found.
			deviceSettings.setSdOverwrite(prefs.getBoolean("overwite", true));
			deviceSettings.setNotifyEnabled(prefs.getBoolean("notif", true));
			deviceSettings.setSmtpConfig(prefs.getString("smtp_server", ""), prefs.getInt("smtp_port", 25),
					prefs.getBoolean("ssl", true), prefs.getString("smtp_username", ""),
					prefs.getString("smtp_password", ""), prefs.getString("smtp_receiver", ""));
			Log.v("start delay", "start");
			messageHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Goes through applyVideoQuality, so a quality index of 1 or more can also
					// bring up the higher-quality tips dialog.
					applyVideoQuality(prefs.getInt("videoquality", 0));
				}
			}, 6000);
			messageHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Log.v("start delay", "detectmode");
					deviceSettings.setDetectMode(prefs.getInt("detectmode", 0));
				}
			}, 12000);
			messageHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Log.v("start delay", "motiondetect");
					// When the camera supports day/night thresholds, both saved values are sent as
					// a pair; otherwise the single "motiondetection" level is sent.
					if (camera != null && capabilities.supportsDayNight()) {
						int min = prefs.getInt("motiondetectionday", 0);
						int max = prefs.getInt("motiondetectionnight", 0);
						deviceSettings.setMotionDetectDayNight(min, max);
					} else {
						deviceSettings.setMotionDetection(prefs.getInt("motiondetection", 0));
					}
				}
			}, 18000);
			messageHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Log.v("start delay", "Time stamp and Motion mask");
					boolean enable = prefs.getBoolean("enable", true);
					int position = prefs.getInt("position", 3);
					int boardColor = prefs.getInt("boardColor", 0);
					int fontColor = prefs.getInt("fontColor", 1);
					int osdFormat = prefs.getInt("osdFormat", 0);
					deviceSettings.setTimeStamp(enable, position, boardColor, fontColor, osdFormat);
					int mask = prefs.getInt("mask", 0);
					// The one saved mask value is passed as both arguments of setMotionMask,
					// matching how onActivityResult applies a mask.
					deviceSettings.setMotionMask(mask, mask);
				}
			}, 19000);
			Log.v("start delay", "end");
			Toast.makeText(context, R.string.tips_save7, Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Writes the current settings under a preference file named after the model, using the keys
	 * that restoreListener reads back. Time stamp and motion mask keys are written only when those
	 * objects exist, so a restore uses defaults for them otherwise.
	 */
	final void saveProfile() {
		SharedPreferences.Editor editor = context.getSharedPreferences(deviceSettings.getDeviceInfo().getModelName(), Context.MODE_PRIVATE).edit();
		editor.putString("model", deviceSettings.getDeviceInfo().getModelName());
		editor.putString("IPCamName", deviceSettings.getCameraName());
		editor.putInt("index_TimeZone", deviceSettings.getTimeZoneIndex());
		editor.putBoolean("daylightsaving", deviceSettings.isDaylightSaving());
		editor.putInt("videoquality", deviceSettings.getVideoQuality());
		editor.putInt("videoFlip", deviceSettings.getVideoFlip());
		editor.putInt("environment", deviceSettings.getEnvironment());
		editor.putInt("videobright", deviceSettings.getVideoBrightness());
		editor.putInt("detectmode", deviceSettings.getDetectMode());
		editor.putInt("motiondetection", deviceSettings.getMotionDetection());
		editor.putInt("motiondetectionday", deviceSettings.getMotionDetectDay());
		editor.putInt("motiondetectionnight", deviceSettings.getMotionDetectNight());
		editor.putBoolean("ssl", deviceSettings.getSmtpConfig().isSsl());
		editor.putString("smtp_server", deviceSettings.getSmtpConfig().getServer());
		editor.putInt("smtp_port", deviceSettings.getSmtpConfig().getPort());
		editor.putString("smtp_username", deviceSettings.getSmtpConfig().getUsername());
		editor.putString("smtp_password", deviceSettings.getSmtpConfig().getPassword());
		editor.putString("smtp_receiver", deviceSettings.getSmtpConfig().getReceiver());
		// The overwrite flag is read from the camera object rather than from deviceSettings, so
		// this method needs a bound camera.
		editor.putBoolean("overwite", camera.isSdOverwrite());
		editor.putBoolean("notif", deviceSettings.isNotifyEnabled());
		if (deviceSettings.getTimeStamp() != null) {
			editor.putBoolean("enable", deviceSettings.getTimeStamp().isEnabled());
			editor.putInt("position", deviceSettings.getTimeStamp().getPosition());
			editor.putInt("boardColor", deviceSettings.getTimeStamp().getColorBoard());
			editor.putInt("fontColor", deviceSettings.getTimeStamp().getFontIndex());
			editor.putInt("osdFormat", deviceSettings.getTimeStamp().getOsdFormat());
		}
		if (deviceSettings.getMotionMask() != null) {
			editor.putInt("mask", deviceSettings.getMotionMask().getMask());
		}
		// commit() writes synchronously, so the profile is on disk before the toast appears.
		editor.commit();
		Toast.makeText(context, R.string.tips_save8, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		// Order matters here. bindViews reads the camera's session name. initDeviceSettings must
		// run before buildMenuGroups because the extension relay builder reads
		// deviceSettings.getChimeConfig(). setupMenuList needs menuGroups to exist.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_advanced_new);
		context = this;
		emptySummary = getString(R.string.tips_wifi_retrieving);
		cameraIndex = getIntent().getIntExtra("P2PDev_index", -1);
		camera = CameraRegistry.getCameraAt(cameraIndex);
		if (camera != null) {
			isNewDevice = camera.isOvSerial();
			capabilities = camera.getSettings();
			optionLookup = ResourceLabels.getInstance(context);
			bindViews();
			initDeviceSettings(camera);
			buildMenuGroups();
			setupMenuList();
			if (isNewDevice) {
				StorageInfo info = camera.settings;
				if (info != null) {
					// For new devices, the StorageInfo already held by the camera becomes the
					// device info until onDeviceInfoUpdated refreshes it.
					deviceSettings.setDeviceInfo(info);
				}
				firmwareDownloader = new OtaManager(this, (P2pDevice) camera);
			}
		} else {
			Log.e(TAG, "onCreate, get camera error ms_devs size:" +  CameraRegistry.getCount() + " index:" + cameraIndex);
		}
		Log.i(TAG, "onCreate, m_curIndex=" + cameraIndex + ", m_curCamera=" + camera);
	}

	/**
	 * Maps the security byte of a scanned network to a label; any value outside 0..6 gives the
	 * localized Unknown string. For example, 6 gives "WPA2 AES". showWifiListDialog compares the
	 * shown text with "None" and "Invalid" to decide whether a password is required, so those two
	 * literals must stay in step with it.
	 */
	protected String wifiSecurityName(byte security) {
		if (security == 0) {
			return "Invalid";
		}
		if (security == 1) {
			return "None";
		}
		if (security == 2) {
			return "WEP";
		}
		if (security == 6) {
			return "WPA2 AES";
		}
		if (security == 5) {
			return "WPA2 TKIP";
		}
		if (security == 4) {
			return "WPA AES";
		}
		if (security == 3) {
			return "WPA TKIP";
		}
		return getString(R.string.Unknown);
	}

	/**
	 * Creates the DeviceSettings bound to this camera and overrides its callbacks. Each callback
	 * pushes its value into the menu by item tag, posting to the UI thread or sending a
	 * messageHandler message for results that need dialogs or toasts.
	 */
	private void initDeviceSettings(P2PDevice device) {
		deviceSettings = new DeviceSettings(device) {
			
			@Override
			public void onWifiScanResult(ArrayList<camera.protocol.MessageDialog> networks, boolean connected, int strength, String currentSsid) {
				// Replaces the shared list in one step, so showWifiListDialog sees the latest
				// scan.
				wifiNetworks = networks;
				String statusMessage = "\n";
				// The strength argument is used as a status code: 1 to 5 each add one status line
				// under the SSID, and any other value adds only an empty line. For example,
				// connected with strength 2 on SSID "Home" shows "Home" and then the
				// wrong-password text.
				if (strength == 1) {
					statusMessage = "\n" + getResources().getString(R.string.tips_wifi_connected);
				} else if (strength == 2) {
					statusMessage = "\n" + getResources().getString(R.string.tips_wifi_wrongpassword);
				} else if (strength == 3) {
					statusMessage = "\n" + getResources().getString(R.string.tips_wifi_weak_signal);
				} else if (strength == 4) {
					statusMessage = "\n" + getResources().getString(R.string.tips_wifi_connecting);
				} else if (strength == 5) {
					statusMessage = "\n" + getResources().getString(R.string.tips_wifi_invalid_ssid);
				}
				if (connected) {
					setItemTextOnUi(1008, currentSsid + statusMessage);
				} else {
					setItemTextOnUi(1008, getResources().getString(R.string.tips_wifi_none));
				}
			}
			
			@Override
			public void onWifiSetResult(final int result) {
				// Sent through messageHandler so that the countdown dialog for the result is
				// created on the main looper.
				Message message = messageHandler.obtainMessage();
				message.what = CMD_SET_WIFI_RESP;
				message.arg1 = result;
				messageHandler.sendMessage(message);
			}
			
			@Override
			public void onWifiMessage(String message, String errorMessage) {
				if (errorMessage != null) {
					setItemTextOnUi(1012, errorMessage);
				}
			}
			
			@Override
			public void onVideoSettingsChanged(int videoResolution, int environment, int flip) {
				// The device reports option positions directly, so each value goes straight to
				// postOptionUpdate, which drops negatives and out-of-range positions.
				postOptionUpdate(1101, videoResolution);
				postOptionUpdate(1102, environment);
				postOptionUpdate(1104, flip);
			}
			
			@Override
			public void onVideoBrightnessChanged(int brightness) {
				postOptionUpdate(1103, brightness);			
			}
			
			@Override
			public void onUpgradeResult(final int result) {
				// The result is a stage code for CMD_FIRMWARE_UPLOAD_PROGRESS: 1 reads the image
				// and starts the upload UI, and 2 to 5 end it. postHandlerMessage copies only
				// positive values into arg1.
				postHandlerMessage(CMD_FIRMWARE_UPLOAD_PROGRESS, result, 0, null);			
			}
			
			@Override
			public void onTimeZoneResult(String timezoneIndex, boolean daylightSaving) {
				setItemTextOnUi(1007, deviceSettings.getTimeZoneName(timezoneIndex, daylightSaving));			
			}
			
			@Override
			public void onStateChanged() {
			}
			
			@Override
			public void onSirenChanged(boolean isOn, int index, int duration) {
				// The volume arrives as a position, but the duration arrives as a device code. The
				// code is kept raw and converted to a label position by prefix match before
				// display.
				sirenVolumeIndex = index;
				sirenDurationIndex = duration;
				if (capabilities.hasSirenSetting()) {
					postOptionUpdate(1503, sirenVolumeIndex);
					postOptionUpdate(1504, findSirenDurationIndex(sirenDurationIndex));
				}
			}
			
			@Override
			public void onSdFormatResult(int result) {
				Message message = messageHandler.obtainMessage();
				message.what = CMD_SD_FORMAT_RESP;
				message.arg1 = result;
				messageHandler.sendMessage(message);		
			}
			
			@Override
			public void onRecCycleChanged(int index) {
				// The record-cycle code becomes a position through findIndexByValue, which picks
				// the first label whose number is at least the code.
				recCycleIndex = findRecCycleIndex(index);
				postOptionUpdate(1106, recCycleIndex);
			}
			
			@Override
			public void onPowerSavingModeChanged(int index) {
				powerSavingIndex = findPowerSavingIndex(index);
				postOptionUpdate(1702, powerSavingIndex);
			}
			
			@Override
			public void onPowerSavingChanged(boolean enabled) {
				// The battery-saving switch shows the inverse of the enabled flag reported here.
				setItemSwitchOnUi(1701, !enabled);					
			}
			
			@Override
			public void onPlaybackEvent(int event, int p1) {				
			}
			
			@Override
			public void onOverwriteChanged() {
				// Reads the overwrite state from the camera rather than from a callback argument.
				setItemSwitchOnUi(1302, camera.isSdOverwrite());				
			}

			@Override
			public void onNotifyChanged(boolean enabled) {
				setItemSwitchOnUi(1011, deviceSettings.isNotifyEnabled());				
			}
			
			@Override
			public void onMotionDetectionChanged(int motionDetection) {
				postOptionUpdate(1204, motionDetection);			
			}
			
			@Override
			public void onMotionDetectProgress(int min, int max) {
				Message message = messageHandler.obtainMessage();
				message.what = CMD_DETECT_PROGRESS_RESP;
				// Day and night thresholds travel as arg1 and arg2 so that the handler can format
				// them as percentages next to the detect-mode label.
				message.arg1 = min;
				message.arg2 = max;
				messageHandler.sendMessage(message);		
			}
			
			@Override
			public void onMicrophoneChanged(int p0, boolean enabled) {
				setItemSwitchOnUi(1303, enabled);			
			}
			
			@Override
			public void onLightModeChanged(int mode, int value, int pJ) {
				if (legacyMode) {
					// With legacyMode on, mode 2 is folded onto index 1 and the rest pass through:
					// pJ = 2 gives 1, and pJ = 0 gives 0.
					lightModeIndex = (pJ == 2) ? 1 : pJ;
				} else {
					lightModeIndex = pJ;
				}
				postOptionUpdate(1601, lightModeIndex);
			}
			
			@Override
			public void onInternalDoorBellChanged(int index, boolean enabled) {
				setItemSwitchOnUi(1506, enabled);
			}
			
			@Override
			public void onFrameRateChanged(int index) {
				frameRateIndex = findFrameRateIndex(index);
				postOptionUpdate(1100, frameRateIndex);					
			}
			
			@Override
			public void onFirmwareResult(int result) {
				postHandlerMessage(CMD_FIRMWARE_UPDATE_RESP, result, 0, null);					
			}

			@Override
			public void onDoorBellSoundChanged(int index) {
				postOptionUpdate(1505, index);	
			}

			@Override
			public void onDetectModeChanged(int index) {
				postOptionUpdate(1203, index);
				// After the label is updated, the extra message lets the handler add or remove the
				// motion mask item to match the new detect mode.
				messageHandler.sendEmptyMessage(CMD_DETECT_MODE_UPDATE_RESP);
			}
			
			@Override
			public void onDevicePasswordResult(int result, String password) {
				Message message = messageHandler.obtainMessage();
				message.what = CMD_SET_PASS_DEV_RESP;
				message.arg1 = result;
				messageHandler.sendMessage(message);
				// On success, the new password is stored on the camera object and in
				// DeviceDatabase. It is also set as the activity result under "newPassword" with
				// result code CMD_SET_PASS_DEV_RESP, which a later setResult call, such as the
				// back button's, replaces.
				if (result == 0) {
					camera.setViewerPassword(password);
					DeviceDatabase.updatePassword(context, password, camera.getStartTime());
					Intent intent = new Intent();
					intent.putExtra("newPassword", password);
					setResult(CMD_SET_PASS_DEV_RESP, intent);
				}
			}
			
			@Override
			public void onDeviceOptions(String[] options) {
				deviceOptions = options;				
			}
			
			@Override
			public void onDeviceLog(final String log) {
				Message message = messageHandler.obtainMessage();
				message.what = CMD_LOG_DEV_RESP;
				message.obj = log;
				messageHandler.sendMessage(message);	
			}
			
			@Override
			public void onDeviceInfoUpdated() {
				// New device info starts the storage, version and firmware-check updates in the
				// handler. The echo canceler switch is refreshed from local preferences at the
				// same time.
				postHandlerMessage(CMD_FIRMWARE_VERSION_RESP, 0, 0, null);	
				setItemSwitchOnUi(1013, AudioPrefs.isAudioAec(ActivitySettingAdvanced.this));			
			}
			
			@Override
			public void onExternalChimeChanged(int p0, int p1, int p2) {
				// The external chime labels are reloaded before the three positions are posted, so
				// the lookups use the device's current option set.
				externalChimeOptions = deviceSettings.getChimeConfig().getExternalChimeCodes();
				postOptionUpdate(1508, p0);
				postOptionUpdate(1509, p1);
				postOptionUpdate(1510, p2);
			}
			
			@Override
			public void onConfigSaved() {				
			}
			
			@Override
			public void onCommandAck(boolean success) {
				
			}
			
			@Override
			public void onCloudStatus(final boolean isExpired, final String expireDate) {
				// The cloud line shows the drive name, then either the expired text or the expiry
				// date on a second line.
				cloudStatus = optionLookup.cloudName(deviceSettings.getCloudInfo().getCloudSn());
				expireText = isExpired ? getResources().getString(R.string.txtCloudExpired) : expireDate;
				setItemTextOnUi(1004, cloudStatus + "\n" + getResources().getString(R.string.txtCloudExpire) + expireText);				
			}
			
			@Override
			public void onCheckFirmwareRespond(final int getImageStatus) {
				Log.d(TAG, "onCheckFirmwareRespond: " + getImageStatus);
				runOnUiThread(new Runnable() {
					public void run () {
						if (firmwareCheckDialog != null) {
							firmwareCheckDialog.dismiss();
						}
						// -1, 0 and 1 each show a message dialog, while 2 relabels item 1407 with
						// the server version. Any other status only closes the check dialog.
						switch (getImageStatus) {
							case -1: {
								showFirmwareMessage(getString(R.string.tips_internet_asses_error));
								break;
							}
							case 0: {
								showFirmwareMessage(getString(R.string.tips_firmware_already_updated));
								break;
							}
							case 1: {
								showFirmwareMessage(getString(R.string.tips_firmware_new_downloading));
								break;
							}
							case 2: {
								updateItemInfo(1407, getString(R.string.txt_do_firmware_upgrade), deviceSettings.getDeviceInfo().getServerVersion());
								break;
							}
						}
					}
				});
			}
			
			@Override
			public void onBusyChanged(int result, boolean busy) {
				// A busy device only gets a toast; when not busy, the result is kept in
				// busyResult.
				if (busy) {
					runOnUiThread(new Runnable() {
						public void run () {
							Toast.makeText(context, R.string.toast_systembusy, Toast.LENGTH_SHORT).show();
						}
					});
				} else {
					busyResult = result;
				}
			}
			
			@Override
			public void onAlarmEvent(byte motion, byte audio, byte pir, byte[] power) {				
			}
			
			@Override
			public void onAdminPasswordResult(int result) {
				Message message = messageHandler.obtainMessage();
				message.what = CMD_SET_PASS_ADMIN_RESP;
				message.arg1 = result;
				messageHandler.sendMessage(message);				
			}
			
			@Override
			public void onCameraSlotUpdated(CameraSlot cameraSlot) {					
			}
			
			@Override
			public void onCameraListUpdated(RemoteCameraList cameraList) {
			}

			@Override
			public void onRtspSettingsSet(StreamConfig config, boolean isSuccess) {
				Log.d("RTSP_DEMO", "onSetRtspSettings: " + "isSuccess=" + isSuccess);
				runOnUiThread(() -> {
					// On success, a non-cancelable reboot spinner runs for 10 s before the
					// activity returns RESULT_OK. On failure, the wait dialog opened by the Apply
					// button is closed and an error dialog is shown.
					if (isSuccess) {
						showWaitDialog(getString(R.string.sc_system_rebooting),
								getString(R.string.sc_system_rebooting_message));
						closeSession();
						messageHandler.postDelayed(() -> {
							dismissWaitDialog();
							setResult(RESULT_OK);
							finish();
						}, 10000);
					} else {
						dismissWaitDialog();
						showMessageDialog(getString(R.string.title_dlg_error),
								getString(R.string.txt_rtsp_apply_error));
					}
				});
			}

			@Override
			public void onRtspStatus(StreamConfig config) {
				// Null fields mean that part of the RTSP status is unknown, so each one updates
				// its item only when present. A negative port is skipped, and only the first
				// preset's value becomes the URL line. The Apply button is enabled here only when
				// the config is active, and this callback never disables it.
				if (config != null) {
					if (config.getEnabled() != null) {
						setItemTextOnUi(2101, "");
						setItemSwitchOnUi(2101, config.getEnabled());
					}
					if (config.getTransport() != null) {
						setItemTextOnUi(2102, "");
					}
					if (config.getPort() >= 0) {
						setItemTextOnUi(2103, "" + config.getPort());
					}
					if (config.getPresets() != null && !config.getPresets().isEmpty()) {
						setItemTextOnUi(2104, config.getPresets().get(0).getValue());
					}
					if (config.getSecure() != null) {
						// The authentication label comes from the rtsp_authentication array: index
						// 1 for secure and 0 otherwise. buildRtspGroup must have loaded that array
						// first.
						String txt_auth = config.getSecure() ? rtspAuthOptions[1] : rtspAuthOptions[0];
						setItemTextOnUi(2105, txt_auth);
					}
					if (config.isActive()) {
						setItemButtonEnabledOnUi(2106, true);
					}
				}
			}
		};
	}

	private int findFrameRateIndex(int code) {
		return findIndexByValue(code, frameRateOptions);
	}
	
	private int findRecCycleIndex(int code) {
		return findIndexByValue(code, recCycleOptions);
	}

	/**
	 * Returns the first label that starts with the decimal form of the code. When there is no
	 * match, or no labels, the first position (0) is used.
	 */
	private int findPowerSavingIndex(int code) {
		if (powerSavingOptions == null) return 0;
		int i = 0;
		while (true) {
			if (i >= powerSavingOptions.length) {
				return 0;
			}
			if (powerSavingOptions[i].startsWith(String.valueOf(code))) {
				return i;
			}
			i++;
		}
	}

	/**
	 * Uses the same prefix match as findPowerSavingIndex, applied to the siren duration labels.
	 */
	final int findSirenDurationIndex(int code) {
		if (sirenDurationOptions == null) return 0;
		int i = 0;
		while (true) {
			if (i >= sirenDurationOptions.length) {
				return 0;
			}
			if (sirenDurationOptions[i].startsWith(String.valueOf(code))) {
				return i;
			}
			i++;
		}
	}

	final int getOptionCode(int index) {
		return capabilities.getOptionCodes()[index];
	}

	/**
	 * Maps option positions to levels: 0 gives 1, 1 gives 2, and every other position gives 5.
	 */
	final int indexToLevel(int index) {
		if (index == 0) {
			return 1;
		}
		if (index == 1) {
			return 2;
		}
		return 5;
	}

	/**
	 * The adapter gets the shared toggleListener for switch rows, and child clicks go to
	 * childClickListener. Dividers are removed from the list.
	 */
	private void setupMenuList() {
		menuList = (ExpandableListView) findViewById(R.id.expandableListView);
		menuAdapter = new GroupListAdapter(this, menuList, menuGroups, toggleListener);
		menuList.setDivider(null);
		menuList.setDividerHeight(0);
		menuList.setAdapter(menuAdapter);
		menuList.setOnChildClickListener(childClickListener);
	}

	/**
	 * The static ActivityMain.sLiveMode picks one of two menu layouts; the order of additions is
	 * the order shown on screen. Several builders also load the option arrays that
	 * updateOptionText reads, so a value can show as text only if its builder ran.
	 */
	private void buildMenuGroups() {
		menuGroups = new ArrayList<SettingGroup>();
		if (ActivityMain.sLiveMode) {
			menuGroups.add(buildBasicGroupForNewDevice());
			menuGroups.add(buildVideoGroupNew());
			if (isNewDevice) {
				menuGroups.add(buildPowerGroup());
				menuGroups.add(buildDeviceSoundGroup());
				menuGroups.add(buildDiSetupGroup());
			}
			if (capabilities.hasRtsp()) {
				menuGroups.add(buildRtspGroup());
			}
			menuGroups.add(buildSdFormatGroupNew());
			menuGroups.add(buildFirmwareGroup());
		} else {
			menuGroups.add(buildBasicSettingsGroup());
			menuGroups.add(buildVideoGroup());
			menuGroups.add(buildEventGroup());
			if (capabilities.hasMelody()) {
				menuGroups.add(buildMelodyGroup());
			}
			if (capabilities.hasExtensionRelay()) {
				menuGroups.add(buildExtensionRelayGroup());
			}
			if (capabilities.hasLightSetting()) {
				menuGroups.add(buildLightGroup());
			}
			menuGroups.add(buildSdFormatGroup());
			menuGroups.add(buildDeviceSettingsGroup());
		}
	}
	
	/**
	 * Builds RTSP items with tags 2101 to 2105 plus the Apply button 2106. They start with
	 * placeholder text that onRtspStatus fills in, and the button starts disabled until the status
	 * reports an active config.
	 */
	private SettingGroup buildRtspGroup() {
		SettingGroup rtspSettingGroup = new SettingGroup(getString(R.string.title_rtsp_settings));
		// RTSP Enabled
		SettingItem item = createItem(rtspSettingGroup, loadIcon(R.drawable.icon_setting_rtsp_rtsp_enabled),
				2101, getString(R.string.title_rtsp_enabled), emptySummary, false);
		// The enable row carries a switch, so its arrow is hidden.
		item.arrowVisible = false;
		rtspSettingGroup.items.add(item);
		// Network Setting
		rtspSettingGroup.items.add(createItem(rtspSettingGroup, loadIcon(R.drawable.icon_setting_rtsp_network_setting),
				2102, getString(R.string.title_rtsp_network_setting), emptySummary, false));
		// RTSP Port
		rtspSettingGroup.items.add(createItem(rtspSettingGroup, loadIcon(R.drawable.icon_setting_rtsp_port),
				2103, getString(R.string.title_rtsp_port), emptySummary, false));
		// RTSP URL
		rtspSettingGroup.items.add(createItem(rtspSettingGroup, loadIcon(R.drawable.icon_setting_rtsp_url),
				2104, this.getString(R.string.title_rtsp_url), emptySummary, false));
		// RTSP Authentication
		rtspAuthOptions = getResources().getStringArray(R.array.rtsp_authentication);
		rtspAuthTipOptions = getResources().getStringArray(R.array.rtsp_authentication_tip);
		rtspSettingGroup.items.add(createItem(rtspSettingGroup, loadIcon(R.drawable.icon_setting_rtsp_authentication),
				2105, getString(R.string.title_rtsp_authentication), emptySummary, false));
		// Apply
		item = new SettingItem();
		item.type = 2;
		item.checkTag = 2106;
		item.buttonEnabled = false;
		item.buttonText = getString(R.string.btn_apply);
		// The confirmation text summarises the pending config. TCP transport is shown with the
		// DHCP label, and any other transport is shown by its host. The port and authentication
		// label come from the same StreamConfig.
		item.buttonClickListener = v -> {
			StreamConfig config = deviceSettings.getStreamConfig();
			String txt_enabled = getString(config.getEnabled() ? R.string.txt_enabled : R.string.txt_disabled);
			String txt_network = config.getTransport().isTcp() ? getString(R.string.txt_rtsp_network_setting_dhcp)
					: config.getTransport().getHost();
			String txt_port = "" + config.getPort();
			String txt_auth = config.getSecure() ? rtspAuthOptions[1] : rtspAuthOptions[0];
			String txt_confirmation = getString(R.string.tip_confirmation) + "\n\n"
					+ getString(R.string.tip_confirmation_rtsp, txt_enabled, txt_network, txt_port, txt_auth);
			BaseDialogFragment dialog = new MessageDialog(getString(R.string.title_confirmation), txt_confirmation);
			dialog.setNegativeButton(getString(R.string.btn_cancel), (v1, data) -> v1.dismiss());
			dialog.setPositiveButton(getString(R.string.btn_ok), (v1, data) -> {
				v1.dismiss();
				// A positive return from applyRtspSettings means the request went out. The wait
				// dialog shown here stays up until onRtspSettingsSet dismisses it or replaces it
				// with the reboot spinner.
				if (deviceSettings.applyRtspSettings() > 0) {
					showWaitDialog("", getString(R.string.tips_waiting));
				} else {
					showMessageDialog(getString(R.string.title_dlg_error),
							getString(R.string.txt_rtsp_apply_error));
				}
			});
			dialog.show(getSupportFragmentManager(), "");
		};
		rtspSettingGroup.items.add(item);
		return rtspSettingGroup;
	}
	
	/**
	 * Adds motion detection (1204) when the camera has motion-detection names. Otherwise it adds
	 * detect mode (1203) if those names exist, and otherwise leaves the group empty. The group is
	 * returned and added even when empty, because setMotionMaskVisible later finds it by title to
	 * insert item 1205.
	 */
	private SettingGroup buildEventGroup() {
		SettingGroup eventGroup = new SettingGroup(getString(R.string.txtEventSetting));
		this.motionDetectionOptions = this.optionLookup.motionDetectionNames(this.capabilities.getMotionDetectCode());
		this.detectModeOptions = this.optionLookup.detectModeNames(this.capabilities.getDetectModeCode());
		if (this.motionDetectionOptions != null) {
			eventGroup.items.add(createItem(eventGroup, loadIcon(R.drawable.i18motion_detection), 
					1204, getString(R.string.txtMotionDetectionSetting), emptySummary, false));
		} else if (this.detectModeOptions == null) {
			return eventGroup;
		} else {
			eventGroup.items.add(createItem(eventGroup, loadIcon(R.drawable.i6detect_mode), 
					1203, getString(R.string.txtDetectModeSetting), emptySummary, false));
		}
		
		return eventGroup;
	}
	
	private SettingGroup buildDiSetupGroup() {
		SettingGroup diGroup = new SettingGroup(getString(R.string.txtDiSetup));
		diGroup.items.add(createItem(diGroup, loadIcon(R.drawable.img_disetting_01), 
				1900, getString(R.string.sc_setting_di_setup), "", false));
		return diGroup;
	}
	
	/**
	 * New devices get the frame-rate, full-name quality and record-cycle items, while others get
	 * the microphone switch and short quality names. Each option item is added only when its label
	 * array is non-empty.
	 */
	private SettingGroup buildVideoGroupNew() {
		SettingGroup videoGroup = new SettingGroup(getString(R.string.txtVideoSetting));
		if (!isNewDevice) {
			videoGroup.items.add(createItem(videoGroup, loadIcon(R.drawable.btn_selor_microphone), 
					1303, getString(R.string.txtMicrophone), "",  true));
		}
		this.frameRateOptions = this.optionLookup.frameRateNames(this.capabilities.getVideoFrameRateCode());
		if (isNewDevice && this.frameRateOptions != null && this.frameRateOptions.length > 0) {
			videoGroup.items.add(createItem(videoGroup, loadIcon(R.drawable.icon_videoframrate_01), 1100,
					getString(R.string.txtVideoFrameRate), emptySummary, false));
		}
		if (isNewDevice) {
			this.resolutionOptions = this.optionLookup.qualityNames(this.capabilities.getVideoQualityCode());
		} else {
			this.resolutionOptions = this.optionLookup.shortQualityNames(this.capabilities.getVideoQualityCode());
		}
		if (resolutionOptions != null && resolutionOptions.length > 0) {
			videoGroup.items.add(createItem(videoGroup, loadIcon(R.drawable.icon_videoresolution_01), 1101,
				getString(R.string.txtVideoQuality), emptySummary, false));
		}
		this.brightnessOptions = this.optionLookup.brightnessPrefixNames(this.capabilities.getBrightnessCode());
		if (brightnessOptions != null && brightnessOptions.length > 0) {
			videoGroup.items.add(createItem(videoGroup, loadIcon(R.drawable.icon_videobrightness_01), 1103,
				getString(R.string.txtVideoBrightness), emptySummary, false));
		}
		if (isNewDevice) {
			recCycleOptions = getResources().getStringArray(R.array.sc_reccycle);
			videoGroup.items.add(createItem(videoGroup, loadIcon(R.drawable.icon_recordcycletime_01), 1106,
				getString(R.string.txtVideoRecCycleTime), emptySummary, false));
		}
		return videoGroup;
	}
	
	/**
	 * Loads all four label arrays first, then adds an item for each non-empty array, plus the
	 * private mask item when supported.
	 */
	private SettingGroup buildVideoGroup() {
		this.resolutionOptions = this.optionLookup.shortQualityNames(this.capabilities.getVideoQualityCode());
		this.environmentOptions = this.optionLookup.environmentNames(this.capabilities.getEnvironmentCode());
		this.brightnessOptions = this.optionLookup.brightnessPrefixNames(this.capabilities.getBrightnessCode());
		this.flipOptions = this.optionLookup.screenModeNames(this.capabilities.getFlipCode());
		SettingGroup videoGroup = new SettingGroup(getString(R.string.txtVideoSetting));
		if (resolutionOptions != null && resolutionOptions.length > 0) {
			videoGroup.items.add(createItem(videoGroup, loadIcon(R.drawable.i14record_mode), 1101, 
					getString(R.string.txtVideoQuality), emptySummary, false));
		}
		if (environmentOptions != null && environmentOptions.length > 0) {
			videoGroup.items.add(createItem(videoGroup, loadIcon(R.drawable.ienvironment), 1102, 
					getString(R.string.txtEnvironment), emptySummary, false));
		}
		if (brightnessOptions != null && brightnessOptions.length > 0) {
			videoGroup.items.add(createItem(videoGroup, loadIcon(R.drawable.i_lowlight), 1103, 
					getString(R.string.txtVideoBrightness), emptySummary, false));
		}
		if (flipOptions != null && flipOptions.length > 0) {
			videoGroup.items.add(createItem(videoGroup, loadIcon(R.drawable.i_screen), 1104,
					getString(R.string.txtVideoFlip), emptySummary, false));
		}
		if (capabilities.hasPrivateMask()) {
			videoGroup.items.add(createItem(videoGroup, loadIcon(R.drawable.i6detect_mode),
					1105, getString(R.string.txtPrivateMask), "", false));
		}
		return videoGroup;
	}

	/**
	 * Option labels are expected to start with a numeric code followed by a space. The first token
	 * is sent as a byte, so a label "30 min" would send 30. A label with no space is ignored, and
	 * a non-numeric first token throws NumberFormatException.
	 */
	final void applyPowerSaving(int index) {
		if (index >= this.powerSavingOptions.length) {
			return;
		}
		String code = this.powerSavingOptions[index];
		String[] split = code.split(" ");
		if (split.length > 1) {
			deviceSettings.setPowerSavingMode(Byte.valueOf(split[0]));
		}
	}
	
	private SettingGroup buildPowerGroup() {
		SettingGroup powerGroup = new SettingGroup(getString(R.string.txtPowerManagement));
		powerGroup.items.add(createItem(powerGroup, loadIcon(R.drawable.icon_batterysavingmode_01), 
				1701, getString(R.string.txtBatterySavingMode), "", true));
		// The power-saving labels come from sirenDuringLabelList; applyPowerSaving and
		// findPowerSavingIndex both rely on their leading numeric code.
		powerSavingOptions = optionLookup.sirenDuringLabelList(capabilities.getPowerSavingCode());
		powerGroup.items.add(createItem(powerGroup, loadIcon(R.drawable.icon_powersavingtime_01), 
				1702, getString(R.string.txtPowerSavingMode), emptySummary, false));			
		return powerGroup;
	}
	
	/**
	 * Basic items for the live-mode layout. New devices get time setup (1006), cloud storage and
	 * the echo canceler switch, while other devices get time zone (1007) and Wi-Fi (1008). The
	 * environment item (1102) appears here in this layout instead of in the video group.
	 */
	private SettingGroup buildBasicGroupForNewDevice() {
		SettingGroup basicGroup = new SettingGroup(getString(R.string.txtBasicSettings));
		basicGroup.items.add(createItem(basicGroup, loadIcon(R.drawable.icon_edit_adminpassword_01), 1001,
				getString(R.string.txtEditAdminPasswd), "", false));
		basicGroup.items.add(createItem(basicGroup, loadIcon(R.drawable.icon_edit_adminpassword_01), 1002,
				getString(R.string.txtDevPasswd), "", false));
		if (isNewDevice) {
			basicGroup.items.add(
					createItem(basicGroup, loadIcon(R.drawable.icon_timesetup_01), 1006, getString(R.string.txtTime), "", false));
		}
		if (!isNewDevice) {
			basicGroup.items.add(createItem(basicGroup, loadIcon(R.drawable.icon_timezone_01), 1007, getString(R.string.txtTimeZone), emptySummary, false));
		}
		if (capabilities.hasTimeStamp()) {
			basicGroup.items.add(createItem(basicGroup, loadIcon(R.drawable.icon_timestamp_01), 1009, getString(R.string.txtTimeStamp), "", false));
		}
		// The scan list is static, so clearing it drops networks left over from an earlier screen
		// until onWifiScanResult refills it.
		wifiNetworks.clear();
		if (!isNewDevice) {
			basicGroup.items.add(
					createItem(basicGroup, loadIcon(R.drawable.icon_wifisetting_01), 1008, getString(R.string.txtWiFiSetting),
							isNewDevice ? "" : emptySummary, false));
		}
		if (capabilities.hasCloudStorage() && isNewDevice) {
			basicGroup.items.add(createItem(basicGroup, loadIcon(R.drawable.icon_cloudsetting_01), 1004, getString(R.string.txtCloudStorage), "", false));
		}
		if (isNewDevice) {
			// Acoustic Echo Canceler
			basicGroup.items.add(createItem(basicGroup, loadIcon(R.drawable.icon_acousticechocanceler_01), 1013, getString(R.string.txtEchoCanceler), "", true));
		}
		this.environmentOptions = this.optionLookup.environmentNames(this.capabilities.getEnvironmentCode());
		if (this.environmentOptions != null && this.environmentOptions.length > 0) {
			basicGroup.items.add(createItem(basicGroup, loadIcon(R.drawable.icon_videoresolution_01), 1102, getString(R.string.txtEnvironment), emptySummary, false));
		}
		return basicGroup;
	}
	
	/**
	 * The format item (1301) is added only for devices that are not new; the overwrite switch
	 * (1302) is added for every device.
	 */
	private SettingGroup buildSdFormatGroupNew() {
		SettingGroup sdFormatGroup = new SettingGroup(getString(R.string.txtSDCardFormat));
		if (!isNewDevice) {
			sdFormatGroup.items.add(createItem(sdFormatGroup, loadIcon(R.drawable.icon_sd_format_01), 1301, getString(R.string.btnFormatSDCard), emptySummary, false));
		}
		sdFormatGroup.items.add(createItem(sdFormatGroup, loadIcon(R.drawable.icon_sd_overwrite_01), 1302, getString(R.string.txtOverwriteSDCard), "", true));
		return sdFormatGroup;
	}


	/**
	 * Basic items for the non-live layout. The siren volume and duration items appear only when
	 * their label arrays can be built, and sensor setup and cloud storage depend on camera
	 * capabilities.
	 */
	private SettingGroup buildBasicSettingsGroup() {
		SettingGroup basicGroup = new SettingGroup(getString(R.string.txtBasicSettings));
		basicGroup.items.add(createItem(basicGroup, loadIcon(R.drawable.i1admin_password), 1001, getString(R.string.txtAdminPasswd), "", false));
		basicGroup.items.add(createItem(basicGroup, loadIcon(R.drawable.i3devic_securitycode), 1002, getString(R.string.txtDevPasswd), "", false));
		if (capabilities.hasSensorSetup()) {
			basicGroup.items.add(createItem(basicGroup, loadIcon(R.drawable.i11device_sensorsetup), 1003, getString(R.string.txtSensorSetup), "", false));
		}
		this.sirenVolumeOptions = optionLookup.intToStrings(capabilities.getSirenVolumeCode());
		if (sirenVolumeOptions != null) {
			basicGroup.items.add(createItem(basicGroup, loadIcon(R.drawable.i20adjust_volume), 1503, getString(R.string.txtSirenVolome), "", false));
		}
		this.sirenDurationOptions = optionLookup.sirenDuringLabels(capabilities.getSirenDuringCode());
		if (sirenDurationOptions != null) {
			basicGroup.items.add(createItem(basicGroup, loadIcon(R.drawable.i19change_type), 1504, getString(R.string.txtSirenDuring), "", false));
		}
		if (capabilities.hasCloudStorage()) {
			basicGroup.items.add(createItem(basicGroup, loadIcon(R.drawable.i11cloud), 1004, getString(R.string.txtCloudStorage), emptySummary, false));
		}
		basicGroup.items.add(createItem(basicGroup, loadIcon(R.drawable.i2time_zone), 1007, getString(R.string.txtTimeZone), emptySummary, false));
		wifiNetworks.clear();
		basicGroup.items.add(createItem(basicGroup, loadIcon(R.drawable.i5wifi), 1008, getString(R.string.txtWiFiSetting), isNewDevice ? "" : emptySummary, false));
		if (capabilities.hasTimeStamp()) {
			basicGroup.items.add(createItem(basicGroup, loadIcon(R.drawable.icon_timestamp_advanced), 1009, getString(R.string.txtTimeStamp), "", false));
		}
		basicGroup.items.add(createItem(basicGroup, loadIcon(R.drawable.i7email), 1010, getString(R.string.txtEmailSetting), "", false));
		return basicGroup;
	}
	
	/**
	 * Reads the relay option codes straight from deviceSettings.getChimeConfig(), so
	 * initDeviceSettings must already have run. Each relay item appears only when the capability
	 * flag is set.
	 */
	private SettingGroup buildExtensionRelayGroup() {
		SettingGroup relayGroup = new SettingGroup(getString(R.string.txtExtensionRelaySetting));
		
		if (capabilities.hasInternalDoorBell()) {
			externalChimeOptions = deviceSettings.getChimeConfig().getExternalChimeCodes();
			relayGroup.items.add(createItem(relayGroup, loadIcon(R.drawable.i20adjust_volume), 1506, getString(R.string.txtInternalDoorBellSwitch), "", true));
			relayGroup.items.add(createItem(relayGroup, loadIcon(R.drawable.i19change_type), 1508, getString(R.string.txtExternalDoorChimeDuring), "", false));
		}
				
		if (capabilities.hasUnlock1()) {
			unlock1Options = deviceSettings.getChimeConfig().getUnlock1Codes();
			relayGroup.items.add(createItem(relayGroup, loadIcon(R.drawable.app_door1_unlock), 1509, getString(R.string.txtUnlock1During), "", false));
		}

		if (capabilities.hasUnlock2()) {
			unlock2Options = deviceSettings.getChimeConfig().getUnlock2Codes();
			relayGroup.items.add(createItem(relayGroup, loadIcon(R.drawable.app_door2_unlock), 1510, getString(R.string.txtUnlock2During), "", false));
		}
		return relayGroup;
	}
	
	private SettingGroup buildSdFormatGroup() {
		SettingGroup sdFormatGroup = new SettingGroup(getString(R.string.txtSDCardFormat));
		sdFormatGroup.items.add(createItem(sdFormatGroup, loadIcon(R.drawable.i8sdcard_format), 1301, getString(R.string.btnFormatSDCard), emptySummary, false));
		sdFormatGroup.items.add(createItem(sdFormatGroup, loadIcon(R.drawable.i8sdcard_over), 1302, getString(R.string.txtOverwriteSDCard), "", true));
		return sdFormatGroup;
	}
	
	private SettingGroup buildFirmwareGroup() {
		SettingGroup firmwareGroup = new SettingGroup(getString(R.string.txtDeviceSetting));
		firmwareGroup.items.add(createItem(firmwareGroup, loadIcon(R.drawable.icon_firmwareupdate_01),
										   1407,getString(R.string.txt_check_new_firmware),"",false));
		if (!isNewDevice) {
			firmwareGroup.items.add(createItem(firmwareGroup, loadIcon(R.drawable.icon_log), 1406, getString(R.string.txtDeviceLog), "", false));
		}

		// The open-source licenses item appears only when the camera's device name is listed in
		// the cfg_support_open_source_licenses_device_list resource array.
		if (DeviceSettings.isLicenseListed(getResources().getStringArray(R.array.cfg_support_open_source_licenses_device_list), camera.getDeviceName2())) {
			firmwareGroup.items.add(createItem(firmwareGroup, loadIcon(R.drawable.icon_about_01), 1408, getString(R.string.optOpenSourceLicenses), "", false));
		}
		firmwareGroup.items.add(createItem(firmwareGroup, loadIcon(R.drawable.icon_deviceinformation_01), 1402, 
				getString(R.string.txtDeviceInfo), emptySummary, false));
		return firmwareGroup;
	}
	
	private SettingGroup buildDeviceSettingsGroup() {
		SettingGroup firmwareGroup = new SettingGroup(getString(R.string.txtDeviceSetting));
		firmwareGroup.items.add(createItem(firmwareGroup, loadIcon(R.drawable.i9profile_setting), 1401,
				getString(R.string.txtProfile), "", false));	
		firmwareGroup.items.add(createItem(firmwareGroup, loadIcon(R.drawable.i10device_information), 1402, 
				getString(R.string.txtDeviceInfo), emptySummary, false));
		return firmwareGroup;
	}
	
	private SettingGroup buildMelodyGroup() {
		SettingGroup melodyGroup = new SettingGroup(getString(R.string.txtMelodySetting));
		melodyGroup.items.add(createItem(melodyGroup, loadIcon(R.drawable.i19change_type), 1501, 
				getString(R.string.btnMelodyNextTrack), "", false));	
		melodyGroup.items.add(createItem(melodyGroup, loadIcon(R.drawable.i20adjust_volume), 1502, 
				getString(R.string.btnMelodyNextVolume), "", false));
		this.doorChimeOptions = optionLookup.sirenVolumeNames(capabilities.getDoorChimeCode());
		// The door chime item is added when either the capability flag is set or chime labels
		// exist.
		if (capabilities.hasDoorChimeMelody() || doorChimeOptions != null) {
			melodyGroup.items.add(createItem(melodyGroup, loadIcon(R.drawable.i19change_type), 1511, 
					getString(R.string.txtDoorChimeMelody), "", false));
		}
		return melodyGroup;
	}
	
	private SettingGroup buildDeviceSoundGroup() {
		SettingGroup soundGroup = new SettingGroup(getString(R.string.txtDeviceSound));
		this.doorBellOptions = getResources().getStringArray(R.array.sc_volume);
		soundGroup.items.add(createItem(soundGroup, loadIcon(R.drawable.icon_volume_01),		
				1505, getString(R.string.txtDoorBellSound), "", false));
		return soundGroup;
	}
	
	private SettingGroup buildLightGroup() {
		this.lightModeOptions = optionLookup.lightAutoNames(capabilities.getLightModeCode());
		SettingGroup lightGroup = new SettingGroup(getString(R.string.txtLightSetting));
		lightGroup.items.add(createItem(lightGroup, loadIcon(R.drawable.btn_lighting_auto_mode), 1601, 
				getString(R.string.txtLightCtrlAuto), emptySummary, false));
		return lightGroup;
	}
	
	/**
	 * Builds a menu row. A requested switch makes checkVisibility VISIBLE, and otherwise the
	 * switch is GONE until setItemActive shows it.
	 */
	private SettingItem createItem(SettingGroup group, Drawable icon, int checkTag, String title, String description, boolean shouldShowSwitch) {
		SettingItem item = new SettingItem();
		item.icon = icon;
		item.checkTag = checkTag;
		item.text = title;
		item.description = description;
		item.checkVisibility = shouldShowSwitch ? View.VISIBLE : View.GONE;
		return item;
	}

	private Drawable loadIcon(int resId) {
		return ContextCompat.getDrawable(context, resId);
	}

	/**
	 * Drops negative positions before posting, then resolves the label on the UI thread.
	 */
	final void postOptionUpdate(int itemTag, int optionIndex) {
		if (optionIndex < 0) {
			return;
		}
		runOnUiThread( () -> updateOptionText(itemTag, optionIndex) );
	}

	/**
	 * Maps the item tag to its label array and shows the label at that position. Unknown tags,
	 * missing arrays and positions past the end are ignored. For example, tag 1101 with position 2
	 * and only two quality labels leaves the text unchanged.
	 */
	private void updateOptionText(int itemTag, int optionIndex) {
		if (optionIndex < 0) {
			return;
		}
		String[] options = null;
		switch (itemTag) {
		case 1100:
			options = frameRateOptions;
			break;
		case 1101:
			options = resolutionOptions;
			break;
		case 1102:
			options = environmentOptions;
			break;
		case 1103:
			options = brightnessOptions;
			break;
		case 1104:
			options = flipOptions;
			break;
		case 1204:
			options = motionDetectionOptions;
			break;
		case 1203:
			options = detectModeOptions;
			break;
		case 1503:
			options = sirenVolumeOptions;
			break;
		case 1504:
			options = sirenDurationOptions;
			break;
		case 1601:
			options = lightModeOptions;
			break;
		case 1505:
			options = doorBellOptions;
			break;
		case 1508:
			options = externalChimeOptions;
			break;
		case 1509:
			options = unlock1Options;
			break;
		case 1510:
			options = unlock2Options;
			break;
		case 1511:
			options = doorChimeOptions;
			break;
		case 1702:
			options = powerSavingOptions;
			break;
		case 1106:
			options = recCycleOptions;
			break;
		}
		if (options == null || options.length <= optionIndex) {
			return;
		}
		updateItemText(itemTag, options[optionIndex]);
	}

	/**
	 * Ignores unknown tags, null text and an unbuilt adapter. Otherwise it changes the description
	 * in place and refreshes the list.
	 */
	final void updateItemText(int itemTag, String text) {
		SettingItem item = findMenuItem(itemTag);
		if (item == null || text == null || menuAdapter == null) {
			return;
		}
		item.description = text;
		refreshMenu();
	}

	final void setItemTextOnUi(int itemTag, String text) {
		runOnUiThread( () -> updateItemText(itemTag, text) );
	}

	private void setItemButtonEnabledOnUi(int itemTag, boolean enabled) {
		runOnUiThread( () -> setItemButtonEnabled(itemTag, enabled) );
	}

	private void setItemSwitchOnUi(int itemTag, boolean isOn) {
		runOnUiThread( () -> setItemSwitch(itemTag, isOn) );
	}

	private void setItemActiveOnUi(int itemTag, boolean isOn, boolean updateView) {
		runOnUiThread( () -> setItemActive(itemTag, isOn, updateView) );
	}

	private void setItemButtonEnabled(int itemTag, boolean enabled) {
		SettingItem item = findMenuItem(itemTag);
		if (item != null) {
			item.buttonEnabled = enabled;
			refreshMenu();
		}
	}

	private void setItemSwitch(int itemTag, boolean isOn) {
		setItemActive(itemTag, isOn, true);
	}

	/**
	 * Showing a value forces the switch visible and hides the arrow, even on a row built without a
	 * switch. With updateView false, the model changes but the list is not redrawn.
	 */
	private void setItemActive(int itemTag, boolean isOn, boolean updateView) {
		SettingItem item = findMenuItem(itemTag);
		if (item == null || menuAdapter == null) {
			return;
		}
		item.checkVisibility = View.VISIBLE;
		item.checked = isOn;
		item.arrowVisible = false;
		if (updateView) {
			refreshMenu();
		}
	}

	/**
	 * Linear search across all groups that returns the first item with the tag. Negative tags and
	 * tags that are not on screen return null, which makes every updater a no-op.
	 */
	private SettingItem findMenuItem(int itemTag) {
		if (itemTag < 0) {
			return null;
		}
		for (SettingGroup group : menuGroups) {
			for (SettingItem item : group.items) {
				if (item.checkTag == itemTag) {
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * Codes of 0 or less are dropped. Arguments of 0 or less are not copied, so they arrive as the
	 * Message default of 0; for example, a result of -1 reaches the handler as arg1 = 0.
	 */
	private void postHandlerMessage(int what, int result, int arg2, Object obj) {
		if (what <= 0) {
			return;
		}
		Message message = messageHandler.obtainMessage();
		message.what = what;
		if (result > 0) {
			message.arg1 = result;
		}
		if (arg2 > 0) {
			message.arg2 = arg2;
		}
		if (obj != null) {
			message.obj = obj;
		}
		messageHandler.sendMessage(message);		
	}

	private void updateItemInfo(int itemTag, String option, String description) {
		SettingItem item = findMenuItem(itemTag);
		if (item != null) {
			if (option != null) {
				item.text = option;
			}
			if (description != null) {
				item.description = description;
			}
			refreshMenu();
		}
	}

	/**
	 * Posts notifyDataSetChanged to the UI thread, so it can be called from any thread once the
	 * adapter exists.
	 */
	private void refreshMenu() {
		if (menuAdapter == null) return;
		runOnUiThread(new Runnable() {
			public void run() {
				menuAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * These message codes equal the item tags they update. CMD_SET_PASS_ADMIN_RESP and
	 * CMD_SET_PASS_DEV_RESP also double as the "passwordType" values that onActivityResult checks.
	 */
	private static final int CMD_SET_PASS_ADMIN_RESP = 1001;
	private static final int CMD_SET_PASS_DEV_RESP = 1002;
	private static final int CMD_SET_WIFI_RESP = 1008;
	private static final int CMD_SD_FORMAT_RESP = 1301;
	private static final int CMD_DETECT_PROGRESS_RESP = 1202;
	private static final int CMD_DETECT_MODE_UPDATE_RESP = 1203;
	private static final int CMD_LOG_DEV_RESP = 1406;
	private static final int CMD_FIRMWARE_VERSION_RESP = 1402;
	private static final int CMD_FIRMWARE_UPLOAD_PROGRESS = 1405;
	private static final int CMD_FIRMWARE_UPDATE_RESP = 1404;

	/**
	 * Created without an explicit Looper during activity construction, so it runs on the main
	 * thread. Dialogs and toasts for device results are made here.
	 */
	private Handler messageHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			int result, arg1;
			switch (msg.what) {
			case CMD_SET_PASS_ADMIN_RESP: {
				arg1 = msg.arg1;
				// Password results: 0 is success, 1 is a wrong current password, and any other
				// value is a generic failure. The device password case below uses the same
				// mapping.
				if (arg1 == 0) {
					result = R.string.toast_change_admin_passwd_success;
				} else {
					if (arg1 == 1) {
						result = R.string.toast_wrong_admin_passwd;
					} else {
						result = R.string.tips_fail_set_admin_password;
					}
				}
				Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
				break;
			}
			case CMD_SET_PASS_DEV_RESP: {
				arg1 = msg.arg1;
				if (arg1 == 0) {
					result = R.string.toast_change_security_passwd_success;
				} else {
					if (arg1 == 1) {
						result = R.string.toast_wrong_security_passwd;
					} else {
						result = R.string.tips_fail_set_password;
					}
				}
				Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
				break;
			}
			case CMD_SET_WIFI_RESP: {
				Log.d(TAG, "set wifi resp, result=" + msg.arg1);
				// A result of 0 picks the general Wi-Fi warning and any other value picks the
				// alternate one. Both are shown in a non-cancelable 10-second
				// CountdownResultDialog.
				result = msg.arg1 == 0 ? R.string.tips_Wifi_SettingWarn : R.string.tips_Wifi_SettingWarn_ForGI9S;
				AlertDialog dialog = new CountdownResultDialog(ActivitySettingAdvanced.this, context, 10, result);
				dialog.setCancelable(false);
				dialog.show();
				break;
			}
			case CMD_SD_FORMAT_RESP: {
				// The format progress dialog is closed before the result is shown.
				if (formatDialog != null && formatDialog.isShowing()) {
					formatDialog.dismiss();
				}
				int resultCode = msg.arg1;
				// Format results 0 to 4 and -1 each map to a toast. Result 5 instead returns
				// result code 11 with a 90-second "countdown" extra and finishes. Any other code
				// only closes the progress dialog.
				if (resultCode == 0) {
					result = R.string.tips_format_succ;
				} else if (resultCode == -1) {
					result = R.string.tips_format_no_support;
				} else if (resultCode == 1) {
					result = R.string.tips_format_no_sdcard;
				} else if (resultCode == 2) {
					result = R.string.tips_format_read_only;
				} else if (resultCode == 3) {
					result = R.string.tips_format_hardware_err;
				} else if (resultCode == 4) {
					result = R.string.tips_format_fail;
				} else {
					if (resultCode == 5) {
						DialogUtils.showToast(context, getText(R.string.tips_Wifi_reconnect));
						Intent intent = new Intent();
						intent.putExtra("countdown", 90);
						setResult(11, intent);
						finish();
					}
					break;
				}
				DialogUtils.showToast(context, getText(result));
				break;
			}
			case CMD_DETECT_PROGRESS_RESP: {
				if (detectModeOptions == null) {
					break;
				}
				// Shows the current detect-mode label with both thresholds, for example the mode
				// name, then "Day:40%, Night:60% " on the next line. The mode value must be a
				// valid position in detectModeOptions.
				updateItemText(1203, detectModeOptions[deviceSettings.getDetectMode()] + "\n"
						+ getString(R.string.motion_detection_day) + ":" + msg.arg1 + "%, "
						+ getString(R.string.motion_detection_night) + ":" + msg.arg2 + "% ");
				break;
			}
			case CMD_DETECT_MODE_UPDATE_RESP: {
				setMotionMaskVisible(capabilities.supportsDetect() && deviceSettings.isDetectEnabled());
				break;
			}
			case CMD_FIRMWARE_VERSION_RESP: {
				// New devices take storage sizes from StorageInfo in MB and ask OtaManager for a
				// newer version. A result of 3 relabels item 1407 and offers the download straight
				// away.
				if (isNewDevice) {
					StorageInfo info = deviceSettings.getStorageInfo();
					updateItemText(1301,
							getString(R.string.txtStorageTotalSize) + info.getTotalSpace() + " MB" + "\n" +
							getString(R.string.txtStorageFreeSize) + info.getFreeSpace() + " MB");
					updateItemText(1402, getString(R.string.txtDeviceVersion) + info.getIpAddress());
					firmwareDownloader.checkVersion(new OtaManager.ResultListener() {
						public void onResult(int result, String version) {
							if (result == 3) {
								updateItemInfo(1407, getString(R.string.txt_do_firmware_upgrade), version);
								showFirmwareDownloadDialog(version);
							}
						}
					});
					break;
				}
				// A device SD status of 240 shows the SD fault text instead of the sizes.
				if (deviceSettings.getDeviceInfo().getSdStatus() == 240) {
					updateItemText(1301, getString(R.string.evttype_sd_fault));
					Log.e(TAG, "IOCTRL_TYPE_DEVINFO_RESP, -== SDCARD_STATUS_ERROR ==-");
				} else {
					updateItemText(1301,
							getString(R.string.txtStorageTotalSize) + deviceSettings.getDeviceInfo().getTotalSize() + "\n" +
									getString(R.string.txtStorageFreeSize) + deviceSettings.getDeviceInfo().getFreeSize());
				}
				updateItemText(1402, getString(R.string.txtDeviceVersion) + deviceSettings.getDeviceInfo().getVersion());
				// When device info flags an upgrade, item 1407 is relabelled with the server
				// version and a message dialog announces it.
				if (deviceSettings.getDeviceInfo().needsUpgrade()) {
					updateItemInfo(1407, getString(R.string.txt_do_firmware_upgrade), deviceSettings.getDeviceInfo().getServerVersion());
					showFirmwareMessage(getString(R.string.new_firmware_available));
				}
				Log.v(TAG,"DEVINFO_RESP, need upgrade:" + deviceSettings.getDeviceInfo().needsUpgrade() + " server ver:" + deviceSettings.getDeviceInfo().getServerVersion());
				break;
			}
			case CMD_FIRMWARE_UPDATE_RESP: {
				// Only the low byte of the result counts; for example, 0x102 gives code 2 and the
				// second error text. Code 0 shows a 30-second success countdown, and codes above 3
				// show nothing.
				int code = msg.arg1 & 0xff;
				if (code == 0) {
					AlertDialog countdownDialog = new ActivityResourceAdapter(ActivitySettingAdvanced.this, context, 30, R.string.tips_update_fw_succ);
					countdownDialog.show();
					break;
				}
				if (code == 1) {
					result = R.string.tips_update_fw_err1;
				} else if (code == 2) {
					result = R.string.tips_update_fw_err2;
				} else if (code == 3) {
					result = R.string.tips_update_fw_err3;
				} else {
					break;
				}
				DialogUtils.showToast(context, getText(result));
				break;
			}
			case CMD_FIRMWARE_UPLOAD_PROGRESS:
				final int percent = msg.arg1;
				switch (percent) {
				// Stage 1 loads the whole image into memory. On an IO error it shows an alert and
				// stops before the upload UI appears; otherwise it opens the upload progress
				// dialog and starts ActivityCountdownTimer with 100 ms arguments.
				case 1:
					// The image the camera asks for is the downloaded firmware file.
					try (RandomAccessFile image = new RandomAccessFile(((P2pDevice) camera).getFirmwareFilePath(), "r")) {
						firmwareBytes = new byte[(int) image.length()];
						image.readFully(firmwareBytes);
					} catch (IOException e) {
						showAlertMessage(getText(R.string.FWUploadingFailed) + "\n" + getText(R.string.FWErrorIOFile));
						break;
					}
					showFirmwareUploadDialog();
					new ActivityCountdownTimer(ActivitySettingAdvanced.this, 100L, 100L).start();
					break;
				// Stage 2 closes the progress and wait dialogs and shows a non-cancelable
				// FirmwareUploadDialog with a value of 300. Its dismissal is handled by
				// ActivityDismissListener.
				case 2:
					if (firmwareDialog != null) {
						firmwareDialog.dismiss();
					}
					if (uploadWaitDialog != null) {
						uploadWaitDialog.dismiss();
					}
					AlertDialog progress = new FirmwareUploadDialog(context, 300, R.string.btnModifyPasswd);
					progress.setOnDismissListener(new ActivityDismissListener(ActivitySettingAdvanced.this));
					progress.setCancelable(false);
					progress.show();
					break;
				case 3:
					String message_fw_install = getText(R.string.FWUploadingFailed) + "\n" + getText(R.string.FWErrorIOFile) + "\n" + getText(R.string.rebootDevice) + "\n\n" + getText(R.string.PressOKToContinue);
					String message_sd_install = getText(R.string.FWUploadingFailed) + "\n" + getText(R.string.InsertSDCard) + "\n" + getText(R.string.PressOKToContinue);
					// Stage 3 picks its text by whether a progress dialog exists: with one, the
					// file-error text; without one, the insert-SD-card text.
					if (firmwareDialog != null) {
						firmwareDialog.dismiss();
						showAlertMessage(message_fw_install);
					} else {
						showAlertMessage(message_sd_install);
					}
					if (uploadWaitDialog != null) {
						uploadWaitDialog.dismiss();
					}
					break;
				case 4:
					String message_timeout = getText(R.string.FWUploadingFailed) + "\n" + getText(R.string.Timeout)+ "\n" + getText(R.string.rebootDevice) + "\n\n" + getText(R.string.PressOKToContinue);
					if (firmwareDialog != null) {
						firmwareDialog.dismiss();
					}
					if (uploadWaitDialog != null) {
						uploadWaitDialog.dismiss();
					}
					showAlertMessage(message_timeout);
					break;
				case 5:
					String message_md5 = getText(R.string.FWUploadingFailed) + "\n" + getText(R.string.MD5NotMatch) + "\n" + getText(R.string.rebootDevice) + "\n\n" + getText(R.string.PressOKToContinue);
					if (firmwareDialog != null) {
						firmwareDialog.dismiss();
					}
					if (uploadWaitDialog != null) {
						uploadWaitDialog.dismiss();
					}
					showAlertMessage(message_md5);
					break;
				}
				break;
			case CMD_LOG_DEV_RESP:
				// Clears the log row's description and stops logTimer before showing the log.
				updateItemText(1406, "");
				if (logTimer != null) {
					logTimer.cancel();
					logTimer = null;
				}
				ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clipData = ClipData.newPlainText(getText(R.string.txtDeviceLog), (String) msg.obj);
				// The log dialog, its back and copy buttons, and its text are set up only while
				// logDialog is null; the clip that the copy button uses is the one from that first
				// message.
				if (logDialog == null) {
					logDialog = DialogHelper.showLightDialog(context, R.layout.advancedsetting_log);
					logDialog.setCancelable(false);
					logDialog.findViewById(R.id.actionBarBack).setOnClickListener(new DismissClickListener(
							ActivitySettingAdvanced.this));
					((TextView) logDialog.findViewById(R.id.actionBarTitle))
							.setText(R.string.txtDeviceLog);
					TextView copyButton = (TextView) logDialog
							.findViewById(R.id.actionBarBtn1);
					copyButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_selor_copy, 0, 0);
					copyButton.setVisibility(View.VISIBLE);
					copyButton.setOnClickListener(new ClipboardCopyListener(ActivitySettingAdvanced.this, clipboardManager,
							clipData));
					((TextView) logDialog.findViewById(R.id.txtLog)).setText((String) msg.obj);
				}
				break;
			}			
			// Returning true marks every message as handled, including codes with no case.
			return true;
		}
	});
	
	final void showFirmwareMessage(String message) {
		showMessageDialog(getString(R.string.tips), message);
	}
	
	/**
	 * The message text also serves as the fragment tag.
	 */
	private void showMessageDialog(String title, String message) {
		BaseDialogFragment dialog = new MessageDialog(title, message);
		dialog.setPositiveButton(getString(R.string.btn_ok), (v, data) -> v.dismiss());
		dialog.show(getSupportFragmentManager(), message);
	}

	private void showAlertMessage(CharSequence message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage(message);
		builder.setPositiveButton(getText(R.string.btn_ok), (dialog, which) -> {}).show();
	}

	private void showWaitDialog(String title, String message) {
		dismissWaitDialog();
		waitDialog = new ProgressDialog(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
		waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		waitDialog.setTitle(title);
		waitDialog.setMessage(message);
		waitDialog.setCancelable(false);
		waitDialog.show();
	}

	/**
	 * Skips dismiss once the activity is destroyed but still clears the field, so the next
	 * showWaitDialog starts fresh.
	 */
	private void dismissWaitDialog() {
		if (!isDestroyed()) {
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
		}
		waitDialog = null;
	}
	
	/**
	 * Offers to download currentVersion. On OK, a progress dialog fed by onProgress follows. A result
	 * of 1 marks the image ready and offers the install through checkOrUpdateFirmware; anything
	 * else reports a download failure.
	 */
	private void showFirmwareDownloadDialog(final String currentVersion) {
		TipsDialogBuilder ft = new TipsDialogBuilder(context,getString(R.string.tips_waiting));
		ft.setMessageStyle(R.color.PrimaryBlue, Gravity.CENTER);
		ft.showTitle(getString(R.string.tips_downloading_updates));
		ft.setProgress(0,100);
		ft.setCancelButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (firmwareDialog != null) {
					firmwareDialog.dismiss();
				}	
			}
		});
		// The builder is kept in firmwareProgress so that onProgress can update its percentage.
		// The progress dialog stays hidden until the user accepts the download.
		firmwareProgress = ft;
		firmwareDialog =ft.create();
		firmwareDialog.setCancelable(false);
		firmwareDialog.setCanceledOnTouchOutside(false);
		TipsDialogBuilder ftdownload = new TipsDialogBuilder(context, String.format(Locale.getDefault(), getString(R.string.new_firmware_available_download), currentVersion));
		ftdownload.showTitle(getText(R.string.tips));

		final AlertDialog dialogdownload = ftdownload.create();
		ftdownload.setOkButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogdownload.dismiss();
				firmwareDialog.show();
				firmwareDownloader.startDownload(new OtaManager.UpgradeListener() {
					@Override
					public void onUpgrade(int progress, boolean isSendFinished) {

					}

					@Override
					public void onProgress(int stage) {
						if (firmwareProgress != null)
							firmwareProgress.updateProgressPercent(stage);
					}

					@Override
					public void onUpgradeStart(int result) {
						Log.v(TAG, "GetImageFile onPostExecute result = " + result);
						if (firmwareDialog != null) {
							firmwareDialog.dismiss();
						}
						// Result 1 marks the image as downloaded, so the next
						// checkOrUpdateFirmware call uploads it; the install prompt follows at
						// once.
						if (result == 1)
						{
							firmwareReady = true;
							showFirmwareUpdateDialog();
						}else{
							firmwareCheckDialog = new LoadingDialog(context, 2,
									Integer.valueOf(R.string.tips_download_updates_fail), false);
							firmwareCheckDialog.setCancelable(false);
						}

					}

				});
			}
		});
		ftdownload.setCancelButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogdownload.dismiss();
			}
		});

		dialogdownload.show();
	}

	/**
	 * Shows the server and device versions with a warning. OK asks the device to upgrade, and a
	 * positive return leads, after 500 ms, to result code 11 with a 200-second "countdown" extra
	 * and finish. Nothing is shown when no camera is bound.
	 */
	final void refreshVersionInfo() {
		String upgradeFwInfo=getString(R.string.FWInfo)+"\n" +
			getText(R.string.NewVersion)+ deviceSettings.getDeviceInfo().getServerVersion()+"\n" +
			getText(R.string.DeviceVersion)+ deviceSettings.getDeviceInfo().getVersion()+"\n\n" +
			getText(R.string.upgradeFwWarning)+"\n\n" +
			getText(R.string.PressOKToContinue);
		
		if (camera == null)
			return;		
		TipsDialogBuilder ft = new TipsDialogBuilder(context,upgradeFwInfo);
		ft.showTitle(getText(R.string.tips));
		final AlertDialog dialog = ft.create();
		ft.setOkButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (deviceSettings.requestFirmwareUpgrade(-1) > 0) {
					messageHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent();
							intent.putExtra("countdown", 200);
							setResult(11, intent);
							ActivitySettingAdvanced.this.finish();
						}
					},500);
				}
			}
		});
		ft.setCancelButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
	/**
	 * OK continues to checkOrUpdateFirmware, which uploads because firmwareReady is already set by
	 * the time this prompt appears.
	 */
	private void showFirmwareUpdateDialog() {
		TipsDialogBuilder dialog = new TipsDialogBuilder(context,getString(R.string.sc_update_firmware));
		dialog.showTitle(getText(R.string.tips));
		final AlertDialog dialogupdate = dialog.create();
		dialog.setOkButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogupdate.dismiss();
				checkOrUpdateFirmware();
			}
		});
		dialog.setCancelButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogupdate.dismiss();
			}
		});
		dialogupdate.show();
	}

	/**
	 * Works in two modes chosen by firmwareReady. Before a download, it asks OtaManager for the
	 * latest version behind a 180000-unit LoadingDialog. After a download, it uploads the image to
	 * the camera with a progress dialog and keeps the screen on during the transfer.
	 */
	final void checkOrUpdateFirmware() {
		if (firmwareReady) {
			Log.v(TAG, "update firmware");
			/* check sd card free space */
			if (deviceSettings.getStorageInfo().getFreeSpace() < 10L) {
				showNoSdCardDialog();
				return;
			}
			if (firmwareDialog != null) {
				firmwareDialog.dismiss();
			}
			TipsDialogBuilder ft = new TipsDialogBuilder(context,getString(R.string.tips_waiting));
			ft.setMessageStyle(R.color.PrimaryBlue, Gravity.CENTER);
			ft.showTitle(getString(R.string.sc_firmware_updating));
			ft.setProgress(0, 100);
			ft.setCancelButton(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (firmwareDialog != null) {
						firmwareDialog.dismiss();
					}
				}
			});
			firmwareProgress = ft;
			firmwareDialog = ft.create();
			firmwareDialog.setCancelable(false);
			firmwareDialog.setCanceledOnTouchOutside(false);
			firmwareDialog.show();
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			firmwareDownloader.startUpload(new OtaManager.UpgradeListener() {
				@Override
				public void onUpgrade(final int percent, boolean sent) {
					if(firmwareProgress != null) {
						runOnUiThread(new Runnable() {
							public void run() {
								firmwareProgress.updateProgressPercent(percent);
							}
						});
					}
				}

				@Override
				public void onProgress(int stage) {

				}

				@Override
				public void onUpgradeStart(int result) {
					if (firmwareDialog != null) {
						firmwareDialog.dismiss();
					}
					// Upload result 0 toasts success and closes the screen; any other value only
					// toasts failure.
					if (result == 0) {
						showToastRes(R.string.tips_update_firmware_success);
						finish();
					} else {
						showToastRes(R.string.tips_firmware_update_fail);
					}
				}
			});

		} else {
			/* check firmware update */
			Log.v(TAG, "check firmware");
			firmwareCheckDialog = new LoadingDialog(ActivitySettingAdvanced.this,
					180000, Integer.valueOf(R.string.tips_checking_for_updates));
			firmwareCheckDialog.setCancelable(false);
			firmwareDownloader.checkVersion(new OtaManager.ResultListener() {
				public void onResult(int result, final String version) {
					if (firmwareCheckDialog != null) {
						firmwareCheckDialog.dismiss();
					}

					// -4 means the check failed, 2 means the latest firmware is installed, and 3
					// offers the download of that version. Other results only close the check
					// dialog.
					switch (result) {
						case -4:
							showToastRes(R.string.tips_check_for_updates_fail);
							break;
						case 2:
							showToastRes(R.string.tips_latest_update_have_been_installed);
							break;
						case 3:
							showFirmwareDownloadDialog(version);
							break;
					}
				}
			});
		}
	}

	/**
	 * Replaces any open firmware dialog with an upload dialog at 0/0, then starts
	 * FirmwareUploadTask to advance it.
	 */
	private void showFirmwareUploadDialog() {
		if (firmwareDialog != null) {
			firmwareDialog.dismiss();
		}
		firmwareProgress = new TipsDialogBuilder(context,getString(R.string.tips_waiting));
		firmwareProgress.setMessageStyle(R.color.PrimaryBlue, Gravity.CENTER);
		firmwareProgress.showTitle(getString(R.string.UploadFW));
		firmwareProgress.setProgress(0,0);

		firmwareProgress.setCancelButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (firmwareDialog != null) {
					firmwareDialog.dismiss();
				}
			}
		});

		firmwareDialog = firmwareProgress.create();
		firmwareDialog.setCancelable(false);
		firmwareDialog.setCanceledOnTouchOutside(false);
		firmwareDialog.show();
		uploadTask = new FirmwareUploadTask();
		uploadTask.execute();
	}
	
	/**
	 * Opens the cloud settings web page with request code 10; on return, onActivityResult queries
	 * the drive status whatever the result code.
	 */
	final void openCloudSettingWeb(String index) {
		Intent toCloudSettings = new Intent();
		toCloudSettings.setClass(ActivitySettingAdvanced.this, CloudSettingWeb.class);
		Bundle cloudBundle = new Bundle();
		cloudBundle.putString("loadUrl", index);
		cloudBundle.putString("exitString", "backToSetting");
		toCloudSettings.putExtras(cloudBundle);
		startActivityForResult(toCloudSettings, 10);	
	}
	
	/**
	 * Each request code matches the screen that returned. Most cases need RESULT_OK and extras
	 * before they push a value to the device, while codes 8, 9 and 10 act without checking
	 * resultCode.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.i(TAG, "onActivityResult, reRequestCode=" + requestCode + " resultCode=" + resultCode);

		boolean daylightSaving;		
		int timezoneItemsIndex, newVideoResolution, brightnessValue, recCyclePlayIndex, mask;

		switch (requestCode) {

		case 1:
		{
			if (data == null || resultCode != RESULT_OK) {
				break;
			}
			// -1 marks a missing time zone extra, which is logged and ignored.
			timezoneItemsIndex = data.getIntExtra("index_TimeZone", -1);
			if (timezoneItemsIndex == -1) {
				Log.e(TAG, "onActivityResult getTimeZone error.");
				break;
			}
			daylightSaving = data.getBooleanExtra("daylight_saving", false);
			deviceSettings.setTimeZone(timezoneItemsIndex, daylightSaving);
			break;
		}
		case 2:
		{
			if (resultCode != RESULT_OK)
				break;
			newVideoResolution = data.getIntExtra("IndexOfFunctionItems", 0);
			applyVideoQuality(newVideoResolution);
			break;
		}	
		case 3:
		{
			if (resultCode != RESULT_OK)
				break;	
			newVideoResolution = data.getIntExtra("IndexOfFunctionItems", 0);
			deviceSettings.setVideoFlip(newVideoResolution);
			break;
		}
		case 4:
		{
			if (resultCode != RESULT_OK)
				break;
			int environment = data.getIntExtra("IndexOfFunctionItems", 0);
			deviceSettings.setEnvironment(environment);
			break;
		}
		case 5:
		{
			if (resultCode != RESULT_OK)
				break;
			brightnessValue = data.getIntExtra("IndexOfFunctionItems", 0);
			deviceSettings.setVideoBrightness(brightnessValue);
			break;
		}
		case 6:
		{
			if (resultCode != RESULT_OK)
				break;
			if (data == null || resultCode != RESULT_OK)
				break;

			// The detect mode and both thresholds come back together; thresholds default to 10
			// when absent.
			recCyclePlayIndex = data.getIntExtra("IndexOfFunctionItems", 0);
			int days = data.getIntExtra("para_sBarMotionDetectDay", 10);
			int navights = data.getIntExtra("para_sBarMotionDetectNight", 10);
			Log.v(TAG, "DETECT_MODE_RESULT Mode:" +recCyclePlayIndex + " Day="+ days + " Night=" + navights);
			/* detect mode */
			deviceSettings.setDetectMode(recCyclePlayIndex);
			/* motion detection threshold */
			deviceSettings.setMotionDetectDayNight(days, navights);
			break;
		}
		case 8:
		{
			if (data == null) {
				Log.w(TAG, "MOTION_MASK_RESULT, data was null.");
				break;
			}
			mask = data.getIntExtra("motion_mask", 0);
			deviceSettings.setMotionMask(mask, mask);
			Log.v(TAG, "MOTION_MASK_RESULT, motion =" + mask);
			break;
		}
		case 9:
		{
			if (data != null) {
				boolean enabled = data.getBooleanExtra("enable", true);
				// The array holds position, board color, font index and OSD format in that order,
				// matching setTimeStamp and the profile keys. It must have at least four entries.
				int[] pos_bcfo = data.getIntArrayExtra("timestamp");
				deviceSettings.setTimeStamp(enabled, pos_bcfo[0], pos_bcfo[1], pos_bcfo[2], pos_bcfo[3]);
			}
			Log.v(TAG, "TIME_STAMP_RESULT, data was null?" + (data == null));
			break;
		}
		case 10:
		{		
			cloudDrive.getDidStatus(new DidStatusCallback() {
				@Override
				public void onDidStatus(int result, ListItem item) {
					// Statuses of -2 and above are accepted. Drive index 1 sends the controller's
					// client id and secret with the item's summary as refresh token. Index 2 sends
					// the item's label as token, and any other index sends empty strings.
					if (result >= -2) {
						Log.v(TAG, "DriveType = " + item.getIndex());
						Log.v(TAG, "ExpireDate = " + item.getDetails());
						String clientId = "";
						String clientSecret = "";
						String refreshToken = "";
						switch (item.getIndex()) {
							case 1:
								clientId = cloudDrive.getClientId();
								clientSecret = cloudDrive.getClientSecret();
								refreshToken = item.getSummary();
								break;
							case 2:
								refreshToken = item.getLabel();
								break;
							default:
								break;
						}
						if (camera != null) {
							camera.sendSetCloudService(item.getIndex(), 2, clientId, clientSecret, refreshToken);
							camera.sendSetCloudExpiry(item.getDetails());
							deviceSettings.refreshSettings();
						}	
					}
				}
			});
			break;
		}
		// These codes return nothing to apply, so they are consumed here instead of going to
		// super.
		case 11:
		case 14:
			break;
		case 12:
		{
			if (data == null || resultCode != RESULT_OK)
				break;
			int passwordType = data.getIntExtra("passwordType", -1);
			String oldPassword = data.getStringExtra("oldPwd");
			String newPassword = data.getStringExtra("newPwd");
			// The returned passwordType is compared with the handler codes: 1001 changes the admin
			// password and 1002 the device password. Other values are ignored.
			if (passwordType == CMD_SET_PASS_ADMIN_RESP) {
				deviceSettings.changeAdminPassword(oldPassword, newPassword);
			} else if (passwordType == CMD_SET_PASS_DEV_RESP) {
				deviceSettings.changeDevPassword(oldPassword, newPassword);
			}
			break;
		}
		case 13:
		{
			if (data == null || resultCode != RESULT_OK) {
				break;
			}
			boolean onEnabled = data.getBooleanExtra("onenabled", false);
			int onHour = data.getIntExtra("onHour", 0);
			int onMin = data.getIntExtra("onMin", 0);
			int onWeek = data.getIntExtra("onWeek", 0);
			
			boolean offEnabled = data.getBooleanExtra("offenabled", false);
			int offHour = data.getIntExtra("offHour", 0);
			int offMin = data.getIntExtra("offMin", 0);
			int offWeek = data.getIntExtra("offWeek", 0);
			
			// On and off schedules each carry an enabled flag, hour, minute and week value, with 0
			// and false as defaults.
			ChannelSettings onSettings = new ChannelSettings(onEnabled, onHour, onMin, onWeek);
			ChannelSettings offSettings = new ChannelSettings(offEnabled, offHour, offMin, offWeek);
		
			deviceSettings.setSchedules(onSettings, offSettings);			
			break;
		}
		// Returning from the system Wi-Fi screen reopens the setting dialog with the phone's
		// current SSID and its signal level out of 100 as a percentage.
		case 16: {
			WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
			if (wifiManager == null)
				break;
			String ssid = FragmentActivityWizard.getCurrentSsid();
			showSetWifiDialog(ssid, String.valueOf(FragmentActivityWizard.getWifiSignalLevel(100)) + "%", FragmentActivityWizard.getWifiPassword(ssid), "");
			break;
		}
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	/**
	 * Lets the user pick a scanned network and send its password to the camera. SSIDs are read
	 * from each entry's first string and trimmed, and list positions map back to wifiNetworks.
	 * Live mode shows the form with a choice list on top; otherwise a plain list comes first and
	 * the form opens after a pick.
	 */
	final void showWifiListDialog() {
		final String[] ssids = new String[wifiNetworks.size()];
		for (int i = 0; i < wifiNetworks.size(); i++) {
			ssids[i] = wifiNetworks.get(i).readString(0).trim();
		}
		final AlertDialog dialog_wifi = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).create();
		final View view = dialog_wifi.getLayoutInflater().inflate(R.layout.manage_device_wifi, null);
		final Spinner spinWiFiSSID = (Spinner) view.findViewById(R.id.spinWiFiSSID);
		final TextView tvWiFiSSID = (TextView) view.findViewById(R.id.tvWiFiSSID);
		final TextView txtWiFiSignal = (TextView) view.findViewById(R.id.txtWiFiSignal);
		final TextView txtWiFiSecurity = (TextView) view.findViewById(R.id.txtWiFiSecurity);
		final EditText edtWiFiPassword = (EditText) view.findViewById(R.id.edtWiFiPassword);
		final ImageView ivShowPassword = (ImageView) view.findViewById(R.id.ivShowHiddenPassword);
		TextView btnOK = (TextView) view.findViewById(R.id.btnOK);
		TextView btnCancel = (TextView) view.findViewById(R.id.btnCancel);
		dialog_wifi.setView(view);
		final SingleChoiceAdapter.ItemClickListener itemClickListener = new SingleChoiceAdapter.ItemClickListener() {
			@Override
			public void onItemClick(View itemView, int position) {
				spinWiFiSSID.setSelection(position);
				tvWiFiSSID.setText(ssids[position]);
				camera.protocol.MessageDialog network = wifiNetworks.get(position);
				txtWiFiSecurity.setText(wifiSecurityName(network.level));
				txtWiFiSignal.setText((int) network.index + " %");
				if (wifiChoiceDialog != null) {
					wifiChoiceDialog.dismiss();
				}
			}
		};
		if (ActivityMain.sLiveMode) {
			view.findViewById(R.id.spinWiFiSSID).setVisibility(View.GONE);
			view.findViewById(R.id.llWiFiSSID).setVisibility(View.VISIBLE);
			view.findViewById(R.id.llWiFiSSID).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showWifiChoiceDialog(dialog_wifi.getContext(), ssids, itemClickListener);
				}
			});
		} else {
			dialog_wifi.setTitle(getText(R.string.dialog_ManagWiFiNetworks));
			dialog_wifi.setIcon(android.R.drawable.ic_menu_more);
		}
		// With no scanned networks, the selector, password field, reveal icon and OK button are
		// all disabled.
		if (wifiNetworks.size() == 0) {
			spinWiFiSSID.setEnabled(false);
			btnOK.setEnabled(false);
			ivShowPassword.setEnabled(false);
			edtWiFiPassword.setEnabled(false);
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, ssids);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinWiFiSSID.setAdapter(adapter);
		spinWiFiSSID.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
				camera.protocol.MessageDialog network = wifiNetworks.get(position);
				txtWiFiSecurity.setText(wifiSecurityName(network.level));
				txtWiFiSignal.setText((int) network.index + " %");
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		ivShowPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPassword = !showPassword;
				PasswordChangeDialog.setPasswordVisible(context, showPassword, edtWiFiPassword, ivShowPassword);
			}
		});
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard(view);
				String password = edtWiFiPassword.getText().toString();
				String security = txtWiFiSecurity.getText().toString();
				// A password is required unless the shown security label is "None" or "Invalid",
				// the texts produced by wifiSecurityName.
				if (password.length() == 0 && !security.equalsIgnoreCase("None") && !security.equalsIgnoreCase("Invalid")) {
					Toast.makeText(context, R.string.tips_all_field_can_not_empty, Toast.LENGTH_SHORT).show();
				} else {
					Base64Codec.encode(password);
					camera.protocol.MessageDialog network = wifiNetworks.get(spinWiFiSSID.getSelectedItemPosition());
					// The command goes out only for camera protocol version 5099 or higher. A
					// negative send result is shown as a toast, and otherwise the Wi-Fi row shows
					// the retrieving text until a new scan arrives. The dialog closes in every
					// case.
					if (camera != null && network != null && camera.protocolVersion >= 5099) {
						int result = camera.sendSetWifi(network, password.getBytes());
						if (result < 0) {
							Toast.makeText(context, "Send command failure, error " + result, Toast.LENGTH_SHORT).show();
						} else {
							updateItemText(1008, getString(R.string.tips_wifi_retrieving));
						}
					}
					dialog_wifi.dismiss();
				}
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard(view);
				dialog_wifi.dismiss();
			}
		});
		if (ActivityMain.sLiveMode) {
			dialog_wifi.show();
			showWifiChoiceDialog(dialog_wifi.getContext(), ssids, itemClickListener);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogCustom);
			builder.setTitle(getText(R.string.sc_network_hint));
			builder.setItems(ssids, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					spinWiFiSSID.setSelection(which);
					camera.protocol.MessageDialog network = wifiNetworks.get(which);
					txtWiFiSecurity.setText(wifiSecurityName(network.level));
					txtWiFiSignal.setText((int) network.index + " %");
					dialog_wifi.show();
				}
			});
			builder.show();
		}
	}

	/**
	 * Reuses the time stamp layout as a plain list by hiding its checkbox and buttons. The dialog
	 * cannot be cancelled, so it closes only through the item listener, which dismisses it after a
	 * pick.
	 */
	private void showWifiChoiceDialog(Context dialogContext, String[] ssids, SingleChoiceAdapter.ItemClickListener listener) {
		wifiChoiceDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).create();
		View view = wifiChoiceDialog.getLayoutInflater().inflate(R.layout.time_stamp_dialog, null);
		wifiChoiceDialog.setCancelable(false);
		wifiChoiceDialog.setView(view);
		TextView tsSettingTitle = (TextView) view.findViewById(R.id.tsSettingTitle);
		TextView tsSwText = (TextView) view.findViewById(R.id.tsSwText);
		view.findViewById(R.id.timeStampCheckBox).setVisibility(View.GONE);
		view.findViewById(R.id.timeStampBtnOk).setVisibility(View.GONE);
		view.findViewById(R.id.timeStampBtnCancel).setVisibility(View.GONE);
		ListView listView = (ListView) view.findViewById(R.id.timeStampListView);
		tsSettingTitle.setText(getText(R.string.txtWiFiSetting));
		tsSwText.setText(getText(R.string.txtWiFiSettingTips));
		SingleChoiceAdapter adapter = new SingleChoiceAdapter(dialogContext, wifiChoiceDialog.getLayoutInflater(), ssids);
		adapter.setTextColor(R.color.PrimaryBlue);
		adapter.setItemsEnabled(true);
		adapter.setOnItemClickListener(listener);
		adapter.setRadioVisible(false);
		listView.setAdapter(adapter);
		listView.setVisibility(View.VISIBLE);
		wifiChoiceDialog.show();
	}

	/**
	 * Edits Wi-Fi on devices configured by SSID and password. Tapping the SSID closes this dialog
	 * and opens the system Wi-Fi settings (request 16), which reopen it on return.
	 */
	final void showSetWifiDialog(String ssid, String level, String security, String password) 
	{
		Log.i(TAG, "set wifi, ssid=" + ssid + " level=" + level + " sec=" + security);
		TextView tv_wifi_ssid, txtWiFiSignal, txtWiFiSecurity, btnOK, btnCancel;
		final EditText et_wifi_password;
		final ImageView iv_wifi_password_display;
		AlertDialog dialog_wifi_setting = new AlertDialog.Builder(context,AlertDialog.THEME_HOLO_LIGHT).create();
		View pass = dialog_wifi_setting.getLayoutInflater().inflate(R.layout.manage_device_wifi, null);
		dialog_wifi_setting.setView(pass);		
		pass.findViewById(R.id.spinWiFiSSID).setVisibility(View.GONE);
		pass.findViewById(R.id.llWiFiSSID).setVisibility(View.VISIBLE);

		txtWiFiSignal = (TextView)pass.findViewById(R.id.txtWiFiSignal);
		txtWiFiSecurity = (TextView)pass.findViewById(R.id.txtWiFiSecurity);
		btnOK = (TextView)pass.findViewById(R.id.btnOK);
		btnCancel = (TextView)pass.findViewById(R.id.btnCancel);
		tv_wifi_ssid = (TextView) pass.findViewById(R.id.tvWiFiSSID);
		et_wifi_password = (EditText) pass.findViewById(R.id.edtWiFiPassword);
		iv_wifi_password_display = (ImageView) pass.findViewById(R.id.ivShowHiddenPassword);

		tv_wifi_ssid.setText(ssid);
		txtWiFiSignal.setText(level);
		txtWiFiSecurity.setText(security);
		et_wifi_password.setText(password);	
		dialog_wifi_setting.show();

		tv_wifi_ssid.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				dialog_wifi_setting.dismiss();
				openWifiSettings();
			}
		});		
		iv_wifi_password_display.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				wifiPasswordVisible = !wifiPasswordVisible;
				PasswordChangeDialog.setPasswordVisible(ActivitySettingAdvanced.this.context, wifiPasswordVisible, et_wifi_password, iv_wifi_password_display);				
			}
		});		
		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// An empty password leaves the dialog open with no feedback. A positive
				// configureWifi result restarts Wi-Fi on the device and sets settingsChanged, so
				// the back button later waits out a reboot.
				if (et_wifi_password.length() > 0) {
					int result = deviceSettings.configureWifi(tv_wifi_ssid.getText().toString(), et_wifi_password.getText().toString());
					if (result > 0) {
						deviceSettings.restartWifi();
						settingsChanged = true;
					}
					Toast.makeText(dialog_wifi_setting.getWindow().getContext(),
							       result > 0 ? R.string.tips_save7 : R.string.sc_setup_fail_title_1, Toast.LENGTH_SHORT).show();
					dialog_wifi_setting.dismiss();
				}
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog_wifi_setting.dismiss();
			}
		});
	}

	/**
	 * Edits e-mail alerts with the SMTP section hidden. The alert switch sends its new state at
	 * once, and the SSL box resets the port field to 465 or 25.
	 */
	final void showEmailSettingsDialog() {
		final Dialog dialog = new Dialog(context, android.R.style.Theme_NoTitleBar);
		final View v = dialog.getLayoutInflater().inflate(R.layout.advancedsetting_email_setting, null);
		dialog.setContentView(v);		
		v.findViewById(R.id.email_smtp_setting).setVisibility(View.GONE);
		final SwitchButton cb_email = (SwitchButton) v.findViewById(R.id.advanced_check_email);
		final EditText edt_smtp_addr = (EditText) v.findViewById(R.id.smtp_server);
		final EditText edt_smtp_port = (EditText) v.findViewById(R.id.smtp_port);
		final EditText edt_smtp_passwd = (EditText) v.findViewById(R.id.smtp_passwd);
		final EditText edt_smtp_user = (EditText) v.findViewById(R.id.smtp_user);
		final EditText edt_smtp_rcv = (EditText) v.findViewById(R.id.smtp_receiver);
		Button btn_dialog_ok = (Button) v.findViewById(R.id.advanced_email_setting_btnOK);
		Button btn_dialog_cancel = (Button) v.findViewById(R.id.btnCancel);
		final CheckBox cb_ssl = (CheckBox) v.findViewById(R.id.smtp_ssl_enable);
		cb_ssl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				edt_smtp_port.setText(cb_ssl.isChecked() ? "465" : "25");
			}
		});

		cb_email.setChecked(camera.isEmailAlert());
		cb_ssl.setChecked(deviceSettings.getSmtpConfig().isSsl());
		edt_smtp_addr.setText(deviceSettings.getSmtpConfig().getServer());
		edt_smtp_port.setText("" + deviceSettings.getSmtpConfig().getPort());
		edt_smtp_user.setText(deviceSettings.getSmtpConfig().getUsername());
		edt_smtp_passwd.setText(deviceSettings.getSmtpConfig().getPassword());
		edt_smtp_rcv.setText(deviceSettings.getSmtpConfig().getReceiver());		
		cb_email.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				if (isChecked) {
					camera.sendSetEmailAlert(true);
				} else {
					camera.sendSetEmailAlert(false);
				}
			}
		});
		btn_dialog_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String usr_name, usr_pass, smtp_port, rcv_addr;
				boolean all_right;
				
				smtp_port = edt_smtp_port.getText().toString();
				usr_name = edt_smtp_user.getText().toString();
				
				// An invalid sender address is replaced in the field by the text "   @   ".
				if (!isValidEmailAddress(usr_name))
				{
					edt_smtp_user.setText("   @   ");
				}				

				usr_pass = edt_smtp_passwd.getText().toString();
				if (usr_pass != null && usr_pass.length() > 0) {
					Base64Codec.encode(usr_pass);
				}
				rcv_addr = edt_smtp_rcv.getText().toString();				
				all_right = isValidEmail(rcv_addr);
				if(smtp_port.length() == 0)
					cb_ssl.isChecked();

				// OK saves only the receiver, sending empty strings, port 0 and no SSL for the
				// rest. An empty or invalid receiver keeps the dialog open.
				if (rcv_addr.length() > 0 && all_right) {
					deviceSettings.setSmtpConfig("", 0, false, "", "", rcv_addr);
					hideKeyboard(v);
					dialog.dismiss();
				}
			}
		});
		
		btn_dialog_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				hideKeyboard(v);
				dialog.dismiss();
			}
		});
		dialog.show();
		
	}
	
	final void hideKeyboard(View v) {
		if (v != null) {
			((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	/**
	 * Volume positions past the end of the label array are ignored; the duration is passed through
	 * unchanged.
	 */
	final void applySirenVolume(int volume, int during) {
		if (volume >= sirenVolumeOptions.length) {
			return;
		}	
		deviceSettings.setChannelValue(volume, during);					
	}

	/**
	 * Sends the new quality first. For index 1 or higher, the tips dialog comes first, unless the
	 * "higher_quality" key exists in the "tips" preferences. The key is written only when the
	 * checkbox changes, and because its presence is tested rather than its value, ticking and then
	 * unticking it still suppresses the tips.
	 */
	private void applyVideoQuality(int newVideoResolution) {
		deviceSettings.setVideoQuality(newVideoResolution);
		SharedPreferences prefs = context.getSharedPreferences("tips", Context.MODE_PRIVATE);
		if (newVideoResolution >= 1 && !prefs.contains("higher_quality")) {
			showHigherQualityTips();
		} else {
			showApplyVideoSettingsDialog();
		}
	}

	private void showApplyVideoSettingsDialog() {
		Log.v(TAG, "showApplyVideoSettings...");
		// The countdown appears only when a camera is bound and its capabilities report video as
		// not ready.
		if(camera != null && !capabilities.isVideoReady())
		{
			AlertDialog dialog_mobile = new CountdownDialog(context, 6, R.string.dialog_setup_video_quality) {
				@Override
				public void onWaitEnded() {
					
				}
			};
			dialog_mobile.setCancelable(false);
			dialog_mobile.show();
		}		
	}
	
	private void showHigherQualityTips() {

		Log.v(TAG, "showHigherQualityTips...");

		LayoutInflater layoutInflater = LayoutInflater.from(context);

		View v = layoutInflater.inflate(R.layout.check_box,
				null);

		final AlertDialog dialog_mobile = new AlertDialog.Builder(context,AlertDialog.THEME_HOLO_LIGHT).create();		
		
		final TextView tv_alert_msg = (TextView)v.findViewById(R.id.textView_alert_msg);

		final CheckBox cb_dont_show_mobile_again = (CheckBox)v.findViewById(R.id.checkBox_dontShowAgain);
		Button btn_mobile_ok = (Button)v.findViewById(R.id.btn_mobile_ok);
		Button btn_mobile_cancel = (Button)v.findViewById(R.id.btn_mobile_cancel);

		btn_mobile_cancel.setVisibility(View.GONE);
		cb_dont_show_mobile_again.setText(R.string.tips_dont_show_again);
		cb_dont_show_mobile_again.setTextColor(getResources().getColor(R.color.black));
		tv_alert_msg.setText(R.string.tips_higher_quality);
		tv_alert_msg.setTextColor(getResources().getColor(R.color.black));

		
		cb_dont_show_mobile_again.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = context.getSharedPreferences("tips",Context.MODE_PRIVATE).edit();
				editor.putBoolean("higher_quality", isChecked);
				editor.commit();
			}
			
		});
		
		btn_mobile_ok.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog_mobile.dismiss();
				showApplyVideoSettingsDialog();
			}
		});		
		
		dialog_mobile.setView(v);
		dialog_mobile.setCanceledOnTouchOutside(false);
		dialog_mobile.show();
		
	}
	
	/**
	 * OK retries checkOrUpdateFirmware, which checks free space again; the dialog has no cancel
	 * button.
	 */
	private void showNoSdCardDialog() {
		TipsDialogBuilder ft = new TipsDialogBuilder(context,getString(R.string.no_sd_card_for_firmware_update));
		ft.showTitle(getText(R.string.tips));
		final AlertDialog dialog_sdcard = ft.create();
		ft.setOkButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog_sdcard.dismiss();
				checkOrUpdateFirmware();
			}
		});
		dialog_sdcard.show();
	}
	
	/**
	 * Strips everything except digits and dots from each label, then returns the first position
	 * whose number is at least the value. With labels "5 fps", "15 fps" and "30 fps", a value of
	 * 12 gives 1 and a value of 40 gives 0. Labels must reduce to a whole number, since text such
	 * as "7.5" or a label with no digits makes Integer.valueOf throw.
	 */
	int findIndexByValue(int value, String[] selections) {
		if (selections == null) return 0;
		for (int i = 0; i < selections.length; i ++) {
			int code = Integer.valueOf(selections[i].replaceAll("[^\\d.]", ""));
			if (value <= code) {
				return i;
			}
		}
		return 0;
	}
	
	/**
	 * Request code 16 brings the user back to showSetWifiDialog through onActivityResult.
	 */
	void openWifiSettings() {
		startActivityForResult(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS), 16);
	}
	
	public boolean isValidEmail(String target) {
		return (target != null) && (Patterns.EMAIL_ADDRESS.matcher(target).matches());
	}

	/**
	 * Builds the 40-byte command 85 payload. Each name character is narrowed to its low byte, and
	 * byte 36 is then set to 2. A name longer than 32 characters has that byte overwritten, and
	 * one longer than 36 overruns the array. For example, requestId 0x01020304 gives bytes 04 03
	 * 02 01.
	 */
	public void sendDeviceNameCommand(){
		int    requestCode;
		byte[] deviceNamesArr;
		requestCode = requestId;
		deviceNamesArr = new byte[40];
		Arrays.fill(deviceNamesArr,(byte)0);
		// little-endian request id, then the name bytes from offset 4
		deviceNamesArr[3] = (byte) ((requestCode & 0xFF000000) >>> 24);
		deviceNamesArr[2] = (byte) ((requestCode & 0x00FF0000) >>> 16);
		deviceNamesArr[1] = (byte) ((requestCode & 0x0000FF00) >>> 8);
		deviceNamesArr[0] = (byte)  (requestCode & 0x000000FF);
		char[]temp = new char[deviceName.length()];
		for(int i = 0; i< deviceName.length();i++){
			temp[i]=deviceName.charAt(i);
			deviceNamesArr[i+4] = (byte)temp[i];
		}
		deviceNamesArr[36]=(byte)0x02;
		camera.sendRawIOCtrl(85, deviceNamesArr, 40);
	}

	public boolean isValidEmailAddress(String email) {
		if (email == null) {
			return false;
		}
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}


	/**
	 * Sends firmwareBytes as fixed 1028-byte packets. Each packet holds a 4-byte little-endian
	 * payload length, then up to 1024 payload bytes, zero-padded. A 2500-byte image goes out as
	 * two packets of length 1024 and a last one of length 452. An image that is an exact multiple
	 * of 1024 ends with a packet whose length field is 0. firmwareBytes is read at upload stage 1
	 * and is null afterwards.
	 */
	public void sendFirmwareChunks(){
		int chunks = firmwareBytes.length/1024;
		int remainder = firmwareBytes.length%1024;
		int bytesSent = 0;
		byte[] firmBytes;

		for (int i = 0; i < chunks; i++) {
			firmBytes = new byte[1028];
			Arrays.fill(firmBytes, (byte) 0);
			// The 1024 length field is written in the same little-endian layout as the request id
			// in sendDeviceNameCommand.
			firmBytes[3] = (byte) ((1024 & 0xFF000000) >>> 24);
			firmBytes[2] = (byte) ((1024 & 0x00FF0000) >>> 16);
			firmBytes[1] = (byte) ((1024 & 0x0000FF00) >>> 8);
			firmBytes[0] = (byte) (1024 & 0x000000FF);

			for (int j = 0; j < 1024; j++) {
				firmBytes[((j+4))] = firmwareBytes[bytesSent + (j)];
			}
			bytesSent = bytesSent + 1024;
			// Each full packet goes out under command 87 with its fixed 1028-byte size before the
			// next is built.
			camera.sendRawIOCtrl(87, firmBytes, 1028);
		}
		firmBytes = new byte[1028];
		Arrays.fill(firmBytes, (byte) 0);
		firmBytes[3] = (byte) ((remainder & 0xFF000000) >>> 24);
		firmBytes[2] = (byte) ((remainder & 0x00FF0000) >>> 16);
		firmBytes[1] = (byte) ((remainder & 0x0000FF00) >>> 8);
		firmBytes[0] = (byte) (remainder & 0x000000FF);

		for (int k = 0; k < remainder; k++) {
			firmBytes[k+4] = firmwareBytes[bytesSent + (k)];
		}
		camera.sendRawIOCtrl(87, firmBytes, 1028);

		firmwareBytes=null;
		firmwareBytes=new byte[10];
		firmwareBytes=null;
		System.gc();
	}

	@Override
	public void finish() {
		if (camera != null) {
			camera.sendLogoutAdmin();
		}
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// Releases OtaManager and logs out, then stops the upload task and timer, and releases
		// DeviceSettings. Removing all handler callbacks last drops delayed finishes and pending
		// profile-restore steps.
		if (isNewDevice && firmwareDownloader != null) {
			firmwareDownloader.destroy();
		}
		if (camera != null) {
			camera.sendLogoutAdmin();
		}
		if (uploadTask != null) {
			uploadTask.cancel(true);
		}
		if (uploadTimer != null) {
			uploadTimer.cancel();
		}
		if (deviceSettings != null) {
			deviceSettings.release();
		}
		messageHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Before bindViews runs, as when no camera was found, the default back handling applies.
		if (backButton != null) {
			backButton.callOnClick();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here and sent to onBackPressed, so the settings-changed reboot path
		// also applies to the hardware key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			System.out.println("onKeyDown, ");
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Timed progress for the upload dialog: 100 steps two seconds apart, about 200 s in total.
	 * Afterwards it shows a 300000-unit wait dialog with a matching 300-second timer that reports
	 * a failure if nothing has dismissed the dialog by then.
	 */
	private class FirmwareUploadTask extends AsyncTask<Void, Integer, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			uploadProgress = 0;
		}

		@Override
		protected Void doInBackground(Void... params) {
			while (uploadProgress < 100) {
				try {
					uploadProgress++;
					publishProgress(uploadProgress);
					Thread.sleep(2000);
				} catch (Exception e) {
					Log.d("Exception", e.toString());
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			if (firmwareProgress != null) {
				// Draws from the shared field rather than the published value; both hold the same
				// count.
				firmwareProgress.setProgress(uploadProgress, 100);
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (firmwareDialog != null) {
				firmwareDialog.dismiss();
			}
			uploadWaitDialog = new FirmwareWaitDialog(context, 300000, R.string.btnModifyPasswd);
			uploadWaitDialog.setCancelable(false);
			uploadWaitDialog.show();
			uploadTimer = new CountDownTimer(300000, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {

				}

				@Override
				public void onFinish() {
					// Upload stages 2 to 5 dismiss the wait dialog, so the timeout alert appears
					// only if none of them arrived in 300 seconds.
					if (uploadWaitDialog.isShowing()) {
						String firmwareuploadfailed = getText(R.string.FWUploadingFailed) + "\n" + getText(R.string.rebootDevice) + "\n\n" + getText(R.string.PressOKToContinue);
						uploadWaitDialog.dismiss();
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setIcon(android.R.drawable.ic_dialog_alert);
						builder.setMessage(firmwareuploadfailed);
						builder.setPositiveButton(getText(R.string.btn_ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();
					}
				}
			}.start();
		}
	}
	
	/**
	 * Posts the toast to the UI thread, since OtaManager listeners call it.
	 */
	private void showToastRes(final int res) {
		runOnUiThread(new Runnable() {
			public void run () {
				DialogUtils.showToast(context, getText(res).toString()); 
			}
		});		
	}

	/**
	 * Finds the event group by its localized title, which exists only in the non-live layout. It
	 * then adds one motion mask item (1205) if missing, or removes every 1205 item. Without that
	 * group, nothing changes apart from the log line.
	 */
	private void setMotionMaskVisible(boolean visible) {
		SettingItem item = null;
		SettingGroup eventMenuItem = null;
		for (SettingGroup menu : menuGroups) {
			if (menu.title.equals(getString(R.string.txtEventSetting))) {
				eventMenuItem = menu;
				break;
			}
		}
		if (eventMenuItem != null) {
			item = findMenuItem(1205);
			if (visible) {
				if (item == null) {
					eventMenuItem.items.add(createItem(eventMenuItem, loadIcon(R.drawable.i6detect_mode), 
							1205, getString(R.string.txtMotionMask), "", false));
				}
			} else {
				if (item != null) {
					Iterator<SettingItem> iterator = eventMenuItem.items.iterator();
					while (iterator.hasNext()) {
						if (iterator.next().checkTag == 1205) {
							iterator.remove();
						}
					}
				}
			}
			refreshMenu();
		}
		Log.d(TAG, "SetMotionMaskVisible, Menu was null?" + (eventMenuItem == null) + " item was null?" + (item == null));
	}
	
	private void bindViews() {
		backButton = (TextView) findViewById(R.id.btn_back);
		// The layout must contain btn_back; the back click and onBackPressed both rely on this
		// listener.
		backButton.setOnClickListener(backClickListener);
		TextView actionBarTitle = (TextView) findViewById(R.id.tvAdvCamName);
		if (actionBarTitle != null) {
			actionBarTitle.setText(camera.getSessionName());
		}
	}

}
