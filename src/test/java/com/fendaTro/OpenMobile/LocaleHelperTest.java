/*
 * Checks that LocaleHelper.adjustLocale with true replaces an Arabic default locale with US
 * English, in both Locale.getDefault and the resources configuration, and keeps a German one.
 */
package com.fendaTro.OpenMobile;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LocaleHelperTest {
    /**
     * The JVM default locale is captured when the test object is created and restored after each
     * test, so later tests see the original.
     */
    private final Locale saved = Locale.getDefault();

    @After
    public void restore() {
        Locale.setDefault(saved);
    }

    @Test
    public void rightToLeftLanguageSwitchesTheAppToUsEnglishAndOthersStay() {
        Context context = RuntimeEnvironment.getApplication();

        Locale.setDefault(new Locale("ar", "EG"));
        LocaleHelper.adjustLocale(true, context);
        assertEquals(Locale.US, Locale.getDefault());
        assertEquals(Locale.US, context.getResources().getConfiguration().locale);

        Locale.setDefault(Locale.GERMANY);
        LocaleHelper.adjustLocale(true, context);
        assertEquals(Locale.GERMANY, Locale.getDefault());
    }
}
