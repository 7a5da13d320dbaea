/*
 * Checks how LSLocationHelper hands fixes to its listeners. With Play services reported present,
 * fixes passed to onLocationChanged reach listeners on a thread named "LS.Location_Handler": a
 * one-shot listener once, a continuous listener every time. Without Play services nothing is
 * delivered, getLastLocation stays null, and only the provider-enabled check answers. Fixes
 * records each location together with the name of the thread that delivered it.
 */
package com.bramevel.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Location fixes reach the listeners on the helper's thread; provider checks and the turn-on prompt. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LSLocationHelperTest {

    /** Play services reported present (the device has them; Robolectric has none). */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesPresent {
        /**
         * 0 is ConnectionResult.SUCCESS, so the helper treats Play services as available.
         */
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return 0;
        }
    }

    static final class Fixes implements LSLocationListener {
        final BlockingQueue<Object[]> queue = new LinkedBlockingQueue<>();

        @Override
        public void onLocationChanged(Location location) {
            // The thread name is captured at delivery time, which lets the test check the delivery
            // thread.
            queue.add(new Object[]{location, Thread.currentThread().getName()});
        }
    }

    private static Location fix(double lat, double lng) {
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    @Test
    @Config(shadows = PlayServicesPresent.class)
    public void aFixReachesTheListenersOnTheLocationThreadAndAOneShotListenerOnlyOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LSLocationHelper helper = new LSLocationHelper(app);
        // initialize is called after construction, before any listener is registered.
        helper.initialize(app);
        Fixes once = new Fixes();
        Fixes always = new Fixes();
        // true registers a one-shot listener and false a continuous one, as the two assertions
        // below show.
        helper.registerListener(true, once);
        helper.registerListener(false, always);

        // the fused provider hands each fix to the helper (GooglePlayLocationService -> ILocationUpdater)
        helper.onLocationChanged(fix(51.5, -0.12));
        // Delivery is asynchronous, so each expected fix is polled with a five-second limit.
        Object[] got = once.queue.poll(5, TimeUnit.SECONDS);
        assertEquals(51.5, ((Location) got[0]).getLatitude(), 0);
        assertEquals("LS.Location_Handler", got[1]);
        assertEquals(51.5, ((Location) always.queue.poll(5, TimeUnit.SECONDS)[0]).getLatitude(), 0);

        helper.onLocationChanged(fix(48.8, 2.35));
        assertEquals(48.8, ((Location) always.queue.poll(5, TimeUnit.SECONDS)[0]).getLatitude(), 0);
        // A 200 ms wait with nothing arriving shows the one-shot listener was removed after its
        // first fix.
        assertNull(once.queue.poll(200, TimeUnit.MILLISECONDS));

        // the settings prompt needs a connected client; without one the request reports false
        assertFalse(helper.requestLocationEnable(result -> { }));
    }

    @Test
    public void withoutPlayServicesNothingIsDeliveredAndOnlyTheProviderChecksAnswer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LSLocationHelper helper = new LSLocationHelper(app);
        helper.initialize(app);
        Fixes listener = new Fixes();
        helper.registerListener(true, listener);
        helper.onLocationChanged(fix(51.5, -0.12));
        // Without Play services, a fix passed in directly still never reaches the listener.
        assertNull(listener.queue.poll(200, TimeUnit.MILLISECONDS));
        assertNull(helper.getLastLocation());
        assertFalse(helper.requestLocationEnable(result -> { }));

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Enables only the network provider, so the true result shows that one enabled provider is
        // enough.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertTrue(helper.isAnyProviderEnabled(app));
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With both GPS and network off, the check answers false.
        assertFalse(helper.isAnyProviderEnabled(app));
    }
}
