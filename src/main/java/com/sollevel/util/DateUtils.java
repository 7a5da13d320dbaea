/*
 * Counts the days between two dates by stepping a calendar forward one day at a time.
 */
package com.sollevel.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {
	
	public static int daysBetween(Date d1, Date d2) {
        Calendar day1 = Calendar.getInstance();
        Calendar day2 = Calendar.getInstance();
        int days = 0;
        day1.setTime(d1);
        day2.setTime(d2);
        // Gives zero unless d1 is earlier, and a part day rounds up.
        while(day1.before(day2)) {
            day1.add(Calendar.DATE, 1);
            days++;
        }
        return days;
    }
}
