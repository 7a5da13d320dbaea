package com.sollevel.provision;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fendaTro.OpenMobile.Ui.AboutActivity;
import com.lycadigital.lycawifi.R;
import com.sollevel.activation.ConnectionState;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.ConfigManager;
import com.sollevel.conn.ConnTestSupport;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.util.AppInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

/**
 * Shared set-up of the configuration and provisioning tests: a fresh start of the singletons for
 * each test (Robolectric gives every test a new application and data directory), the event bus,
 * and waiting for work done on other threads and on the main looper.
 */
public final class ProvisionTestSupport {

    private static final String[] SINGLETONS = {
        "com.sollevel.config.ConfigManager", "com.sollevel.config.ApplicationPrefs", "com.sollevel.config.UserPreferences",
        "com.sollevel.bus.EventCenter", "com.sollevel.provision.ProvisionManager", "com.sollevel.provision.ClientInitializer",
        "com.sollevel.provision.AuthorizationManager", "com.sollevel.f.blacklist.BlacklistNetworkDb",
        "com.sollevel.f.blacklist.BlacklistNetworkStore", "com.sollevel.policy.CMPolicyManager",
        "com.sollevel.config.NetworkListStore", "com.sollevel.history.WifiNetworkHelper",
        "com.sollevel.aca.AcaRegistrationManager", "com.sollevel.aca.AcaController", "com.sollevel.aca.AcaMigrationManager",
        "com.sollevel.aca.AcaCredentialCheck",
        "com.sollevel.directory.DirectoryCache", "com.sollevel.config.UpgradeHandler",
        "com.sollevel.policy.SessionLimitController", "android.support.v4.content.LocalBroadcastManager",
    };

    private ProvisionTestSupport() {
    }

    /** Forgets the singletons of an earlier test and starts the event bus on this test's application. */
    public static Context start() throws Exception {
        for (String name : SINGLETONS) {
            try {
                reset(Class.forName(name));
            } catch (ClassNotFoundException notInBuild) {
                // not part of the build
            }
        }
        // The client id retrieval keeps its state and handler in static fields: this test's device has no id yet.
        ConnTestSupport.clear(ApplicationPrefs.class, "handler");
        Field clientIdState = ApplicationPrefs.class.getDeclaredField("state");
        clientIdState.setAccessible(true);
        clientIdState.set(null, ApplicationPrefs.ClientIdState.INIT);
        Context context = RuntimeEnvironment.getApplication();
        // As SmartConnectSdk.initialize does before the configuration is loaded.
        AppInfo.setcontext(context);
        EventCenter.getInstance().initialize(context);
        return context;
    }

    private static void reset(Class<?> type) throws IllegalAccessException {
        for (Field f : type.getDeclaredFields()) {
            int m = f.getModifiers();
            Class<?> t = f.getType();
            if (Modifier.isStatic(m) && !Modifier.isFinal(m) && (t == type || t == Context.class
                    || t == SharedPreferences.class || t == Resources.class || t == File.class)) {
                f.setAccessible(true);
                f.set(null, null);
            }
        }
    }

    /**
     * The first start of the app: the bundled profile (1000, version 1) is installed and activated,
     * and once online the update its activation asks for brings the stand-in's version 2. Waiting
     * for that update keeps its downloads out of the next test.
     */
    public static ProvisionManager installBundle(Context context) throws Exception {
        // The app starts with no network, so the update that the activation asks for waits until the device is online.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ProvisionManager pm = ProvisionManager.getInstance(context);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        pm.loadFromBundle();
        if (!await(() -> ApplicationPrefs.getInstance(context).getAppActivatedState() == 2, 10000)) {
            throw new AssertionError("bundled profile not installed");
        }
        online();
        if (!await(() -> "2".equals(ConfigManager.getInstance(context).getProfileVersion()), 15000)) {
            throw new AssertionError("update after activation not installed");
        }
        return pm;
    }

    /**
     * The first start, then, once online, the About screen's update: the stand-in's profile (version 2) is installed,
     * with its VPN gateways, documents and CA certificate.
     */
    public static Application updatedFromAbout() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ProvisionManager.getInstance(app).loadFromBundle();
        if (!await(() -> ApplicationPrefs.getInstance(app).getAppActivatedState() == 2, 15000)) {
            throw new AssertionError("bundled profile not installed");
        }
        online();
        Robolectric.buildActivity(AboutActivity.class).setup().get().findViewById(R.id.update_btn).performClick();
        if (!await(() -> "2".equals(ConfigManager.getInstance(app).getProfileVersion()), 15000)) {
            throw new AssertionError("update from the About screen not installed");
        }
        return app;
    }

    /** Tells the app that the device is online, as the connection code does. */
    public static void online() {
        EventCenter.getInstance().broadcast(new OMConnectivityEvent(ConnectionState.ONLINE, "wifi"));
        idle();
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds; false after the time-out. */
    public static boolean await(BooleanSupplier condition, long timeoutMs) throws Exception {
        return ConnTestSupport.await(condition::getAsBoolean, timeoutMs);
    }
}
