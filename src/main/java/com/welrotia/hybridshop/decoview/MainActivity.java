package com.welrotia.hybridshop.decoview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.welrotia.hybridshop.util.CustomizedWebView;
import com.welrotia.hybridshop.util.ImageChooser;
import com.welrotia.hybridshop.util.Logger;
import com.welrotia.hybridshop.util.PushDatabase;
import com.welrotia.hybridshop.util.ServerUtils;
import com.welrotia.hybridshop.util.badge.BadgeCounter;
import com.welrotia.hybridshop.util.badge.BadgeException;

import org.json.JSONObject;

/**
 * The shop's page in a web view, with a button that opens the side menu.
 */
public class MainActivity extends Activity {

	public static Activity instance;
	/** The app's configuration from the app server, set by ServerUtils.initServer. */
	public static JSONObject serverInfo;
	public static String product = "";
	public static String category = "";

	private CustomizedWebView webView;
	private Button menuButton;

	/**
	 * The configured value of name, or null when there is no configuration yet or no such key.
	 */
	public static String getConfigValue(String name) {
		if (serverInfo == null) return null;
		return serverInfo.optString(name, null);
	}

	public static void enablePush() {
		setPushStatus(true);
	}

	public static void disablePush() {
		setPushStatus(false);
	}

	private static void setPushStatus(boolean status) {
		instance.getSharedPreferences("PUSH_STATUS", MODE_PRIVATE).edit()
				.putBoolean("push_status", status).commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.activity_main);

		webView = (CustomizedWebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());

		menuButton = (Button) findViewById(R.id.btn_menu);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, MenuActivity.class));
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		});

		ServerUtils.initServer(this);
		openPage(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		openPage(intent);
	}

	// A push hands its url over in the cmdurl extra; otherwise the shop's page opens.
	private void openPage(Intent intent) {
		String url = intent.getStringExtra("com.welrotia.hybridshop.cmdurl");
		if (url == null || url.isEmpty()) url = getString(R.string.home_url);
		loadUrl(url);
	}

	public void loadUrl(String url) {
		webView.loadUrl(url);
	}

	public void onSwipeRight() {
		webView.goBack();
	}

	public void onSwipeLeft() {
		webView.goForward();
	}

	public void onScrollDown() {
		menuButton.setVisibility(View.GONE);
	}

	public void onScrollUp() {
		menuButton.setVisibility(View.VISIBLE);
	}

	public void onScrollTop() {
		menuButton.setVisibility(View.VISIBLE);
	}

	public void onScrollBottom() {
		menuButton.setVisibility(View.VISIBLE);
	}

	/**
	 * The push list marks every message read, so the badge falls to the unread count.
	 */
	public void onPushListClosed() {
		int count = new PushDatabase(this).countUnread();
		getSharedPreferences("BADGE", MODE_PRIVATE).edit().putInt("badge", count).commit();
		try {
			BadgeCounter.updateBadge(this, count);
		} catch (BadgeException e) {
			Logger.logWarning("MainActivity", e.getMessage());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) return;

		ImageChooser chooser = ImageChooser.getInstance(this, webView);
		if (requestCode == 10003) {
			chooser.displayBitmap(chooser.loadBitmap(), "image/jpeg");
		} else if (requestCode == 10002) {
			chooser.handleResult(data.getData());
		}
	}
}
