package com.lorsatec.utility;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

/**
 * Whether the user lets the app post notifications.
 */
public final class NotificationHelper {

    private NotificationHelper() {
    }

    /**
     * 1 when the app's notifications are enabled, 0 when the user turned them off.
     */
    public static int getNotificationStatus(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled() ? 1 : 0;
    }
}
