package com.sollevel.usage;

import android.content.Context;

import com.sollevel.config.UserPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates of the usage records ("yyyy-MM-dd", local time) and of the mobile billing period, which
 * starts each month on the user's billing day (a day past the month's end means its last day).
 */
public final class BillingUtils
{
    private BillingUtils()
    {
    }

    public static String getFormattedString(Calendar calendar)
    {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
    }

    public static String getCurrentDateString()
    {
        return getFormattedString(Calendar.getInstance());
    }

    public static String getCurrentDateHourString()
    {
        return new SimpleDateFormat("yyyy-MM-dd HH", Locale.US).format(new Date());
    }

    /**
     * The date the given number of days before today.
     */
    public static String getDateString(int daysAgo)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -daysAgo);
        return getFormattedString(calendar);
    }

    public static String getFirstDayOfMonth()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return getFormattedString(calendar);
    }

    public static String getPreviousMonthFirstDay()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, -1);
        return getFormattedString(calendar);
    }

    public static String getPreviousMonthLastDay()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.DATE, -1);
        return getFormattedString(calendar);
    }

    /**
     * Start of the billing period that holds today.
     */
    static Calendar getBillingStart(int billingDay)
    {
        Calendar today = Calendar.getInstance();
        Calendar start = Calendar.getInstance();
        start.set(Calendar.DAY_OF_MONTH, Math.min(Math.max(billingDay, 1), start.getActualMaximum(Calendar.DAY_OF_MONTH)));
        if (start.get(Calendar.DAY_OF_MONTH) > today.get(Calendar.DAY_OF_MONTH)) {
            start.set(Calendar.DAY_OF_MONTH, 1);
            start.add(Calendar.MONTH, -1);
            start.set(Calendar.DAY_OF_MONTH, Math.min(Math.max(billingDay, 1), start.getActualMaximum(Calendar.DAY_OF_MONTH)));
        }
        return start;
    }

    public static String getStartBillingDateString(int billingDay)
    {
        return getFormattedString(getBillingStart(billingDay));
    }

    public static Date getBillingDate(Context context)
    {
        return getBillingStart(UserPreferences.getInstance(context).getMdsUsageStartDate()).getTime();
    }

    /**
     * Last day of the current billing period (the day before the next period starts).
     */
    public static Date getCurrentMonthLastDay(Context context)
    {
        int billingDay = UserPreferences.getInstance(context).getMdsUsageStartDate();
        Calendar end = getBillingStart(billingDay);
        end.set(Calendar.DAY_OF_MONTH, 1);
        end.add(Calendar.MONTH, 1);
        end.set(Calendar.DAY_OF_MONTH, Math.min(Math.max(billingDay, 1), end.getActualMaximum(Calendar.DAY_OF_MONTH)));
        end.add(Calendar.DATE, -1);
        return end.getTime();
    }
}
