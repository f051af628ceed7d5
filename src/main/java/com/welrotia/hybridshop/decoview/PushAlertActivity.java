/*
 * Turns an incoming push command into either a deferred job or a popup over the lock screen.
 * onCreate sets the window flags, raises BroadcastHelper.enabled and hands the launch intent to
 * onNewIntent. onNewIntent copies the extras into the cmd fields and branches on tags in the
 * title: standby and target titles go to ShowUpScheduler with a parsed reserve value and the
 * activity finishes, while any other title builds a dialog through createDialog. createDialog
 * reads and rewrites the same fields, stripping a theme tag from cmdTitle. Its positive button
 * opens either a browser for an image ad or MainActivity, with the fields bundled under prefixed
 * keys.
 */
package com.welrotia.hybridshop.decoview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.welrotia.hybridshop.util.BroadcastHelper;
import com.welrotia.hybridshop.util.Logger;

import java.util.Iterator;
import java.util.List;

/**
 * InflateParams is suppressed because the popup layout is inflated with a null parent and then
 * handed to the dialog as its view.
 */
@SuppressLint("InflateParams")
public class PushAlertActivity extends Activity {

	/**
	 * The dialog currently on screen; onNewIntent dismisses it before building a replacement, so a
	 * second push replaces the popup instead of stacking another one.
	 */
	AlertDialog popupDialog;
    
	/**
	 * Filled from intent extras in onNewIntent. A missing extra sets a field to null, but a
	 * missing title becomes empty, since the title is searched for keywords.
	 */
	String cmdType = "";
	String cmdTitle = "";
	String cmdText = "";
	String cmdUrl = "";
	String cmdImgUrl = "";
	

	
	/**
	 * Builds the popup but does not show it; the caller does. It reads all five cmd fields and
	 * rewrites cmdTitle when a theme tag is found, so a second call with the same title no longer
	 * sees the tag and falls back to Holo.
	 */
	@SuppressLint("InlinedApi")
	public AlertDialog createDialog() {

		// Wake the screen and vibrate unless this is a silent standby request
		if (!cmdTitle.contains("[HS_STANDBY_PROCEED]")) {

			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wakelock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP, "tag");
			// The lock is acquired with a 10000 ms timeout, so it releases itself without an
			// explicit release call.
			wakelock.acquire(10000);
			// A second, shorter 2000 ms lock is taken only if the screen still reports off after
			// the first lock.
			if (!pm.isScreenOn()) {
				PowerManager.WakeLock wl = pm.newWakeLock(
						PowerManager.SCREEN_BRIGHT_WAKE_LOCK
								| PowerManager.ACQUIRE_CAUSES_WAKEUP,
						"::: PowerManager :::");
				wl.acquire(2000);
			}
						
			// On vibrator
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(1500);
		}

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated as a separate view tree for the dialog, apart from the content view set in
		// onCreate.
		View alertLayout = inflater.inflate(R.layout.activity_popup, null);

		// Load and set image with header and caching
		AQuery loader = new AQuery(this);
		View imageView = alertLayout
				.findViewById(R.id.img_picture);
		// Both memory and file caching are enabled. The callback puts the loaded bitmap directly
		// on the view, and the request carries the User-Agent header added below.
		loader.id(imageView).image(cmdImgUrl, true, true, 0, 0,
				new BitmapAjaxCallback() {
					@Override
					public void callback(String url, ImageView view,
							Bitmap data, AjaxStatus info) {
						view.setImageBitmap(data);
					}
				}.header("User-Agent", "android"));

		// Themes is set by Title keyword flag [Theme_Holo_Light]
		Context msgContext;
		// Only the first tag matched in this chain takes effect, and only that tag is stripped.
		// For example, the title "Sale[Theme_Light]" becomes "Sale" with the Light theme, and a
		// title with no tag falls to the final else and gets Holo. The positive button forwards
		// the stripped title.
		if (cmdTitle.contains("[Theme_Holo_Light]")) {
			cmdTitle = cmdTitle.replace("[Theme_Holo_Light]", "");
			msgContext = new ContextThemeWrapper(this,
					android.R.style.Theme_Holo_Light);
		} else if (cmdTitle.contains("[Theme_Holo]")) {
			cmdTitle = cmdTitle.replace("[Theme_Holo]", "");
			msgContext = new ContextThemeWrapper(this,
					android.R.style.Theme_Holo);
		} else if (cmdTitle.contains("[Theme_Light]")) {
			cmdTitle = cmdTitle.replace("[Theme_Light]", "");
			msgContext = new ContextThemeWrapper(this,
					android.R.style.Theme_Light);
		} else if (cmdTitle.contains("[Theme_DeviceDefault_Light]")) {
			cmdTitle = cmdTitle.replace("[Theme_DeviceDefault_Light]", "");
			msgContext = new ContextThemeWrapper(this,
					android.R.style.Theme_DeviceDefault_Light);
		} else if (cmdTitle.contains("[Theme_DeviceDefault]")) {
			cmdTitle = cmdTitle.replace("[Theme_DeviceDefault]", "");
			msgContext = new ContextThemeWrapper(this,
					android.R.style.Theme_DeviceDefault);
		} else if (cmdTitle.contains("[Theme]")) {
			cmdTitle = cmdTitle.replace("[Theme]", "");
			msgContext = new ContextThemeWrapper(this,
					android.R.style.Theme);
		} else
			msgContext = new ContextThemeWrapper(this,
					android.R.style.Theme_Holo);

		// Create dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(msgContext);
		// The title is left null, so cmdTitle never appears in the dialog itself.
		// setCancelable(false) stops the back key and outside touches from dismissing it.
		builder.setTitle(null)
				.setView(alertLayout).setCancelable(false)
				.setNegativeButton("닫기", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Closing only finishes the activity; onDestroy then clears
						// BroadcastHelper.enabled.
						finish();
					}
				})
				.setPositiveButton("보기", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						
						
						// Added before the next activity starts, so that activity can appear past
						// a non-secure keyguard that the popup was shown over.
						getWindow().addFlags(
								WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

						Bundle bundle = new Bundle();
						bundle.putString("com.welrotia.hybridshop.cmdtype", cmdType);
						bundle.putString("com.welrotia.hybridshop.cmdtitle", cmdTitle);
						bundle.putString("com.welrotia.hybridshop.cmdtext", cmdText);
						bundle.putString("com.welrotia.hybridshop.cmdurl", cmdUrl);
						

						Intent _intent;
						// Image ads go to a browser with the raw URL and no bundle; every other
						// type goes to MainActivity with the bundle.
						if ("HybridImgAd".equalsIgnoreCase(cmdType) == true) {
							if ( cmdUrl == null || (cmdUrl.isEmpty() == true) ) { // 전면광고의 URL값이 없을 경우 광고 종료
								finish();
								BroadcastHelper.enabled = false;
								return;
							}
							
							// 브라우저 액티비티가 있으면 그 액티비티로 직접 호출
					        _intent = new Intent(Intent.ACTION_VIEW);
							PackageManager packageManager = getPackageManager();
							Uri uri = Uri.parse(cmdUrl);
							_intent.setDataAndType(uri, "text/html");
							// Searches the handlers for text/html views for one whose class name
							// contains BrowserActivity and targets it explicitly. If none matches,
							// _intent stays the implicit ACTION_VIEW intent and the system picks
							// the handler.
							List<ResolveInfo> activities = packageManager.queryIntentActivities(_intent, 0);
							Iterator<ResolveInfo> iter = activities.iterator();

							while (iter.hasNext()) {
								ResolveInfo info = iter.next();
								if (info.activityInfo.name.contains("BrowserActivity")) {
									_intent = packageManager.getLaunchIntentForPackage(info.activityInfo.packageName);
									ComponentName cn = new ComponentName(info.activityInfo.packageName,
											info.activityInfo.name);
									_intent.setAction(Intent.ACTION_VIEW);
									_intent.addCategory(Intent.CATEGORY_BROWSABLE);
									// The explicit component overrides the launch intent's own
									// target, and setData replaces its data with the pushed URI.
									_intent.setComponent(cn);
									_intent.setData(uri);
									break;
								}
							}
						} else {
							_intent = new Intent(PushAlertActivity.this,
									MainActivity.class).putExtras(bundle).setFlags(
									Intent.FLAG_ACTIVITY_NEW_TASK);
						}

						startActivity(_intent);

						finish();
						BroadcastHelper.enabled = false;
					}
				});

		return builder.create();

	}

	@Override
	public void onUserLeaveHint() {
		return;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView, or the framework throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_popup);

		// Blur what lies behind the popup, show it over the lock screen and keep the screen on
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				
		// set the flag that this process is in foreground
		BroadcastHelper.enabled = true;			

		// Routing the launch intent through onNewIntent gives the first launch and any later
		// delivered intent one code path.
		onNewIntent(getIntent());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BroadcastHelper.enabled = false;
	}

	@Override
	public void onBackPressed() {
		// Back is swallowed, so the activity is left only through a dialog button or a branch in
		// onNewIntent that finishes it.
		return;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// With no extras nothing below runs: no dialog is built and the activity stays on its
		// plain layout.
		if (intent.getExtras() != null) {
			Bundle extras = intent.getExtras();
			if ( extras != null ) {
				cmdType = extras.getString("cmdtype");
				// The title gets an empty default because every branch below calls contains on it.
				// The default also covers a key that is present with a null value.
				cmdTitle = extras.getString("cmdtitle", "");
				cmdText = extras.getString("cmdtext");
				cmdUrl = extras.getString("cmdurl");
				cmdImgUrl = extras.getString("cmdimgurl");
			}
	
				// HS_STANDBY command is used to check STANDBY status and reserve
				// as much time as needed if not
				if (cmdTitle.contains("[HS_STANDBY]")) {
	
					// The reserve value defaults to 10, and a "[RESERVE:n]" tag yields n times 60.
					// For example, "[RESERVE:5]" gives idxStart 9, idxEnd 10, sReserve "5" and
					// 300. A missing closing bracket makes idxEnd -1 so substring throws, and a
					// non-number makes parseInt throw; both cases fall back to 10.
					int reserveTime = 10;
					if (cmdText == null || cmdText.isEmpty() == true
							|| !cmdText.contains("[RESERVE:"))
						reserveTime = 10;
					else
						try {
							int idxStart = cmdText.indexOf("[RESERVE:") + 9;
							int idxEnd = cmdText.indexOf("]", idxStart);
							String sReserve = null;
							if (idxStart >= 0)
								sReserve = cmdText.substring(idxStart, idxEnd);
							reserveTime = Integer.parseInt(sReserve) * 60;
						} catch (Exception e) {
							reserveTime = 10;
							Logger.logError("error", e.getMessage());
						}
	
					// is App STANDBY??
					ShowUpScheduler.enqueueImagePush(this, reserveTime,
							cmdType, cmdTitle, cmdText, cmdUrl, cmdImgUrl, null);
	
					// A standby title never shows the popup; the activity finishes right after
					// handing the command to ShowUpScheduler.
					finish();
	
				} else {
	
					if (cmdTitle.contains("[HS_STANDBY_TARGET]")) {
	
						// Same reserve parsing as the standby branch.
						int reserveTime = 10;
						if (cmdText == null || cmdText.isEmpty() == true
								|| !cmdText.contains("[RESERVE:"))
							reserveTime = 10;
						else
							try {
								int idxStart = cmdText.indexOf("[RESERVE:") + 9;
								int idxEnd = cmdText.indexOf("]", idxStart);
								String sReserve = null;
								if (idxStart >= 0)
									sReserve = cmdText.substring(idxStart, idxEnd);
								reserveTime = Integer.parseInt(sReserve) * 60;
							} catch (Exception e) {
								reserveTime = 10;
								Logger.logError("error", e.getMessage());
							}
	
						// In case of filter condition, remove skipold. hint
						String sFilter = cmdText;
						// The filter body replaces cmdText entirely, minus any "skipold." text.
						// For example, "[RESERVE:2][FILTER:skipold.vip]" sends "vip" with a
						// reserve of 120. If the filter has no closing bracket, substring throws
						// and cmdText keeps its full value.
						if (sFilter != null && !sFilter.isEmpty()
								&& sFilter.contains("[FILTER:")) {
							try {
								int idxStart = sFilter.indexOf("[FILTER:") + 8;
								int idxEnd = sFilter.indexOf("]", idxStart);
								sFilter = null;
								if (idxStart >= 0)
									sFilter = cmdText.substring(idxStart, idxEnd);
								cmdText = sFilter.replace("skipold.", "");
							} catch (Exception e) {
								Logger.logError("error", e.getMessage());
							}
						}
	
						// is APP targeted
						ShowUpScheduler.enqueueImageAd(this, reserveTime,
								cmdType, cmdTitle, cmdText, cmdUrl, cmdImgUrl, null);
	
						finish();
	
					} else {
						// otherwise just showup Alert Message
						if (popupDialog != null) popupDialog.dismiss();
						// This must run after the fields above are set, since createDialog reads
						// them.
						popupDialog = createDialog();
						popupDialog.show();
					}
				}
		}
	}
}
