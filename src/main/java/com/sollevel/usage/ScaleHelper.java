/*
 * Picks a display unit for chart data and rescales it. getScaleForData returns one of the
 * localized unit names, and doConversion finds that name again in the same array, so its index
 * gives the power of 1024 to divide by.
 */
package com.sollevel.usage;

import android.content.Context;

import com.sollevel.AppResources;

/**
 * Picks one unit (B, KB, MB, GB, TB; 1024 apart) for a chart's series so that its largest value
 * reads between 1 and 1024, and converts the series into it.
 */
class ScaleHelper
{
    /**
     * The index of each name is its power of 1024 (0 for bytes, 4 for terabytes), and both methods
     * rely on this order.
     */
    private final String[] units;

    ScaleHelper(Context context)
    {
        units = new String[] {
                context.getString(AppResources.StringRes.bite),
                context.getString(AppResources.StringRes.kilobyte),
                context.getString(AppResources.StringRes.megabyte),
                context.getString(AppResources.StringRes.gigabyte),
                context.getString(AppResources.StringRes.terabyte)
        };
    }

    String getScaleForData(double[][] series)
    {
        double max = 0;
        for (double[] values : series) {
            for (double value : values) {
                // Empty series, or all values at or below zero, leave max at 0, so bytes are
                // chosen.
                max = Math.max(max, value);
            }
        }
        int index = 0;
        // Example: a max of 3,500,000 becomes 3417.97, then 3.34, giving index 2 (MB). The index
        // stops at the last unit, so larger values stay above 1024 in terabytes.
        while (max >= 1024 && index < units.length - 1) {
            max /= 1024;
            index++;
        }
        return units[index];
    }

    double[][] doConversion(double[][] series, String unit)
    {
        int index = 0;
        // A name not in the array leaves index 0, so the divisor is 1 and values pass through
        // unchanged.
        for (int i = 0; i < units.length; i++) {
            if (units[i].equals(unit)) {
                index = i;
                break;
            }
        }
        double divisor = Math.pow(1024, index);
        // New arrays are built, so the caller's series is left as it was.
        double[][] converted = new double[series.length][];
        for (int s = 0; s < series.length; s++) {
            converted[s] = new double[series[s].length];
            for (int i = 0; i < series[s].length; i++) {
                converted[s][i] = series[s][i] / divisor;
            }
        }
        return converted;
    }
}
