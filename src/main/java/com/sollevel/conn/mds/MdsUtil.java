/*
 * Static queries of the device's mobile data state, made fresh on every call: two read the active
 * network from ConnectivityManager and one maps the TelephonyManager radio type to a generation
 * label. None keeps state.
 */
package com.sollevel.conn.mds;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Mobile data (MDS) state of the device, from the ConnectivityManager and TelephonyManager.
 */
public final class MdsUtil
{
    private MdsUtil()
    {
    }

    /**
     * Null when the connectivity service is missing or no network is active, which makes both
     * checks below false.
     */
    private static NetworkInfo getActiveNetworkInfo(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm != null) ? cm.getActiveNetworkInfo() : null;
    }

    /**
     * True when the active network is a connected mobile network.
     */
    public static boolean isMdsConnected(Context context)
    {
        NetworkInfo info = getActiveNetworkInfo(context);
        // Only the active network is checked, so with Wi-Fi active this is false even if a mobile
        // link is also up.
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE && info.isConnected();
    }

    /**
     * True when the active mobile network is roaming.
     */
    public static boolean isMdsRoaming(Context context)
    {
        NetworkInfo info = getActiveNetworkInfo(context);
        // Also false when the active network is not mobile, whatever the cellular roaming state.
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE && info.isRoaming();
    }

    /**
     * The generation of the mobile radio in use: "2G", "3G", "4G", "5G" or "unknown".
     */
    public static String getDetailedNetworkClass(Context context)
    {
        int type = TelephonyManager.NETWORK_TYPE_UNKNOWN;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing service or a refused read both leave NETWORK_TYPE_UNKNOWN and so end in
        // "unknown".
        try {
            if (tm != null) {
                type = tm.getNetworkType();
            }
        } catch (SecurityException e) {
            type = TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
        // Example: NETWORK_TYPE_HSPAP returns "3G", IWLAN counts as "4G", and any type not listed
        // here returns "unknown".
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            default:
                return "unknown";
        }
    }
}
