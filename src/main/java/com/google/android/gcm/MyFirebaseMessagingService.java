/*
 * Turns incoming Firebase data messages into camera event alerts and sends refreshed push tokens
 * to PushManager. onMessageReceived copies the device model, event type and sent time of each
 * message into fields, may append a debug record to a log file, drops repeats, then hands the
 * message to handleEventIntent. handleEventIntent finds the device uid and checks the local
 * DeviceDatabase. It then chooses one of three outcomes: mark a call answered, open the
 * full-screen dialog, or post a notification. The event checks all read the fields set for the
 * current message, so they are valid only after onMessageReceived has set them.
 */
package com.google.android.gcm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.device.DeviceDatabase;
import app.device.P2PDevice;
import app.camera.video.AccountSession;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.velvalia.app02hd.ActivityNotificationDialog;
import com.velvalia.app02hd.ActivitySplash;
import com.velvalia.app02hd.AppConstants;
import com.velvalia.app02hd.MainApplication;
import com.velvalia.app02hd.PushManager;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.optex.optexvision.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

	/**
	 * Shared by all instances and incremented before each post, so the first notification uses
	 * 102. It also serves as the PendingIntent request code, so each notification gets its own
	 * intent and does not replace an earlier one.
	 */
	private static int notificationId = 101;
	private long lastMessageTime;
	private long messageSentTime;
	private String deviceModel;
	private String eventType;
	private Context appContext;

	private boolean debugLogging = true;
	private boolean forceDirectNotify = false;
	private boolean includeDidPrefix = false;
	private boolean fileLogging = true;

	/**
	 * Uses the absolute difference, so timestamps up to 60 s in the future also count as recent.
	 * Sent 30 s ago gives 30000 and true; sent 90 s ago gives false.
	 */
	private boolean isRecent(long eventTime) {
		long now = System.currentTimeMillis();
		long delta = now - eventTime;
		return Math.abs(delta) < 60000L;
	}

	/**
	 * Opens and closes a new database connection on every lookup.
	 */
	private String lookupDeviceName(String uid) {
		DeviceDatabase deviceDb = new DeviceDatabase(appContext);
		String camName = deviceDb.getNameByDevId(uid);
		deviceDb.close();
		return camName;
	}

	private void handleEventIntent(Context context, Intent intent) {
		if (intent == null) {
			return;
		}
		String msg = intent.getStringExtra("msg");
		if (msg == null) {
			return;
		}
		// Newlines are removed before uid extraction, so a uid split across lines is still found.
		msg = msg.replaceAll("\n", "");
		String uid = P2PDevice.extractUid(msg);

		// Falls back to the "did" extra when the message text carries no uid.
		if (uid == null) {			
			uid = P2PDevice.extractUid(intent.getStringExtra("did"));
		}

		if (uid == null) {
			return;
		}

		String camName = lookupDeviceName(uid);

		// Drops events for devices not flagged as registered (reserv3 == 1) or with no stored
		// name.
		if (!isDeviceRegistered(uid) || camName == null) {
			return;
		}

		// replaceAll treats the uid as a regular expression and removes every occurrence of it.
		String notifText = msg.replaceAll(uid, "");
		if (includeDidPrefix) {
			// Avoids doubling the name. With camName "Cam1", " Cam1 Motion" after uid removal does
			// not start with the name, but "Cam1 Motion" becomes "Cam1:Motion".
			if (notifText.startsWith(camName))
			{
				notifText = notifText.replaceFirst(camName, "");
				if (notifText.startsWith(" "))
				{
					notifText = notifText.replaceFirst(" ", "");
				}
			}
			notifText = camName + ":" + notifText;
		}

		// Cancel (94) is checked first and posts nothing. Type 44 opens the dialog only if it was
		// sent within 60 s and the app is not in the foreground. Every other case falls through to
		// a normal notification.
		if (isCancelEvent()) {
			if (debugLogging) Log.v("MyFirebaseMsgService", "Calling ID cancel on another user.");
			ActivityNotificationDialog.markAnsweredIfCurrent(uid);
		} else if (isDialogEvent() && isNotifNotExpired() && isAppBackground()) {
			if (debugLogging) Log.v("MyFirebaseMsgService", "Calling ID event type=44.");
			ActivityNotificationDialog.markIncomingCall(uid);			
			startNotificationDialog(uid, camName, notifText);
		} else {
			showNotification(uid, notifText, null);
		}
	}

	private boolean isDialogEvent() {
		return isAccountSignedIn() && eventType.equals("44");
	}

	private boolean isAppBackground() {
		return !isAppForeground();
	}

	/**
	 * If the activity manager or the process list is unavailable, this returns false, so the app
	 * is treated as being in the background.
	 */
	private boolean isAppForeground() {
		ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
		if (am == null) {
			return false;
		}
		List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
		if (procList == null) {
			return false;
		}
		String packageName = appContext.getPackageName();

		for (ActivityManager.RunningAppProcessInfo procInfo : procList) {
			if (procInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
					procInfo.processName.equals(packageName)) {
				return true;
			}
		}
		return false;
	}

	private boolean isDeviceRegistered(String uid) {
		DeviceDatabase deviceDb = new DeviceDatabase(appContext);
		// Only the value 1 counts as registered; any other value rejects the device.
		int registered = deviceDb.getReserv3ByDevId(uid);
		deviceDb.close();
		return registered == 1;
	}

	private boolean isCancelEvent() {
		return isAccountSignedIn() && eventType.equals("94");
	}

	private boolean isAccountSignedIn() {
		// Returns false when either field is missing, which also keeps the eventType.equals calls
		// in the two event checks from running on null.
		if (deviceModel == null || eventType == null) {
			return false;
		}
		AccountSession session = new AccountSession(appContext, deviceModel);
		return session.isLoggedIn();
	}

	private boolean isNotifNotExpired() {
		return isRecent(messageSentTime);
	}

	private void showNotification(String uid, String messageBody, Bitmap eventPic) {
		notificationId++;
		String title = appContext.getString(R.string.app_name);

		Intent intent = new Intent(this, ActivitySplash.class);
		if (uid != null) {
			intent.putExtra("Notif", uid);
		}
		// The splash screen receives EventType 1 only for signed-in type-44 events, so it can tell
		// a call event from an ordinary alert.
		if (isDialogEvent()) {
			intent.putExtra("EventType", 1);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// FLAG_CANCEL_CURRENT discards any earlier pending intent with the same request code, so
		// the extras always match this notification.
		PendingIntent pendingIntent = PendingIntent.getActivity(appContext, notificationId /* request code */, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		String channelId = getString(R.string.event_notification_channel_id);
		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(this, channelId);
		notifBuilder.setSmallIcon(R.drawable.ntf_alert);
		notifBuilder.setContentTitle(getString(R.string.app_name));
		notifBuilder.setContentText(messageBody);
		notifBuilder.setAutoCancel(true);
		notifBuilder.setSound(defaultSoundUri);
		notifBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
		notifBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
		notifBuilder.setContentIntent(pendingIntent);

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification = null;
		// Without a picture, the compat builder posts on the event channel. With a picture, the
		// framework builder uses big-picture style at default priority.
		if (eventPic == null) {
			notification = notifBuilder.build();
		} else {
			
			Notification.BigPictureStyle bigPictureStyle = new Notification.BigPictureStyle();
			bigPictureStyle.bigPicture(eventPic);

			notification = new Notification.Builder(appContext)
					.setStyle(bigPictureStyle).setSmallIcon(R.drawable.ntf_alert)
					.setContentTitle(title).setContentText(messageBody)
					.setWhen(System.currentTimeMillis()).setContentIntent(pendingIntent)
					.setPriority(Notification.PRIORITY_DEFAULT).setOngoing(false).build();
		}
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		
		
		if (mNotificationManager != null)
		{
			mNotificationManager.notify(notificationId, notification);
		}
	}

	private void sendTokenToServer(String token) {
		PushManager pushManager = PushManager.initInstance(getApplicationContext());
		pushManager.registerClient(token);
	}

	private void startNotificationDialog(String uid, String camName, String msg) {
		Intent intent = new Intent(this, ActivityNotificationDialog.class);
		// NEW_TASK is required because the activity is started from a service context rather than
		// from an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		Bundle dialogData = new Bundle();
		dialogData.putString("sysDID", uid);
		dialogData.putString("sysName", camName);
		dialogData.putString("notifyMessage", msg);
		intent.putExtras(dialogData);

		startActivity(intent);
	}

	private void logReceivedMessage(long systemTime, RemoteMessage remoteMessage) {
		Intent intent = remoteMessage.toIntent();
		String message = intent.getStringExtra("msg");
		
		// The uid is read from the raw message, before newlines are stripped, so it can differ
		// from the uid handleEventIntent finds.
		String did = P2PDevice.extractUid(message);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		
		// A missing sent time defaults to 0 and is logged as the epoch.
		String messageSentDate = dateFormat.format(new Date(intent.getLongExtra("google.sent_time", 0L)));
		String systemTimeStr = dateFormat.format(new Date(systemTime));
		String debugInfo = "-== FileBaseMessage ==-\nRec time=" + systemTimeStr + ",\nMsg time=" + messageSentDate
				+ ",\nDID=" + did;
		if (message != null) {
			if (did != null)
			{
				message = message.replaceAll(did, "").replaceAll("\n", "");
			}
			debugInfo += ",\nMsg=" + message;	
		}
		if (deviceModel != null){
			debugInfo += ",\nModel:" + deviceModel;
		}
		if (eventType != null){
			debugInfo += ",\nEvent type:" + eventType;
		}
		// Expiry is logged only when a positive sent time was recorded.
		if (messageSentTime > 0) {
			debugInfo += ",\nNotif not expired:" + isNotifNotExpired();
		}

		debugInfo += "\nApp on foreground:" + isAppForeground();

		debugInfo += "\nRAW=" + remoteMessage.getData().toString();
		debugInfo += "\n\n";

		String outDir = AppConstants.logDirectory;
		if (outDir == null) {
			outDir = getFilesDir().getPath();
		}
		String logPath = AppConstants.gcmLogFile;
		try {
			// true to set append to file flag
			final String outputFile = outDir + logPath;
			// Opens the file in append mode, so each message adds a record to the file.
			try (BufferedWriter buf = new BufferedWriter(new FileWriter(outputFile, true))) {
				buf.write(debugInfo);
				buf.flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		// Set first because every helper reads appContext.
		this.appContext = getApplicationContext();

		Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());		

		if (remoteMessage.getData().size() > 0) {
			Log.d("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());

			Intent i = remoteMessage.toIntent();
			deviceModel = i.getStringExtra("device_type");
			eventType = i.getStringExtra("event_type");
			// These fields are overwritten on every data message, so the helpers and the log
			// always describe the current message.
			messageSentTime = remoteMessage.getSentTime();
			
			long systemTime = System.currentTimeMillis();
			if (fileLogging){
				logReceivedMessage(systemTime, remoteMessage);
			}

			// The direct-notify switch skips the repeat filter, the uid checks and the on/off
			// setting, and posts the raw payload.
			if (forceDirectNotify) {
				showNotification(null, remoteMessage.getData().toString(), null);
			} else {

				// Ignore messages arriving within two seconds of the previous one
				if (Math.abs(systemTime - lastMessageTime) < 2000L) {
					return;
				}

				// Updated only for messages that pass the filter. Arrivals at 0, 1.5 and 3.0 s
				// handle the first and last and drop the middle one. A message that passes still
				// updates this time even when notifications are switched off.
				lastMessageTime = systemTime;

				if (MainApplication.getInstance().isGcmNotificationOn()) {
					handleEventIntent(appContext, i);
				}
			}
		}


		if (remoteMessage.getNotification() != null) {
			Log.d("MyFirebaseMsgService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
		}

	}

	@Override
	public void onNewToken(String token) {
		Log.d("MyFirebaseMsgService", "Refreshed token");
		sendTokenToServer(token);
	}

}
