/*
 * Sends app-specific broadcasts that ask a receiver to show a message or an alarm, and derives a
 * device identifier that persists across launches. Each send method builds one Intent for its
 * action, attaches its arguments as string extras and broadcasts it through the given Context.
 * DeviceUuid reads and writes the same "HS_UUID" preference as ServerUtils.getDeviceUuid, so
 * whichever runs first fixes the value both return.
 */
package com.welrotia.hybridshop.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public final class BroadcastHelper {
	public static boolean enabled;

	public static void sendDisplayMessage(Context context, String message) {
		Intent intent = new Intent(
				"com.welrotia.hybridshop.decoview.DISPLAY_MESSAGE");
		intent.putExtra("message", message);
		context.sendBroadcast(intent);
		Logger.logInfo("displayMessage", message);
	}

	/**
	 * Shares the DISPLAY_ALARM action with sendAlarmWithImage and differs from it only by leaving
	 * out the "imageurl" extra.
	 */
	public static void sendAlarm(Context context, String title, String message, String url) {
		Intent intent = new Intent(
				"com.welrotia.hybridshop.decoview.DISPLAY_ALARM");
		intent.putExtra("title", title);
		intent.putExtra("message", message);
		intent.putExtra("url", url);
		context.sendBroadcast(intent);
	}

	public static void sendAlarmWithImage(Context context, String title, String message, String url, String imgUrl) {
		Intent intent = new Intent(
				"com.welrotia.hybridshop.decoview.DISPLAY_ALARM");
		intent.putExtra("title", title);
		intent.putExtra("message", message);
		intent.putExtra("url", url);
		intent.putExtra("imageurl", imgUrl);
		context.sendBroadcast(intent);
	}

	public static final class DeviceUuid {

		/**
		 * Returns the stored UUID string if there is one. Otherwise it builds a name-based UUID
		 * from ANDROID_ID, or from the telephony device ID when ANDROID_ID equals the constant
		 * checked below. It falls back to a random UUID when that device ID is null, and commits
		 * the result so later calls return it unchanged.
		 */
		public static String getUuid(Context appContext) {
			SharedPreferences sharedPref = appContext.getSharedPreferences("HS_UUID", Context.MODE_PRIVATE);
			String prefName = "uuid";

			UUID uuid = null;
			String uuidString = sharedPref.getString(prefName, null);
			if (uuidString != null) {
				uuid = UUID.fromString(uuidString);
			} else {
				final String androidId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);

				try {
					if (!"9774d56d682e549c".equals(androidId)) {
						uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
					} else {
						final String deviceId = ((TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
						uuid = deviceId == null ? UUID.randomUUID() : UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"));
					}
				} catch (UnsupportedEncodingException e) {
					throw new RuntimeException(e);
				}

				sharedPref.edit().putString(prefName, uuid.toString()).commit();
			}

			return uuid.toString();
		}
	}
}
