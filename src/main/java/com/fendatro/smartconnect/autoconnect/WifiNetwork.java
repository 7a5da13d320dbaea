/*
 * Value object for one Wi-Fi network as the autoconnect code exposes it. The package-private
 * constructor copies each field from a com.sollevel.conn.wlan.WifiNetwork scan record, mapping the
 * access type and the connection status, and all later reads come from those copies. clone copies
 * every field except lastSeenTime into a new object, sharing the credential and QoeMetrics
 * references, and NetworkSnapshot relies on it to hold its own copy. Equality and hashing use only
 * ssid and bssid. Usage type, PSK and EAP checks and the UI bar level are computed on each call
 * from the stored strings and level.
 */
package com.fendatro.smartconnect.autoconnect;

import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.fendatro.smartconnect.credentials.Credentials;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.themis.QoeMetrics;
import com.sollevel.util.StringUtil2;

public class WifiNetwork extends Network2
{
    /**
     * String fields start empty, so an object made with the no-arg constructor returns empty
     * strings rather than null; the copying constructor replaces them with whatever the scan
     * record returns.
     */
    private String accessType = "";
    private String bssid = "";
    /**
     * e.g. ["[WPA2-PSK-CCMP]"] or ["[ESS]"]
     */
    private String capabilities = "";
    private String captchaUrl = "";
    private int confidence = -1;
    private int connectionStatus = 0;
    private Credentials credential = null;
    private String dirId = "";
    private String notes = "";
    private String security = "";
    private String ssid = "";
    private String tncMessage = "";
    private String wifiKey = "";

    private boolean directoryNetwork = false;
    private boolean blackListedInPreAuth = false;
    private boolean exclusive = false;
    private boolean hidden = false;
    private boolean ipassNetwork = false;
    private boolean managedQoeFlag = false;
    private boolean movingNetwork = false;
    private boolean preferred = false;
    private boolean themisStatusKnown = false;
    private boolean themisDefinedNetwork = false;
    private boolean themisFalsePositive = false;
    private boolean themisTruePositive = false;
    private boolean userProbeEnabled = false;
    private boolean removeNetworkAllowed = false;
    private boolean supportsAuthentication = false;
    private boolean requiresCredentials = false;
    private boolean autoConnectable = false;
    /**
     * These ints stay -1 unless the copying constructor sets them.
     */
    private int predictedSuccess = -1;

    private int signalLevel = -1;

    private int rankingStatus = -1;

    /**
     * Set only through setLastSeenTime and not copied by clone, so a clone always reads 0.
     */
    private long lastSeenTime = 0L;

    /**
     * Shared by reference with any clone, not copied.
     */
    private QoeMetrics qoe;

    private boolean fhisUserProbe = false;
    private String redirectionUrl = null;

    /**
     * Used by clone as well as by outside callers; every instance passes "wifi" to the parent
     * constructor.
     */
    public WifiNetwork() {
        super("wifi");
    }

    WifiNetwork(com.sollevel.conn.wlan.WifiNetwork network)
    {
        super("wifi");
        this.accessType = NetworkUtil.getAccessProcedure(network.getAccessType());
        this.bssid = network.getBSSID();
        this.capabilities = network.getCapabilities();
        this.captchaUrl = network.getCaptchaURL();

        // The scan record's status is stored as the code returned by
        // ConnectionCodeMapper.toStateCode, not as received.
        this.connectionStatus = ConnectionCodeMapper.toStateCode(network.getConnectionStatus());
        this.dirId = network.getDirID();
        this.notes = "";    // since it appears as if this isn't in use
        this.security = network.getSecurity();
        this.ssid = network.getSSID();
        this.wifiKey = network.getWifiKey();

        directoryNetwork = network.isDirectoryNetwork();
        ipassNetwork = network.isIpassIdentifiedNetwork();
        blackListedInPreAuth = network.isBlackListedInPreAuth();

        this.exclusive = network.isExclusive();
        themisStatusKnown = network.isThemisStatusKnown();

        themisDefinedNetwork = network.isThemisDefinedNetwork();
        themisFalsePositive = network.isThemisFalsePositiveNetwork();
        themisTruePositive = network.isThemisTruePositiveNetwork();

        // Computed once here from the scan record and only read afterwards.
        removeNetworkAllowed = isRemoveAllowedFor(network);
        supportsAuthentication = network.supportsAuthentication();
        requiresCredentials = network.requiresUsernamePassword();

        this.confidence = network.getThemisDerivedConfidence();
        signalLevel = network.getSignalLevel();
        this.rankingStatus = network.getThemisRankingStatus();
        this.tncMessage = network.getTCMsg();

        predictedSuccess = network.getBestThemisPredictedSuccess();
        movingNetwork = network.isMovingNetwork();
        this.qoe = network.getThemisQoE();
        managedQoeFlag = network.getManagedQoEFlag();
        this.hidden = network.isHidden();

        this.preferred = network.isPreferred();
        userProbeEnabled = network.isUserProbeEnabled();

        autoConnectable = network.isAutoConnectable();
        this.fhisUserProbe = network.isMarkedForFHIS2UserProbe();
        this.redirectionUrl = network.getRedirectionUrl();
    }

    /**
     * True only for a non-empty SSID that is a directory network, a Themis true positive, or has
     * no security. The SSID is read from the record's ssid field directly.
     */
    private boolean isRemoveAllowedFor(com.sollevel.conn.wlan.WifiNetwork network)
    {
        return (!StringUtil2.isNullOrEmpty(network.ssid) &&
                (network.isDirectoryNetwork()
                        || network.isThemisTruePositiveNetwork()
                        || !network.hasSecurity()));
    }

    void setLastSeenTime(long lastSeenTime) {
        this.lastSeenTime = lastSeenTime;
    }

    boolean isFhisUserProbe() {
        return this.fhisUserProbe;
    }

    /**
     * Holds this object's monitor while copying. Because it builds a new instance instead of
     * calling Object.clone, no CloneNotSupportedException can arise.
     */
    @Override
    public synchronized WifiNetwork clone()
    {
        WifiNetwork newNetwork = new WifiNetwork();
        newNetwork.ssid = this.ssid;
        newNetwork.bssid = this.bssid;
        newNetwork.capabilities = this.capabilities;
        newNetwork.security = this.security;
        newNetwork.wifiKey = this.wifiKey;
        newNetwork.accessType = this.accessType;
        newNetwork.signalLevel = this.signalLevel;
        newNetwork.confidence = this.confidence;
        newNetwork.directoryNetwork = this.directoryNetwork;
        newNetwork.ipassNetwork = this.ipassNetwork;
        newNetwork.removeNetworkAllowed = this.removeNetworkAllowed;
        newNetwork.supportsAuthentication = this.supportsAuthentication;

        newNetwork.captchaUrl = this.captchaUrl;
        newNetwork.dirId = this.dirId;
        newNetwork.requiresCredentials = this.requiresCredentials;
        newNetwork.rankingStatus = this.rankingStatus;

        newNetwork.themisTruePositive = this.themisTruePositive;
        newNetwork.blackListedInPreAuth = this.blackListedInPreAuth;
        newNetwork.themisFalsePositive = this.themisFalsePositive;
        newNetwork.themisDefinedNetwork = this.themisDefinedNetwork;
        newNetwork.exclusive = this.exclusive;
        newNetwork.connectionStatus = this.connectionStatus;

        newNetwork.notes = this.notes;
        newNetwork.tncMessage = this.tncMessage;
        newNetwork.predictedSuccess = this.predictedSuccess;
        newNetwork.credential = this.credential;
        newNetwork.movingNetwork = this.movingNetwork;
        newNetwork.qoe = this.qoe;
        newNetwork.managedQoeFlag = this.managedQoeFlag;
        newNetwork.hidden = this.hidden;
        newNetwork.preferred = this.preferred;
        newNetwork.userProbeEnabled = this.userProbeEnabled;
        newNetwork.themisStatusKnown = this.themisStatusKnown;
        newNetwork.autoConnectable = this.autoConnectable;

        newNetwork.fhisUserProbe = this.fhisUserProbe;
        newNetwork.redirectionUrl = this.redirectionUrl;

        return newNetwork;
    }

    /**
     * TextUtils.equals treats two nulls as equal, so null SSIDs or BSSIDs on both sides still
     * match.
     */
    @Override
    public boolean equals(Object o)
    {
        // Equality depends only on ssid and bssid.
        return (o != null && o instanceof WifiNetwork
                && TextUtils.equals(ssid, ((WifiNetwork) o).ssid)
                && TextUtils.equals(bssid, ((WifiNetwork) o).bssid));
    }

    public String getAccessType()
    {
        return this.accessType;
    }

    public String getCaptchaUrl()
    {
        return this.captchaUrl;
    }

    @Deprecated
    public int getConfidence()
    {
        return this.confidence;
    }

    public int getConnectionStatus()
    {
        return this.connectionStatus;
    }

    public Credentials getCredential()
    {
        return credential;
    }

    public String getDirId()
    {
        return this.dirId;
    }

    public boolean getManagedQoEFlag()
    {
        return this.managedQoeFlag;
    }

    public boolean getPreferredFlag()
    {
        return this.preferred;
    }

    public String getRedirectionUrl()
    {
        return this.redirectionUrl;
    }

    public String getSecurity()
    {
        return this.security;
    }

    public int getSignalLevel()
    {
        return this.signalLevel;
    }

    public String getSsid()
    {
        return this.ssid;
    }

    public String getTncMessage()
    {
        return this.tncMessage;
    }

    /**
     * WifiManager.calculateSignalLevel maps the stored level onto 4 buckets, 0 to 3.
     */
    public int getUiSignalLevel()
    {
        return WifiManager.calculateSignalLevel(this.signalLevel, 4);
    }

    /**
     * Determine the broad usage type of this network. This is a compressed version of the
     * network type string in scan results.
     *
     * @return 0 for unknown, 1 for internet use, or 2 for hotspot use
     */
    public int getUsageType()
    {
        // A network without ipassNetwork set always returns 0, whatever its access type. With the
        // flag set, an access type starting with GC gives 1, one starting with DS gives 2, and any
        // unlisted prefix gives 0. The prefix match is case-sensitive.
        int usageType;
        if (!ipassNetwork || (accessType == null))
        {
            usageType = 0;
        }
        else if (accessType.startsWith("GI")
                || accessType.startsWith("GC")
                || accessType.startsWith("CG")
                || accessType.startsWith("FLT1")
                || accessType.startsWith("FLT.2")
                || accessType.startsWith("8021x"))
        {
            usageType = 1;
        }
        else if (accessType.startsWith("FH") || accessType.startsWith("DS"))
        {
            usageType = 2;
        }
        else
            usageType = 0;
        return usageType;
    }

    public String getWifiKey()
    {
        return this.wifiKey;
    }

    /**
     * Multiplies the two string hashes, so objects that are equal by ssid and bssid hash alike.
     * Requires both fields to be non-null.
     */
    @Override
    public int hashCode()
    {
        return this.ssid.hashCode() * this.bssid.hashCode();
    }

    public boolean isAutoConnectable()
    {
        return this.autoConnectable;
    }

    public boolean isBlackListedInPreAuth()
    {
        return this.blackListedInPreAuth;
    }

    public boolean isIpassNetwork()
    {
        return this.ipassNetwork;
    }

    public boolean isRemoveNetworkAllowed()
    {
        return this.removeNetworkAllowed;
    }

    public boolean isUserProbeEnabled()
    {
        return this.userProbeEnabled;
    }

    /**
     * Returns the supportsAuthentication value copied from the scan record.
     */
    public boolean requiresAuthentication()
    {
        return this.supportsAuthentication;
    }

    public boolean requiresCredentials()
    {
        return this.requiresCredentials;
    }

    /**
     * Substring test on security: any text containing WPA (which covers WPA2) or WEP returns true,
     * and a null security returns false.
     */
    public boolean requiresPsk()
    {
        return this.security != null && (
                this.security.contains("WPA")
                        || this.security.contains("WPA2")
                        || this.security.contains("WEP"));
    }

    public void setBssid(String bssid)
    {
        this.bssid = bssid;
    }

    public void setSsid(String ssid)
    {
        this.ssid = ssid;
    }

    public void setWifiKey(String key)
    {
        this.wifiKey = key;
    }

    /**
     * Both capability checks are plain substring tests and assume capabilities is non-null.
     * "[WPA2-PSK-CCMP]" gives PSK true and EAP false; "[ESS]" gives false for both.
     */
    public boolean supportsEap()
    {
        return this.capabilities.contains("EAP");
    }

    public boolean supportsPsk()
    {
        return this.capabilities.contains("PSK")
                || this.capabilities.contains("[WEP]");
    }

    public String toCompactString()
    {
        return ssid + "(" + bssid + "):";
    }

    /**
     * The Wi-Fi key is never included. Confidence is appended only when ipassNetwork is set.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder().
                append(ssid).append("(").
                append(bssid).append("):").
                append(" sec=").append(security).
                append(" lvl=").append(signalLevel).
                append(" cap=").append(capabilities).
                append(" acc=").append(accessType);

        if (ipassNetwork)
        {
            sb.append(" ocn=").append(confidence);
        }

        return sb.toString();
    }
}
