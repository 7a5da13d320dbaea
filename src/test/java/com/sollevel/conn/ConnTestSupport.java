package com.sollevel.conn;

import android.content.Context;

import com.sollevel.bus.EventCenter;
import com.sollevel.util.AppInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Shared set-up of the connection engine tests: a new bus and AppInfo bound to this test's
 * application, the singletons of earlier tests dropped, and waiting for work done on the engine's own threads.
 */
public final class ConnTestSupport {

    private ConnTestSupport() {
    }

    /**
     * Binds the bus to this test's application and drops the given singletons (class, static
     * field name pairs).
     */
    public static Context freshContext(Object... classAndField) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A new bus each test: receivers of earlier tests' engines stay out of this one.
        clear(android.support.v4.content.LocalBroadcastManager.class, "mInstance");
        clear(EventCenter.class, "instance");
        EventCenter.getInstance().initialize(context);
        // SmartConnectSdk.initialize does this at the app's start (default AmIOn entry).
        AppInfo.setcontext(context);
        for (int i = 0; i < classAndField.length; i += 2) {
            clear((Class<?>) classAndField[i], (String) classAndField[i + 1]);
        }
        return context;
    }

    private static void clear(Class<?> owner, String field) throws Exception {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Runs the main looper (bus deliveries) until the condition holds or the time is up. */
    public static boolean await(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        return condition.call();
    }
}
