/*
 * Formats the current moment as a string: the device's local time or GMT in a fixed month/day/year
 * pattern, or GMT in a pattern the caller gives. Each call creates its own SimpleDateFormat, so no
 * formatter state is shared between calls.
 */
package com.sollevel.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil
{
    public static String getCurrentDeviceTime()
    {
        // Get the current local time
        long currentTime = System.currentTimeMillis();
        Date date = new Date(currentTime);
        // No time zone is set here, so the device's default zone and locale apply.
        DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        return dateFormat.format(date);
    }

    /**
     * Get the current GMT time.
     */
    public static String getCurrentTime()
    {
        Date date = new Date(System.currentTimeMillis());
        DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String gmtTime = dateFormat.format(date);
        return gmtTime;
    }

    public static String getGMTTimeStamp(String timeFormatPattern)
    {
        String currentTS = "";
        try
        {
            Date date = new Date();
            // Locale.US keeps the digits and the month and day names the same on every device. An
            // invalid pattern throws, and the method then returns "".
            DateFormat dateFormat = new SimpleDateFormat(timeFormatPattern, Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            currentTS = dateFormat.format(date);
        } catch (Exception e)
        {
            OmLogger.error("getGMTTimeStamp", e.getMessage());
        }

        return currentTS;
    }
}
