/*
 * Robolectric tests of the side menu. They check the items and colours taken from the server
 * configuration, where each item's click leads, the push switch with its warning, and the close
 * button. openMenu starts MainActivity through ShopTestSupport, clicks its menu button, and builds
 * MenuActivity from the intent that click started. Each test therefore follows the app's own route
 * and keeps main for checks on its web view.
 */
package com.welrotia.hybridshop.decoview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest extends ShopTestSupport {

    /**
     * Set by the latest openMenu, so that tests can read the URL the menu loaded into
     * MainActivity's web view.
     */
    private MainActivity main;

    /** Opens the menu as its button does. */
    private MenuActivity openMenu() throws Exception {
        main = startMain(new Intent(context, MainActivity.class));
        main.findViewById(R.id.btn_menu).performClick();
        // The menu is built from the captured intent rather than a new one, so the test fails if
        // the button stops starting MenuActivity.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
    }

    private static String text(MenuActivity menu, int id) {
        return ((TextView) menu.findViewById(id)).getText().toString();
    }

    @Test
    public void theMenuShowsTheConfiguredItems() throws Exception {
        MenuActivity menu = openMenu();
        // These texts come from the configuration that startMain loads. Item 0 carries the same
        // title that MainActivityTest reads through getConfigValue.
        assertEquals("알림 메시지", text(menu, R.id.textbutton0));
        assertEquals("장바구니", text(menu, R.id.textbutton2));
        assertEquals(View.VISIBLE, menu.findViewById(R.id.list3).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.list4).getVisibility());
        assertEquals(0xFF333333, ((TextView) menu.findViewById(R.id.textbutton1)).getCurrentTextColor());
        assertEquals(0xFFFAFAFA, ((ColorDrawable) menu.findViewById(R.id.menu).getBackground()).getColor());
        assertEquals("알림을 켜면 할인 소식을 받아볼 수 있어요.", text(menu, R.id.text_warn));
        assertEquals("Copyright HybridShop", text(menu, R.id.copyright));
        // A png name picks a bundled icon; an item without an icon hides it; an http icon is fetched
        assertNotNull(((ImageView) menu.findViewById(R.id.iconbutton1)).getDrawable());
        assertEquals(View.GONE, menu.findViewById(R.id.iconbutton3).getVisibility());
        // The http icon is fetched asynchronously, so the test idles until the drawable is set
        // instead of checking at once.
        idleUntil(() -> ((ImageView) menu.findViewById(R.id.iconbutton2)).getDrawable() != null);
    }

    @Test
    public void itemsOpenThePushListOrTheirLinks() throws Exception {
        MenuActivity menu = openMenu();
        menu.findViewById(R.id.list3).performClick();
        // Going by the assertion message, item 3 is a tel: link, and the menu has to stay open
        // instead of loading it in the web view.
        assertFalse("a tel: link is not for the web view", menu.isFinishing());

        menu.findViewById(R.id.list2).performClick();
        // Item 2's link is loaded into MainActivity's web view, and then the menu finishes.
        assertEquals("http://127.0.0.1:18080/cart.html", shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl());
        assertTrue(menu.isFinishing());

        // The first menu has finished, so a new one is opened for the push list item.
        MenuActivity again = openMenu();
        again.findViewById(R.id.list0).performClick();
        // Item 0 starts the push list instead of loading a page, and the menu still finishes.
        assertEquals(PushMsgListActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void theSwitchTurnsPushOnAndOffOrOpensTheSettings() throws Exception {
        MenuActivity menu = openMenu();
        View warn = menu.findViewById(R.id.menu_warn);
        // Before any click the warning is shown, which matches push being off at the start.
        assertEquals(View.VISIBLE, warn.getVisibility());

        menu.findViewById(R.id.btn_switch).performClick();
        // Each click flips push_status in PUSH_STATUS. The default passed to getBoolean is the
        // opposite of the expected value, so a missing key fails the check.
        assertTrue(context.getSharedPreferences("PUSH_STATUS", 0).getBoolean("push_status", false));
        assertEquals(View.INVISIBLE, warn.getVisibility());
        menu.findViewById(R.id.btn_switch).performClick();
        assertFalse(context.getSharedPreferences("PUSH_STATUS", 0).getBoolean("push_status", true));
        assertEquals(View.VISIBLE, warn.getVisibility());

        // With notifications blocked in the system, the switch opens the app's notification
        // settings and leaves push_status false instead of turning push on.
        shadowOf(context.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        menu.findViewById(R.id.btn_switch).performClick();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(menu).getNextStartedActivity().getAction());
        assertFalse(context.getSharedPreferences("PUSH_STATUS", 0).getBoolean("push_status", false));
    }

    @Test
    public void theCloseButtonShowsAfterTheSlideAndClosesTheMenu() throws Exception {
        MenuActivity menu = openMenu();
        View close = menu.findViewById(R.id.button_close);
        assertEquals(View.INVISIBLE, close.getVisibility());
        // The close button stays invisible while the menu slides in, and 400 ms of main looper
        // time is enough for it to appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertTrue(menu.isFinishing());
        // The close button only finishes the menu and starts no other activity.
        assertNull(shadowOf(menu).getNextStartedActivity());
    }
}
