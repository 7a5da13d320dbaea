/*
 * A push broadcast with the RECEIVE action reaches the app's manifest receiver, which posts a
 * status-bar notification from another thread. awaitNotifications polls for it. The notification's
 * content intent opens GcmActivity, which shows the message in a dialog and stores the job id
 * through UserPreferences. A push whose message_type is deleted_messages, given straight to
 * GcmBroadcastReceiver, must post nothing.
 */
package com.fendaTro.OpenMobile.gcm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fendaTro.OpenMobile.Ui.GcmActivity;
import com.sollevel.config.UserPreferences;
import com.sollevel.conn.ConnTestSupport;

import com.sollevel.conn.ShadowNamedWifiLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** A push message becomes a status-bar notification that opens the message dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNamedWifiLock.class)
public class GcmPushTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Notifications are posted from the notification manager's executor: wait up to 2 s for one. */
    private List<Notification> awaitNotifications() throws Exception {
        // The await result is ignored, so if nothing arrives the full 2 seconds pass and the empty
        // list is returned, which the second test counts as zero.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ConnTestSupport.await(() -> !shadowOf(nm).getAllNotifications().isEmpty(), 2000);
        return shadowOf(nm).getAllNotifications();
    }

    @Test
    public void pushMessageIsNotifiedAndItsDialogKeepsTheJobForTheAcknowledgement() throws Exception {
        // The category is the app's package name and the extras carry the text and job id the
        // receiver reads.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("message", "Maintenance tonight").putExtra("job", "job-42");

        // as Play services delivers it: the manifest's broadcast
        app.sendBroadcast(push);

        List<Notification> posted = awaitNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Maintenance tonight", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // getSavedIntent unwraps the intent inside the PendingIntent, so its target can be checked
        // without sending it.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(GcmActivity.class.getName(), open.getComponent().getClassName());

        // Only create is run, so the dialog must already be showing once creation returns.
        Robolectric.buildActivity(GcmActivity.class, open).create();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals("Maintenance tonight", shadowOf(dialog).getMessage().toString());
        // The job id is stored as a one-element array.
        assertArrayEquals(new String[] {"job-42"}, UserPreferences.getInstance(app).getGcmTransId());
    }

    @Test
    public void pushOfAnotherTypeIsIgnored() throws Exception {
        Intent deleted = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message_type", "deleted_messages").putExtra("message", "x");

        // Called directly on a new receiver, so only the message_type decides that nothing is
        // posted.
        new GcmBroadcastReceiver().onReceive(app, deleted);

        assertEquals(0, awaitNotifications().size());
    }
}
