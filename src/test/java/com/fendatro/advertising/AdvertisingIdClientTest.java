/*
 * Checks under Robolectric how the advertising-id client reports the platform id. A first fetch
 * returns the id and stores it in default shared preferences under "aid", along with a non-zero
 * "api_access_time_ms". A repeat fetch within the expiry returns null. An expiry of zero, or a
 * stored id that differs from the platform's, brings the id back. Before each test the client's
 * static instance is cleared by reflection, so getInstance binds to that test's Application.
 */
package com.fendatro.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdvertisingIdClientTest {
    /**
     * 60*60*24*7 is 604800 seconds, stayed in int arithmetic; multiplying by 1000L widens the
     * product to a long, 604,800,000 ms.
     */
    private static final long WEEK_MS = 60 * 60 * 24 * 7 * 1000L;
    private Context context;

    @Before
    public void freshClient() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // the client is a process singleton bound to the first context; each test starts a new one
        Field instance = AdvertisingIdClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // A null target sets the static field; this must run before any getInstance call in the
        // test, or the previous test's client and context would be reused.
        instance.set(null, null);
    }

    /**
     * Each call goes through getInstance, so after the first call it returns the stored client;
     * the anonymous provider only matters for the first call after a reset.
     */
    private AdvertisingIdClient client() {
        return AdvertisingIdClient.getInstance(new ContextProvider() {
            @Override
            public Object getContext() {
                return context;
            }
        });
    }

    @Test
    public void firstFetchRecordsThePlatformIdAndARepeatWithinTheExpiryGivesNothing() {
        AdvertisingIdClient.AdvertisingIdInfo info = client().getAdvertisingIdInfo(WEEK_MS);

        assertNotNull(info);
        assertNotNull(info.getId());
        assertFalse(info.isLimitAdTrackingEnabled());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        assertEquals(info.getId(), prefs.getString("aid", null));
        // The stamp must be non-zero, as the repeat fetch below is expected to give null within
        // WEEK_MS of it.
        assertFalse(prefs.getLong("api_access_time_ms", 0) == 0);

        assertNull(client().getAdvertisingIdInfo(WEEK_MS));
    }

    @Test
    public void theSameIdIsReportedAgainOnceTheExpiryHasPassedOrWhenItChanged() {
        String first = client().getAdvertisingIdInfo(WEEK_MS).getId();

        // An expiry of 0 ms means the window has already passed, so the same id is reported again
        // instead of null.
        AdvertisingIdClient.AdvertisingIdInfo again = client().getAdvertisingIdInfo(0);
        assertNotNull(again);
        assertEquals(first, again.getId());

        // a cached id from an earlier run that differs from the platform's is replaced at once
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("aid", "old-id").commit();
        AdvertisingIdClient.AdvertisingIdInfo changed;
        try {
            // freshClient declares throws Exception, hence the wrapping into AssertionError; the
            // reset makes the next client read the edited "old-id" value.
            freshClient();
            changed = client().getAdvertisingIdInfo(WEEK_MS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        assertNotNull(changed);
        // Although only moments passed, the platform id replaces "old-id", with the expiry of
        // WEEK_MS ignored.
        assertEquals(first, changed.getId());
    }
}
