/*
 * Checks application start-up and crash handling under Robolectric. One test confirms the
 * application object is App and that a boot broadcast to NotificationReceiver leaves a
 * NotificationService job pending. Two tests give CrashReportHandler a context and a delegate
 * lambda. They check that the crash is always passed to the delegate, and that it is written once
 * to a stack-trace file when external storage exists.
 */
package com.fendaTro.OpenMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.fendaTro.OpenMobile.Ui.NotificationReceiver;

import com.sollevel.util.StorageUtil;

import com.sollevel.conn.ShadowNamedWifiLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

/** The application as the manifest starts it, joined to the boot broadcast, and its crash report. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNamedWifiLock.class)
public class AppStartTest {

    @Test
    public void bootedAppRunsTheNotificationJobWhenTheDeviceHasBooted() {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric creates the application class named in the manifest, and App.getContext must
        // return that same instance.
        assertTrue(context instanceof App);
        assertSame(context, App.getContext());

        new NotificationReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();

        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        boolean enqueued = false;
        // Looks for a pending job with id 10340 whose service is NotificationService.
        for (JobInfo job : jobs.getAllPendingJobs()) {
            enqueued |= job.getId() == 10340
                    && job.getService().getClassName().equals(NotificationService.class.getName());
        }
        assertTrue(enqueued);
    }

    @Test
    public void uncaughtExceptionIsWrittenToTheCrashReportAndPassedOn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AtomicReference<Throwable> passedOn = new AtomicReference<>();
        CrashReportHandler handler = new CrashReportHandler(context, (t, e) -> passedOn.set(e));
        IllegalStateException crash = new IllegalStateException("boom in test");
        // The thread is never started; it only fills the handler's thread argument.
        Thread thread = new Thread(new ThreadGroup("crash-test"), () -> { });

        handler.uncaughtException(thread, crash);

        assertSame(crash, passedOn.get());
        // The report goes under the default external files directory, in a folder named by
        // entity_name, as stacktrace_1.txt.
        File report = new File(StorageUtil.getDefaultExternalFilesDir(context)
                + File.separator + context.getString(com.bramevel.ui.R.string.entity_name), "stacktrace_1.txt");
        String text = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("IllegalStateException: boom in test"));
        assertTrue(text.contains("version="));
        // With limit -1, split keeps trailing empty parts, so parts minus one is the number of
        // matches; the message must appear exactly once.
        assertEquals(1, text.split("boom in test", -1).length - 1);
    }

    @Test
    public void uncaughtExceptionIsPassedOnWhenNoExternalStorageIsMounted() {
        // An external-dirs array holding one null entry stands for unmounted storage; the handler
        // must still pass the crash on.
        Context unmounted = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public File[] getExternalFilesDirs(String type) {
                return new File[] {null};
            }
        };
        AtomicReference<Throwable> passedOn = new AtomicReference<>();
        IllegalStateException crash = new IllegalStateException("boom without storage");

        new CrashReportHandler(unmounted, (t, e) -> passedOn.set(e))
                .uncaughtException(new Thread(new ThreadGroup("crash-test"), () -> { }), crash);

        assertSame(crash, passedOn.get());
    }
}
