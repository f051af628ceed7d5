/*
 * Sets an app icon badge count on launchers named by package in getSupportedPackages.
 */
package com.welrotia.hybridshop.util.badge;

import android.content.ComponentName;
import android.content.Context;

import java.util.List;

public interface LauncherBadger {
    List<String> getSupportedPackages();

    void updateBadgeCount(Context context, ComponentName launchComponent, int badgeCount) throws BadgeException;
}
