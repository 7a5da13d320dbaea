package com.fendatro.smartconnect;

import android.app.Application;

import com.sollevel.conn.ConnTestSupport;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Test support: the SDK facade and its engine are process singletons, while Robolectric gives every test a new
 * Application. freshSdk() forgets the SDK's singletons and starts the SDK as App does, on this test's Application.
 */
public final class SdkTestSupport {
    private SdkTestSupport() {
    }

    public static Application freshSdk() throws Exception {
        Application app = forgetSdk();
        SmartConnectSdk.initialize("RandomApiKey", app, null, false);
        return app;
    }

    /** Forgets the SDK's singletons and the core ones it reads that hold an earlier test's Application. */
    public static Application forgetSdk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        set(com.sollevel.config.ApplicationPrefs.class, "instance", null);
        set(com.sollevel.network.NetworkService.class, "instance", null);
        set(SmartConnectSdk.class, "appContext", null);
        set(SmartConnectSdk.class, "devicePrefs", null);
        set(SmartConnectSdk.class, "initialized", false);
        set(com.fendatro.smartconnect.autoconnect.ConnectionManager.class, "instance", null);
        set(com.fendatro.smartconnect.controller.NetworkQualityController.class, "instance", null);
        set(DeviceStatusCheckManager.class, "instance", null);
        return app;
    }

    /** Runs the main looper (and gives the SDK's own threads time) until the condition holds or 10 s pass. */
    public static boolean idleUntil(Callable<Boolean> condition) throws Exception {
        return ConnTestSupport.await(condition, 10_000);
    }

    private static void set(Class<?> owner, String field, Object value) throws Exception {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
