/*
 * Calls AcaCallbackHandler.handleDeviceRegistrationStatusChange with status 3 while the app is
 * marked visible. When the boolean argument is true, an AcaUserSuspendedActivitiy launch must be
 * recorded with both NEW_TASK and CLEAR_TASK flags, and the built screen shows a title formatted
 * with the entity name. When the argument is false, no such launch may be found. The started
 * helper searches the application's record of started activities.
 */
package com.fendaTro.OpenMobile.Ui.aca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.fendaTro.OpenMobile.Ui.view.AcaUserSuspendedActivitiy;
import com.lycadigital.lycawifi.R;
import com.sollevel.visibility.AppVisibilityHelper;

import com.sollevel.conn.ShadowNamedWifiLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

/** Engine to UI: an account suspended by the server opens the suspended screen while the app is shown. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNamedWifiLock.class)
public class AcaCallbackHandlerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Consumes the queue of started intents and returns the first whose component class name
     * matches screen. Intents for other screens are discarded on the way, and null means none
     * matched before the queue ran out.
     */
    private Intent started(Class<?> screen) {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                return next;
            }
        }
        return null;
    }

    @Test
    public void serverSuspensionOpensTheSuspendedScreenInItsOwnTask() {
        // Both tests mark the app visible, so the boolean passed to the handler is the only
        // difference between them.
        AppVisibilityHelper.setActivityVisibilityState(true);

        new AcaCallbackHandler(app).handleDeviceRegistrationStatusChange(3, true);

        Intent open = started(AcaUserSuspendedActivitiy.class);
        assertNotNull(open);
        // The mask keeps only the two flags, so other flags on the intent do not affect the check
        // and both must be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                open.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));

        AcaUserSuspendedActivitiy screen = Robolectric.buildActivity(AcaUserSuspendedActivitiy.class, open).setup().get();
        // The title's format argument comes from the com.bramevel.ui resources, not from the app's
        // own R.
        String appName = app.getString(com.bramevel.ui.R.string.entity_name);
        assertEquals(app.getString(R.string.aca_suspended_title, appName),
                ((TextView) screen.findViewById(R.id.aca_suspended_title)).getText().toString());
    }

    @Test
    public void suspensionNotFromTheServerIsIgnored() {
        AppVisibilityHelper.setActivityVisibilityState(true);

        new AcaCallbackHandler(app).handleDeviceRegistrationStatusChange(3, false);

        assertNull(started(AcaUserSuspendedActivitiy.class));
    }
}
