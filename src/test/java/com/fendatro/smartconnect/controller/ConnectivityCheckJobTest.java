/*
 * Checks that a successful provisioning event makes the quality controller schedule job 101 with
 * the platform JobScheduler. The test also checks that running ConnectivityCheckService broadcasts
 * a connectivity-check event. The Robolectric JobScheduler is inspected before and after the
 * broadcast. The service is then started directly, and a subscriber waits for the event it sends.
 */
package com.fendatro.smartconnect.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import com.fendatro.smartconnect.SdkTestSupport;
import com.sollevel.bus.EventCenter;
import com.sollevel.events.OMConnectivityCheckEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.provision.ProvisionManager.ProvisionResult;
import com.sollevel.provision.ProvisionManager.ProvisionState;
import com.sollevel.subscriber.EventSubscriber;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConnectivityCheckJobTest {

    @Test
    public void provisioningStartsTheQualityControllerWhichSchedulesJob101AndEachRunAsksForACheck() throws Exception {
        Application app = SdkTestSupport.freshSdk();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Before provisioning nothing has been scheduled under id 101.
        assertNull(jobs.getPendingJob(101));

        // A successful PROVISION_COMPLETED event is what starts the quality controller and,
        // through it, the job.
        EventCenter.getInstance().broadcast(new OMProvisionEvent(ProvisionState.PROVISION_COMPLETED, ProvisionResult.SUCCESS, false, false));
        assertTrue(SdkTestSupport.idleUntil(() -> jobs.getPendingJob(101) != null));
        JobInfo job = jobs.getPendingJob(101);
        assertEquals(ConnectivityCheckService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());
        // the code asks for 7 min; the platform raises periods below its 15 min minimum
        assertEquals(JobInfo.getMinPeriodMillis(), job.getIntervalMillis());
        // A persisted job stays scheduled across device reboots.
        assertTrue(job.isPersisted());

        final List<OMConnectivityCheckEvent> checks = new ArrayList<OMConnectivityCheckEvent>();
        EventCenter.getInstance().subscribe(OMConnectivityCheckEvent.class, new EventSubscriber<OMConnectivityCheckEvent>() {
            @Override
            public void onEvent(OMConnectivityCheckEvent event) {
                checks.add(event);
            }
        });
        // The service is created by Robolectric and its job method is called with null parameters,
        // which is enough for this job.
        ConnectivityCheckService service = Robolectric.setupService(ConnectivityCheckService.class);
        // the job only broadcasts, so it is finished when onStartJob returns
        assertFalse(service.onStartJob(null));
        // The check event arrives after onStartJob returns, so the test waits for it.
        assertTrue(SdkTestSupport.idleUntil(() -> !checks.isEmpty()));
        assertNotNull(checks.get(0));
    }
}
