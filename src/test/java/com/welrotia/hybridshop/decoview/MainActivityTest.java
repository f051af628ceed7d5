package com.welrotia.hybridshop.decoview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.welrotia.hybridshop.util.ImageChooser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ShopTestSupport {

    /** The device's media scanner, which the platform asks for a content uri for a camera's file. */
    public static class MediaScanner extends ContentProvider {
        static String scannedPath;
        @Override public Bundle call(String method, String arg, Bundle extras) {
            scannedPath = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUpMediaScanner() {
        Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
    }

    private static String loaded(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void startLoadsTheShopAndTheConfig() throws Exception {
        MainActivity activity = startMain(new Intent(context, MainActivity.class));
        assertEquals("http://127.0.0.1:18080/home.html", loaded(activity));
        assertEquals("알림 메시지", MainActivity.getConfigValue("hs_menu_0_title"));
        assertEquals(null, MainActivity.getConfigValue("no_such_key"));
    }

    @Test
    public void aPushUrlOpensOnCreateAndOnNewIntent() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(context, MainActivity.class).putExtra("com.welrotia.hybridshop.cmdurl", "http://127.0.0.1:18080/event.html")).setup();
        assertEquals("http://127.0.0.1:18080/event.html", loaded(controller.get()));

        controller.newIntent(new Intent(context, MainActivity.class).putExtra("com.welrotia.hybridshop.cmdurl", "http://127.0.0.1:18080/cart.html"));
        assertEquals("http://127.0.0.1:18080/cart.html", loaded(controller.get()));
    }

    @Test
    public void swipesAndScrollsReachTheWebViewAndTheMenuButton() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.webview);
        View menuButton = activity.findViewById(R.id.btn_menu);

        shadowOf(webView).pushEntryToHistory("http://127.0.0.1:18080/home.html");
        shadowOf(webView).pushEntryToHistory("http://127.0.0.1:18080/cart.html");
        fling(webView, 50, 300);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        fling(webView, 300, 50);
        assertEquals(1, shadowOf(webView).getGoForwardInvocations());

        // Robolectric's web view has no content height, so a scroll lands at the top or the bottom
        activity.onScrollDown();
        assertEquals(View.GONE, menuButton.getVisibility());
        webView.scrollTo(0, 20);
        assertEquals(View.VISIBLE, menuButton.getVisibility());
        activity.onScrollDown();
        webView.scrollTo(0, 0);
        assertEquals(View.VISIBLE, menuButton.getVisibility());
    }

    private static void fling(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    @Test
    public void aPhotoFromTheCameraOrTheGalleryGoesIntoThePage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.webview);
        ImageChooser chooser = ImageChooser.getInstance(activity, webView);

        chooser.chooseImage("photo", "photo");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, dialog.getListView().getCount());
        shadowOf(dialog).clickOnItem(0);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera's part: a JPEG written where the intent asked
        assertEquals("content://media/external/images/media/1", camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());
        File photo = new File(MediaScanner.scannedPath);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        idleUntil(() -> loaded(activity) != null && loaded(activity).startsWith("javascript:"));
        String script = loaded(activity);
        assertTrue(script, script.startsWith("javascript:$(document.getElementById(\"photo\")).attr(\"src\", \"data:image\\u002fjpeg;base64,"));
        byte[] jpeg = Base64.decode(script.substring(script.indexOf("base64,") + 7, script.lastIndexOf("\");")), Base64.DEFAULT);
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);

        chooser.chooseImage("photo", "photo");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, gallery.getAction());
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        String data = Base64.encodeToString(Files.readAllBytes(photo.toPath()), Base64.NO_WRAP);
        idleUntil(() -> loaded(activity).endsWith(";base64," + data + "\");"));
    }
}
