package com.welrotia.hybridshop.util;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

public class NotificationUtil {

	/**
	 * Whether the user allows this app's notifications in the system settings.
	 */
	public static boolean isNotificationEnabled(Context context) {
		return NotificationManagerCompat.from(context).areNotificationsEnabled();
	}
}
