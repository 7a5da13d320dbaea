package com.sollevel.analytics.util;

import java.util.Map;

/**
 * Formats parameters into one custom dimension value.
 */
public final class AnalyticsUtils {

    private AnalyticsUtils() {
    }

    /**
     * Joins the entries as key=value, separated by commas, in the map's iteration order; e.g.
     * usr=1,pwd=0,atd=0. A null value is written as an empty string; an empty or null map gives "".
     */
    public static String getCustomParam(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(entry.getKey()).append('=').append(entry.getValue() == null ? "" : entry.getValue());
            }
        }
        return sb.toString();
    }
}
