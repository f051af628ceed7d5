/*
 * Shows a slide-in side menu whose entries, colours, images and texts come from
 * MainActivity.getConfigValue, and sends taps back to the main screen. onCreate reads up to nine
 * title, icon and link triples into parallel arrays, stopping at the first missing title. It then
 * fills the fixed layout rows 0–8, finding each row's views through the index-to-id helpers. Taps
 * on rows 1–8 and on the push image go through openLink, while row 0 always opens the push message
 * list. A push switch toggles push through MainActivity, and onResume redraws that switch and the
 * warning panel from the PUSH_STATUS preferences.
 */
package com.welrotia.hybridshop.decoview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.welrotia.hybridshop.util.NotificationUtil;

@SuppressLint("NewApi")
public class MenuActivity extends Activity {
	
	/**
	 * switchButton and warnLayout are read by onResume and by the switch listener, so onCreate
	 * must assign them before either can run.
	 */
	private Button switchButton,closeButton;
	private LinearLayout warnLayout,firstListLayout;
	private ImageView pushImageView;
	/**
	 * Parallel arrays indexed by menu position. Each loaded position has a non-null title, and its
	 * icon and link are at least empty strings; positions after the first missing title stay null.
	 */
	private String menuTitles[],menuIcons[],menuLinks[];
	
	private Handler handler = null;
	
	/**
	 * Hides the close button, finishes, then replaces the default exit animation with a slide;
	 * overridePendingTransition has to follow finish() directly to apply to this exit.
	 */
	private void closeMenu() {
		closeButton.setVisibility(View.INVISIBLE);
		this.finish();
        overridePendingTransition(R.anim.slide_right_out, R.anim.slide_right_in);
	}
	
	/**
	 * Maps a row index 0–8 to its icon view id; any other index falls through to row 0's id, so 3
	 * gives iconbutton3 and 9 gives iconbutton0.
	 */
	protected int getIconButtonId(int i) {
		int id = R.id.iconbutton0;
		switch(i) {
			case 0:	id = R.id.iconbutton0; break;
			case 1:	id = R.id.iconbutton1; break;
			case 2:	id = R.id.iconbutton2; break;
			case 3:	id = R.id.iconbutton3; break;
			case 4:	id = R.id.iconbutton4; break;
			case 5:	id = R.id.iconbutton5; break;
			case 6:	id = R.id.iconbutton6; break;
			case 7:	id = R.id.iconbutton7; break;
			case 8:	id = R.id.iconbutton8; break;
		}
		return id;
	}
	
	/**
	 * The no-argument Handler binds to the calling thread's looper, the UI thread when called from
	 * onCreate; message 100 reveals the close button.
	 */
	protected void initHandler() {
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) { 
					case 100 : closeButton.setVisibility(View.VISIBLE);break;
				}
				super.handleMessage(msg);
			}
		};
	}
	
	/**
	 * A link is accepted if it contains http, HSCMD or javascript anywhere, case-sensitively. So
	 * the empty string stored for an unset link does nothing and the menu stays open, while an
	 * accepted link is loaded by the main activity and the menu closes.
	 */
	protected void openLink(String link) {

		if (link == null) return;

		if (link.contains("http") || link.contains("HSCMD") || link.contains("javascript")) {

			((MainActivity)MainActivity.instance).loadUrl(link);
			closeMenu();
		}
	}
	
	/**
	 * Same mapping as getIconButtonId but for the title text views; indices outside 0–8 return
	 * textbutton0.
	 */
	protected int getTextButtonId(int i) {
		int id = R.id.textbutton0;
		switch(i) {
			case 0:	id = R.id.textbutton0; break;
			case 1:	id = R.id.textbutton1; break;
			case 2:	id = R.id.textbutton2; break;
			case 3:	id = R.id.textbutton3; break;
			case 4:	id = R.id.textbutton4; break;
			case 5:	id = R.id.textbutton5; break;
			case 6:	id = R.id.textbutton6; break;
			case 7:	id = R.id.textbutton7; break;
			case 8:	id = R.id.textbutton8; break;
		}
		return id;
	}
	
	/**
	 * Picks a bundled icon by substring match on the lower-cased name; a name without .png skips
	 * the matching and returns the empty drawable.
	 */
	protected Drawable getIconDrawable(String filename) {
	 
		if (filename != null) filename = filename.toLowerCase();
		 
		Drawable icondrawable = getResources().getDrawable(R.drawable.empty);
		int resid = 0;
		
		if (filename.contains(".png")) {
		 
		 // Checks run in order and the first match wins, so longer names must come before their
		 // prefixes: bell2 before bell, mail_new and mail2 before mail. A name like mymail.png
		 // gets the mail icon because mail is tested before my.
		 if (filename.contains("bag")){resid = R.drawable.btn_bag;} else
		 if (filename.contains("back")){resid = R.drawable.btn_arrow_back;} else
		 if (filename.contains("forward")){resid = R.drawable.btn_arrow_forward;} else
		 if (filename.contains("bell2")){resid = R.drawable.btn_bell2;} else
		 if (filename.contains("bell")){resid = R.drawable.btn_bell;} else
		 if (filename.contains("box")){resid = R.drawable.btn_box;} else
		 if (filename.contains("cart")){resid = R.drawable.btn_cart;} else
		 if (filename.contains("gift")){resid = R.drawable.btn_gift;} else
		 if (filename.contains("grid")){resid = R.drawable.btn_grid;} else
		 if (filename.contains("heart2")){resid = R.drawable.btn_heart2;} else
		 if (filename.contains("heart")){resid = R.drawable.btn_heart;} else
		 if (filename.contains("home")){resid = R.drawable.btn_home;} else
		 if (filename.contains("house")){resid = R.drawable.btn_house;} else
		 if (filename.contains("list")){resid = R.drawable.btn_list;} else
		 if (filename.contains("mail_new")){resid = R.drawable.btn_mail_new;} else
		 if (filename.contains("mail2")){resid = R.drawable.btn_mail2;} else
		 if (filename.contains("mail")){resid = R.drawable.btn_mail;} else
		 if (filename.contains("menu")){resid = R.drawable.btn_menu;} else
		 if (filename.contains("more")){resid = R.drawable.btn_more;} else
		 if (filename.contains("my")){resid = R.drawable.btn_my;} else
		 if (filename.contains("paperplane")){resid = R.drawable.btn_paperplane;} else
		 if (filename.contains("refresh")){resid = R.drawable.btn_refresh;} else
		 if (filename.contains("search")){resid = R.drawable.btn_search;} else
		 if (filename.contains("share3")){resid = R.drawable.btn_share3;} else
		 if (filename.contains("share2")){resid = R.drawable.btn_share2;} else
		 if (filename.contains("share")){resid = R.drawable.btn_share;} else
		 if (filename.contains("star")){resid = R.drawable.btn_star;} else
		 if (filename.contains("store")){resid = R.drawable.btn_store;} else
		 if (filename.contains("thumbsup")){resid = R.drawable.btn_thumbsup;} else
		 if (filename.contains("facebook")){resid = R.drawable.btn_facebook;} else
		 if (filename.contains("instagram")){resid = R.drawable.btn_instagram;} else
		 if (filename.contains("kakaostory")){resid = R.drawable.btn_kakaostory;} else
		 if (filename.contains("line")){resid = R.drawable.btn_line;} else
		 if (filename.contains("tag")){resid = R.drawable.btn_tag;}
		 
		 // resid stays 0 when nothing matched, which keeps the empty drawable as the result.
		 if (resid != 0) { icondrawable = getResources().getDrawable(resid); }
		}
		return icondrawable;
	}
	
	/**
	 * Row container ids for indices 0–8, with the same fall-back to row 0 for other indices.
	 */
	protected int getListId(int i) {
		int id = R.id.list0;
		switch(i) {
			case 0:	id = R.id.list0; break;
			case 1:	id = R.id.list1; break;
			case 2:	id = R.id.list2; break;
			case 3:	id = R.id.list3; break;
			case 4:	id = R.id.list4; break;
			case 5:	id = R.id.list5; break;
			case 6:	id = R.id.list6; break;
			case 7:	id = R.id.list7; break;
			case 8:	id = R.id.list8; break;
		}
		return id;
	}
	
	/**
	 * Separator view ids for indices 0–8, using the layout's own spelling; other indices return
	 * seperator0.
	 */
	protected int getSeparatorId(int i) {
		int id = R.id.seperator0;
		switch(i) {
			case 0:	id = R.id.seperator0; break;
			case 1:	id = R.id.seperator1; break;
			case 2:	id = R.id.seperator2; break;
			case 3:	id = R.id.seperator3; break;
			case 4:	id = R.id.seperator4; break;
			case 5:	id = R.id.seperator5; break;
			case 6:	id = R.id.seperator6; break;
			case 7:	id = R.id.seperator7; break;
			case 8:	id = R.id.seperator8; break;
		}
		return id;
	}
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        AQuery aq = new AQuery(this);
        
        

        menuTitles = new String[10];
        menuIcons = new String[10];
        menuLinks = new String[10];
        
        // Reads hs_menu_0_title through hs_menu_8_title with matching icon and link keys. A gap
        // ends the loop, so if title 3 is missing, items 3–8 stay empty even when their later keys
        // exist.
        for (int i=0;i<9;i++) {
        	String itemName = String.format("hs_menu_%d_title", i);
        	String iconName = String.format("hs_menu_%d_icon", i);
        	String linkName = String.format("hs_menu_%d_link", i);
        	
        	String itemValue = MainActivity.getConfigValue(itemName);
        	String iconValue = MainActivity.getConfigValue(iconName);
        	String linkValue = MainActivity.getConfigValue(linkName);
        	
        	// Icon and link default to empty strings, so later code can call contains on them
        	// without a null check.
        	if (itemValue != null){
        		menuTitles[i] = itemValue;
        		if (iconValue != null) menuIcons[i] = iconValue; else menuIcons[i] = "";
        		if (linkValue != null) menuLinks[i] = linkValue; else menuLinks[i] = "";
        	} else {
        		break;
        	}
        	
        }
        

        String pushImageUrl = MainActivity.getConfigValue("push_imgurl");
        // Only a value containing http is fetched. AQuery loads it with memory and file caching
        // and sends a User-Agent header of android.
        if (pushImageUrl != null && pushImageUrl.contains("http")) {
        aq.id(findViewById(R.id.imgurl)).image(pushImageUrl, true, true, 0, 0, new BitmapAjaxCallback() {

			@Override
			public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus info) {
				iv.setImageBitmap(bm);
			}
        	
        }.header("User-Agent", "android"));
        }
        
        pushImageView = (ImageView) findViewById(R.id.imgurl);
        // The listener is attached even when no image was loaded; openLink filters the push_url
        // value, so an unset or non-matching value does nothing.
        pushImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				openLink(MainActivity.getConfigValue("push_url"));
			}
        	
        });
        
        String warnMsg = MainActivity.getConfigValue("hs_alert_ios_first_warn_msg");
        // Falls back to the bundled alert_warn string when no warning text is configured.
        if (warnMsg == null) warnMsg = getResources().getString(R.string.alert_warn);
        aq.id(R.id.text_warn).text(String.format("%s", warnMsg));
        
        String copyright = MainActivity.getConfigValue("hs_menu_copyright");
        if (copyright != null) aq.id(R.id.copyright).text(copyright);
        
        LinearLayout copyright_menu = (LinearLayout)findViewById(R.id.menu_copyright);
        copyright_menu.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				 String link = MainActivity.getConfigValue("hs_menu_copyright_link");
				 // Unlike the menu rows, this link opens in an external browser through
				 // ACTION_VIEW instead of the main activity, and only when it contains http.
				 if (link != null && link.contains("http")) {
		     		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
					startActivity(browserIntent);
				 }
			 }
		});
        
        String textcolor = MainActivity.getConfigValue("hs_color_menu_text");
        String separatorcolor = MainActivity.getConfigValue("hs_color_menu_seperator");
        String backgroundcolor = MainActivity.getConfigValue("hs_color_menu_background");
        String copyright_textcolor = MainActivity.getConfigValue("hs_color_menu_copyright_text");
        String copyright_backgroundcolor = MainActivity.getConfigValue("hs_color_menu_copyright_background");
        
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so every
        // configured colour must be in a form it accepts, such as #RRGGBB.
        if (textcolor != null) {
        	aq.id(R.id.textbutton0).textColor(Color.parseColor(textcolor));
        	aq.id(R.id.textbutton1).textColor(Color.parseColor(textcolor));
        	aq.id(R.id.textbutton2).textColor(Color.parseColor(textcolor));
        	aq.id(R.id.textbutton3).textColor(Color.parseColor(textcolor));
        	aq.id(R.id.textbutton4).textColor(Color.parseColor(textcolor));
        	aq.id(R.id.textbutton5).textColor(Color.parseColor(textcolor));
        	aq.id(R.id.textbutton6).textColor(Color.parseColor(textcolor));
        	aq.id(R.id.textbutton7).textColor(Color.parseColor(textcolor));
        	aq.id(R.id.textbutton8).textColor(Color.parseColor(textcolor));
        } else {
        	// Black is kept as a default so the icon tinting below always has a colour to parse,
        	// even when no text colour is configured.
        	textcolor = "#000000";
        }
        
        if (separatorcolor != null) {
        	aq.id(R.id.seperator0).backgroundColor(Color.parseColor(separatorcolor));
        	aq.id(R.id.seperator1).backgroundColor(Color.parseColor(separatorcolor));
        	aq.id(R.id.seperator2).backgroundColor(Color.parseColor(separatorcolor));
        	aq.id(R.id.seperator3).backgroundColor(Color.parseColor(separatorcolor));
        	aq.id(R.id.seperator4).backgroundColor(Color.parseColor(separatorcolor));
        	aq.id(R.id.seperator5).backgroundColor(Color.parseColor(separatorcolor));
        	aq.id(R.id.seperator6).backgroundColor(Color.parseColor(separatorcolor));
        	aq.id(R.id.seperator7).backgroundColor(Color.parseColor(separatorcolor));
        	aq.id(R.id.seperator8).backgroundColor(Color.parseColor(separatorcolor));
        }
        
        if (backgroundcolor != null) {
        	aq.id(R.id.menu).backgroundColor(Color.parseColor(backgroundcolor));
        }
        
        if (copyright_textcolor != null) {
        	aq.id(R.id.copyright).textColor(Color.parseColor(copyright_textcolor));
        }
        
        if (copyright_backgroundcolor != null) {
        	aq.id(R.id.menu_copyright).backgroundColor(Color.parseColor(copyright_backgroundcolor));
        }
        
        
        switchButton = (Button) findViewById(R.id.btn_switch);
        switchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// push_status reads as false when it has never been stored.
				SharedPreferences pushStatus = MenuActivity.this.getSharedPreferences("PUSH_STATUS", MODE_PRIVATE);	
				final boolean status = pushStatus.getBoolean("push_status", false);
				
				if (NotificationUtil.isNotificationEnabled(MainActivity.instance))// 알림설정 On 상태일때
				{				
					// With system notifications allowed, a stored false turns push on and hides
					// the warning, and true turns it off and shows it. Each case shows a toast
					// from config, or the built-in Korean text when that key is unset.
					if (!status) {
						
						switchButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.push_on, 0); 
						MainActivity.enablePush();
						
						String toast_msg = MainActivity.getConfigValue("hs_push_toast_active_text");
						if (toast_msg == null) toast_msg = "새소식 및 이벤트 알림이 설정 되었습니다.";
						
						Toast.makeText(MenuActivity.this, toast_msg, Toast.LENGTH_SHORT).show();
						warnLayout.setVisibility(View.INVISIBLE);
						
					} else {
						switchButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.push_off, 0);
						MainActivity.disablePush();
						
						String toast_msg = MainActivity.getConfigValue("hs_push_toast_deactive_text");
						if (toast_msg == null) toast_msg = "새소식 및 이벤트 알림 설정이 해제되었습니다.";
						
						Toast.makeText(MenuActivity.this, toast_msg, Toast.LENGTH_SHORT).show();
						warnLayout.setVisibility(View.VISIBLE);
					}
				}else{
					Intent intent = null;
					
					// With notifications blocked at system level, the button opens settings
					// instead of toggling. Lollipop and later use the app notification screen with
					// package and uid extras, KitKat the app details screen, and earlier versions
					// return without doing anything.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

						intent = new Intent();
						intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
						intent.putExtra("app_package", getPackageName());
						intent.putExtra("app_uid", getApplicationInfo().uid);
					} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
						
						 intent = new Intent();
						 intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

						 intent.addCategory(Intent.CATEGORY_DEFAULT);
						 intent.setData(Uri.parse("package:" + getPackageName()));

					} else {
						
						return;
					}
					startActivity(intent);
				}
			}
		});
        
        firstListLayout = (LinearLayout) findViewById(R.id.list0);
        firstListLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(getApplicationContext(), PushMsgListActivity.class);
				// CLEAR_TOP means that if PushMsgListActivity is already in the task, the
				// activities above it are cleared instead of stacking a new copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				closeMenu();
			}
	  
        });
        
        // 첫번째 메뉴만 앱 기본 액션이 아니라 푸시리스트 액션임
        if (menuTitles[0] != null) {
        	aq.id(R.id.textbutton0).text(menuTitles[0]);
        	// Icons containing http load as remote images. This is checked before png, so a remote
        	// .png URL is not looked up locally. Values containing png use a bundled icon, and
        	// anything else, including the default empty string, removes the icon view.
        	if (menuIcons[0] != null && menuIcons[0].contains("http")) {
        		aq.id(getIconButtonId(0)).image(menuIcons[0]);
        	} else if (menuIcons[0] != null && menuIcons[0].contains("png")) {
        		Drawable icon = getIconDrawable(menuIcons[0]);
                // SRC_IN keeps the icon's shape but replaces its colour, so with no configured
                // text colour the icons come out black.
                icon.setColorFilter(Color.parseColor(textcolor), PorterDuff.Mode.SRC_IN);
                aq.id(getIconButtonId(0)).image(icon);
        	} else {
        		aq.id(getIconButtonId(0)).visibility(View.GONE);
        	}
        	
        }
        
        // Rows 1–8 stop at the first null title, just as the arrays were filled.
        for (int i=1;i<=8;i++) {
        	if (menuTitles[i] != null) {
        		aq.id(getTextButtonId(i)).text(menuTitles[i]);
        		
        		if (menuIcons[i] != null && menuIcons[i].contains("http")) {
            		aq.id(getIconButtonId(i)).image(menuIcons[i]);
            	} else if (menuIcons[i] != null && menuIcons[i].contains("png")) {
            		Drawable icon = getIconDrawable(menuIcons[i]);
                    icon.setColorFilter(Color.parseColor(textcolor), PorterDuff.Mode.SRC_IN);
                    aq.id(getIconButtonId(i)).image(icon);
            	} else {
            		aq.id(getIconButtonId(i)).visibility(View.GONE);
            	}
        		
        		// Loaded links are never null, only empty at worst, so every shown row gets a
        		// listener; an empty link makes openLink do nothing.
        		if (menuLinks[i] != null) {
            		// idx copies the loop variable because the anonymous listener can only capture
            		// an effectively final value.
            		final int idx = i;
    	            LinearLayout listLayout = (LinearLayout) findViewById(getListId(i));
    	            listLayout.setOnClickListener(new View.OnClickListener() {

    				@Override
    				public void onClick(View v) {
    					openLink(menuLinks[idx]);
    				}
    		  
                    });
                }
        		
        		// Rows and their separators are made visible only for configured items.
        		aq.id(getListId(i)).visibility(View.VISIBLE);
        		aq.id(getSeparatorId(i)).visibility(View.VISIBLE);
        	} else {
        		break;
        	}
        }
        
        
        // Assigned after the listeners that use it, which is enough because those run only on
        // later taps; onResume also reads it and runs after onCreate.
        warnLayout = (LinearLayout) findViewById(R.id.menu_warn);

        closeButton = (Button) findViewById(R.id.button_close);
        closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				closeButton.setVisibility(View.INVISIBLE);
				closeMenu();
			}
        	
        });
        
        initHandler();
        // After 400 ms, message 100 makes the close button visible.
        handler.sendEmptyMessageDelayed(100, 400);

    }
    
    @Override
	protected void onResume() {
    	super.onResume();
    	SharedPreferences pushStatus = MenuActivity.this.getSharedPreferences("PUSH_STATUS", MODE_PRIVATE);	
		final boolean status = pushStatus.getBoolean("push_status", false);
		
		// The switch shows on only when system notifications are enabled and the stored flag is
		// true. This reruns on every resume, so returning from the settings screen refreshes it.
		if (NotificationUtil.isNotificationEnabled(MainActivity.instance) && status) {
			switchButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.push_on, 0); 
			warnLayout.setVisibility(View.INVISIBLE);
		} else {
			switchButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.push_off, 0);
			warnLayout.setVisibility(View.VISIBLE);
		}

	}

}
