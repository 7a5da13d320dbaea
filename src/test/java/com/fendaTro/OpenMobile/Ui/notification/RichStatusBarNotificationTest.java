/*
 * A RichStatusBarNotification is built from a NotificationBuilder with a response key, type,
 * message, title and status-bar id 5. show posts it under that id in the shadow
 * NotificationManager, and dismiss removes it.
 */
package com.fendaTro.OpenMobile.Ui.notification;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import com.sollevel.conn.ShadowNamedWifiLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A rich status bar notification is taken down by dismiss. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNamedWifiLock.class)
public class RichStatusBarNotificationTest {

    @Test
    public void dismissRemovesTheShownNotification() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        RichStatusBarNotification rich = new RichStatusBarNotification(new NotificationBuilder(
                new ResponseKey("Alert"), NotificationType.RichStatusBarNotification)
                .addMessage(new Message2("Session ends soon")).setTitle(new Title("Alert")).setStatusBarNotificationId(5));

        // The id looked up below is the 5 given to setStatusBarNotificationId.
        rich.show(null);
        assertNotNull(shadowOf(nm).getNotification(5));

        rich.dismiss();
        // After dismiss the manager must hold nothing under id 5.
        assertNull(shadowOf(nm).getNotification(5));
    }
}
