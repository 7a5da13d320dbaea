/*
 * Static helpers that turn accumulator values and enum states into the numbers and short labels
 * written into records. The time and result readers take named keys from a GroupAccumulator and
 * fall back to 0, or to the current time for end times, when the accumulator or value is missing.
 * Readers of login results scan the attempts in the "Authentication" child accumulator, and the
 * last attempt in the list wins. The remaining helpers map activity, access-type and
 * connection-source enums to fixed codes, and getConnectionMode chooses between an enum label and
 * "probe" based on the network's Themis responses.
 */
package com.sollevel.demeter;

import com.sollevel.accumulator.Accumulator;
import com.sollevel.accumulator.GroupAccumulator;
import com.sollevel.activation.ActivityType;
import com.sollevel.activation.AuthMethod;
import com.sollevel.activation.ConnectionSource;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.themis.ThemisNetworkResponse;
import com.sollevel.util.NumberUtil;
import com.sollevel.util.StringUtil2;

import java.util.List;

class DemeterUtil
{
    private static String TAG = "OM.DemeterUtil";

    /**
     * The value ranges map to ranks: 0 to 40 gives 0, 41 to 70 gives 1, and everything else gives
     * 2, including negative values. For example, 40 gives 0, 41 gives 1, 71 gives 2 and -5 gives
     * 2. The starting value of 1 is always overwritten.
     */
    public static int getActivityRank(int value)
    {
        int rank = 1;

        // lowActivityRank: activity from 0 to 40
        // avgActivityRank: activity from 41 to 70
        // highActivityRank: any other activity value
        if (value >= 0 && value <= 40)
        {
            rank = 0;
        }
        else if (value >= 41 && value <= 70)
        {
            rank = 1;
        }
        else
        {
            rank = 2;
        }

        return rank;
    }

    /**
     * return the time when authentication proceeds to dhcp acquisition phase
     * 
     * @param groupAcc
     * @return dhcp acquisition time
     */
    public static long getDhcpAcquiredTime(GroupAccumulator groupAcc)
    {
        // keep 0 as default value if groupAcc is not set
        long dhcpAcquiredMillis = 0;
        if (groupAcc != null)
        {
            dhcpAcquiredMillis = NumberUtil.getLong(groupAcc
                    .getValue("dhcpAcquiredMillis"));
        }
        return dhcpAcquiredMillis;
    }

    /**
     * return the time of last occurred AmIOnStart or AmIOnEnd in this
     * groupAccumulator
     * 
     * @param groupAcc
     * @param start true to get AmIOnStart time, otherwise get AmIOnEnd time
     * @return AmIOn start or end time
     */
    public static long getAmIOnTime(GroupAccumulator groupAcc, boolean start)
    {
        // Only the requested key is read; the other variable stays 0 and is not returned.
        long amIOnStartTime = 0;
        long amIOnEndTime = 0;

        if (groupAcc != null)
        {
            if (start)
            {
                amIOnStartTime = NumberUtil.getLong(groupAcc.getValue("AmIOnStartMillis"));
            }
            else
            {
                amIOnEndTime = NumberUtil.getLong(groupAcc.getValue("AmIOnEndMillis"));
            }
        }
        return start ? amIOnStartTime : amIOnEndTime;
    }

    /**
     * return the disconnect end time, if the timestamp is null or empty, then
     * use the current time.
     * 
     * @param groupAcc
     * @return Offline end time
     */
    public static long getDisconnectEndTime(GroupAccumulator groupAcc)
    {
        // The current-time default treats a disconnect with no recorded end as ending now.
        long lastTimestamp = System.currentTimeMillis();

        if (groupAcc != null)
        {
            String timestamp = groupAcc.getValue("DisconnectEndTimeMillis");
            if (!StringUtil2.isNullOrEmpty(timestamp))
            {
                lastTimestamp = NumberUtil.getLong(timestamp);
            }
        }
        return lastTimestamp;
    }

    /**
     * return the connection start time, or 0 if there is no group
     * accumulator.
     * 
     * @param groupAcc
     * @return Connection start time
     */
    public static long getConnectionStartTime(GroupAccumulator groupAcc)
    {
        long startTime = 0;
        if (groupAcc != null)
        {
            String ConnectionStartMillis = groupAcc.getValue("ConnectionStartMillis");
            startTime = NumberUtil.getLong(ConnectionStartMillis);
        }
        return startTime;
    }

    /**
     * return the connection end time, taken from the last authentication
     * attempt that has one; if no timestamp is set, then use the current
     * time.
     * 
     * @param groupAcc
     * @return Connection end time
     */
    public static long getConnectionEndTime(GroupAccumulator groupAcc)
    {
        // The group's own end time is read first, and each authentication attempt with a non-empty
        // value then overrides it, so the last such attempt wins. For example, a group value of
        // 1000 and attempts of 2000, empty and 3000 give 3000. With no value anywhere, the result
        // is the time of the call.
        long lastTimestamp = System.currentTimeMillis();
        if (groupAcc != null)
        {
            String timestamp = groupAcc.getValue("ConnectionEndTimeMillis");
            if (!StringUtil2.isNullOrEmpty(timestamp))
            {
                lastTimestamp = NumberUtil.getLong(timestamp);
            }
        }
        GroupAccumulator authAccu = groupAcc != null ? groupAcc
                .getAccumulator("Authentication") : null;
        if (authAccu != null)
        {
            // The raw cast turns the list of Accumulator into a list of GroupAccumulator without
            // any check; an element of another type would throw ClassCastException in the loop.
            List<GroupAccumulator> authAttempts = (List<GroupAccumulator>) (List) authAccu.getList();
            for (GroupAccumulator g : authAttempts)
            {
                String timestamp = g.getValue("ConnectionEndTimeMillis");
                if (!StringUtil2.isNullOrEmpty(timestamp))
                {
                    lastTimestamp = NumberUtil.getLong(timestamp);
                }
            }
        }
        return lastTimestamp;
    }

    /**
     * return the result of the last connectionAttempt, 0 if there is none
     * 
     * @param groupAcc
     * @return connectionAttempt result
     */
    public static int getLoginResult(GroupAccumulator groupAcc)
    {
        int loginResult = 0;
        if (groupAcc != null)
        {
            GroupAccumulator authAccu = groupAcc.getAccumulator("Authentication");
            if (authAccu != null)
            {

                List<Accumulator> authAccuList = authAccu.getList();
                if (authAccuList != null)
                {
                    // Every attempt overwrites the result, so the last attempt decides even when
                    // its connectionStatus is missing. For example, statuses 5 then an empty value
                    // give whatever NumberUtil.getInteger returns for the empty value, not 5.
                    for (int i = 0; i < authAccuList.size(); i++)
                    {
                        GroupAccumulator authGroupAcc = (GroupAccumulator) authAccuList.get(i);
                        // may have different loginResult, we put last one.
                        loginResult = NumberUtil.getInteger(authGroupAcc
                                .getValue("connectionStatus"));
                    }
                }
            }
        }

        return loginResult;
    }

    /**
     * return the connectionStatusCode of connectionAttempt
     * 
     * @param groupAcc
     * @return connectionAttempt result
     */
    public static int getConnectionStatusCode(GroupAccumulator groupAcc)
    {
        int loginResultStatusCode = 0;
        if (groupAcc != null)
        {
            GroupAccumulator authAccu = groupAcc.getAccumulator("Authentication");
            if (authAccu != null)
            {
                List<Accumulator> authAccuList = authAccu.getList();
                if (authAccuList != null)
                {
                    // Same last-attempt-wins scan as getLoginResult, but over the
                    // connectionStatusCode key.
                    for (int i = 0; i < authAccuList.size(); i++)
                    {
                        GroupAccumulator authGroupAcc = (GroupAccumulator) authAccuList.get(i);
                        // may have different loginResult, we put last one.
                        loginResultStatusCode = NumberUtil.getInteger(authGroupAcc
                                .getValue("connectionStatusCode"));
                    }
                }
            }
        }

        return loginResultStatusCode;
    }

    public static int getDetectedActivity(ActivityType isDetected)
    {
        // -1 is returned for null and for any ActivityType value not listed in the switch.
        int detectedActivity = -1;
        if (isDetected != null)
        {
            switch (isDetected)
            {
                case STILL:
                    detectedActivity = 0;
                    break;
                case TILTING:
                    detectedActivity = 1;
                    break;
                case ON_FOOT:
                    detectedActivity = 2;
                    break;
                case WALKING:
                    detectedActivity = 3;
                    break;
                case RUNNING:
                    detectedActivity = 4;
                    break;
                case ON_BICYCLE:
                    detectedActivity = 5;
                    break;
                case IN_VEHICLE:
                    detectedActivity = 6;
                    break;
                default:
                    detectedActivity = -1;
            }
        }
        return detectedActivity;
    }

    public static String getFrequency(Double astronomicalObservation)
    {
        // For example, 5180.0 gives "F:5180.0:MHz". A null argument throws NullPointerException
        // when it is unboxed for Double.toString.
        return "F:" + Double.toString(astronomicalObservation) + ":MHz";
    }

    static String getAccessTypeLabel(String accessType)
    {
        // The string is first resolved to an AuthMethod by NetworkUtil and then mapped to its
        // short code.
        return getAccessTypeCode(NetworkUtil.getAccessType(accessType));
    }

    private static String getAccessTypeCode(AuthMethod accessType)
    {
        String code;
        // Switching on a null enum throws NullPointerException. Any AuthMethod not listed here
        // maps to "Other".
        switch (accessType)
        {
            case FHIS:
                code = "FH.1";
                break;
            case GIS:
                code = "GI";
                break;
            case DS:
                code = "DS.1";
                break;
            case FHIS2:
                code = "FH.2";
                break;
            case CG:
                code = "CG.1";
                break;
            case PRP1:
                code = "PRP.1";
                break;
            case GC:
                code = "GC.1";
                break;
            case FLT1:
                code = "FLT.1";
                break;
            case FLT2:
                code = "FLT.2";
                break;
            case X8021:
                code = "8021x";
                break;
            default:
                code = "Other";
                break;
        }

        return code;
    }

    private static String getConnectionModeLabel(ConnectionSource connSource)
    {
        String connMode;

        // Only AUTO_CONN and USER_CONN have their own labels; every other source, including ones
        // added later to the enum, becomes "os".
        switch (connSource)
        {
            case AUTO_CONN:
                connMode = "auto";
                break;
            case USER_CONN:
                connMode = "user";
                break;
            default:
                connMode = "os";
                break;
        }

        return connMode;
    }

    /**
     * A qualifying FHIS2 response takes precedence, so "probe" is returned only when there is no
     * such response and user probing is enabled. Both remaining branches give the
     * connection-source label. network must not be null.
     */
    static String getConnectionMode(ConnectionSource connSource, WifiNetwork network)
    {
        String connMode;
        if (hasFhis2ThemisResponse(network))
        {
            connMode = getConnectionModeLabel(connSource);
        }
        else if (network.isUserProbeEnabled())
        {
            connMode = "probe";
        }
        else
        {
            connMode = getConnectionModeLabel(connSource);
        }
        return connMode;
    }

    /**
     * Stops at the first response that resolves to FHIS2 with predictedSuccess above 0 and
     * predictedBytes equal to 1. A null response list gives false.
     */
    private static boolean hasFhis2ThemisResponse(WifiNetwork network)
    {
        boolean hasFhis2ThemisResponse = false;
        if (network.getThemisNetworksResponse() != null)
        {
            for (ThemisNetworkResponse resp : network.getThemisNetworksResponse())
            {
                if (NetworkUtil.getAccessType(resp.timeStamp).equals(AuthMethod.FHIS2))
                {
                    if (resp.predictedSuccess > 0 && resp.predictedBytes == 1)
                    {
                        hasFhis2ThemisResponse = true;
                        break;
                    }
                }
            }
        }
        return hasFhis2ThemisResponse;
    }
}
