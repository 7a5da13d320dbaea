/*
 * Drives CaptchaLaunchReceiver directly with hand-built broadcasts under Robolectric, then reads
 * the outcome from the shadow application and notification manager. The launch helper builds a
 * launch intent with the foreground flags and a wrapped page intent, and captchaScreen supplies a
 * page aimed at this app's own package. Each test calls onReceive and then checks which activities
 * were started and which notifications were posted.
 */
package com.renberen.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.renberen.captcha.CaptchaActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The captcha launch broadcast opens the captcha screen when the user can see it, otherwise posts the
 * captcha notification, which the dismiss broadcast removes; intents of other apps are refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CaptchaLaunchReceiverTest {

    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        // Robolectric's application is the context handed to the receiver, so any activity it
        // starts or notification it posts is recorded on the shadows the assertions read.
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Builds the launch broadcast: foreground says whether the user can see the screen,
     * userStarted fills the inherited extra, and page travels as EXTRA_INTENT.
     */
    private Intent launch(boolean foreground, boolean userStarted, Intent page) {
        Intent intent = new Intent(CaptchaLaunchReceiver.BROADCAST_ACTION_LAUNCH_CAPTCHA);
        // Set on every call, so each launch carries isForeground alongside it.
        intent.putExtra("hasForegroundData", true);
        intent.putExtra("isForeground", foreground);
        intent.putExtra("inherited", userStarted);
        intent.putExtra("ssid", "Cafe");
        intent.putExtra(Intent.EXTRA_INTENT, page);
        return intent;
    }

    private Intent captchaScreen() {
        // Targets this app's own package, which the first test accepts; NEW_TASK is added because
        // the start comes from a non-activity context.
        return new Intent("com.renberen.captcha.action.LAUNCH").setPackage(app.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void foregroundOpensTheScreenBackgroundPostsANotificationDismissRemovesIt() {
        CaptchaLaunchReceiver receiver = new CaptchaLaunchReceiver();

        receiver.onReceive(app, launch(true, false, captchaScreen()));
        // getNextStartedActivity pops the recorded start, so the background check below sees only
        // what the second broadcast started.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(CaptchaActivity.class.getName(), started.getComponent().getClassName());

        // The same page with foreground false must start no activity and must post a notification
        // under this tag and id instead.
        receiver.onReceive(app, launch(false, false, captchaScreen()));
        assertNull("no screen opened in the background", shadowOf(app).getNextStartedActivity());
        assertNotNull(shadowOf(notifications).getNotification("Ui.SMC.CaptchaNotification", 52));

        // The dismiss action carries no extras, yet the notification posted just before must be
        // gone afterwards.
        receiver.onReceive(app, new Intent(CaptchaLaunchReceiver.BROADCAST_ACTION_DISMISS_CAPTCHA));
        assertNull(shadowOf(notifications).getNotification("Ui.SMC.CaptchaNotification", 52));
    }

    @Test
    public void pagesOfOtherAppsAreRefused() {
        // An ACTION_VIEW page with no package set, sent with inherited true: even in the
        // foreground nothing may be started and nothing posted.
        new CaptchaLaunchReceiver().onReceive(app,
                launch(true, true, new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://example.invalid/"))));

        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, shadowOf(notifications).size());
    }
}
