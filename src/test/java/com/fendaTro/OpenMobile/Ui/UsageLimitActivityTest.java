/*
 * Drives UsageLimitActivity through enter, which types a limit, ticks the limit checkbox and
 * clicks save, then inspects UserPreferences. The value 2.5 is stored with the warning enabled and
 * the screen finishes. For 0 the stored limit is unchanged and the invalid-limit toast appears,
 * and for "abc" the limit is unchanged and the screen stays open.
 */
package com.fendaTro.OpenMobile.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lycadigital.lycawifi.R;
import com.sollevel.config.UserPreferences;

import com.sollevel.conn.ShadowNamedWifiLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Usage limit setting: a positive limit is saved, zero is refused. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNamedWifiLock.class)
public class UsageLimitActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The checkbox is always ticked, so only the typed text differs between cases. The activity is
     * returned so callers can check isFinishing.
     */
    private UsageLimitActivity enter(String limit) {
        UsageLimitActivity activity = Robolectric.buildActivity(UsageLimitActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.mds_limit)).setText(limit);
        ((CheckBox) activity.findViewById(R.id.mds_limit_checkbox)).setChecked(true);
        activity.findViewById(R.id.btnLimitSave).performClick();
        return activity;
    }

    @Test
    public void positiveLimitIsSavedWithItsWarning() {
        UsageLimitActivity activity = enter("2.5");

        UserPreferences prefs = UserPreferences.getInstance(app);
        // Float comparison with a 0.0001 tolerance, since the limit is parsed into a float.
        assertEquals(2.5f, prefs.getMdsUsageLimit(), 0.0001f);
        assertTrue(prefs.isMdsUsageWarningEnabled());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void zeroLimitIsRefusedWithAToast() {
        // The limit is read first, so the check compares against whatever value is already stored
        // rather than a fixed default.
        float before = UserPreferences.getInstance(app).getMdsUsageLimit();

        enter("0");

        assertEquals(before, UserPreferences.getInstance(app).getMdsUsageLimit(), 0.0001f);
        assertEquals(app.getString(R.string.invalid_usage_limit), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nonNumericLimitIsRefusedAndTheScreenStaysOpen() {
        float before = UserPreferences.getInstance(app).getMdsUsageLimit();

        UsageLimitActivity activity = enter("abc");

        assertEquals(before, UserPreferences.getInstance(app).getMdsUsageLimit(), 0.0001f);
        assertFalse(activity.isFinishing());
    }
}
