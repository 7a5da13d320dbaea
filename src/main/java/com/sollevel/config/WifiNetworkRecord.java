/*
 * Describes one Wi-Fi network: its ssid, credential prefix and suffix, security mode and key,
 * authentication methods, priority and source, plus optional EAP, PRP and Fhis2 settings held in
 * nested classes. Both constructors set the same defaults (Static password mode, enabled,
 * broadcast, access time now), and setters later fill in or derive the rest, such as the
 * comma-split prefix and suffix arrays or the password mode. Some answers are computed from stored
 * strings at call time, like is8021X from the numeric security mode. clone builds a fresh record
 * with new nested config objects.
 */
package com.sollevel.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.sollevel.auth.nai.CredentialDefinition;
import com.sollevel.auth.nai.NaiCredential;
import com.sollevel.util.NumberUtil;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

public class WifiNetworkRecord implements Serializable
{
    /**
     * Both constructors start at Static, and setPasswordMode picks DynPwd or iSeel over it;
     * getAuthInfo and toString rely on the mode being non-null.
     */
    public enum PasswordMode
    {
        Static,
        iSeel,
        DynPwd;
    }

    /**
     * Collects blob IDs in a set, so adding the same ID twice keeps one; useWildcard starts true.
     */
    public static class Fhis2AuthConfig
    {
        private final Set<Long> blobIds = new HashSet<Long>();
        private boolean useWildcard = true;

        public void addBlobId(long aBlobId)
        {
            blobIds.add(aBlobId);
        }

        @Override
        public Fhis2AuthConfig clone()
        {
            // Copies the set's contents into the new instance's own set, so adding IDs to either
            // one afterwards does not affect the other.
            Fhis2AuthConfig result = new Fhis2AuthConfig();
            result.blobIds.addAll(blobIds);
            result.useWildcard = useWildcard;
            return result;
        }

        public List<Long> getBlobIds()
        {
            // Returns a new list on each call; its order follows HashSet iteration and is not
            // guaranteed to match insertion order.
            return new ArrayList<Long>(blobIds);
        }

        public void setUseWildcard(boolean aUsesWildcard)
        {
            useWildcard = aUsesWildcard;
        }

        public boolean useWildcard()
        {
            return useWildcard;
        }
    }

    /**
     * All four fields are final and set once, so an instance never changes and clone yields an
     * equal copy.
     */
    public static class PrpAuthConfig
    {
        private final String blob;
        private final String uidType;
        private final String uid;
        private final boolean wildcard;

        public PrpAuthConfig(String aBlob, String aUidType, String aUid, boolean aWildcard)
        {
            blob = aBlob;
            uidType = aUidType;
            uid = aUid;
            wildcard = aWildcard;
        }

        @Override
        public PrpAuthConfig clone()
        {
            return new PrpAuthConfig(blob, uidType, uid, wildcard);
        }

        public String getBlob()
        {
            return blob;
        }

        public String getUid()
        {
            return uid;
        }

        public String getUidType()
        {
            return uidType;
        }

        public boolean isWildcard()
        {
            return wildcard;
        }
    }

    /**
     * Keeps server names and trusted CAs both as the given pipe-separated strings and as arrays
     * split from them in the constructor.
     */
    public static class EapConfig
    {
        private String account;
        private String concatenatedServerNames;
        private String concatenatedTrustedCAs;
        private String caFileName;
        private CredentialDefinition innerTunnelFormat;
        private NaiCredential outerTunnelFormat;
        private String protocol;
        private String authenticationMethod;

        private boolean validateServerCertificate;
        private String[] serverNameList;
        private String[] trustedCAList;

        /**
         * Stores each argument as given; only the two concatenated strings are processed further,
         * into the arrays below.
         */
        public EapConfig(String aAccount, String aProtocol, String aAuthenticationMethod,
                CredentialDefinition aInnerTunnelFormat, NaiCredential aOuterTunnelFormat,
                String aConcatenatedServerNames, String aConcatenatedTrustedCAs, String aCaFileName,
                boolean aValidateServerCertificate)
        {
            account = aAccount;
            protocol = aProtocol;
            caFileName = aCaFileName;
            authenticationMethod = aAuthenticationMethod;
            concatenatedServerNames = aConcatenatedServerNames;
            concatenatedTrustedCAs = aConcatenatedTrustedCAs;
            innerTunnelFormat = aInnerTunnelFormat;
            outerTunnelFormat = aOuterTunnelFormat;
            validateServerCertificate = aValidateServerCertificate;
            // A null or blank string leaves the array null rather than empty. Split drops trailing
            // empty parts and does not trim, so "a|b|" gives "a" and "b", while "a| b" gives "a"
            // and " b" with the space kept.
            if (aConcatenatedServerNames != null && aConcatenatedServerNames.trim().length() > 0)
            {
                // Split on pipe this is a regex need to escape
                serverNameList = aConcatenatedServerNames.split("\\|");
            }
            if (aConcatenatedTrustedCAs != null && aConcatenatedTrustedCAs.trim().length() > 0)
            {
                trustedCAList = aConcatenatedTrustedCAs.split("\\|");
            }
        }

        /**
         * @return the account
         */
        public String getAccount()
        {
            return account;
        }

        /**
         * @return the authenticationMethod
         */
        public String getAuthenticationMethod()
        {
            return authenticationMethod;
        }

        /**
         * @return the caFileName
         */
        @Deprecated
        public String getCaFileName()
        {
            return caFileName;
        }

        /**
         * @return the concatenatedServerNames
         */
        public String getConcatenatedServerNames()
        {
            return concatenatedServerNames;
        }

        /**
         * @return the concatenatedTrustedCAs
         */
        public String getConcatenatedTrustedCAs()
        {
            return concatenatedTrustedCAs;
        }

        /**
         * @return the innerTunnelFormat
         */
        public CredentialDefinition getInnerTunnelFormat()
        {
            return innerTunnelFormat;
        }

        /**
         * @return the isValidateServerCertificate
         */
        public boolean getIsValidateServerCertificate()
        {
            return validateServerCertificate;
        }

        /**
         * @return the outerTunnelFormat
         */
        public NaiCredential getOuterTunnelFormat()
        {
            return outerTunnelFormat;
        }

        /**
         * @return the protocol
         */
        public String getProtocol()
        {
            return protocol;
        }

        /**
         * Returns the internal array itself, null when no names were given.
         */
        public String[] getServerNameList()
        {
            return serverNameList;
        }

        /**
         * Like getServerNameList, this returns the internal array, null when no CAs were given.
         */
        public String[] getTrustedCAList()
        {
            return trustedCAList;
        }

        /**
         * Changes only the flag; the split arrays stay as the constructor made them, and toString
         * starts or stops listing names and CAs accordingly.
         */
        public void setValidateServerCertificate(boolean aValidateServerCertificate)
        {
            validateServerCertificate = aValidateServerCertificate;
        }

        /**
         * The CA file and account appear only when non-empty, and server names and CAs only while
         * validation is on.
         */
        @Override
        public String toString()
        {
            StringBuffer sBuf = new StringBuffer();
            sBuf.append("\n   Protocol             = ").append(protocol);
            if (!StringUtil2.isNullOrEmpty(caFileName))
            {
                sBuf.append("\n   CA certificate       = ").append(caFileName);
            }
            if (!StringUtil2.isNullOrEmpty(account))
            {
                sBuf.append("\n   Account       =").append(account);
            }
            if (validateServerCertificate)
            {
                if (concatenatedServerNames != null)
                {
                    sBuf.append("\n   Server Names     = ").append(concatenatedServerNames);
                }
                if (concatenatedTrustedCAs != null)
                {
                    sBuf.append("\n   Trusted CA       = ").append(concatenatedTrustedCAs);
                }
            }
            return sBuf.toString();
        }
    }

    /**
     * Records where a network came from; the default constructor leaves the source null rather
     * than UNKNOWN.
     */
    public enum NetworkSource
    {
        UNKNOWN,
        DIRECTORY,
        THEMIS;
    }

    private NetworkSource source; // distinguishes between Directory-based networks and "Themis"-based

    private String ssid;
    private String prefix;
    private String suffix;
    private String securityMode;
    private String securityKey;
    private String authMethod;
    private String oldAuthMethod;
    private String accessProcedure;
    private boolean iseelEnabled;
    private String altAuthMethod;
    private long accessTime;
    private int priority;
    private String directoryId;
    private String[] supportedPrefixList;
    private String[] supportedSuffixList;
    private EapConfig eapConfig;
    private PasswordMode passwordMode;
    private boolean isEnabled;
    private boolean broadcast;
    private String commonRateSelector;
    private boolean gatewayReturnedUrlFlag;
    private String localContentUrl = "";
    /**
     * Never null: it starts as an empty list, and clone fills the copy's own list with cloned
     * entries.
     */
    private List<WifiNetworkRecord.PrpAuthConfig> prpAuthConfigs = new ArrayList<WifiNetworkRecord.PrpAuthConfig>();
    private Fhis2AuthConfig fhis2AuthConfig;

    /**
     * String fields, source and directoryId stay null and priority stays 0 until set; clone uses
     * this constructor and then overwrites the fields.
     */
    public WifiNetworkRecord()
    {
        this.gatewayReturnedUrlFlag = false;
        this.passwordMode = PasswordMode.Static;
        this.isEnabled = true;
        this.broadcast = true;
        this.updateAccessTime();
    }

    public WifiNetworkRecord(String ssid, String prefix, String suffix, String authMethod,
            String altAuthMethod, String securityMode, String securityKey, NetworkSource source,
            int priority, String directoryId, String supportedPrefixList, String accessProcedure)
    {
        this.gatewayReturnedUrlFlag = false;
        this.passwordMode = PasswordMode.Static;
        this.isEnabled = true;
        this.broadcast = true;
        this.updateAccessTime();

        this.ssid = ssid;
        this.prefix = prefix;
        this.suffix = suffix;
        this.authMethod = authMethod;
        this.altAuthMethod = altAuthMethod;
        this.securityMode = securityMode;
        this.securityKey = securityKey;
        this.source = source;
        this.priority = priority;
        this.directoryId = directoryId;
        // The prefix and suffix arrays start null here; fill them through setSupportedPrefixList
        // and setSupportedSuffixList.
        this.supportedPrefixList = null;
        this.supportedSuffixList = null;
        this.iseelEnabled = false;
        this.accessProcedure = accessProcedure;
    }

    public String getAccessProcedure()
    {
        return accessProcedure;
    }

    /*
     * Returns the alternate auth method.
     */
    public String getAltAuthMethod()
    {
        return altAuthMethod;
    }

    /*
     * Returns a string representation of auth info
     */
    public String getAuthInfo()
    {
        // Joins six values with colons in a fixed order, and null fields print as "null"; for
        // example, prefix "a", suffix "b" and Static mode, with nothing else set, gives
        // "a:b:null:null:null:Static".
        return String.format("%s:%s:%s:%s:%s:%s", prefix, suffix, authMethod, securityMode, securityKey, passwordMode.toString());
    }

    /**
     * @return the authMethod
     */
    public String getAuthMethod()
    {
        return authMethod;
    }

    /**
     * @return the broadcast
     */
    public boolean getBroadcast()
    {
        return broadcast;
    }

    public String getCommonRateSelector()
    {
        return commonRateSelector;
    }

    /**
     * @return the directoryId
     */
    public String getDirectoryId()
    {
        return directoryId;
    }

    public EapConfig getEapConfig()
    {
        return eapConfig;
    }

    /**
     * @return the fhis2AuthConfig
     */
    public Fhis2AuthConfig getFHIS2AuthConfig()
    {
        return fhis2AuthConfig;
    }

    /**
     * @return the gatewayReturnedURLFlag
     */
    public boolean getGatewayReturnedURLFlag()
    {
        return gatewayReturnedUrlFlag;
    }

    public String getLocalContentURL()
    {
        return localContentUrl;
    }

    /**
     * @return the oldAuthMethod
     */
    public String getOldAuthMethod()
    {
        return oldAuthMethod;
    }

    /**
     * @return a copy of the list of PrpAuthConfig entries
     */
    public List<PrpAuthConfig> getPRPAuthConfigs()
    {
        // The list is new, but its PrpAuthConfig entries are the same objects; since PrpAuthConfig
        // has no setters, callers can change only the returned list, not this record's entries.
        return new ArrayList<PrpAuthConfig>(prpAuthConfigs);
    }

    public PasswordMode getPasswordMode()
    {
        return passwordMode;
    }

    /**
     * @return the prefix
     */
    public String getPrefix()
    {
        return prefix;
    }

    /**
     * @return the priority
     */
    public int getPriority()
    {
        return priority;
    }

    /**
     * @return the securityKey
     */
    public String getSecurityKey()
    {
        return securityKey;
    }

    /**
     * @return the securityMode
     */
    public String getSecurityMode()
    {
        return securityMode;
    }

    /*
     * Helper method to return a sorted string representation of the supported prefix list
     */
    public String getSortedPrefixListStrRepresentation()
    {
        return toSortedString(supportedPrefixList);
    }

    /*
     * Helper method to return a sorted string representation of the supported suffix list
     */
    public String getSortedSuffixListStrRepresentation()
    {
        return toSortedString(supportedSuffixList);
    }

    /**
     * Sorts a copy so the stored order is kept; null or empty input gives "[]", and an array
     * holding b then a gives "[a, b]".
     */
    private String toSortedString(String[] aStringArray)
    {
        String rval = "[]";
        if (aStringArray != null && aStringArray.length > 0)
        {
            String dstArr[] = Arrays.copyOf(aStringArray, aStringArray.length);
            Arrays.sort(dstArr);
            rval = Arrays.toString(dstArr);
        }
        return rval;
    }

    /**
     * @return the source
     */
    public NetworkSource getSource()
    {
        return source;
    }

    /**
     * @return the ssid
     */
    public String getSsid()
    {
        return ssid;
    }

    /**
     * @return the suffix
     */
    public String getSuffix()
    {
        return suffix;
    }

    /**
     * Returns the internal array, null until a non-blank list is set.
     */
    public String[] getSupportedPrefixList()
    {
        return supportedPrefixList;
    }

    /**
     * Like getSupportedPrefixList, this returns the internal array or null.
     */
    public String[] getSupportedSuffixList()
    {
        return supportedSuffixList;
    }

    /**
     * Returns true if the numeric security mode has any bit of the 802.1X mask set
     */
    public boolean is8021X()
    {
        boolean result = false;
        int iSecurityMode;
        try
        {
            // A null or non-numeric mode throws NumberFormatException and leaves the result false.
            // For "2048", 2048 & 0xCCC is 2048, so the result is true; for "1" the AND is 0, so it
            // is false.
            iSecurityMode = Integer.valueOf(this.securityMode).intValue();
            if ((iSecurityMode & 0xCCC) > 0)
            {
                result = true;
            }
        }
        catch (NumberFormatException nfe)
        {
            // not a numeric security mode
        }
        return result;
    }

    public boolean isISEELEnabled()
    {
        return iseelEnabled;
    }

    /*
     * Returns true if it is a personal authMethod
     */
    public boolean isPersonal()
    {
        // A null or empty authMethod counts as personal; any other value, even whitespace, does
        // not.
        return authMethod == null || authMethod.length() == 0;
    }

    /* This method returns true if it is supported Eap protocol */
    public boolean isSupportedEapProtocol()
    {
        boolean retVal = false;
        WifiNetworkRecord.EapConfig eap = this.getEapConfig();
        if (eap != null)
        {
            String protocol = eap.getProtocol();
            // Matches exactly one of three protocol names, ignoring case; a missing EapConfig or a
            // null protocol gives false.
            if (protocol != null && (protocol.compareToIgnoreCase("PEAP-MSCHAPV2") == 0 ||
                    protocol.compareToIgnoreCase("TTLS-MSCHAPV2") == 0 ||
                    protocol.compareToIgnoreCase("TTLS-PAP") == 0))
            {
                retVal = true;
            }
        }
        return retVal;
    }

    /**
     * Builds through the default constructor, whose access-time stamp is then replaced by the
     * copied accessTime. Strings and enums are shared, which is harmless because they are
     * immutable. The Fhis2 and PRP configs are cloned and EapConfig is rebuilt through its
     * constructor, so its split arrays are made anew.
     */
    @Override
    protected WifiNetworkRecord clone()
    {
        WifiNetworkRecord cloned = new WifiNetworkRecord();
        cloned.ssid = this.ssid;
        cloned.prefix = this.prefix;
        cloned.suffix = this.suffix;
        cloned.securityMode = this.securityMode;
        cloned.securityKey = this.securityKey;
        cloned.authMethod = this.authMethod;
        cloned.oldAuthMethod = this.oldAuthMethod;
        cloned.accessProcedure = this.accessProcedure;
        cloned.iseelEnabled = this.iseelEnabled;
        cloned.altAuthMethod = this.altAuthMethod;
        cloned.accessTime = this.accessTime;
        cloned.priority = this.priority;
        cloned.source = this.source;
        cloned.passwordMode = this.passwordMode;
        cloned.broadcast = this.broadcast;
        cloned.directoryId = this.directoryId;
        if (this.fhis2AuthConfig != null)
        {
            cloned.fhis2AuthConfig = this.fhis2AuthConfig.clone();
        }
        // Each PRP entry is cloned into the copy's own list, which the default constructor created
        // empty.
        for (PrpAuthConfig aPrpAuthConfig : prpAuthConfigs)
        {
            cloned.prpAuthConfigs.add(aPrpAuthConfig.clone());
        }

        if (eapConfig != null)
        {
            cloned.eapConfig = new EapConfig(eapConfig.account, eapConfig.protocol,
                    eapConfig.authenticationMethod, eapConfig.innerTunnelFormat, eapConfig.outerTunnelFormat,
                    eapConfig.concatenatedServerNames, eapConfig.concatenatedTrustedCAs,
                    eapConfig.caFileName, eapConfig.validateServerCertificate);
        }
        else
            cloned.eapConfig = null;
        cloned.gatewayReturnedUrlFlag = this.gatewayReturnedUrlFlag;
        cloned.localContentUrl = this.localContentUrl;
        // The prefix and suffix arrays are shared by reference: changing an element shows in both
        // records, while calling a setter on one replaces only its own array.
        cloned.supportedPrefixList = this.supportedPrefixList;
        cloned.supportedSuffixList = this.supportedSuffixList;
        cloned.commonRateSelector = this.commonRateSelector;
        cloned.isEnabled = this.isEnabled;
        return cloned;
    }

    public void setAccessProcedure(String accessProcedure)
    {
        this.accessProcedure = accessProcedure;
    }

    /**
     * @param aAuthMethod the authMethod to set
     */
    public void setAuthMethod(String aAuthMethod)
    {
        authMethod = aAuthMethod;
    }

    public void setBroadcast(String broadcast)
    {
        // Null or empty means broadcast; otherwise only "true" in any letter case does, so "no" or
        // "1" gives false.
        this.broadcast = StringUtil2.isNullOrEmpty(broadcast) ||
                broadcast.equalsIgnoreCase("true");
    }

    public void setCommonRateSelector(String commonRateSelector)
    {
        this.commonRateSelector = commonRateSelector;
    }

    /**
     * @param aDirectoryId the directoryId to set
     */
    public void setDirectoryId(String aDirectoryId)
    {
        directoryId = aDirectoryId;
    }

    public void setEapConfig(final EapConfig aEapConfig)
    {
        eapConfig = aEapConfig;
    }

    /**
     * @param fhis2AuthConfig the fhis2AuthConfig to set
     */
    public void setFHIS2AuthConfig(Fhis2AuthConfig fhis2AuthConfig)
    {
        this.fhis2AuthConfig = fhis2AuthConfig;
    }

    public void setGatewayReturnedURLFlag(String url)
    {
        OmLogger.debug("SMC.VendorNwRecord", "gateway returned url bool is set to " + url);
        // Only "TRUE" in any letter case sets the flag; a null argument throws
        // NullPointerException here.
        gatewayReturnedUrlFlag = (url.equalsIgnoreCase("TRUE")) ? true : false;
    }

    /**
     * @param iseelFlag whether iseel support is on or not
     */
    public void setISEELEnabled(final ConfigManager cm, final String iseelFlag)
    {
        // This can only turn iseelEnabled on, never off, and it does nothing when the profile
        // lacks ISEEL support or the trimmed flag is empty; when support is on, a null flag throws
        // NullPointerException at trim. Call it before setPasswordMode, which reads the result.
        if (cm.getProfileISEELSupported())
        {
            String tempString = iseelFlag.trim();
            boolean hasFeature = !StringUtil2.isNullOrEmpty(tempString);
            if (hasFeature)
            {
                // Only a value of exactly 1 from NumberUtil.getInteger turns the flag on; any
                // other number leaves it as it was.
                int iseelVal = NumberUtil.getInteger(tempString);
                if (1 == iseelVal)
                {
                    this.iseelEnabled = true;
                }
            }
        }
    }

    public void setLocalContentURL(String localContentURL)
    {
        this.localContentUrl = localContentURL;
    }

    public void setPasswordMode(final UserPreferences prefs)
    {
        // The dynamic password ability wins over ISEEL: both true gives DynPwd, only iseelEnabled
        // gives iSeel, and neither gives Static.
        this.passwordMode = PasswordMode.Static;
        if (prefs.canDoDynamicPasswordAuth())
        {
            this.passwordMode = PasswordMode.DynPwd;
        }
        else if (this.iseelEnabled)
        {
            this.passwordMode = PasswordMode.iSeel;
        }
    }

    /**
     * @param prefix the prefix to set
     */
    public void setPrefix(String prefix)
    {
        this.prefix = prefix;
    }

    /**
     * @param priority the priority to set
     */
    public void setPriority(int priority)
    {
        this.priority = priority;
    }

    /**
     * @param securityKey the securityKey to set
     */
    public void setSecurityKey(String securityKey)
    {
        this.securityKey = securityKey;
    }

    /**
     * @param securityMode the securityMode to set
     */
    public void setSecurityMode(String securityMode)
    {
        this.securityMode = securityMode;
    }

    /**
     * @param source the source to set
     */
    public void setSource(NetworkSource source)
    {
        this.source = source;
    }

    /**
     * @param ssid the ssid to set
     */
    public void setSsid(String ssid)
    {
        this.ssid = ssid;
    }

    /**
     * @param suffix the suffix to set
     */
    public void setSuffix(String suffix)
    {
        this.suffix = suffix;
    }

    public void setSupportedPrefixList(String prefix)
    {
        // Splits on commas without trimming, so "a, b" gives "a" and " b" with a leading space; a
        // blank string resets the array to null, and a null argument throws NullPointerException.
        if (prefix.trim().length() > 0)
        {
            this.supportedPrefixList = prefix.split(",");
        }
        else
            supportedPrefixList = null;
    }

    /**
     * Follows the same rules as setSupportedPrefixList: comma split, no trimming, and blank input
     * resets to null.
     */
    public void setSupportedSuffixList(String suffix)
    {
        if (suffix.trim().length() > 0)
        {
            this.supportedSuffixList = suffix.split(",");
        }
        else
            supportedSuffixList = null;
    }

    @Override
    public String toString()
    {
        // Prints the main fields one per line, with the prefix and suffix lists sorted through
        // toSortedString; ssid, priority and source are not listed.
        StringBuffer sBuf = new StringBuffer();
        sBuf.append("\nWifiNetworkRecord [");
        sBuf.append("\n   Prefix               = ").append(prefix);
        sBuf.append("\n   Suffix               = ").append(suffix);
        sBuf.append("\n   Security             = ").append(securityMode);
        sBuf.append("\n   AuthMethod           = ").append(authMethod);
        sBuf.append("\n   OldAuthMethod        = ").append(oldAuthMethod);
        sBuf.append("\n   AccessProcedure      = ").append(accessProcedure);
        sBuf.append("\n   AltAuthMethod        = ").append(altAuthMethod);
        sBuf.append("\n   SecurityKey          = ").append(securityKey);
        sBuf.append("\n   IsEnabled            = ").append(isEnabled);
        sBuf.append("\n   SupportedPrefixList  = ").append(getSortedPrefixListStrRepresentation());
        sBuf.append("\n   SupportedSuffixList  = ").append(getSortedSuffixListStrRepresentation());
        sBuf.append("\n   ISEELEnabled         = ").append(iseelEnabled);
        sBuf.append("\n   PasswordMode         = ").append(passwordMode.toString());
        boolean eapMode = false;
        try
        {
            // The EAP details are added only when an EapConfig exists and the mode parses to
            // exactly 2048; a non-numeric or null mode leaves eapMode false.
            eapMode = eapConfig != null && Integer.valueOf(securityMode).intValue() == 2048;
        }
        catch (NumberFormatException nfe)
        {
            // not a numeric security mode
        }
        if (eapMode)
            sBuf.append(eapConfig.toString());
        sBuf.append("\n]");
        return sBuf.toString();
    }

    public void updateAccessTime()
    {
        // Wall-clock milliseconds; both constructors call this, and clone then overwrites it with
        // the source record's value.
        accessTime = System.currentTimeMillis();
    }
}
