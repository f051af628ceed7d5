/*
 * Shows stored push messages as a chronological list with day headers, plus a switch that turns
 * push delivery on or off. onCreate styles the screen from MainActivity config values, loads the
 * newest pageSize messages from PushDatabase into PushMsgAdapter, and installs a scroll listener
 * that pulls in older messages when the list sits at its very top. No older page can load until
 * scrollToBottom clears loadLocked, and onResume schedules that call several times. After each
 * page load a timer releases the lock again. The adapter keeps messages newest first and reverses
 * positions so the oldest shown message is at the top.
 */
package com.welrotia.hybridshop.decoview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.welrotia.hybridshop.util.NotificationUtil;
import com.welrotia.hybridshop.util.PushDatabase;
import com.welrotia.hybridshop.util.PushMessage;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class PushMsgListActivity extends Activity {
	private Button backButton;
	private Button switchButton;
	private PushDatabase messageStore;
	private PushMsgAdapter adapter;
	private ProgressBar progressBar;
	private ListView listView;
	/**
	 * Number of messages fetched per page: the first screen uses 2, and the first older-page load
	 * raises it to 10 for that load and every later one.
	 */
	private int pageSize = 2;
	/**
	 * True while the progress bar is shown after a page load; the touch listener drops move events
	 * during that time.
	 */
	private boolean loading = false;
	/**
	 * Text colour from config, defaulting to white; it also tints the back icon and the adapter's
	 * day headers.
	 */
	private String textColor = null;
	/**
	 * Starts true so no older page loads until scrollToBottom clears it; each load sets it again
	 * and a timer clears it 3 seconds later.
	 */
	private boolean loadLocked = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_push_msg);
		
		progressBar = (ProgressBar) findViewById(R.id.list_progressbar);
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		switchButton = (Button) findViewById(R.id.btn_switch);
		switchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The stored flag is read fresh on each click; this handler does not write it
				// itself.
				SharedPreferences sp = getSharedPreferences("PUSH_STATUS", MODE_PRIVATE);
				boolean isActive = sp.getBoolean("push_status", false);
				// With system notifications on, the click toggles push; otherwise it sends the
				// user to the system settings instead.
				if (NotificationUtil.isNotificationEnabled(MainActivity.instance)) {
					String toastMsg = null;
					if (!isActive) {
						switchButton.setBackgroundResource(R.drawable.push_on);
						MainActivity.enablePush();
						toastMsg = MainActivity.getConfigValue("hs_push_toast_active_text");
						// Falls back to a built-in message when the config has no toast text.
						if (toastMsg == null) toastMsg = "\uc0c8\uc18c\uc2dd \ubc0f \uc774\ubca4\ud2b8 \uc54c\ub9bc\uc774 \uc124\uc815 \ub418\uc5c8\uc2b5\ub2c8\ub2e4.";
					} else {
						switchButton.setBackgroundResource(R.drawable.push_off);
						MainActivity.disablePush();
						toastMsg = MainActivity.getConfigValue("hs_push_toast_deactive_text");
						if (toastMsg == null) toastMsg = "\uc0c8\uc18c\uc2dd \ubc0f \uc774\ubca4\ud2b8 \uc54c\ub9bc \uc124\uc815\uc774 \ud574\uc81c\ub418\uc5c8\uc2b5\ub2c8\ub2e4.";
					}
					Toast toastView = Toast.makeText(PushMsgListActivity.this, toastMsg, Toast.LENGTH_SHORT);
					toastView.show();
				} else {
					Intent intent = null;
					// Lollipop and later open the app's notification settings, KitKat opens the
					// app details page, and older versions return without doing anything.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						intent = new Intent();
						intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
						intent.putExtra("app_package", PushMsgListActivity.this.getPackageName());
						intent.putExtra("app_uid", PushMsgListActivity.this.getApplicationInfo().uid);
					} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
						intent = new Intent();
						intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
						intent.addCategory("android.intent.category.DEFAULT");
						intent.setData(Uri.parse("package:" + PushMsgListActivity.this.getPackageName()));
					} else {
						return;
					}
					startActivity(intent);
				}
			}
		});

		String bgColor = MainActivity.getConfigValue("hs_color_pushlist_background");
		textColor = MainActivity.getConfigValue("hs_color_pushlist_text");
		if (textColor == null) textColor = "#FFFFFF";

		// A missing or empty background colour puts a fixed light colour on both the list and the
		// top bar; otherwise the config value is parsed, and Color.parseColor throws
		// IllegalArgumentException for an invalid colour.
		if (bgColor == null || bgColor.equalsIgnoreCase("")) {
			RelativeLayout bgLayout = (RelativeLayout) findViewById(R.id.pushList);
			bgLayout.setBackground(null);
			bgLayout.setBackgroundColor(Color.parseColor("#FFBDD1DC"));

			bgLayout = (RelativeLayout) findViewById(R.id.main_top);
			bgLayout.setBackground(null);
			bgLayout.setBackgroundColor(Color.parseColor("#FFBDD1DC"));
		} else {
			RelativeLayout bgLayout = (RelativeLayout) findViewById(R.id.pushList);
			bgLayout.setBackground(null);
			bgLayout.setBackgroundColor(Color.parseColor(bgColor));

			bgLayout = (RelativeLayout) findViewById(R.id.main_top);
			bgLayout.setBackground(null);
			bgLayout.setBackgroundColor(Color.parseColor(bgColor));
		}

		// Because textColor defaults to white, this branch is skipped only when the config gives
		// an empty string; SRC_IN keeps the icon's shape and paints it in the text colour.
		if (textColor != null && !textColor.equalsIgnoreCase("")) {
			Drawable icon = getResources().getDrawable(R.drawable.btn_back);
			icon.setColorFilter(Color.parseColor(textColor), PorterDuff.Mode.SRC_IN);
			backButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

			TextView txtTitle = (TextView) findViewById(R.id.txt_pushlist_title);
			String menuTitle = MainActivity.getConfigValue("hs_menu_0_title");
			if (menuTitle != null) {
				txtTitle.setText(menuTitle);
			}
			txtTitle.setTextColor(Color.parseColor(textColor));
		}

		String txtLink = MainActivity.getConfigValue("hs_txt_link");
		if (txtLink != null) {
			TextView txtLinkTitle = (TextView) findViewById(R.id.linktitle);
			txtLinkTitle.setText(txtLink);
		}

		SharedPreferences sp = getSharedPreferences("PUSH_STATUS", MODE_PRIVATE);
		boolean isActive = sp.getBoolean("push_status", false);
		
		// The switch shows on only when both system notifications and the stored flag are on.
		if (NotificationUtil.isNotificationEnabled(MainActivity.instance) && isActive) {
			switchButton.setBackgroundResource(R.drawable.push_on);
		} else {
			switchButton.setBackgroundResource(R.drawable.push_off);
		}

		listView = (ListView) findViewById(R.id.list_view);
		messageStore = new PushDatabase(this);
		adapter = new PushMsgAdapter(this);

		// Start at the newest pageSize ids: with 7 stored messages the range is 5 to 7, and with
		// fewer messages than pageSize the start is clamped to 0.
		int start = messageStore.countAll() - pageSize;
		if (start < 0) start = 0;

		ArrayList<PushMessage> items = loadMessages(start, start + pageSize);

		// setItems also computes date headers, so it is only given a non-empty list here.
		if (items != null && items.size() > 0) {
			adapter.setItems(items);
		}
		adapter.notifyDataSetChanged();
		listView.setAdapter(adapter);
		listView.setOnScrollListener(scrollListener);
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// block dragging while older messages are being loaded
				return event.getAction() == MotionEvent.ACTION_MOVE && loading;
			}
		});
		messageStore.markAllVisible();
	}

	/**
	 * Both the first load and the scroll listener fetch by id range through this method.
	 */
	private ArrayList<PushMessage> loadMessages(int start, int end) {
		return messageStore.loadByIdRange(start, end);
	}

	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		// Holds the item count before a load, then the position to jump to so the row that was on
		// top stays in view.
		private int pendingSelection = 0;
		@Override
		public void onScrollStateChanged(AbsListView absListView, int i) { }
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Acts only when the list is at its exact top: the first visible item is position 0
			// and its top edge is at 0.
			if (firstVisibleItem != 0) return;
			if (view.getChildAt(0) == null) return;
			if (view.getChildAt(0).getTop() != 0) return;

			if (!loadLocked) {
				loadLocked = true;
				int overflow = 0;
				int total = messageStore.countAll();
				// Loads only if the database holds more messages than the adapter and the adapter
				// already has more than pageSize items.
				if (total > adapter.getCount() && adapter.getCount() > pageSize) {
					pageSize = 10;
					pendingSelection = totalItemCount;

					// The progress bar and drag block last 1 second, while loadLocked stays set
					// for 3 seconds, so continued scrolling at the top cannot trigger back-to-back
					// loads.
					loading = true;
					progressBar.setVisibility(View.VISIBLE);
					progressBar.postDelayed(new Runnable() {
						@Override
						public void run() {
							progressBar.setVisibility(View.GONE);
							loading = false;

						}
					}, 1000);
					progressBar.postDelayed(new Runnable() {
						@Override
						public void run() {
							loadLocked = false;
						}
					}, 3000);
					// The page ends just below the oldest loaded id: with 30 stored, 5 shown and
					// pageSize 10, overflow is 15 and ids 15 to 25 are fetched.
					overflow = total - (pageSize + adapter.getCount());
					ArrayList<PushMessage> items = loadMessages(overflow, overflow + pageSize);
					// Appending puts the older messages at the end of the newest-first list, which
					// getMessage shows at the top.
					for (PushMessage item : items) {
						adapter.addItem(item);
					}

					adapter.updateDateHeaders();
					adapter.notifyDataSetChanged();

					// Jump to the former top row, now shifted down by the number added: 15 items
					// after a load from 5 gives position 10.
					pendingSelection = adapter.getCount() - pendingSelection;
					listView.setSelection(pendingSelection);
				}
			}
		}
	};

	private void scrollToBottom() {
		// Posting to the list runs the scroll on its message queue; besides the scroll listener's
		// own timer, this is the only place that clears loadLocked, and the listener's timer runs
		// only after a load this clearing allowed.
		listView.post(new Runnable() {
			@Override
			public void run() {
				listView.smoothScrollToPosition(adapter.getCount() - 1);
				loadLocked = false;
			}
		});
	}

	@Override
	protected void onDestroy() {
		((MainActivity) MainActivity.instance).onPushListClosed();
		Log.i(PushMsgListActivity.class.toString(), "onDestroy()");
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		Log.i(PushMsgListActivity.class.toString(), "onPause()");
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.i(PushMsgListActivity.class.toString(), "onResume()");
		super.onResume();

		// Re-syncs the switch image, for example after the user returns from the system
		// notification settings.
		SharedPreferences sp = getSharedPreferences("PUSH_STATUS", MODE_PRIVATE);
		boolean isActive = sp.getBoolean("push_status", false);
		if (NotificationUtil.isNotificationEnabled(MainActivity.instance) && isActive) {
			switchButton.setBackgroundResource(R.drawable.push_on);
		} else {
			switchButton.setBackgroundResource(R.drawable.push_off);
		}

		// Repeats scrollToBottom at 500, 750, 1000 and 1500 ms; each run scrolls to the last
		// position and clears loadLocked.
		Handler hd = new Handler();
		hd.postDelayed(new Runnable() {
			@Override
			public void run() {
				scrollToBottom();
			}
		}, 500);
		hd.postDelayed(new Runnable() {
			@Override
			public void run() {
				scrollToBottom();
			}
		}, 750);
		hd.postDelayed(new Runnable() {
			@Override
			public void run() {
				scrollToBottom();
			}
		}, 1000);
		hd.postDelayed(new Runnable() {
			@Override
			public void run() {
				scrollToBottom();
			}
		}, 1500);
	}

	@Override
	protected void onStart() {
		Log.i(PushMsgListActivity.class.toString(), "onStart()");
		super.onStart();
	}

	@Override
	protected void onStop() {
		Log.i(PushMsgListActivity.class.toString(), "onStop()");
		super.onStop();
	}

	/**
	 * Stores messages newest first and serves them oldest first by reversing positions; the scroll
	 * listener appends older pages straight into its list.
	 */
	private class PushMsgAdapter extends BaseAdapter {

		Context context;
		ArrayList<PushMessage> items = new ArrayList<PushMessage>();
		AQuery viewHolder;
		/**
		 * Set once the row for the newest message has been built.
		 */
		boolean lastItemShown = false;

		public PushMsgAdapter(Context context) {
			this.context = context;
		}

		/**
		 * Decodes an image from the app assets; a missing or unreadable file gives null, and the
		 * stream is closed on every path with close errors ignored.
		 */
		public Bitmap loadBitmap(Context context, String fileNm) {
			AssetManager assets = context.getAssets();
			InputStream is = null;
			Bitmap bmp = null;
			try {
				is = assets.open(fileNm);
				bmp = BitmapFactory.decodeStream(is);
			} catch (IOException e) {
				bmp = null;
			} finally {
				try {
					if (is != null) is.close();
				} catch (IOException e) {
				}
			}
			return bmp;
		}

		// items are stored newest first; positions count from the oldest
		public PushMessage getMessage(int position) {
			// Map a list position to an index into the newest-first list. With 5 items, position 0
			// maps to index 4.
			int rPosition = (items.size() - 1) - position;
			return items.get(rPosition);
		}

		/**
		 * Resets every message to n, then marks a message y when the next older one falls on a
		 * different day, and always marks the oldest; with days 5, 5, 4 newest first, the older
		 * 5-dated item and the 4-dated one are marked, so in display order each day's first
		 * message carries the header.
		 */
		public void updateDateHeaders() {
			for (PushMessage pm : items) {
				pm.setVisible("n");
			}

			for (int i = 1; i < items.size(); i++) {
				PushMessage prev = items.get(i - 1);
				// The day is the part of the date string before the first space.
				String prevDate = prev.getDate().split(" ")[0];

				PushMessage curr = items.get(i);
				String currDate = curr.getDate().split(" ")[0];

				Log.d(prevDate, currDate);
				if (!prevDate.equals(currDate)) {
					prev.setVisible("y");
				}
			}
			int lastInd = items.size() - 1;
			items.get(lastInd).setVisible("y");
		}

		public void addItem(PushMessage e) {
			items.add(e);
		}

		/**
		 * Keeps the given list reference rather than copying it, then recomputes headers.
		 */
		public void setItems(ArrayList<PushMessage> items) {
			this.items = items;
			this.updateDateHeaders();
		}

		@Override
		public int getCount() {
			if (items == null) return 0;
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return getMessage(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup v) {
			final PushMessage message = getMessage(position);
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View _view = null;
			// An empty url selects the plain row layout and any other url the link layout; a new
			// row is inflated on every call and convertView is not reused.
			if (message.getUrl().isEmpty()) {
				_view = inflater.inflate(R.layout.push_message_item, null);
			} else {
				_view = inflater.inflate(R.layout.push_message_link_item, null);
			}

			if (position == (items.size() - 1)) {
				lastItemShown = true;
			}

			viewHolder = new AQuery(_view);
			if (message.getVisible().equals("y")) {
				viewHolder.id(R.id.date_layout).visibility(View.VISIBLE);

				// The day part is split on '-' into three fields read as year, month and day;
				// built-in suffixes are used unless all three config suffixes are set.
				String[] date = message.getDate().split(" ")[0].split("-");
				String yearT = MainActivity.getConfigValue("hs_txt_year");
				String monthT = MainActivity.getConfigValue("hs_txt_month");
				String dateT = MainActivity.getConfigValue("hs_txt_day");
				String fDate = date[0] + "\ub144 " + date[1] + "\uc6d4 " + date[2] + "\uc77c";
				if (yearT != null && monthT != null && dateT != null) {
					fDate = date[0] + yearT + " " + date[1] + monthT + " " + date[2] + dateT;
				}

				viewHolder.id(R.id.header).text(fDate);
				if (textColor != null) {

					viewHolder.id(R.id.header).textColor(Color.parseColor(textColor));
				}
			}

			viewHolder.id(R.id.title).text(message.getTitle());
			viewHolder.id(R.id.message).text(message.getMessage());
			String txtlink = MainActivity.getConfigValue("hs_push_link_text");
			if (txtlink != null) {
				viewHolder.id(R.id.linktitle).text(txtlink);
			}

			String imgurl = message.getImgUrl();
			String link = message.getUrl();

			// A null or empty image url leaves the row's image view untouched.
			if (imgurl != null && !"".equalsIgnoreCase(imgurl)) {
				// short local .png names are loaded from the assets
				if (imgurl.contains(".png") && !imgurl.contains("http") && imgurl.length() < 15) {
					Bitmap icon = loadBitmap(MainActivity.instance, imgurl);
					ImageView imgView = (ImageView)_view.findViewById(R.id.imgurl);
					imgView.setImageBitmap(icon);
				} else {
					// All other image urls go through AQuery with rounded corners and both file
					// and memory caching.
					ImageOptions option = new ImageOptions();
					option.round = 15;
					option.fileCache = true;
					option.memCache = true;
					viewHolder.id(R.id.imgurl).image(message.getImgUrl(), option);
				}
			}

			// Clicking the link opens the message url in MainActivity and closes this list.
			viewHolder.id(R.id.link).clicked(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((MainActivity) MainActivity.instance).loadUrl(message.getUrl());
					finish();
				}
			});
			return _view;
		}
	}
}
