/*
 * Lenient parsing helpers: each trims the string and returns 0 instead of throwing when it is null
 * or not a valid number.
 */
package com.sollevel.util;

public class NumberUtil {
    private static String TAG = "OM.NumberUtil";
    /**
     * Float.parseFloat throws NullPointerException on null, hence the extra catch; " 2.5 " gives
     * 2.5, "abc" gives 0.
     */
    public static float getFloat(String str) {
        float f = 0;
        try {
            if (str != null) {
                str = str.trim();
            }
            f = Float.parseFloat(str);
        } catch (NumberFormatException | NullPointerException e) {
        }
        return f;
    }

    /**
     * Integer.parseInt reports null and out-of-range input such as "3000000000" as
     * NumberFormatException, so both give 0, as does "1.5".
     */
    public static int getInteger(String str) {
        int i = 0;
        try {
            if (str != null) {
                str = str.trim();
            }
            i = Integer.parseInt(str);
        } catch (NumberFormatException e) {
        }
        return i;
    }

    public static long getLong(String str) {
        long l = 0;
        try {
            if (str != null) {
                str = str.trim();
            }
            l = Long.parseLong(str);
        } catch (NumberFormatException e) {
        }
        return l;
    }
}
