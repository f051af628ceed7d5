/*
 * Robolectric tests of the push job. push starts PushJobService with a JSON payload in the
 * com.welrotia.hybridshop.msg extra, and the tests then read the posted notifications, the
 * broadcasts, the rows stored in PushDatabase and the BADGE preference. payload builds the shape
 * that parsePushJson reads: an object whose PUSH array holds entries with cmd, title, message, url
 * and imgurl.
 */
package com.welrotia.hybridshop.decoview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.welrotia.hybridshop.util.PushDatabase;
import com.welrotia.hybridshop.util.PushMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushJobServiceTest extends ShopTestSupport {

    /**
     * Builds a single entry. parsePushJson keeps the last entry of the array, so with one entry
     * that entry is the one read.
     */
    static String payload(String cmd, String title, String message, String url, String imgurl) throws Exception {
        JSONObject entry = new JSONObject().put("cmd", cmd).put("title", title).put("message", message)
                .put("url", url).put("imgurl", imgurl);
        return new JSONObject().put("PUSH", new JSONArray().put(entry)).toString();
    }

    /** A push arrives as a start of the job with its payload. */
    private void push(String data) {
        // create followed by startCommand(0, 1) runs the service once, the way one delivery would.
        Robolectric.buildService(PushJobService.class, new Intent().putExtra("com.welrotia.hybridshop.msg", data))
                .create().startCommand(0, 1);
    }

    private List<Notification> notifications() {
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private List<PushMessage> stored() {
        // The id range 0 to 100 covers the few rows that any test here stores.
        return new PushDatabase(context).loadByIdRange(0, 100);
    }

    private Intent broadcast(String action) {
        // Returns the first broadcast with the given action, or null when none was sent.
        for (Intent intent : shadowOf((Application) context).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) return intent;
        }
        return null;
    }

    @Test
    public void aPushIsNotifiedStoredAndCounted() throws Exception {
        String data = payload("HybridPush", "세일", "오늘만 할인", "127.0.0.1:18080/event.html", "");
        push(data);

        assertEquals("세일", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        // The raw payload is broadcast again unchanged under the message extra.
        assertEquals(data, broadcast("com.welrotia.hybridshop.decoview.DISPLAY_MESSAGE").getStringExtra("message"));
        assertEquals("세일\n오늘만 할인", stored().get(0).getMessage());
        assertEquals("http://127.0.0.1:18080/event.html", stored().get(0).getUrl());
        // The badge starts at 0 and goes up by one for each push: 1 here, and 2 after the second
        // push below.
        assertEquals(1, context.getSharedPreferences("BADGE", 0).getInt("badge", 0));
        // No badger supports Robolectric's launcher, so the job falls back to its own broadcast
        Intent badge = broadcast("android.intent.action.BADGE_COUNT_UPDATE");
        // The fallback broadcast names this package and MainActivity as the icon to badge.
        assertEquals("com.welrotia.hybridshop.decoview", badge.getStringExtra("badge_count_package_name"));
        assertEquals(MainActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));
        assertEquals(1, badge.getIntExtra("badge_count", 0));

        push(payload("HybridPush", "세일 2", "", "", ""));
        assertEquals(2, context.getSharedPreferences("BADGE", 0).getInt("badge", 0));
    }

    @Test
    public void aPushWithAnImageFetchesItForTheNotification() throws Exception {
        push(payload("HybridPush", "신상품", "입고 소식", "", "http://127.0.0.1:18080/push.png"));
        // The image is fetched before the notification is posted, so the test idles until a
        // notification exists.
        idleUntil(() -> !notifications().isEmpty());
        assertNotNull(notifications().get(0).extras.get(Notification.EXTRA_PICTURE));
        assertEquals("신상품\n입고 소식", stored().get(0).getMessage());
    }

    @Test
    public void anImagePushOrAdOpensThePopup() throws Exception {
        push(payload("HybridImgAd", "광고", "", "http://127.0.0.1:18080/event.html", "http://127.0.0.1:18080/push.png"));
        // An ad with an image goes to PushAlertActivity with the cmd* extras and posts no
        // notification.
        Intent popup = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(PushAlertActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals("HybridImgAd", popup.getStringExtra("cmdtype"));
        assertEquals("http://127.0.0.1:18080/push.png", popup.getStringExtra("cmdimgurl"));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void nothingArrivesWithPushTurnedOff() throws Exception {
        // push_status false, as MainActivity.disablePush writes it, stops the notification, the
        // stored row and the popup alike.
        context.getSharedPreferences("PUSH_STATUS", 0).edit().putBoolean("push_status", false).commit();
        push(payload("HybridPush", "세일", "오늘만 할인", "", ""));
        push(payload("HybridImgAd", "광고", "", "http://127.0.0.1:18080/event.html", "http://127.0.0.1:18080/push.png"));
        assertTrue(notifications().isEmpty());
        assertTrue(stored().isEmpty());
        assertNull(shadowOf((Application) context).getNextStartedActivity());
    }

    @Test
    public void aStoredPushIsKnownAgainAndTheStoreStaysOpen() {
        PushDatabase store = new PushDatabase(context);
        // The null url and null image url still match in isDuplicate, and the store can still be
        // read after that check.
        store.insertPush("HybridPush", null, "세일", "", null);
        assertTrue(store.isDuplicate("세일", null, null));
        assertEquals(1, store.loadByIdRange(0, 10).size());
    }

    @Test
    public void parsePushJsonKeepsTheLastEntryAndCompletesTheUrl() throws Exception {
        JSONArray entries = new JSONArray()
                .put(new JSONObject().put("cmd", "A").put("url", "").put("message", "a").put("title", "a").put("imgurl", ""))
                .put(new JSONObject().put("cmd", "B").put("url", "shop.example/event").put("message", "b").put("title", "t").put("imgurl", "i"));
        assertArrayEquals(new String[] {"B", "http://shop.example/event", "b", "t", "i"},
                PushJobService.parsePushJson(context, new JSONObject().put("PUSH", entries).toString()));
        // The url a.kr/x comes back unchanged, unlike shop.example/event above.
        assertEquals("a.kr/x", PushJobService.parsePushJson(context, payload("C", "", "", "a.kr/x", ""))[1]);
        // Input that isn't JSON gives five empty strings instead of an exception.
        assertArrayEquals(new String[] {"", "", "", "", ""}, PushJobService.parsePushJson(context, "not json"));
    }
}
