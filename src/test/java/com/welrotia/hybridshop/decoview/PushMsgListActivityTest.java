/*
 * Robolectric tests of the push message list. openList writes five rows with fixed dates straight
 * into PushDatabase's hspush table, starts MainActivity so that the configuration and the web view
 * exist, and then opens PushMsgListActivity. The tests check the first page and its date headers,
 * loading older rows on scroll, opening a link, and the badge set when the list closes.
 */
package com.welrotia.hybridshop.decoview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.welrotia.hybridshop.util.PushDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PushMsgListActivityTest extends ShopTestSupport {

    private MainActivity main;
    private ActivityController<PushMsgListActivity> controller;
    private ListView list;

    /**
     * Writing to the table directly gives each row a fixed date, so the headers and their order
     * can be asserted.
     */
    private void store(String date, String message, String url) {
        ContentValues row = new ContentValues();
        row.put("cmd", "HybridPush");
        row.put("title", "");
        row.put("message", message);
        row.put("url", url);
        row.put("imgurl", "");
        row.put("date", date);
        // The badge test expects rows marked n here not to be counted as unread.
        row.put("visible", "n");
        new PushDatabase(context).getWritableDatabase().insert("hspush", null, row);
    }

    @Before
    public void openList() throws Exception {
        store("2026-12-10 10:00:00", "첫 소식", "");
        store("2026-12-10 11:00:00", "둘째 소식", "");
        store("2026-12-11 09:00:00", "셋째 소식", "http://127.0.0.1:18080/event.html");
        store("2026-12-12 08:00:00", "넷째 소식", "");
        store("2026-12-12 09:00:00", "다섯째 소식", "");
        main = startMain(new Intent(context, MainActivity.class));
        controller = Robolectric.buildActivity(PushMsgListActivity.class).setup();
        list = (ListView) controller.get().findViewById(R.id.list_view);
    }

    private View row(int position) {
        // Asks the adapter for a new view, so a row can be read without laying out the list.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theNewestMessagesShowUnderTheirDates() {
        // Only the three newest rows load first, with the oldest of them at the top: 12-11, then
        // the two from 12-12.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("셋째 소식", text(row(0), R.id.message));
        assertEquals("2026. 12. 11", text(row(0), R.id.header));
        // Row 1 is the first row of 12-12 and carries the header. Row 2 has the same date, so its
        // date layout is gone.
        assertEquals("2026. 12. 12", text(row(1), R.id.header));
        assertEquals("다섯째 소식", text(row(2), R.id.message));
        assertEquals(View.GONE, row(2).findViewById(R.id.date_layout).getVisibility());

        // Without hs_txt_year in the configuration, the header falls back to the 년 월 일 form.
        MainActivity.serverInfo.remove("hs_txt_year");
        assertEquals("2026년 12월 11일", text(row(0), R.id.header));
    }

    @Test
    public void olderMessagesLoadAtTheTop() {
        // The list unlocks once it has scrolled to the bottom
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // A scroll event whose first visible item is 0 stands for reaching the top, and it loads
        // the two older rows above, making five.
        controller.get().scrollListener.onScroll(list, 0, list.getChildCount(), list.getAdapter().getCount());
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("첫 소식", text(row(0), R.id.message));
        assertEquals("2026. 12. 10", text(row(0), R.id.header));
    }

    @Test
    public void aLinkOpensInTheWebViewAndClosesTheList() {
        row(0).findViewById(R.id.link).performClick();
        // The link is loaded in MainActivity's web view, and the list finishes.
        assertEquals("http://127.0.0.1:18080/event.html", shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void closingTheListSetsTheBadgeToTheUnreadCount() {
        // Starting from a badge of 5, one new unread push is added.
        context.getSharedPreferences("BADGE", 0).edit().putInt("badge", 5).commit();
        new PushDatabase(context).insertPush("HybridPush", "", "새 소식", "", "");
        // Closing the list sets the badge to the unread count. The five rows marked n don't count
        // and the new push does, so the badge goes from 5 to 1.
        controller.pause().stop().destroy();
        assertEquals(1, context.getSharedPreferences("BADGE", 0).getInt("badge", -1));
    }
}
