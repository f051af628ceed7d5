/*
 * Handles a push payload delivered as a scheduled job and chooses between a full-screen popup and
 * a system notification. onStartJob reads the JSON string from the job extras, checks the
 * PUSH_STATUS preference and parses the payload with parsePushJson. Image push and image ad
 * commands that carry an image URL go through handlePush and startPushAlert to PushAlertActivity.
 * Other commands, while push is enabled, are broadcast, stored in PushDatabase and shown as a
 * plain notification, or as a big-picture notification once an image download finishes. Both
 * notification methods use one channel id and count every post in the BADGE preferences, passing
 * that count on to the launcher badge.
 */
package com.welrotia.hybridshop.decoview;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.welrotia.hybridshop.util.BroadcastHelper;
import com.welrotia.hybridshop.util.PushDatabase;
import com.welrotia.hybridshop.util.Logger;
import com.welrotia.hybridshop.util.badge.BadgeCounter;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushJobService extends JobService {
	/**
	 * Kept static from the latest job. The asynchronous image callback posts through it, with the
	 * payload of its own job.
	 */
	static Context appContext;

	/**
	 * Posts a text notification built from the payload. The id is the current time in milliseconds
	 * truncated to int, and the locale does not change that value. The id also serves as the
	 * PendingIntent request code, so each notification keeps its own extras instead of sharing one
	 * PendingIntent.
	 */
	public static void showNotification(Context context, String data) {
		int noti_id = (int) Calendar.getInstance(Locale.KOREA)
				.getTimeInMillis();

		// Notification parser
		String[] result = parsePushJson(context, data);
		if (result == null) {
			Logger.logError("GCM",
					"parse error in generateNotification");
			return;
		}

		// parsePushJson returns fields in the order type, url, text, title, image url, with text
		// before title.
		String cmdType = result[0];
		String cmdUrl = result[1];
		String cmdText = result[2];
		String cmdTitle = result[3];

		// Notification
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.ic_launcher);

		Intent notificationIntent = new Intent(context, MainActivity.class);
		Bundle reDirectionBundle = new Bundle();
		reDirectionBundle.putString(
				"com.welrotia.hybridshop.cmdtype", cmdType);
		reDirectionBundle.putString(
				"com.welrotia.hybridshop.cmdurl", cmdUrl);
		reDirectionBundle.putString(
				"com.welrotia.hybridshop.cmdtitle", cmdTitle);
		reDirectionBundle.putString(
				"com.welrotia.hybridshop.cmdtext", cmdText);
		notificationIntent.putExtras(reDirectionBundle);
		notificationIntent.setAction("VIEW_DETAILS_PROPERTY");
		// Tapping the notification reopens MainActivity with the fields under prefixed keys.
		// SINGLE_TOP with CLEAR_TOP reuses an existing MainActivity instead of stacking another,
		// and NEW_TASK allows the start from a non-activity context.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);

		final Notification notification;

		// From API 26 a notification must name a channel, so the builder takes HSGCMFCM-01 and the
		// channel is registered with the manager before notify, using the title as its name.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			Notification.Builder notiBuilder = new Notification.Builder(
					context, "HSGCMFCM-01").setContentTitle(cmdTitle)
					.setContentText(cmdText).setAutoCancel(true)
					.setSmallIcon(R.drawable.ic_launcher).setLargeIcon(largeIcon)
					.setTicker(cmdText);
			NotificationChannel channel = new NotificationChannel(
					"HSGCMFCM-01", cmdTitle,
					NotificationManager.IMPORTANCE_HIGH);
			channel.enableLights(true);
			channel.enableVibration(true);
			// The values alternate wait and vibrate durations in milliseconds, starting with a
			// wait.
			channel.setVibrationPattern(new long[] { 1000, 500, 1000, 500 });

			// Set onclick action for notification 
			PendingIntent contentIntent = PendingIntent.getActivity(context,
					noti_id, notificationIntent, 0);

			notiBuilder.setContentIntent(contentIntent);
			mNotificationManager.createNotificationChannel(channel);
			notification = notiBuilder.build();

		} else {

			// Create a PendingIntent -- we give this to a NotificationManager
			// with the notification.
			PendingIntent contentIntent = PendingIntent.getActivity(context,
					noti_id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Below API 26 there is no channel, so sound and priority are set on the builder, and
			// BigTextStyle shows the full message when the notification is expanded.
			NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(
					context).setContentIntent(contentIntent)
					.setContentTitle(cmdTitle)
					.setContentText(cmdText).setAutoCancel(true)
					.setSmallIcon(R.drawable.ic_launcher).setLargeIcon(largeIcon)
					.setTicker(cmdText)
							.setSound(RingtoneManager
									.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)); // notification sound
			notiBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

			NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle(
					notiBuilder).bigText(cmdText);

			notification = bigStyle.build();

			PowerManager pm = (PowerManager) context
					.getSystemService(POWER_SERVICE);
			PowerManager.WakeLock wakelock = pm.newWakeLock(
					PowerManager.SCREEN_BRIGHT_WAKE_LOCK
							| PowerManager.ACQUIRE_CAUSES_WAKEUP,
					"tag");
			// In this method only the pre-26 branch takes a screen wake lock, held for at most
			// 10000 ms.
			wakelock.acquire(10000);

		}

		mNotificationManager.notify(noti_id, notification);

		// badge counter
		SharedPreferences pref = context.getSharedPreferences("BADGE",
				MODE_PRIVATE);
		// The badge count grows by one per posted notification. commit writes synchronously, so
		// the value passed to the badge below is already stored.
		int count = pref.getInt("badge", 0);
		count += 1;

		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("badge", count);
		editor.commit();

		// Vibration comes after the badge update inside the try, so when BadgeCounter throws, the
		// fallback broadcast runs and the vibration is skipped.
		try {
			BadgeCounter.updateBadge(context, count);

			// Vibrate also;
			Vibrator v = (Vibrator) context
					.getSystemService(Context.VIBRATOR_SERVICE);
			// Elements alternate between wait, vibrate, wait, vibrate...
			long[] pattern = { 1000, 500, 100, 500 };

			// The '-1' here means to vibrate once, as '-1' is out of bounds in
			// the pattern array
			v.vibrate(pattern, -1);

		} catch (Exception ex) {
			// Fallback badge broadcast, naming the app's launch component.
			Intent badgeIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
			ComponentName launchComponent = context.getPackageManager()
					.getLaunchIntentForPackage(context.getPackageName()).getComponent();

			badgeIntent.putExtra("badge_count_package_name",
					launchComponent.getPackageName());
			badgeIntent.putExtra("badge_count_class_name",
					launchComponent.getClassName());
			badgeIntent.putExtra("badge_count", count);

			context.sendBroadcast(badgeIntent);
		}

	}

	/**
	 * Follows the same flow as showNotification but uses the downloaded picture in a big-picture
	 * style. picture may be null, in which case the status line keeps the message text.
	 */
	public static void showBigPictureNotification(Context context, String data,
			Bitmap picture) {
		int noti_id = (int) Calendar.getInstance(Locale.KOREA)
				.getTimeInMillis();

		// Notification parser
		String[] result = parsePushJson(context, data);
		if (result == null) {
			Logger.logError("GCM",
					"parse error in generateNotification");
			return;
		}

		String cmdType = result[0];
		String cmdUrl = result[1];
		String cmdText = result[2];
		String cmdTitle = result[3];
		String cmdImgUrl = result[4];

		// Getting reference to NotificationManager
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.ic_launcher);

		Intent notificationIntent = new Intent(context, MainActivity.class);
		Bundle reDirectionBundle = new Bundle();
		reDirectionBundle.putString(
				"com.welrotia.hybridshop.cmdtype", cmdType);
		reDirectionBundle.putString(
				"com.welrotia.hybridshop.cmdurl", cmdUrl);
		reDirectionBundle.putString(
				"com.welrotia.hybridshop.cmdtitle", cmdTitle);
		reDirectionBundle.putString(
				"com.welrotia.hybridshop.cmdtext", cmdText);
		reDirectionBundle.putString(
				"com.welrotia.hybridshop.cmdimgurl", cmdImgUrl);

		notificationIntent.putExtras(reDirectionBundle);
		notificationIntent.setAction("VIEW_DETAILS_PROPERTY");
		// Unlike showNotification, this intent does not set NEW_TASK.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Set onclick action for notification 
		PendingIntent contentIntent = PendingIntent.getActivity(context,
				noti_id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		final Notification notification;

		// With a picture, the collapsed text becomes a fixed prompt to expand the notification.
		// Only the API 26 branch uses statusText; the older builder uses cmdText.
		String statusText = cmdText;
		if(picture != null)
			statusText = "▽▼▽ 아래로 끌어 내리세요 ▽▼▽";
			
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			Notification.Builder notiBuilder = new Notification.Builder(
					context, "HSGCMFCM-01");
			Notification.BigPictureStyle bigStyle = new Notification.BigPictureStyle()
					.bigPicture(picture).setSummaryText(cmdText);
			
			notification = notiBuilder
					.setContentIntent(contentIntent)
					.setContentTitle(cmdTitle).setContentText(statusText)
					.setAutoCancel(true).setSmallIcon(R.drawable.ic_launcher)
					.setLargeIcon(largeIcon)
					.setSound(RingtoneManager
							.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
					.setStyle(bigStyle).build();
			
			
			NotificationChannel channel = new NotificationChannel(
					"HSGCMFCM-01", cmdTitle,
					NotificationManager.IMPORTANCE_HIGH);
			channel.enableLights(true);
			channel.enableVibration(true);
			channel.setVibrationPattern(new long[] { 1000, 500, 1000, 500 });
			mNotificationManager.createNotificationChannel(channel);

		} else {
			NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(
					context).setContentIntent(contentIntent)
					.setContentTitle(cmdTitle)
					.setContentText(cmdText).setAutoCancel(true)
					.setSmallIcon(R.drawable.ic_launcher).setLargeIcon(largeIcon)
					.setTicker(cmdText)
							.setSound(RingtoneManager
									.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)); // notification sound
			notiBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

			// Creating BigPictureStyle
			NotificationCompat.BigPictureStyle bigStyle = new NotificationCompat.BigPictureStyle(
					notiBuilder).setSummaryText(cmdText).bigPicture(picture);

			notification = bigStyle.build();
		}
		
		PowerManager pm = (PowerManager) context
				.getSystemService(POWER_SERVICE);
		// Here the wake lock is taken on every API level, before notify, and unlike
		// showNotification no vibration call follows.
		PowerManager.WakeLock wakelock = pm.newWakeLock(
				PowerManager.SCREEN_BRIGHT_WAKE_LOCK
						| PowerManager.ACQUIRE_CAUSES_WAKEUP,
				"tag");
		wakelock.acquire(10000);

		mNotificationManager.notify(noti_id, notification);

		// badge counter
		SharedPreferences pref = context.getSharedPreferences("BADGE",
				MODE_PRIVATE);
		// Shares the BADGE counter with showNotification, so both kinds of notification add to one
		// count.
		int count = pref.getInt("badge", 0);
		count += 1;

		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("badge", count);
		editor.commit();

		try {
			BadgeCounter.updateBadge(context, count);
		} catch (Exception ex) {
			Intent badgeIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
			ComponentName launchComponent = context.getPackageManager()
					.getLaunchIntentForPackage(context.getPackageName()).getComponent();

			badgeIntent.putExtra("badge_count_package_name",
					launchComponent.getPackageName());
			badgeIntent.putExtra("badge_count_class_name",
					launchComponent.getClassName());
			badgeIntent.putExtra("badge_count", count);

			context.sendBroadcast(badgeIntent);
		}
	}

	/**
	 * The popup reads these unprefixed keys. MainActivity bundles use the "com.welrotia.hybridshop."
	 * prefix.
	 */
	public static void startPushAlert(Context context, String type,
			String title, String text, String url, String imgUrl) {
		Bundle bundle = new Bundle();
		bundle.putString("cmdtype", type);
		bundle.putString("cmdtitle", title);
		bundle.putString("cmdtext", text);
		bundle.putString("cmdurl", url);
		bundle.putString("cmdimgurl", imgUrl);
		// NEW_TASK is needed because the caller can be a service context, such as this job.
		Intent intent = new Intent(context, PushAlertActivity.class)
				.putExtras(bundle).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	// JSON parser
	public static String[] parsePushJson(Context context, String data) {
		// Each field starts empty, so a payload that fails to parse yields five empty strings
		// rather than null.
		String cmdType = new String();
		String cmdUrl = new String();
		String cmdTitle = new String();
		String cmdText = new String();
		String cmdImgUrl = new String();

		try {
			JSONObject jsonDoc = new JSONObject(data);
			// Expects an object holding a PUSH array. When the array has several entries, each one
			// overwrites the fields, so the last entry wins.
			JSONArray jsonArr = jsonDoc
					.getJSONArray("PUSH");
			for (int i = 0; i < jsonArr.length(); i++) {
				JSONObject jsonArrObj = jsonArr.getJSONObject(i);
				cmdType = jsonArrObj
						.getString("cmd");

				cmdUrl = jsonArrObj.getString("url");
				if (cmdUrl != null && cmdUrl.startsWith("http://") == false
						&& cmdUrl.startsWith("https://") == false
						&& cmdUrl.length() > 10)
					cmdUrl = "http://" + cmdUrl;

				cmdText = jsonArrObj
						.getString("message");
				cmdTitle = jsonArrObj
						.getString("title");
				cmdImgUrl = jsonArrObj
						.getString("imgurl");
			}

		} catch (JSONException ex) {

		}

		// A JSONException partway through an entry, such as a missing imgurl key, returns whatever
		// was already set; the later fields keep their previous or empty values.
		return new String[] { cmdType, cmdUrl, cmdText, cmdTitle, cmdImgUrl };
	}

	/**
	 * Re-parses the payload and forwards it to the popup. The alert takes title before text, the
	 * reverse of the array order.
	 */
	private static void handlePush(Context context, String data) {

		// Notification parser
		String[] result = parsePushJson(context, data);
		if (result == null) {
			Logger.logError("GCM",
					"parse error in generateNotification");
			return;
		}

		String cmdType = result[0];
		String cmdUrl = result[1];
		String cmdText = result[2];
		String cmdTitle = result[3];
		String cmdImgUrl = result[4];

		PushJobService.startPushAlert(context, cmdType, cmdTitle, cmdText,
				cmdUrl, cmdImgUrl);
	}

	@Override
	public boolean onStartJob(JobParameters job) {
		Logger.logInfo(
				"PushJobService",
				"Performing long running task in scheduled job");
		// Stored before the image request below, whose callback reads it.
		appContext = this;

		// Payload comes from the job extras under "com.welrotia.hybridshop.msg". Returning false
		// means no more work runs after this method.
		String data = job.getExtras().getString(
				"com.welrotia.hybridshop.msg");

		if (data == null) {
			Logger.logError("FCM", "null data from FCM");
			// A missing payload ends the job without posting anything.
			return false;
		} else {
			SharedPreferences pref = this.getSharedPreferences(
					"PUSH_STATUS", MODE_PRIVATE);
			// Push counts as enabled unless the preference has been set to false.
			boolean isPushAlive = pref.getBoolean("push_status",
					true);

			// Notification parser
			String[] result = parsePushJson(this, data);
			if (result == null) {
				Logger.logError("FCM",
						"parse error in generateNotification");
				return false;
			}

			String cmdType = result[0];
			String cmdUrl = result[1];
			String cmdText = result[2];
			String cmdTitle = result[3];
			String cmdImgUrl = result[4];

			// If this push is for image splash, show splash activity
			if (isPushAlive && ("HybridImgPush".equalsIgnoreCase(cmdType) == true
					|| "HybridImgAd".equalsIgnoreCase(cmdType) == true)
					&& "".equalsIgnoreCase(cmdImgUrl) == false &&
					cmdImgUrl != null) {
				// To make push request capture to make image splash for next
				// activity
				handlePush(this, data);
			}

			else {
				// Only when the user keeps push enabled
				if (isPushAlive) {
					// Do general push, Notify broadcast
					BroadcastHelper.sendDisplayMessage(this, data);

					// Push to handler
					if ("".equalsIgnoreCase(cmdImgUrl) == false
							&& cmdImgUrl != null) {

						// Load the image from its URL
						AQuery imageLoader = new AQuery(
								this);
						// The download is asynchronous, so the database insert below runs before
						// the big-picture notification posts; the callback uses the payload
						// captured from this job.
						imageLoader.ajax(cmdImgUrl, Bitmap.class,
								new AjaxCallback<Bitmap>() {
									@Override
									public void callback(String url,
											Bitmap result, AjaxStatus status) {
										// generate and notify big-style
										// notification
										PushJobService
												.showBigPictureNotification(
														appContext, data,
														result);
									}
								});

					} else {
						PushJobService.showNotification(this, data);
					}

					// Every enabled push that does not open the popup is stored, with title and
					// message joined by a newline.
					PushDatabase db = new PushDatabase(
							getApplicationContext());
					db.insertPush(cmdType, cmdUrl,
							String.format("%s\n%s", cmdTitle, cmdText), "",
							cmdImgUrl);
				}
			}
		}

		// Returning false ends the job from the dispatcher's side, while the image callback above
		// may still fire afterwards.
		return false;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		// Returning false asks the dispatcher not to retry a job that was stopped early.
		return false;
	}

}
