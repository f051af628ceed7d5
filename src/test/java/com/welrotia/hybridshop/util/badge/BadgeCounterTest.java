/*
 * Checks that BadgeCounter.updateBadge finds a badger for a launcher only when that launcher
 * resolves as the home activity and also has a receiver for its counter action. The test builds
 * this state one step at a time on Robolectric's ShadowPackageManager, and checks after each step
 * whether the update is refused or sent as a broadcast.
 */
package com.welrotia.hybridshop.util.badge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.welrotia.hybridshop.decoview.ShopTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class BadgeCounterTest extends ShopTestSupport {

    /**
     * A refusal is a BadgeException; returning normally fails the test.
     */
    private static void assertUnsupported(Context context) {
        try {
            BadgeCounter.updateBadge(context, 3);
            fail("no badger may take this launcher");
        } catch (BadgeException expected) {
        }
    }

    @Test
    public void theAdwLauncherGetsTheCountThroughItsReceiver() {
        // Robolectric's default package manager resolves no home launcher that any badger accepts.
        assertUnsupported(context);

        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        ComponentName launcher = new ComponentName("com.anddoes.launcher", "com.anddoes.launcher.Launcher");
        packages.addActivityIfNotPresent(launcher);
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        // MAIN with the HOME and DEFAULT categories makes this activity resolve as the home
        // launcher.
        packages.addIntentFilterForActivity(launcher, home);
        // The launcher takes the count only through its receiver
        assertUnsupported(context);

        ComponentName receiver = new ComponentName("com.anddoes.launcher", "com.anddoes.launcher.CounterReceiver");
        packages.addReceiverIfNotPresent(receiver);
        packages.addIntentFilterForReceiver(receiver, new IntentFilter("com.anddoes.launcher.COUNTER_CHANGED"));
        try {
            BadgeCounter.updateBadge(context, 3);
        } catch (BadgeException e) {
            // Rethrown as an AssertionError so the test fails with the cause.
            throw new AssertionError(e);
        }
        // The broadcast carries this app's package, its MainActivity class and the count of 3.
        Intent sent = shadowOf((Application) context).getBroadcastIntents().get(0);
        assertEquals("com.anddoes.launcher.COUNTER_CHANGED", sent.getAction());
        assertEquals("com.welrotia.hybridshop.decoview", sent.getStringExtra("package"));
        assertEquals("com.welrotia.hybridshop.decoview.MainActivity", sent.getStringExtra("class"));
        assertEquals(3, sent.getIntExtra("count", 0));
    }
}
