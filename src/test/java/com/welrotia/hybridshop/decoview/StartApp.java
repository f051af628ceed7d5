package com.welrotia.hybridshop.decoview;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric, the app's host here, launches the app as a launcher does, with the app
 * server stand-in running, and this prints what the app shows. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends ShopTestSupport {

    @Test
    public void start() throws Exception {
        // Resolves through the manifest's launcher entry, so this checks which activity a launcher
        // would start.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity activity = startMain(launch);
        assertNotNull(MainActivity.serverInfo);

        System.out.println("Started " + launch.getComponent().getClassName());
        System.out.println("Web view shows: " + shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
        System.out.println("Config from the app server: " + MainActivity.serverInfo.length() + " settings");
        StringBuilder menu = new StringBuilder();
        // Titles are read from index 0 up to the first missing index. A gap ends the menu.
        for (int i = 0; MainActivity.getConfigValue("hs_menu_" + i + "_title") != null; i++) {
            menu.append(i == 0 ? "" : ", ").append(MainActivity.getConfigValue("hs_menu_" + i + "_title"));
        }
        System.out.println("Menu button '" + ((Button) activity.findViewById(R.id.btn_menu)).getText() + "' opens: " + menu);
    }
}
