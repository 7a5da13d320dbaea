/*
 * Snapshots the mobile data connection into a ConnectionRecord of type MDS. The constructor
 * queries TelephonyManager once and stores the results, and the getters and toString only return
 * or format those stored values, so a record does not follow later changes.
 */
package com.sollevel.conn.mds;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.sollevel.activation.NetworkType;
import com.sollevel.conn.ConnectionRecord;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

/**
 * The mobile data (MDS) connection: the operator, country and radio type read from the
 * TelephonyManager when the record is built. Values the device does not give (no permission, no
 * SIM) stay empty.
 */
public class MdsNetworkInfo extends ConnectionRecord
{
    private static final String TAG = "OM.MdsNetworkInfo";

    private final String connectionType;
    /**
     * These defaults stand whenever the service is missing or a read is refused: empty strings,
     * NETWORK_TYPE_UNKNOWN and not roaming.
     */
    private String networkCountryIso = "";
    private String simOperator = "";
    private String simOperatorName = "";
    private String deviceId = "";
    private String subscriberId = "";
    private String cellId = "";
    private int mdsNetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
    private boolean roaming = false;

    public MdsNetworkInfo(Context context, String connectionType)
    {
        super(NetworkType.MDS);
        this.connectionType = connectionType;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // These reads run outside the try block, so only the calls below are covered by the
            // SecurityException handler.
            networkCountryIso = nonNull(tm.getNetworkCountryIso());
            simOperator = nonNull(tm.getSimOperator());
            simOperatorName = nonNull(tm.getSimOperatorName());
            roaming = tm.isNetworkRoaming();
            // The reads stop at the first refused call: if getDeviceId throws, the network type
            // read before it is kept, while subscriberId and cellId stay empty.
            try {
                mdsNetworkType = tm.getNetworkType();
                deviceId = nonNull(tm.getDeviceId());
                subscriberId = nonNull(tm.getSubscriberId());
                // A cell id is taken only from a GSM cell location; any other kind of location, or
                // none, leaves it empty.
                if (tm.getCellLocation() instanceof GsmCellLocation) {
                    cellId = String.valueOf(((GsmCellLocation) tm.getCellLocation()).getCid());
                }
            } catch (SecurityException e) {
                OmLogger.e(TAG, "phone state not readable: ", e.getMessage());
            }
        }
    }

    /**
     * Maps null to "", so every string field holds a value and the getters and toString never hand
     * out null for them.
     */
    private static String nonNull(String value)
    {
        return (value != null) ? value : "";
    }

    public String getConnectionType()
    {
        return connectionType;
    }

    public String getNetworkCountryIso()
    {
        return networkCountryIso;
    }

    public String getSimOperator()
    {
        return simOperator;
    }

    public String getSimOperatorName()
    {
        return simOperatorName;
    }

    public String getDeviceId()
    {
        return deviceId;
    }

    public String getSubscriberId()
    {
        return subscriberId;
    }

    public String getCellId()
    {
        return cellId;
    }

    public int getMdsNetworkType()
    {
        return mdsNetworkType;
    }

    /**
     * Text form of the stored radio type via StringUtil2, also used by toString.
     */
    public String getMdsNetworkTypeStr()
    {
        return StringUtil2.networkType2String(mdsNetworkType);
    }

    public boolean isRoaming()
    {
        return roaming;
    }

    @Override
    public String toString()
    {
        return String.format("MDS %s operator=%s(%s) country=%s type=%s roaming=%s", connectionType,
                simOperatorName, simOperator, networkCountryIso, getMdsNetworkTypeStr(), roaming);
    }
}
