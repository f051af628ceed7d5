package com.welrotia.hybridshop.decoview;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;


import androidx.work.impl.WorkManagerImpl;

import appserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

/** Starts the app server stand-in once, and the app as a device would. */
public abstract class ShopTestSupport {

    /**
     * Static, so one server on one port serves every test class in the JVM. ServerUtilsTest stops
     * it and puts a new one here.
     */
    protected static AppServer server;
    protected Context context;

    @BeforeClass
    public static void startServer() throws Exception {
        // @BeforeClass runs for each test class. Without the null check a second start would fail
        // to bind the same port.
        if (server == null) server = AppServer.start(AppServer.PORT, AppServer.APP_ID, Paths.get("stubs", "server"));
    }

    @Before
    public void setUpDevice() {
        context = RuntimeEnvironment.getApplication();
        // A device has an ANDROID_ID; Robolectric has none
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "3f1c2a9be5d74a10");
        // Cleared for each test so that waits on serverInfo or server.last() can't be met by an
        // earlier test's values.
        MainActivity.serverInfo = null;
        server.requests.clear();
    }

    /**
     * A device starts each process, and so WorkManager, anew; Robolectric keeps WorkManager's
     * statics from one test to the next.
     */
    @After
    public void forgetWorkManager() throws Exception {
        // getDeclaredField throws NoSuchFieldException if a WorkManager version renames this
        // private field.
        WorkManagerImpl.setDelegate(null);
        Field defaultInstance = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        defaultInstance.setAccessible(true);
        defaultInstance.set(null, null);
    }

    /** Runs the main looper until condition holds, as background answers arrive. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Waits at most 15 s. The looper is idled before each check so posted callbacks have run
        // when the condition is read.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("timed out waiting");
    }

    /** Starts MainActivity and waits for the configuration from the app server. */
    public static MainActivity startMain(Intent intent) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idleUntil(() -> MainActivity.serverInfo != null);
        return activity;
    }
}
