/*
 * Sets badge counts on the com.anddoes.launcher launcher by broadcasting a COUNTER_CHANGED intent.
 * The intent carries the launch component's package and class names and the count.
 * getSupportedPackages returns that one package, and updateBadgeCount builds the intent and hands
 * it to IntentBroadcaster.
 */
package com.welrotia.hybridshop.util.badge.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.welrotia.hybridshop.util.badge.BadgeException;
import com.welrotia.hybridshop.util.badge.LauncherBadger;
import com.welrotia.hybridshop.util.badge.helper.IntentBroadcaster;

import java.util.Arrays;
import java.util.List;

public class AdwLauncherBadger implements LauncherBadger {
    @Override
    public List<String> getSupportedPackages() {
        return Arrays.asList("com.anddoes.launcher");
    }

    @Override
    public void updateBadgeCount(Context context, ComponentName launchComponent, int badgeCount) throws BadgeException {
        // The extras are named "package", "count" and "class"; the count is passed as given, zero
        // included.
        Intent intent = new Intent("com.anddoes.launcher.COUNTER_CHANGED");
        intent.putExtra("package", launchComponent.getPackageName());
        intent.putExtra("count", badgeCount);
        intent.putExtra("class", launchComponent.getClassName());
        IntentBroadcaster.broadcast(context, intent);
    }
}
