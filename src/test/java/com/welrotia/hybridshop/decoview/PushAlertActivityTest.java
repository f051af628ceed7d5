/*
 * Robolectric tests of the push popup. popup builds PushAlertActivity from the same cmd* extras
 * that AlarmWorker passes on. press clicks a dialog button and drains the main looper, so that a
 * started activity and the finish are visible afterwards. The tests cover the view button for a
 * push and for an ad, a push without a title, and the close button.
 */
package com.welrotia.hybridshop.decoview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PushAlertActivityTest extends ShopTestSupport {

    private PushAlertActivity popup(String type, String title, String url) {
        // These keys are the ones AlarmWorker reads from its Data before calling
        // PushJobService.startPushAlert.
        Intent intent = new Intent(context, PushAlertActivity.class).putExtra("cmdtype", type).putExtra("cmdtitle", title)
                .putExtra("cmdtext", "오늘만 할인").putExtra("cmdurl", url).putExtra("cmdimgurl", "http://127.0.0.1:18080/push.png");
        return Robolectric.buildActivity(PushAlertActivity.class, intent).setup().get();
    }

    private static void press(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        // Idling runs any work the click posted to the main looper before the test looks for
        // started activities.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void viewOpensTheAppAtThePushUrl() {
        PushAlertActivity activity = popup("HybridImgPush", "[Theme_Holo_Light]세일", "http://127.0.0.1:18080/event.html");
        // The bracketed prefix [Theme_Holo_Light] is removed from the title that the activity
        // keeps.
        assertEquals("세일", activity.cmdTitle);
        press(DialogInterface.BUTTON_POSITIVE);
        // A push reopens MainActivity with com.welrotia.hybridshop.* extras, and
        // MainActivity.openPage loads the page from the cmdurl extra.
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18080/event.html", main.getStringExtra("com.welrotia.hybridshop.cmdurl"));
        assertEquals("세일", main.getStringExtra("com.welrotia.hybridshop.cmdtitle"));
        assertEquals("HybridImgPush", main.getStringExtra("com.welrotia.hybridshop.cmdtype"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anAdOpensItsUrlOrJustCloses() {
        PushAlertActivity ad = popup("HybridImgAd", "광고", "http://127.0.0.1:18080/event.html");
        press(DialogInterface.BUTTON_POSITIVE);
        Intent view = shadowOf(ad).getNextStartedActivity();
        // An ad opens its URL with ACTION_VIEW instead of going through MainActivity.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1:18080/event.html", view.getDataString());

        PushAlertActivity noUrl = popup("HybridImgAd", "광고", "");
        press(DialogInterface.BUTTON_POSITIVE);
        // An ad with an empty URL starts nothing, but the popup still finishes.
        assertNull(shadowOf(noUrl).getNextStartedActivity());
        assertTrue(noUrl.isFinishing());
    }

    @Test
    public void aPushWithoutATitleStillShowsThePopup() {
        // Only the type and the image are given, so title, text and url are absent, and the dialog
        // must still show.
        Intent intent = new Intent(context, PushAlertActivity.class).putExtra("cmdtype", "HybridImgPush")
                .putExtra("cmdimgurl", "http://127.0.0.1:18080/push.png");
        Robolectric.buildActivity(PushAlertActivity.class, intent).setup();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void closeJustCloses() {
        PushAlertActivity activity = popup("HybridImgPush", "세일", "http://127.0.0.1:18080/event.html");
        press(DialogInterface.BUTTON_NEGATIVE);
        // The negative button starts nothing and only finishes the popup.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}
