/*
 * Schedules one-time notifications through WorkManager, each run by AlarmWorker with input Data
 * holding cmdtype, cmdtitle, cmdtext, cmdurl, cmdimgurl and cmdwait. The content comes either from
 * MainActivity.getConfigValue keys or from the caller's arguments. The basket and wish reminders
 * work out a delay up to a fixed hour on the next day plus a configured offset, while the other
 * methods take the delay from the caller in seconds. Every request is enqueued under a unique work
 * name with REPLACE, so a new request replaces a pending one of the same name. The review coupon,
 * install coupon and basket push all share the name "HybridEvent", and cancelReminders removes
 * only the basket and wish reminders.
 */
package com.welrotia.hybridshop.decoview;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.welrotia.hybridshop.util.Logger;
import com.welrotia.hybridshop.util.PushDatabase;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ShowUpScheduler {

    // The configured hour, or null when it is missing, empty or not a number
    private static Integer getTimerHour(String name) {
        try {
            return Integer.parseInt(MainActivity.getConfigValue(name));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * 장바구니 리마인더 예약 (1회만)
     */
    public static void scheduleBasketReminder(Context context) {
        // Without the hour setting, or with an empty or non-numeric one, nothing is scheduled.
        if(MainActivity.getConfigValue("hs_remind_basket_use_timer_hour") == null) return;

        // Only the locale is fixed here; the time zone is still the device default, so every hour
        // below is device-local time.
        Calendar cal = Calendar.getInstance(Locale.KOREA);

        Logger.logDebug("currDate", cal.get(Calendar.YEAR) + "년 " +
                (cal.get(Calendar.MONTH) + 1) + "월 " + cal.get(Calendar.DAY_OF_MONTH) + "일 " +
                cal.get(Calendar.HOUR_OF_DAY) + "시 " + cal.get(Calendar.MINUTE) + "분 " +
                cal.get(Calendar.SECOND) + "초 ");

        // The current hour and minute are read before the calendar is shifted, so they can be used
        // to cancel out the current time of day.
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minutes = cal.get(Calendar.MINUTE);

        Integer timerHour = getTimerHour("hs_remind_basket_use_timer_hour");
        if (timerHour == null) return;
        // 다음날 정오 + 설정된 시간
        cal.add(Calendar.HOUR, 24 - hour + 12 + timerHour);

        // With the existing seconds and milliseconds kept, a call at 15:40 with timerHour 2 adds
        // 24 - 15 + 12 + 2 = 23 hours, giving 14:40 the next day, and this step then moves it back
        // to 14:00.
        cal.add(Calendar.MINUTE,  (minutes * -1)); // 정각으로 맞춤
        Logger.logDebug("alarmDate", cal.get(Calendar.YEAR) + "년 " +
                (cal.get(Calendar.MONTH) + 1) + "월 " + cal.get(Calendar.DAY_OF_MONTH) + "일 " +
                cal.get(Calendar.HOUR_OF_DAY) + "시 " + cal.get(Calendar.MINUTE) + "분 " +
                cal.get(Calendar.SECOND) + "초 ");

        // 알람 시각까지 남은 초
        int delay = (int)((cal.getTimeInMillis() - System.currentTimeMillis()) / 1000);

        // The delay is in seconds here, but enqueueBasketNotification cuts it down to whole
        // minutes.
        enqueueBasketNotification(context, delay);
    }

    /**
     * Sends basket reminder content read from the hs_remind_basket_* keys after delay seconds,
     * truncated to whole minutes (for example, 119 becomes 1 minute). Unlike the other requests in
     * this class, it has no network constraint. It is enqueued as "HybridBasket", so each call
     * replaces a pending basket reminder, and cancelReminders can remove it.
     */
    public static void enqueueBasketNotification(Context context, int delay) {
        String cmdurl, cmdtitle, cmdtxt, cmdimgurl, wait;

        cmdurl = MainActivity.getConfigValue("hs_remind_basket_url");
        cmdtitle = MainActivity.getConfigValue("hs_remind_basket_title");
        cmdtxt = MainActivity.getConfigValue("hs_remind_basket_description");
        cmdimgurl = MainActivity.getConfigValue("hs_remind_basket_image");
        wait = MainActivity.getConfigValue("hs_remind_basket_delay");

        // With no URL configured, or an empty one, nothing is enqueued.
        if(cmdurl == null || "".equalsIgnoreCase(cmdurl)) return;

        // A URL containing "hs-event" is sent as an empty string; the other config-driven methods
        // follow the same rule.
        if(cmdurl.contains("hs-event")) cmdurl = "";

        // cmdwait carries the configured hs_remind_basket_delay text unchanged, which is separate
        // from the initial delay set on the request.
        Data inputData = new Data.Builder()
                .putString("cmdtype", "HybridBasket")
                .putString("cmdtitle", cmdtitle).putString("cmdtext", cmdtxt)
                .putString("cmdurl", cmdurl).putString("cmdimgurl", cmdimgurl).putString("cmdwait", wait)
                .build();

        OneTimeWorkRequest basketWorkRequest =
                new OneTimeWorkRequest.Builder(AlarmWorker.class)
                        .setInitialDelay(delay / 60, TimeUnit.MINUTES)
                        .addTag("alarmWorker")
                        .setInputData(inputData)
                        .build();

        WorkManager workManager = WorkManager.getInstance();
        // Under REPLACE, a basket reminder that is still pending is cancelled and this request
        // takes its place.
        workManager.enqueueUniqueWork("HybridBasket", ExistingWorkPolicy.REPLACE, basketWorkRequest);
    }

    /**
     * 이미지 푸시 예약
     */
    public static void enqueueImagePush(Context context, int delay, String cmdtype, String cmdtitle, String cmdtxt, String cmdurl, String cmdimgurl, String wait) {

        // Because of the network constraint, the work can run later than the delay if the device
        // is offline. The worker gets the fixed type "HybridImgPush" with the given strings, and
        // the delay is in seconds.
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();

        Data inputData = new Data.Builder()
                .putString("cmdtype", "HybridImgPush")
                .putString("cmdtitle", cmdtitle).putString("cmdtext", cmdtxt)
                .putString("cmdurl", cmdurl).putString("cmdimgurl", cmdimgurl).putString("cmdwait", wait)
                .build();

        OneTimeWorkRequest hybridWorkRequest =
                new OneTimeWorkRequest.Builder(AlarmWorker.class)
                        .setConstraints(constraints)
                        .setInitialDelay(delay, TimeUnit.SECONDS)
                        .addTag("alarmPushImageWorker")
                        .setInputData(inputData)
                        .build();

        WorkManager workManager = WorkManager.getInstance();
        // This unique name is used only here, so an image push and an image ad can both be pending
        // at once.
        workManager.enqueueUniqueWork("HybridImgPush", ExistingWorkPolicy.REPLACE, hybridWorkRequest);
    }

    /**
     * 이미지 광고 푸시 예약
     */
    public static void enqueueImageAd(Context context, int delay, String cmdtype, String cmdtitle, String cmdtxt, String cmdurl, String cmdimgurl, String wait) {

        // This builds the same request as enqueueImagePush but with type "HybridImgAd", its own
        // tag and its own unique name.
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();

        Data inputData = new Data.Builder()
                .putString("cmdtype", "HybridImgAd")
                .putString("cmdtitle", cmdtitle).putString("cmdtext", cmdtxt)
                .putString("cmdurl", cmdurl).putString("cmdimgurl", cmdimgurl).putString("cmdwait", wait)
                .build();

        OneTimeWorkRequest hybridWorkRequest =
                new OneTimeWorkRequest.Builder(AlarmWorker.class)
                        .setConstraints(constraints)
                        .setInitialDelay(delay, TimeUnit.SECONDS)
                        .addTag("alarmPushImageTargetWorker")
                        .setInputData(inputData)
                        .build();

        WorkManager workManager = WorkManager.getInstance();
        workManager.enqueueUniqueWork("HybridImgAd", ExistingWorkPolicy.REPLACE, hybridWorkRequest);
    }

    /**
     * 장바구니 푸시 예약 (HybridEvent 작업으로 등록)
     */
    public static void enqueueBasketPush(Context context, String cmdtitle, String cmdtxt, String cmdurl, String cmdimgurl, int delay) {
        // The delay is also sent as decimal text, so 3600 becomes "3600" in cmdwait.
        String wait = "" + delay;

        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();

        Data inputData = new Data.Builder()
                .putString("cmdtype", "HybridBasket")
                .putString("cmdtitle", cmdtitle).putString("cmdtext", cmdtxt)
                .putString("cmdurl", cmdurl).putString("cmdimgurl", cmdimgurl).putString("cmdwait", wait)
                .build();

        OneTimeWorkRequest basketWorkRequest =
                new OneTimeWorkRequest.Builder(AlarmWorker.class)
                        .setConstraints(constraints)
                        .setInitialDelay(delay, TimeUnit.SECONDS)
                        .addTag("alarmWorker")
                        .setInputData(inputData)
                        .build();

        WorkManager workManager = WorkManager.getInstance();
        // This is queued under "HybridEvent" even though its type is "HybridBasket". It therefore
        // replaces a pending review or install coupon (and they replace it), and cancelReminders
        // does not remove it.
        workManager.enqueueUniqueWork("HybridEvent", ExistingWorkPolicy.REPLACE, basketWorkRequest);
    }

    /**
     * 위시리스트 리마인더 예약 (1회만)
     */
    public static void scheduleWishReminder(Context context) {
        // Without the hour setting, or with an empty or non-numeric one, nothing is scheduled; the
        // URL check further down can still abort after it.
        if(MainActivity.getConfigValue("hs_remind_wish_use_timer_hour") == null) return;

        String cmdurl, cmdtitle, cmdtxt, cmdimgurl, wait;

        cmdurl = MainActivity.getConfigValue("hs_remind_wish_url");
        cmdtitle = MainActivity.getConfigValue("hs_remind_wish_title");
        cmdtxt = MainActivity.getConfigValue("hs_remind_wish_description");
        cmdimgurl = MainActivity.getConfigValue("hs_remind_wish_image");
        wait = MainActivity.getConfigValue("hs_remind_wish_delay");

        // The URL check runs before any time calculation, so a missing URL ends the method early,
        // just as an unparsable hour does.
        if(cmdurl == null || "".equalsIgnoreCase(cmdurl)) return;
        if(cmdurl.contains("hs-event")) cmdurl = "";

        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();

        Data inputData = new Data.Builder()
                .putString("cmdtype", "HybridWish")
                .putString("cmdtitle", cmdtitle).putString("cmdtext", cmdtxt)
                .putString("cmdurl", cmdurl).putString("cmdimgurl", cmdimgurl).putString("cmdwait", wait)
                .build();

        Calendar cal = Calendar.getInstance(Locale.KOREA);

        Logger.logDebug("currDate", cal.get(Calendar.YEAR) + "년 " +
                (cal.get(Calendar.MONTH) + 1) + "월 " + cal.get(Calendar.DAY_OF_MONTH) + "일 " +
                cal.get(Calendar.HOUR_OF_DAY) + "시 " + cal.get(Calendar.MINUTE) + "분 " +
                cal.get(Calendar.SECOND) + "초 ");

        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minutes = cal.get(Calendar.MINUTE);

        Integer timerHour = getTimerHour("hs_remind_wish_use_timer_hour");
        if (timerHour == null) return;
        // 다음날 18시 + 설정된 시간
        cal.add(Calendar.HOUR, 24 - hour + 18 + timerHour);

        // A call at 09:25 with timerHour 0 adds 24 - 9 + 18 = 33 hours, giving 18:25 the next day,
        // and this step moves it to 18:00.
        cal.add(Calendar.MINUTE,  (minutes * -1)); // 정각으로 맞춤
        Logger.logDebug("alarmDate", cal.get(Calendar.YEAR) + "년 " +
                (cal.get(Calendar.MONTH) + 1) + "월 " + cal.get(Calendar.DAY_OF_MONTH) + "일 " +
                cal.get(Calendar.HOUR_OF_DAY) + "시 " + cal.get(Calendar.MINUTE) + "분 " +
                cal.get(Calendar.SECOND) + "초 ");

        // 알람 시각까지 남은 초
        int delay = (int)((cal.getTimeInMillis() - System.currentTimeMillis()) / 1000);

        // The delay is passed in whole seconds here, while the basket reminder path rounds it down
        // to minutes.
        OneTimeWorkRequest wishReminderWorkRequest =
                new OneTimeWorkRequest.Builder(AlarmWorker.class)
                        .setConstraints(constraints)
                        .setInitialDelay(delay, TimeUnit.SECONDS)
                        .addTag("alarmWishWorker")
                        .setInputData(inputData)
                        .build();

        WorkManager workManager = WorkManager.getInstance();
        // cancelReminders removes this work by the unique name "HybridWish".
        workManager.enqueueUniqueWork("HybridWish", ExistingWorkPolicy.REPLACE, wishReminderWorkRequest);
    }

    /**
     * 리뷰 작성 후 쿠폰 발송 1회
     */
    public static void scheduleReviewCoupon(Context context, int delay) {

        // The URL is checked first; the other coupon fields are read only once a non-empty URL is
        // present.
        String cmdurl = MainActivity.getConfigValue("hs_review_reward_coupon_url");
        if(cmdurl == null || "".equalsIgnoreCase(cmdurl)) return;

        if(cmdurl.contains("hs-event")) cmdurl = "";

        String cmdtitle = MainActivity.getConfigValue("hs_review_reward_coupon_title");
        String cmdtxt = MainActivity.getConfigValue("hs_review_reward_coupon_description");
        String cmdimgurl = MainActivity.getConfigValue("hs_review_reward_coupon_image");
        // wait is passed to the worker as raw config text and does not affect the initial delay,
        // which comes from the delay argument.
        String wait = MainActivity.getConfigValue("hs_review_reward_coupon_delay");

        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();

        Data inputData = new Data.Builder()
                .putString("cmdtype", "HybridShop")
                .putString("cmdtitle", cmdtitle).putString("cmdtext", cmdtxt)
                .putString("cmdurl", cmdurl).putString("cmdimgurl", cmdimgurl).putString("cmdwait", wait)
                .build();

        OneTimeWorkRequest reviewCouponWorkRequest =
                new OneTimeWorkRequest.Builder(AlarmWorker.class)
                        .setConstraints(constraints)
                        .setInitialDelay(delay, TimeUnit.SECONDS)
                        .addTag("alarmReviewEventWorker")
                        .setInputData(inputData)
                        .build();

        WorkManager workManager = WorkManager.getInstance();
        // This shares "HybridEvent" with the install coupon and the basket push, so the one
        // enqueued last is the only one left pending.
        workManager.enqueueUniqueWork("HybridEvent", ExistingWorkPolicy.REPLACE, reviewCouponWorkRequest);

        // The history row is written when the work is scheduled, before the worker runs. Title and
        // text are joined with a newline, and a null field appears as "null" because %s formats
        // null that way.
        new PushDatabase(context).insertPush("HybridEvent", cmdurl, String.format("%s\n%s", cmdtitle, cmdtxt), "", cmdimgurl);
    }

    /**
     * 앱 설치 후 쿠폰 발송 1회
     */
    public static void scheduleInstallCoupon(Context context, int delay) {

        // This follows the same steps as scheduleReviewCoupon, but with the hs_install_event_*
        // keys and the tag "alarmEventWorker".
        String cmdurl = MainActivity.getConfigValue("hs_install_event_coupon_url");

        if(cmdurl == null || "".equalsIgnoreCase(cmdurl)) return;

        if(cmdurl.contains("hs-event")) cmdurl = "";

        String cmdtitle = MainActivity.getConfigValue("hs_install_event_title");
        String cmdtxt = MainActivity.getConfigValue("hs_install_event_description");
        String cmdimgurl = MainActivity.getConfigValue("hs_install_event_coupon_imgurl");
        String wait = MainActivity.getConfigValue("hs_install_event_delay");

        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();

        Data inputData = new Data.Builder()
                .putString("cmdtype", "HybridShop")
                .putString("cmdtitle", cmdtitle).putString("cmdtext", cmdtxt)
                .putString("cmdurl", cmdurl).putString("cmdimgurl", cmdimgurl).putString("cmdwait", wait)
                .build();

        OneTimeWorkRequest installCouponWorkRequest =
                new OneTimeWorkRequest.Builder(AlarmWorker.class)
                        .setConstraints(constraints)
                        .setInitialDelay(delay, TimeUnit.SECONDS)
                        .addTag("alarmEventWorker")
                        .setInputData(inputData)
                        .build();

        WorkManager workManager = WorkManager.getInstance();
        // REPLACE on "HybridEvent" drops a pending review coupon or basket push.
        workManager.enqueueUniqueWork("HybridEvent", ExistingWorkPolicy.REPLACE, installCouponWorkRequest);
        // 푸시 내역을 로컬에 저장
        new PushDatabase(context).insertPush("HybridEvent", cmdurl, String.format("%s\n%s", cmdtitle, cmdtxt), "", cmdimgurl);

    }


    /**
     * 장바구니, 위시리스트 리마인더 취소
     */
    public static void cancelReminders(Context context) {
        // Only the two reminder names are cancelled; work under "HybridEvent", "HybridImgPush" and
        // "HybridImgAd" stays queued.
        WorkManager workManager = WorkManager.getInstance();
        workManager.cancelUniqueWork("HybridBasket");
        workManager.cancelUniqueWork("HybridWish");
    }
}
