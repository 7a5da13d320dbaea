/*
 * Checks under Robolectric three background services of the engine against what the app actually
 * does: the package manager's view of the manifest, the alarm the keep-alive service schedules
 * when it is created, the local broadcast the deferred job sends, and the broadcasts the
 * provisioning job sends with a result code. Each test starts from ConnTestSupport.freshContext.
 * In the provisioning test a provisioning event is sent on the EventCenter bus, and the test
 * expects it to come back as a new result broadcast, which lastResult reads from the application's
 * sent broadcasts.
 */
package com.sollevel.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.sollevel.bus.EventCenter;
import com.sollevel.conn.ConnTestSupport;
import com.sollevel.conn.util.DeferredJobService;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.provision.ProvisionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The engine's background services: declared in the manifest (the job services bound only by the
 * job scheduler), the keep-alive service arming the alarm that starts it again, the deferred job
 * announcing itself locally, and the provisioning job turning provisioning results into result
 * codes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BackgroundServicesTest {

    @Test
    public void servicesAreDeclaredAndTheJobServicesAreBoundByTheScheduler() throws Exception {
        Context context = ConnTestSupport.freshContext();
        PackageManager pm = context.getPackageManager();
        assertNotNull(pm.getServiceInfo(new ComponentName(context, KeepAliveService.class), 0));
        ServiceInfo provisioning = pm.getServiceInfo(new ComponentName(context, ClientProvisioning.class), 0);
        ServiceInfo deferred = pm.getServiceInfo(new ComponentName(context, DeferredJobService.class), 0);
        // Only the two job services are checked for BIND_JOB_SERVICE. The keep-alive service only
        // has to be declared, because getServiceInfo throws NameNotFoundException for a component
        // that is not declared.
        assertEquals("android.permission.BIND_JOB_SERVICE", provisioning.permission);
        assertEquals("android.permission.BIND_JOB_SERVICE", deferred.permission);
    }

    @Test
    public void keepAliveServiceArmsTheAlarmThatRestartsIt() throws Exception {
        Context context = ConnTestSupport.freshContext();
        // Only create() is called, so the test expects onCreate alone to schedule the restart
        // alarm, with no start command.
        Robolectric.buildService(KeepAliveService.class).create();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        // The alarm's PendingIntent is unwrapped through its shadow to the intent it will fire.
        // That intent must target KeepAliveService itself and carry smc_alarm_service set to true.
        Intent restart = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(KeepAliveService.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra("smc_alarm_service", false));
    }

    @Test
    public void deferredJobAnnouncesItselfLocally() throws Exception {
        Context context = ConnTestSupport.freshContext();
        // Deliveries are counted rather than flagged, so the wait below is met only when exactly
        // one announcement has arrived.
        final AtomicInteger received = new AtomicInteger();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.incrementAndGet();
            }
        }, new IntentFilter("smc.intent.action.DEFERREDJOB"));
        DeferredJobService service = Robolectric.buildService(DeferredJobService.class).create().get();
        // onStartJob is given null parameters and must return false, which tells the scheduler no
        // work is left pending; the announcement is still expected.
        assertFalse(service.onStartJob(null));
        // The broadcast may be delivered after onStartJob returns, so the count is polled for up
        // to two seconds.
        assertTrue(ConnTestSupport.await(() -> received.get() == 1, 2000));
    }

    /**
     * Walks the sent broadcasts from the newest back and returns the result extra of the first one
     * with the provisioning result action. It returns -1 when no such broadcast exists or the
     * extra is absent, so a missing result never matches 10 or 11.
     */
    private static int lastResult(Context context) {
        List<Intent> sent = shadowOf((Application) context).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (ClientProvisioning.PROVISION_RESULT_ACTION.equals(sent.get(i).getAction())) {
                return sent.get(i).getIntExtra(ClientProvisioning.EXTRA_RESULT_KEY, -1);
            }
        }
        return -1;
    }

    @Test
    public void provisioningJobRejectsBadParametersAndReportsTheProvisioningResult() throws Exception {
        Context context = ConnTestSupport.freshContext();
        ClientProvisioning job = Robolectric.buildService(ClientProvisioning.class).create().get();

        // The URI has an autologin value of "maybe". The result is read at once without waiting,
        // so the test expects 11 to be broadcast before onHandleWork returns.
        job.onHandleWork(new Intent().setData(Uri.parse("provision://x?pid=1234&autologin=maybe")));
        assertEquals(11, lastResult(context));

        // A completed provisioning with INVALID_PROFILEID is put on the bus, and the job is
        // expected to turn it into a new broadcast with result 10. The result is polled because it
        // may arrive after the bus call returns.
        EventCenter.getInstance().broadcast(new OMProvisionEvent(ProvisionManager.ProvisionState.PROVISION_COMPLETED,
                ProvisionManager.ProvisionResult.INVALID_PROFILEID, false, false));
        assertTrue(ConnTestSupport.await(() -> lastResult(context) == 10, 2000));
    }
}
