package com.fendaTro.OpenMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sollevel.util.StorageUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

/** The application as the manifest starts it (job 1) and the crash report it then writes (job 9). */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appBootsWithItsCrashHandlerAndSingletons() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context instanceof App);
        assertSame(context, App.getContext());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReportHandler);
        assertNotNull(NotificationHelper.getInstance(context));
    }

    @Test
    public void uncaughtExceptionIsWrittenToTheCrashReportAndPassedOn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AtomicReference<Throwable> passedOn = new AtomicReference<>();
        CrashReportHandler handler = new CrashReportHandler(context, (t, e) -> passedOn.set(e));
        IllegalStateException crash = new IllegalStateException("boom in test");
        Thread thread = new Thread(new ThreadGroup("crash-test"), () -> { });

        handler.uncaughtException(thread, crash);

        assertSame(crash, passedOn.get());
        File report = new File(StorageUtil.getDefaultExternalFilesDir(context)
                + File.separator + context.getString(com.bramevel.ui.R.string.entity_name), "stacktrace_1.txt");
        String text = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("IllegalStateException: boom in test"));
        assertTrue(text.contains("version="));
        assertEquals(1, text.split("boom in test", -1).length - 1);
    }
}
