package com.sollevel.auth.ixvirio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.sollevel.config.ConfigManager;
import com.sollevel.config.DsPrefs;
import com.sollevel.provision.ProvisionTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.PortalStub;
import stubs.server.StubServer;

/**
 * DS registration: with the bundled profile installed, the device registers with the profile's
 * DSRegistrationURL (the stand-in's /portal/ds/register) from the native library's registration data; the OK
 * reply is kept as "registered", and a registered device does not register again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DSRegistrationTest {

    @Test
    public void deviceRegistersOnceWithTheProfilesRegistrationServer() throws Exception {
        StubServer.start();
        Context context = ProvisionTestSupport.start();
        ProvisionTestSupport.installBundle(context);
        assertTrue(ConfigManager.getInstance(context).getDSRegistrationUrl(),
                ConfigManager.getInstance(context).getDSRegistrationUrl().startsWith(StubServer.BASE_URL + "/portal/ds/"));
        IxviRioRegistrar registrar = new IxviRioRegistrar(context);

        // as ConnectionManager.registerDS: on a thread of its own, while the main looper delivers the data broadcast
        java.util.concurrent.FutureTask<Boolean> first = new java.util.concurrent.FutureTask<>(() -> registrar.register("12345abc"));
        new Thread(first).start();
        assertTrue(ProvisionTestSupport.await(first::isDone, 15000));
        assertTrue(first.get());
        assertTrue(DsPrefs.getInstance(context).isDsRegistered());
        assertTrue(PortalStub.REQUESTS.contains("POST /portal/ds/register"));

        int sent = PortalStub.REQUESTS.size();
        assertFalse("already registered", registrar.register("12345abc"));
        assertTrue(PortalStub.REQUESTS.subList(sent, PortalStub.REQUESTS.size()).stream()
                .noneMatch(r -> r.contains("/ds/")));
    }
}
