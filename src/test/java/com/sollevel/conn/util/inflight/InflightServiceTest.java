/*
 * Each check builds a new InflightService from the factory for the given method, with the FLT1 or
 * Gogo test config. It collects everything the status callback reports into one shared list and
 * waits for the first report. The list holds ServiceStatus values, ArchitectureStatus values or
 * the string "parse error", so a test compares the first entry directly with the expected value.
 * InflightStub's service is switched down during a test and set back up after each test, and the
 * server is started once per class.
 */
package com.sollevel.conn.util.inflight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.sollevel.activation.AuthMethod;
import com.sollevel.conn.ConnTestSupport;
import com.sollevel.inflight.InflightTestConfigs;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.server.InflightStub;
import stubs.server.StubServer;

/**
 * The in-flight service check before the internet check, against the in-flight stand-in: the
 * FLT1 checker reports SUCCESS while the portal and the service are available and FAILURE while
 * they are not; the FLT2/GC (Gogo) service goes on to the architecture check while the service is
 * up and reports FAILURE while it is down.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InflightServiceTest {

    /**
     * The list is written from the service's callbacks while the test thread polls it, so it needs
     * a list that allows concurrent access.
     */
    private final List<Object> results = new CopyOnWriteArrayList<Object>();

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @After
    public void serviceBackUp() {
        InflightStub.setServiceUp(true);
    }

    private void check(Context context, AuthMethod method) throws Exception {
        // Cleared first so that a report left from an earlier check in the same test is not read
        // as this check's first result.
        results.clear();
        // Every method other than FLT1 gets the Gogo config; the tests here pass only FLT1 and
        // FLT2.
        InflightService service = InflightServiceFactory.createInflightServiceInstance(method,
                method == AuthMethod.FLT1 ? InflightTestConfigs.flt1() : InflightTestConfigs.gogo(), context);
        service.setServiceStatusCallback(new InflightService.StatusCallback() {
            @Override
            public void onServiceStatus(ServiceStatus serviceStatus, int timeToNextCheckSeconds, int checkIntervalSeconds) {
                results.add(serviceStatus);
            }

            @Override
            public void onArchitectureStatus(ArchitectureStatus status) {
                results.add(status);
            }

            @Override
            public void onParseException() {
                // A parse failure is recorded as a string, so it shows up as a wrong first result
                // instead of a timeout.
                results.add("parse error");
            }
        });
        service.checkInflightStatus();
        // Waits only for the first report; later reports may still be appended, but the tests read
        // only index 0.
        assertTrue(ConnTestSupport.await(() -> !results.isEmpty(), 10000));
    }

    @Test
    public void flt1ServiceUpIsSuccessAndDownIsFailure() throws Exception {
        Context context = ConnTestSupport.freshContext();
        check(context, AuthMethod.FLT1);
        assertEquals(ServiceStatus.SUCCESS, results.get(0));

        InflightStub.setServiceUp(false);
        check(context, AuthMethod.FLT1);
        assertEquals(ServiceStatus.FAILURE, results.get(0));
    }

    @Test
    public void gogoServiceUpGoesOnToTheArchitectureCheckAndDownIsFailure() throws Exception {
        Context context = ConnTestSupport.freshContext();
        check(context, AuthMethod.FLT2);
        // With the service up, the Gogo path reports an architecture status first instead of a
        // ServiceStatus.
        assertEquals(ArchitectureStatus.NEW, results.get(0));

        InflightStub.setServiceUp(false);
        check(context, AuthMethod.FLT2);
        assertEquals(ServiceStatus.FAILURE, results.get(0));
    }
}
