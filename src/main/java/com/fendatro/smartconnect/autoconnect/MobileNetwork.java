package com.fendatro.smartconnect.autoconnect;

import com.sollevel.conn.mds.MdsNetworkInfo;

/**
 * Holds the details of a mobile network.
 */
public class MobileNetwork extends Network2
{
    private String networkTypeStr;
    private String cellId;
    private String countryIso;
    private String deviceId;
    private String subscriberId;
    private String simOperator;
    private String simOperatorName;

    /**
     * The key of EnvironmentMonitor's QoE cache, so networks of the same MDS type share one cached
     * result.
     */
    private int mdsNetworkType;
    private boolean roaming;

    /**
     * setting the network as mobile
     */
    MobileNetwork()
    {
        // Leaves every field null, 0 or false; clone fills them in afterwards.
        super("mobile");
    }
    
    /**
     * setting the network as mobile
     */
    MobileNetwork(MdsNetworkInfo mdsNetworkInfo)
    {
        super("mobile");
        networkTypeStr = mdsNetworkInfo.getMdsNetworkTypeStr();
        cellId = mdsNetworkInfo.getCellId();
        countryIso = mdsNetworkInfo.getNetworkCountryIso();
        deviceId = mdsNetworkInfo.getDeviceId();
        subscriberId = mdsNetworkInfo.getSubscriberId();
        simOperator = mdsNetworkInfo.getSimOperator();
        simOperatorName = mdsNetworkInfo.getSimOperatorName();
        mdsNetworkType = mdsNetworkInfo.getMdsNetworkType();
        roaming = mdsNetworkInfo.isRoaming();
    }

    /**
     * Creates a copy of the MobileNetworkObj
     * 
     * @return the cloned MobileNetwork object
     */
    @Override
    public synchronized MobileNetwork clone()
    {
        // Copies each field through its getter. Every field is a String or a primitive, so the
        // copy shares no mutable state with the source.
        MobileNetwork srcNetwork = new MobileNetwork();
        srcNetwork.networkTypeStr = this.getNetworkTypeStr();
        srcNetwork.cellId = this.getCellId();
        srcNetwork.countryIso = this.getCountryIso();
        srcNetwork.deviceId = this.getDeviceId();
        srcNetwork.subscriberId = this.getSubscriberId();
        srcNetwork.simOperator = this.getSimOperator();
        srcNetwork.simOperatorName = this.getSimOperatorName();
        srcNetwork.mdsNetworkType = this.getMdsNetworkType();
        srcNetwork.roaming = this.isRoaming();
        return srcNetwork;
    }

    /**
     * @return the cellId
     */
    public String getCellId()
    {
        return cellId;
    }

    /**
     * @return the countryIso
     */
    public String getCountryIso()
    {
        return countryIso;
    }

    /**
     * @return the deviceId
     */
    public String getDeviceId()
    {
        return deviceId;
    }

    /**
     * @return MDS network type
     */
    public int getMdsNetworkType()
    {
        return mdsNetworkType;
    }

    /**
     * @return the networkTypeStr
     */
    public String getNetworkTypeStr()
    {
        return networkTypeStr;
    }

    /**
     * @return the simOperator
     */
    public String getSimOperator()
    {
        return simOperator;
    }

    /**
     * @return the simOperatorName
     */
    public String getSimOperatorName()
    {
        return simOperatorName;
    }

    /**
     * @return the subscriberId
     */
    public String getSubscriberId()
    {
        return subscriberId;
    }

    /**
     * @return the roaming
     */
    public boolean isRoaming()
    {
        return roaming;
    }
    
    /**
     * Returns string description of parameters of MobileNetwork object
     * 
     * @return MobileNetwork parameters
     */
    public String toString()
    {
        // Returns only the network type string, which is null for an instance built with the
        // no-argument constructor and never filled.
        return networkTypeStr;
    }    
}
