/*
 * Finds the package of the default home launcher, then gives the badge count to the first badger
 * in BADGERS whose supported packages include that launcher, together with the component of the
 * app's launch intent. If no badger matches, it throws BadgeException, which
 * MainActivity.onPushListClosed logs as a warning.
 */
package com.welrotia.hybridshop.util.badge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.welrotia.hybridshop.util.badge.launcher.AdwLauncherBadger;

import java.util.Arrays;
import java.util.List;

public class BadgeCounter {

    /**
     * Badgers are tried in list order and the first match wins. The list holds one entry.
     */
    private static final List<LauncherBadger> BADGERS = Arrays.<LauncherBadger>asList(new AdwLauncherBadger());

    /**
     * Sets the badge on the app's launcher icon through the badger of the default home launcher.
     */
    public static void updateBadge(Context context, int count) throws BadgeException {
        Intent homeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo home = context.getPackageManager().resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
        // A launcher that can't be resolved leaves launcherPackage null, and null then goes to
        // each badger's contains check.
        String launcherPackage = home == null || home.activityInfo == null ? null : home.activityInfo.packageName;

        for (LauncherBadger badger : BADGERS) {
            if (badger.getSupportedPackages().contains(launcherPackage)) {
                // The launch intent's component names the icon that carries the badge.
                ComponentName launchComponent = context.getPackageManager()
                        .getLaunchIntentForPackage(context.getPackageName()).getComponent();
                badger.updateBadgeCount(context, launchComponent, count);
                return;
            }
        }
        // This is also reached when no home launcher resolves, with null in the message.
        // PushJobServiceTest expects this path under Robolectric.
        throw new BadgeException("No badger supports the launcher " + launcherPackage);
    }
}
