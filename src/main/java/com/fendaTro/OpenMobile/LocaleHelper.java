/*
 * Forces the app to US English when the device default language is Persian ("fa") or Arabic
 * ("ar"). The detected locale and the override flag are cached in static fields. adjustLocale
 * applies them to the JVM default locale and the given context's resources.
 */
package com.fendaTro.OpenMobile;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class LocaleHelper
{
    private static Locale appLocale = null;
    private static boolean localeOverridden = false;

    /**
     * Reads the current default locale and keeps it unless its language is RTL, in which case it
     * switches to Locale.US and marks the locale overridden.
     */
    private static void detectLocale()
    {
        appLocale = Locale.getDefault();
        String sDefaultLang = appLocale.getLanguage();
        localeOverridden = isRtlLanguage(sDefaultLang);
        if (localeOverridden)
        {
            appLocale = Locale.US; // default to US
        }
    }

    /**
     * Checks if this is a right-to-left language.
     *
     * @param languageCode The language code.
     * @return True if the language is RTL.
     */
    private static boolean isRtlLanguage(String languageCode)
    {
        String[] rtlLanguages = {"fa", "ar"};
        for (String code : rtlLanguages)
        {
            // compareTo returning 0 means the language codes are equal; the match is
            // case-sensitive.
            if (code.compareTo(languageCode) == 0)
                return true;
        }
        return false;
    }

    /**
     * Re-detects only when asked. Before the first detection, the flag is false, so no change is
     * made. When overridden, the JVM default and the resource configuration are both set to the
     * cached locale.
     */
    public static void adjustLocale(boolean redetect, Context context)
    {
        if (redetect)
        {
            detectLocale();
        }
        if (localeOverridden)
        {
            Resources resources = context.getResources();
            Locale.setDefault(LocaleHelper.appLocale);
            Configuration config = new Configuration();
            config.locale = LocaleHelper.appLocale;
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
    }
}
