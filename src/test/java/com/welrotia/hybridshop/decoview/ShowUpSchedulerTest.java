/*
 * Checks, under Robolectric, that ShowUpScheduler holds popups, reminders and coupons as unique
 * WorkManager work and later shows them. Each test starts with a test WorkManager on a synchronous
 * executor and a MainActivity whose server config has already arrived. The tests then read the
 * work infos under the unique names HybridImgPush, HybridImgAd, HybridBasket, HybridWish and
 * HybridEvent. run() uses the test driver to let one work run at once, and reads the activity its
 * worker started back as an Intent. A replaced request is recognised by a single work info with a
 * new id.
 */
package com.welrotia.hybridshop.decoview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkInfo.State;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.welrotia.hybridshop.util.PushDatabase;
import com.welrotia.hybridshop.util.PushMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShowUpSchedulerTest extends ShopTestSupport {

    private WorkManager workManager;

    @Before
    public void setUpWorkManager() throws Exception {
        // context is already set here because JUnit runs the superclass's @Before first; the test
        // instance must be initialised before getInstance so that getInstance returns it, and the
        // superclass's @After clears it so each test gets a new one.
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        workManager = WorkManager.getInstance(context);
        // The scheduling calls read keys from MainActivity.serverInfo
        // (nothingIsQueuedWithoutItsConfig removes them and nothing is queued), so the config must
        // have arrived before any test body runs.
        startMain(new Intent(context, MainActivity.class));
    }

    private WorkInfo latest(String uniqueName) throws Exception {
        List<WorkInfo> works = workManager.getWorkInfosForUniqueWork(uniqueName).get();
        // Null when nothing was ever enqueued under the name, which the config tests assert
        // directly.
        return works.isEmpty() ? null : works.get(works.size() - 1);
    }

    private void assertReplaced(String uniqueName, WorkInfo earlier) throws Exception {
        List<WorkInfo> works = workManager.getWorkInfosForUniqueWork(uniqueName).get();
        // A request that replaced a pending one leaves exactly one work info under the name, and
        // its id differs from the earlier one's.
        assertEquals(1, works.size());
        assertNotEquals(earlier.getId(), works.get(0).getId());
    }

    /** Meets the work's delay and constraints, and gives the popup that its worker started. */
    private Intent run(WorkInfo work) {
        // With the synchronous executor, the worker runs inside these driver calls once both the
        // constraints and the initial delay are met.
        WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(work.getId());
        WorkManagerTestInitHelper.getTestDriver(context).setInitialDelayMet(work.getId());
        // Null if the worker started no activity.
        return shadowOf((Application) context).getNextStartedActivity();
    }

    private PushAlertActivity popup(String type, String title, String text) {
        Intent intent = new Intent(context, PushAlertActivity.class).putExtra("cmdtype", type).putExtra("cmdtitle", title)
                .putExtra("cmdtext", text).putExtra("cmdurl", "http://127.0.0.1:18080/event.html").putExtra("cmdimgurl", "");
        return Robolectric.buildActivity(PushAlertActivity.class, intent).setup().get();
    }

    @Test
    public void aStandbyPopupIsHeldThenShown() throws Exception {
        // isFinishing means the popup closed itself instead of showing, having queued the work
        // checked below.
        assertTrue(popup("HybridImgPush", "[HS_STANDBY]세일", "[RESERVE:5]").isFinishing());
        WorkInfo work = latest("HybridImgPush");
        assertEquals(State.ENQUEUED, work.getState());
        // 300,000 ms is 5 × 60,000, the 5 of the [RESERVE:5] text counted as minutes.
        assertEquals(300_000, work.getInitialDelayMillis());
        assertTrue(work.getTags().contains("alarmPushImageWorker"));

        Intent shown = run(work);
        assertEquals("[HS_STANDBY_PROCEED]세일", shown.getStringExtra("cmdtitle"));
        assertEquals("", shown.getStringExtra("cmdimgurl"));
        Robolectric.buildActivity(PushAlertActivity.class, shown).setup();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(State.SUCCEEDED, latest("HybridImgPush").getState());
    }

    @Test
    public void aTargetedAdIsHeldWithItsFilterText() throws Exception {
        assertTrue(popup("HybridImgAd", "[HS_STANDBY_TARGET]광고", "[FILTER:skipold.x]").isFinishing());
        WorkInfo work = latest("HybridImgAd");
        // The targeted ad is held for a fixed 10,000 ms; its text carries no delay number.
        assertEquals(10_000, work.getInitialDelayMillis());
        assertTrue(work.getTags().contains("alarmPushImageTargetWorker"));

        Intent shown = run(work);
        assertEquals("HybridImgAd", shown.getStringExtra("cmdtype"));
        // The worker passes on a cmdtext of x, not the [FILTER:...] text the popup was held with.
        assertEquals("x", shown.getStringExtra("cmdtext"));
        assertEquals("[HS_STANDBY_PROCEED]광고", shown.getStringExtra("cmdtitle"));
    }

    @Test
    public void remindersAreReplacedCancelledAndShown() throws Exception {
        ShowUpScheduler.scheduleBasketReminder(context);
        ShowUpScheduler.scheduleWishReminder(context);
        ShowUpScheduler.enqueueBasketPush(context, "장바구니", "확인하세요", "http://127.0.0.1:18080/cart.html", "", 30);
        WorkInfo basket = latest("HybridBasket");
        assertEquals(State.ENQUEUED, basket.getState());
        // The basket delay comes from the config, so only a positive value is asserted.
        assertTrue(basket.getInitialDelayMillis() > 0);
        // The last argument of enqueueBasketPush is in seconds: 30 gives 30 × 1,000 = 30,000 ms,
        // queued under HybridEvent.
        assertEquals(30_000, latest("HybridEvent").getInitialDelayMillis());

        // A later request under the same name replaces the pending one
        ShowUpScheduler.enqueueBasketNotification(context, 3600);
        assertReplaced("HybridBasket", basket);
        // 3600 seconds gives 3,600,000 ms.
        assertEquals(3_600_000, latest("HybridBasket").getInitialDelayMillis());

        Intent shown = run(latest("HybridWish"));
        assertEquals("HybridWish", shown.getStringExtra("cmdtype"));
        // The worker fills in the wish reminder's title and URL itself; the test passed neither.
        assertEquals("찜한 상품을 확인하세요", shown.getStringExtra("cmdtitle"));
        assertEquals("http://127.0.0.1:18080/wish.html", shown.getStringExtra("cmdurl"));

        ShowUpScheduler.scheduleWishReminder(context);
        ShowUpScheduler.cancelReminders(context);
        assertEquals(State.CANCELLED, latest("HybridBasket").getState());
        assertEquals(State.CANCELLED, latest("HybridWish").getState());
        // cancelReminders cancels the basket and wish work, even the wish reminder that was just
        // rescheduled, but leaves the HybridEvent push queued.
        assertEquals(State.ENQUEUED, latest("HybridEvent").getState());
    }

    @Test
    public void couponsAreQueuedAndKeptInTheHistory() throws Exception {
        ShowUpScheduler.scheduleReviewCoupon(context, 5);
        WorkInfo review = latest("HybridEvent");
        assertTrue(review.getTags().contains("alarmReviewEventWorker"));
        ShowUpScheduler.scheduleInstallCoupon(context, 10);
        // The install coupon shares the HybridEvent name with the review coupon, so it replaces
        // it; 10 seconds gives 10,000 ms.
        assertReplaced("HybridEvent", review);
        assertEquals(10_000, latest("HybridEvent").getInitialDelayMillis());

        // Both coupons stay in the history even though the review coupon's work was replaced; the
        // install coupon, scheduled second, comes first in the list.
        List<PushMessage> history = new PushDatabase(context).loadByIdRange(0, 10);
        assertEquals("설치 감사 쿠폰\n앱 설치 감사 쿠폰이 도착했습니다.", history.get(0).getMessage());
        assertEquals("", history.get(0).getUrl());
        assertEquals("http://127.0.0.1:18080/coupon.html", history.get(1).getUrl());
    }

    @Test
    public void nothingIsQueuedWithoutItsConfig() throws Exception {
        // With these config keys missing, every schedule call below is expected to queue nothing.
        for (String key : new String[] {"hs_remind_basket_use_timer_hour", "hs_remind_wish_url",
                "hs_review_reward_coupon_url", "hs_install_event_coupon_url"}) {
            MainActivity.serverInfo.remove(key);
        }
        ShowUpScheduler.scheduleBasketReminder(context);
        ShowUpScheduler.scheduleWishReminder(context);
        ShowUpScheduler.scheduleReviewCoupon(context, 5);
        ShowUpScheduler.scheduleInstallCoupon(context, 5);
        // The basket URL is removed too, so that enqueueBasketNotification also has no config to
        // use.
        MainActivity.serverInfo.remove("hs_remind_basket_url");
        ShowUpScheduler.enqueueBasketNotification(context, 60);
        for (String name : new String[] {"HybridBasket", "HybridWish", "HybridEvent"}) {
            assertEquals(null, latest(name));
        }
        // No coupon reaches the history either.
        assertEquals(0, new PushDatabase(context).countAll());
    }

    @Test
    public void anEmptyTimerHourQueuesNoReminder() throws Exception {
        // A key that is present but empty, unlike a missing key, must also queue nothing.
        MainActivity.serverInfo.put("hs_remind_basket_use_timer_hour", "");
        MainActivity.serverInfo.put("hs_remind_wish_use_timer_hour", "");
        ShowUpScheduler.scheduleBasketReminder(context);
        ShowUpScheduler.scheduleWishReminder(context);
        assertEquals(null, latest("HybridBasket"));
        assertEquals(null, latest("HybridWish"));
    }
}
