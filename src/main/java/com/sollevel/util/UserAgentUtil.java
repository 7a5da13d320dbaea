package com.sollevel.util;

/**
 * Utility functions for the User-Agent http header.
 */
public class UserAgentUtil
{
    private static final String TAG = "SMC.UserAgentUtil";

    private static String buildUserAgent()
    {
        String userAgent = "";
        try
        {
            // Produces "<vm name>/<vm version> (<os name>;U;Android <release>;<model>;Build/<build
            // id>)"; a missing property becomes an empty part.
            userAgent = String.format("%s/%s (%s;U;Android %s;%s;Build/%s)",
                    System.getProperty("java.vm.name",""),
                    System.getProperty("java.vm.version",""),
                    System.getProperty("os.name",""),
                    android.os.Build.VERSION.RELEASE,
                    android.os.Build.MODEL,
                    android.os.Build.ID);
        }
        catch (Exception e)
        {
            OmLogger.error(TAG, e.getMessage());
        }

        return userAgent;
    }

    /**
     * Gets the UserAgent string to be used in the post login header.
     *
     * @return The UserAgent string.
     */
    public static String getUserAgent()
    {
        String userAgent = "";

        try
        {
            // getProperty may throw SecurityException; the fallback in finally still runs after
            // it. Nothing is cached, so each call repeats the lookup.
            userAgent = System.getProperty("http.agent");
        }
        catch (Exception e)
        {
            OmLogger.error(TAG, e.getMessage());
        }
        finally
        {
            // Fall back to a user agent built from the system properties, then to a fixed default.
            if (StringUtil2.isNullOrEmpty(userAgent))
            {
                userAgent = buildUserAgent();

                if (StringUtil2.isNullOrEmpty(userAgent))
                {
                    userAgent = "Dalvik (Linux; U; Android)";
                }
            }
        }

        return userAgent;
    }
}
