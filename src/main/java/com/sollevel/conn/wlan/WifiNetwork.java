/*
 * Holds one Wi-Fi network as seen in scans and as configured by the app, and decides how to
 * authenticate to it. Scan data arrives through the constructor or updateFromScanResult, directory
 * and personal records through loadDirectoryRecord, initFhisNetworkFields or
 * loadPersonalDirectoryRecord, and Themis results through setThemisNetworksResponse, which
 * rebuilds the ordered AuthRecordList with reorganizeAuthRecords. initNetworkFields then copies
 * the first auth record's network record, key, access types and hidden flag into this object, and
 * getNextEnabledAuthRecord walks the list with a cursor so that each attempt switches
 * networkRecord and the access types. updateWifiConfiguration and updateWifiKey turn the chosen
 * security, key and EAP settings into an Android WifiConfiguration.
 */
package com.sollevel.conn.wlan;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.AuthAlgorithm;
import android.net.wifi.WifiConfiguration.GroupCipher;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiConfiguration.PairwiseCipher;
import android.net.wifi.WifiConfiguration.Protocol;
import android.net.wifi.WifiEnterpriseConfig;
import android.text.TextUtils;

import com.sollevel.activation.AuthMethod;
import com.sollevel.activation.ConnectionStatus;
import com.sollevel.activation.NetworkType;
import com.sollevel.auth.AuthRecord;
import com.sollevel.auth.AuthRecordBuilder;
import com.sollevel.auth.AuthRecordList;
import com.sollevel.auth.fhis.db.FhisDbHelper;
import com.sollevel.bus.EventCenter;
import com.sollevel.cert.CertKey;
import com.sollevel.cert.Certificate2;
import com.sollevel.cert.CertificateManager;
import com.sollevel.conn.ConnectionRecord;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.config.CmPolicyConfig;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.NetworkListStore;
import com.sollevel.config.PreferredNetworkManager;
import com.sollevel.config.UserPreferences;
import com.sollevel.config.WifiNetworkList;
import com.sollevel.config.WifiNetworkRecord;
import com.sollevel.f.blacklist.BlacklistNetworkStore;
import com.sollevel.inflight.AuthServiceConfig;
import com.sollevel.events.OMThemisFalsePositiveResponseEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.policy.CMPolicyManager;
import com.sollevel.themis.QoeMetrics;
import com.sollevel.themis.ThemisApResponse;
import com.sollevel.themis.ThemisNetworkResponse;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.StringUtil2;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * Stores the contents of a WiFi network.
 *
 */
public final class WifiNetwork extends ConnectionRecord implements
		Comparable<WifiNetwork> {

	/**
	 * One access point (BSSID) seen for this network, with the signal level and frequency of the
	 * reading. Instances are immutable, so updating a reading means replacing the object, as
	 * addAccessPoint does.
	 */
	public static class AccessPoint {
	    private final String bssid;
	    private final int signalLevel;
        private final double frequency;
	    
		/**
		 * Private, so access points are created only inside WifiNetwork, through addAccessPoint
		 * and addHopOnAccessPoint.
		 */
		private AccessPoint(String bssid, int signalLevel, double frequency) {
			this.bssid = bssid;
			this.signalLevel = signalLevel;
			this.frequency = frequency;
		}
		
		/**
		 * A field-by-field copy; copy() uses it so that the two networks hold separate AccessPoint
		 * objects in their sets.
		 */
		@Override
		public AccessPoint clone() {
			return new AccessPoint(bssid, signalLevel, frequency);
		}
		
        /**
         * Equality follows hashCode, which is the BSSID's hash, so signal and frequency are
         * ignored and a HashSet keeps a single entry per BSSID.
         */
        @Override
        public boolean equals(Object o) {
            return (o != null && o instanceof AccessPoint && hashCode() == o
                    .hashCode());
        }
		
		public String getBssid() {
			return bssid;
		}
		
		public double getFrequency() {
			return frequency;
		}

		public int getSignalLevel() {
			return signalLevel;
		}
		
		/**
		 * Only the BSSID takes part, matching equals; bssid must be non-null, since a null BSSID
		 * would throw here.
		 */
		@Override
		public int hashCode() {
			return bssid.hashCode();
		}
		
		@Override
		public String toString() {
			return "bssid = " + bssid + ", signalStr = " + signalLevel + ", frequency = " + frequency;
		}
		
	}

    /**
     * Log tag used by the ConnectionLog calls in this class.
     */
    private static final String TAG = "OM.WiFiNetwork";

    private static String usernameFormat = "%u|Username|username";
    private static String prefixFormat = "%a|<Prefix>|<prefix>";
    private static String passwordFormat = "%p";
    private static String domainFormat = "%d|Domain|domain";
	/**
	 * Copied into WifiConfiguration.priority by updateWifiConfiguration; -1 until a caller sets
	 * it.
	 */
	public int priority = -1;
	/**
	 * -1 means no framework id yet; updateFromScanResult replaces -1 with -2 and leaves any other
	 * id alone, and updateWifiConfiguration copies the value into the configuration.
	 */
	public int networkId = -1;
	public String ssid = "";
	public String bssid = "";
	/**
	 * The BSSID with its colons removed; kept in step with bssid by the constructor and setBssid
	 * through stripBssid.
	 */
	public String strippedBssid = "";
	public String capabilities = "";
    /**
     * Security label as produced by getScanResultSecurity: "Open", "WEP", "WPA", "WPA2", "8021X"
     * or "EAP". It drives requiresPsk, hasSecurity, applySecurityToConfiguration and the
     * encryption code in the default record.
     */
    public String security = "";

    /**
     * Set to the current wall-clock time whenever setRank changes the rank, and carried along by
     * copy().
     */
    private long rankTimestamp;
    
	public int signalLevel = -100;	//dBm
	/**
	 * Stored through setUISignalLevel apart from signalLevel, so setSignal's clamping does not
	 * touch it.
	 */
	public int uiSignalLevel = -100;
	public double frequency = -1;  // MHz.

	/**
	 * The next three fields come from the last usable Themis response; resetThemisState clears
	 * them, and themisLocation is kept when the response carries no coordinates.
	 */
	private ThemisApResponse.ProbeSource themisDataSource;
	private QoeMetrics themisQoE;
	private Location themisLocation;

	public boolean trusted = false;
	public boolean configured = false;
	public boolean hidden = false;
	
	/**
	 * Auth method of the current network record, refreshed by updateAccessTypesFromRecord; Other
	 * and Unknown mean the network has no auth method the app can use.
	 */
	private AuthMethod accessType = AuthMethod.Unknown;
    private AuthMethod altAccessType = AuthMethod.Unknown;
	
	/**
	 * Both identities are set only through the setters below and are written into the EAP
	 * configuration as identity and anonymous identity.
	 */
	private String eapInnerIdentity;
    private String eapOuterIdentity;

    public boolean saved = false;
	/**
	 * The record that currently describes how to connect; replaced by setNetworkRecord,
	 * initNetworkFields, getNextEnabledAuthRecord and the load methods. Several checks return a
	 * fallback when it is null.
	 */
	public WifiNetworkRecord networkRecord;
	
	private boolean directoryInformationLoaded = false;

	/**
	 * Directory records for this SSID, cloned from NetworkListStore when loaded;
	 * reorganizeAuthRecords reads its first entry's source, and the X8021 and CUSTOM cases rebuild
	 * auth records from it.
	 */
	private WifiNetworkList networkRecords;

    /**
     * Ordered list of auth attempts. Package-private and replaced wholesale by the load and
     * reorganize methods, so holders of the old list keep the old contents.
     */
    AuthRecordList authRecords = new AuthRecordList(null, false);
    /**
     * Cursor into authRecords; -1 means no record has been taken yet, so the next search starts at
     * index 0.
     */
    private int currentAuthIndex = -1;
    
    private int rank = 3;
    private CmPolicyConfig.CmPolicy cmPolicy = null;
    
    /**
     * Only the values 2 and 50 count as a known status in isThemisStatusKnown, which gates both
     * reorganizeAuthRecords and getThemisDerivedConfidence.
     */
    private int themisRankingStatus = -1;
    /**
     * Default value, also restored by resetThemisState.
     */
    private int themisMinSignalLevel = -128;
    /**
     * When this equals 1, reorganizeAuthRecords adds no Themis-based records and the network falls
     * back to a default record.
     */
    private int themisProfileRestrictedValue = 0;

    private boolean movingNetwork = false;
    /**
     * Encoding of wifiKey as passed to setPassword; it picks how WEP keys are quoted in
     * applySecurityToConfiguration.
     */
    private int passwordEncoding;
    
    private String wifiKey;

    /**
     * Once true, reorganizeAuthRecords keeps the existing records on a non-empty Themis response
     * and does not apply the policy auth service again.
     */
    private boolean policyAuthApplied = false;
    
    private String captchaUrl;
    private String redirectionUrl = null;
    private com.fendatro.smartconnect.credentials.Credentials smcCredential;
	
    private String tcMsg;
	
    /**
     * -1 until OnLoginSuccess sets it to 5; getThemisDerivedConfidence falls back to it when the
     * Themis status is not known.
     */
    private int loginConfidence = -1;
    
	/**
	 * Per-network predictions from the last usable Themis response. copy() shares this list object
	 * between copies, while loadPersonalDirectoryRecord swaps in a new list rather than clearing
	 * it.
	 */
	private ArrayList<ThemisNetworkResponse> themisNetworksResponse = new ArrayList<ThemisNetworkResponse>();
	/**
	 * A set keyed by BSSID holding the latest reading per access point.
	 */
	private HashSet<AccessPoint> accessPoints = new HashSet<AccessPoint>();
	/**
	 * An ordered list in which a BSSID can appear again, but not twice in a row when added by
	 * BSSID.
	 */
	private ArrayList<AccessPoint> hopOnAccessPoints = new ArrayList<AccessPoint>();
	
	private boolean roamingAlertShown = false;
	/**
	 * Set by reorganizeAuthRecords when a known Themis status yields no prediction at or above the
	 * ranking threshold, or an empty response for a directory-defined network; it forces the
	 * derived confidence to 0.
	 */
	private boolean themisFalsePositive = false;
	private boolean falsePositiveNetwork = false;
	
	private boolean blacklistedInPreAuth = false;
	
	private boolean sendFalsePositiveRecord = false;
	
    private boolean preferred = false;
    
    /**
     * Result of the last response's canUse(); every Themis-based decision in this class is skipped
     * while it is false.
     */
    private boolean themisResponseUsable = false;
    
   private boolean userProbeSuccess = false;
   private boolean userProbeEnabled = false;

   private boolean managedQoEFlag = false;
   
   /**
    * 0 until set; reorganizeAuthRecords stores 7 when it marks a directory network as a Themis
    * false positive.
    */
   private int noConnectReason = 0;
   
   public int getNoConnectReason() {
	 return noConnectReason;
   }
   
   public void setNoConnectReason(int reason) {
	 this.noConnectReason = reason;
   }


	/**
	 * Creates an empty network for copy() and clone() to fill; unlike the other constructor it
	 * leaves networkRecord null, so getAccessType reports Other until a record is set.
	 */
	public WifiNetwork() {
		super(NetworkType.WIFI);
		ssid = "";
		networkId = -1;
		hidden = false;
		connectionStatus = ConnectionStatus.DISCONNECTED;
	}
	
	/**
	 * SSIDs are unquoted only on SDK 17 and above, where the framework reports them in double
	 * quotes; older versions keep the value as given. security is used as is and must not be null,
	 * because createDefaultNetworkRecord calls equals on it.
	 */
	public WifiNetwork(String ssid, String bssid, String capabilities, int signal, double frequency, String security) {
		super(NetworkType.WIFI);
		if(DeviceInfo.getAndroidSdkVersion()>=17) {
			this.ssid = stripSsidQuotes(ssid);
		} else {
			this.ssid = StringUtil2.null2Empty(ssid);
		}
		this.bssid = StringUtil2.null2Empty(bssid);
		this.strippedBssid = stripBssid(this.bssid);
		this.capabilities = StringUtil2.null2Empty(capabilities);
		this.signalLevel = signal;
		this.frequency = frequency;
        this.security = security;

        // Built after ssid and security are set, since the default record takes its SSID and
        // encryption code from them.
        this.networkRecord = createDefaultNetworkRecord();

		connectionStatus = ConnectionStatus.DISCONNECTED;
	}
	
	
	/**
	 * Sets the value 5 that getThemisDerivedConfidence checks when deciding whether a network
	 * without a positive prediction still gets full confidence.
	 */
	public void OnLoginSuccess(){
		loginConfidence = 5;
	}
	/**
	 * Return the security information string for this network in OM format
	 * @param scanResult 
	 * @return a OM formated security string
	 */
	public static String getScanResultSecurity(ScanResult scanResult) {
		// Labels are checked from the end of the array, so the strongest match wins:
		// "[WPA-PSK-TKIP][WPA2-PSK-CCMP][ESS]" returns "WPA2" before "WPA" is tried, and
		// "[WPA2-EAP-CCMP]" returns "EAP" before "WPA2". Capabilities with none of the labels give
		// "Open".
		String resultCapabilities = scanResult.capabilities;
		//order corresponding the priority
		final String[] ATYTYPE = { "WEP", "WPA", "WPA2", "8021X", "EAP" };
		for (int i=ATYTYPE.length-1; i>=0; i--) {
			if (resultCapabilities.contains(ATYTYPE[i])) {
				return ATYTYPE[i];
			}
		}
		return "Open";
	}
	
	/**
	 * Gets the hot spot's security type.
	 * @return
	 */
	public String getSecurity() {
		return security;
	}

	public void setNetworkId(int newNetworkId) {
		this.networkId = newNetworkId;
	}
	
	public String getSSID() {
		return ssid;
	}
	
	public String getDisplayName() {
		return ssid;
	}

	public String getBSSID() {
		return bssid;
	}
	/**
	 * Sets the Wifi security string.
	 * @param wifiSecurity
	 */
	public void setSecurity(String wifiSecurity) {
		this.security = StringUtil2.null2Empty(wifiSecurity);
	}
	
	/**
	 * Returns the saved PSK field for the current network.
	 * @return
	 */
	public String getWifiKey() {
		return wifiKey;
	}
	
	/**
	 * False when the other network or its SSID is null, otherwise an exact, case-sensitive SSID
	 * match.
	 */
	public boolean isSsidSame(WifiNetwork scannedHotspot) {
		if(scannedHotspot == null || scannedHotspot.ssid == null) {
			ConnectionLog.error(TAG, "config/ssid is null");
			return false;
		}
		
		return scannedHotspot.ssid.equals(ssid);
	}
	
	/**
	 * A null or empty SSID is only logged; the comparison still runs and returns false, because
	 * ssid is never null after the constructors and setSsid.
	 */
	public boolean isSsidSame(String scanSSID) {
		
		if(StringUtil2.isNullOrEmpty(scanSSID)) {
			ConnectionLog.error(TAG, "ssid is null/empty");
		}
		return ssid.equals(scanSSID);
	}
	
	/**
	 * Stores the key with encoding 0, which lets applySecurityToConfiguration decide WEP quoting
	 * from the key's shape.
	 */
	public void setPassword(String newPassword) 
	{
		setPassword(newPassword, 0);
	}
	
	/**
	 * Sets the password (wifi key).   The parameter passwordEncoding refers to the encoding of the password.
	 * 0.  Undefined.
	 * 1.  String.  (Ex. mypass)
	 * 2.  Raw string.  (Ex. "mypass").  See isValidWepKey
	 * @param newPassword
	 * @param passwordEncoding
	 */
	public void setPassword(String newPassword, int passwordEncoding) {
		wifiKey = newPassword;
		this.passwordEncoding = passwordEncoding;
	}
    
    public void setEapInnerIdenity(String eapInnerID) { eapInnerIdentity = eapInnerID; } 	
    public void setEapOuterIdenity(String eapOuterID) { eapOuterIdentity = eapOuterID; }

	/**
	 * Returns whether this hotspot contains a password or pre-shared key.
	 * @return
	 */
	public boolean pskDefined() {
		return ((wifiKey != null) && (wifiKey.length() > 0));
	}
	
	public boolean ssidDefined() {
		return ((ssid != null) && (ssid.length() > 0));
	}
	
	public String getCapabilities() {
		return capabilities;
	}

	/**
	 * Sets the Wifi string reported by the hotspot.
	 * @param newCapabilities
	 */
	public void setCapabilities(String newCapabilities) {
		capabilities = newCapabilities;
	}

	
	/**
	 * Sets the captcha URL for this hotspot. 
	 */

	public void setCaptchaURL(String captivePortalUrl){
		this.captchaUrl = captivePortalUrl;
	}
		
	/**
	 * Gets the Captcha URL for this hotspot. 
	 */
	public String getCaptchaURL(){
		return captchaUrl;
	}
	
	public int getSignalLevel() { return signalLevel; };
	/**
	 * Readings below -100 dBm are raised to -99, for example -105 becomes -99; -100 itself is
	 * kept.
	 */
	public void setSignal(int sig) { this.signalLevel = (sig < -100) ? -99 : sig ; }

	public void setUISignalLevel(int sig) { uiSignalLevel = sig; }
    
    public double getFrequency() { return frequency; };
    public void setFrequency(double frequency) { this.frequency = frequency; }

    public void setTCMsg(String msg) { tcMsg = msg; }
    public String getTCMsg() { return tcMsg; }
    
    public void setRedirectionUrl(String redirectionUrl) { this.redirectionUrl = redirectionUrl; }
    public String getRedirectionUrl() { return redirectionUrl; }

    public CmPolicyConfig.CmPolicy getCmPolicy() { return cmPolicy; }
    public void setCmPolicy(CmPolicyConfig.CmPolicy cmPolicy) { this.cmPolicy = cmPolicy; }

    public int getRank() { return rank; }

    /**
     * The timestamp records when the rank last changed, even when the new rank equals the old one.
     */
    public void setRank(int rank) {
        this.rank = rank;
        rankTimestamp = System.currentTimeMillis();
    }

    public int getThemisMinSignalLevel() { return themisMinSignalLevel; }
    public void setThemisMinSignalLevel(int level) { themisMinSignalLevel = level; }
	
    /**
     * Gets the index of the next available (enabled) AuthRecord.
     * @return
     */
    private int findNextEnabledIndex() {

    	// Starts just after the cursor, so records already tried are never revisited until
    	// resetAuthRecordIteration moves the cursor back to -1. Null and disabled entries are
    	// passed over.
    	for(int nextIndex = currentAuthIndex + 1; nextIndex < authRecords.size(); nextIndex++) {
    		if(authRecords.get(nextIndex) != null && authRecords.get(nextIndex).isEnabled()) {
    			return nextIndex;
    		}
    	}
    	
    	return -1;
    }

    
    public boolean hasNextEnabledAuthRecord() {
    	ConnectionLog.info(TAG, new Object[] {"Size of mAuthRecordsList ::", Integer.toString(authRecords.size())});
    	// findNextEnabledIndex only returns -1 or an index below the list size, so this reduces to
    	// whether any enabled record remains after the cursor.
    	if(findNextEnabledIndex() != -1)
    	{
    		return findNextEnabledIndex() < authRecords.size();
    	}
    		return false;

    }

    
    /**
     * Moves the cursor for the current AuthRecord.  The record is updated
     * with the associated objects for the current auth record.
     * Returns the authRecord for this network.  
     * @return
     */
    public AuthRecord getNextEnabledAuthRecord() {
    	// When nothing remains, nextIndex is -1, which is below any size, so the cursor moves to
    	// -1 and the next search starts again at index 0; check hasNextEnabledAuthRecord first to
    	// avoid that. A non-null record becomes networkRecord and refreshes accessType and
    	// altAccessType.
    	int nextIndex = findNextEnabledIndex();

    	if(nextIndex < authRecords.size()) {
    		currentAuthIndex = nextIndex;
    	}
    	AuthRecord info = authRecords.get(currentAuthIndex);
    	if(info != null) {
    		networkRecord = info.getNwRecord();
    		updateAccessTypesFromRecord();
    	}
    	return info;
    }
    
    /**
     * Converts the Android Wifi security type to the OM packet
     * WLAN encryption type.
     * @param security
     * @return
     */
    public static String android2ipassWifiEncryption(String security) {
        // Maps a security label to an encryption code string; single labels give one value and
        // 8021X and EAP give OR-ed flags, "4"|"8" giving "12" and "64"|"128"|"1024"|"2048" giving
        // "3264". Any other label gives "1", and a null label throws because equals is called on
        // it.
        if(security.equals("Open")) {
            return "1";
        }
        else if(security.equals("WEP")) {
            return "2";
        }
        else if(security.equals("WPA")) {
            return "16";
        }
        else if(security.equals("WPA2")) {
            return "512";
        }
        else if(security.equals("8021X")) {
            return Integer.toString(Integer.valueOf("4").intValue() | Integer.valueOf("8").intValue());
        } else if(security.equals("EAP")) {
        	return Integer.toString(Integer.valueOf("64").intValue() | Integer.valueOf("128").intValue() | Integer.valueOf("1024").intValue() | Integer.valueOf("2048").intValue());
        }
        return "1";
    }

    /**
     * Converts the IPass encryption type to the Android Framework's
     * equivalent.  Unknown values map to Open.
     * @param encryption
     * @return
     */
    public static String ipass2AndroidWifiEncryption(String encryption) {
        // Each branch matches one single code; a null code throws because equals is called on it.
        if(encryption.equals("1")) {
            return "Open";
        }
        else if(encryption.equals("2")) {
            return "WEP";
        }
        else if(encryption.equals("16")) {
            return "WPA";
        }
        else if(encryption.equals("512")) {
            return "WPA2";
        }
        else if(encryption.equals("4") || encryption.equals("8")) {
            return "8021X";
        } else if(encryption.equals("64") || encryption.equals("128") || encryption.equals("1024") || encryption.equals("2048")) {
        	return "EAP";
        }
        return "Open";
    }

    /**
     * Instantiates a default network record with blank values
     * for the fields that are not known.
     */
    private WifiNetworkRecord createDefaultNetworkRecord() {
        // The encryption code comes from the current security label, so the constructor and
        // updateFromScanResult call this only after security is set. The source is UNKNOWN, which
        // makes isDirectoryNetwork and isThemisTruePositiveNetwork false for this record.
        return new WifiNetworkRecord(ssid, "", "", "", "", android2ipassWifiEncryption(security), "", WifiNetworkRecord.NetworkSource.UNKNOWN, 1000, "", "", "");
    }
    
	/**
	 * Sets the BSSID for the current entry unless the current BSSID is "any".
	 * @param bssid
	 */
	public void setBssid(String bssid) {
		// Once the BSSID is "any", later calls leave both bssid and strippedBssid unchanged,
		// including those made by updateFromScanResult.
		if(!this.bssid.equals("any")) {
			this.bssid = StringUtil2.null2Empty(bssid);
			this.strippedBssid = stripBssid(this.bssid);
		}
	}
	
	/**
	 * Sets the SSID for the current entry.
	 * @param ssid
	 */
	public void setSsid(String ssid) {
		this.ssid = StringUtil2.null2Empty(ssid);
	}

	/**
	 * Sets whether this network has been previously configured.
	 * @param configured
	 */
    public void setConfigured(boolean configured) {
    	if(this.configured != configured) {
    		this.configured = configured;
    	}
    }

    public boolean isHidden() {
    	return hidden;
    }
    
	public boolean supportsAuthentication() {
		
		 // Exclusive networks never count as supporting authentication, whatever their access
		 // type.
		 return  accessType != AuthMethod.Other && accessType != AuthMethod.Unknown && !isExclusive();


	}

	/**
	 * Determines if the network supports authentication or is a personal network.
	 */
	private boolean isSupportedAuthNetwork() {
		boolean supported = false;
		// Personal networks pass even without a usable auth method; networkRecord must be non-null
		// here, which getDirID checks first.
		if (!supportsAuthentication() && !networkRecord.isPersonal()) {
			ConnectionLog.info(TAG, new Object[] {"not a supported auth network"});
		} else {
			supported = true;
		}
		return supported;
	}

	public String getDirID() {
		// Empty string when there is no record or the network neither supports authentication nor
		// is personal.
		return networkRecord != null && isSupportedAuthNetwork() ? networkRecord.getDirectoryId() : "";
	}
	
	/**
	 * Determines if a manually configured Wifi hot spot requires authentication.
	 * @return
	 */
	public boolean requiresUsernamePassword() {
		boolean needAuth = false;
		// Other and Unknown need credentials only when their record uses a supported EAP protocol;
		// every other access type always needs them.
		switch(accessType) {

		case Other:

		case Unknown:
			needAuth = (networkRecord != null && networkRecord.isSupportedEapProtocol());
			break;
		default:
			needAuth = true;
			break;

		}

		return needAuth;
	}
	
	/**
	 * Returns true if the current hotspot AP supports a Pre-Shared Key.
	 * @return
	 */
	public boolean requiresPsk() {
		return (security != null && (security.contains("WPA") || security.contains("WPA2") || security.contains("WEP")));
	}

	/**
	 * Determines if the network can be connected to automatically.
	 * @return
	 */
	public boolean isAutoConnectable() {
		boolean autoConnectable = false;
		// These five methods are never auto-connectable on their own, Other and Unknown only when
		// the record came from the directory or Themis, and all other methods are.
		switch(accessType) {
		case GC:
		case CG:
         case FLT1:
         case FLT2:
         case PRP1:
			break;
		case Other:
		case Unknown:
			autoConnectable = (networkRecord != null &&
					(networkRecord.getSource() == WifiNetworkRecord.NetworkSource.DIRECTORY || networkRecord.getSource() == WifiNetworkRecord.NetworkSource.THEMIS));
			break;							
		default:
			autoConnectable = true;
			break;				
		}
		
		// A preferred network is always auto-connectable. Otherwise the method must allow it, a
		// PSK network must have a key stored, and the network must not be exclusive; for example a
		// WPA2 directory network with an empty key is rejected.
		if (preferred || (autoConnectable && (!requiresPsk() || (requiresPsk() && pskDefined())) &&  !isExclusive())) return true;
		
		return false;
	}
	
	public boolean isSecured() {
		// Capabilities containing "WPA" also cover "WPA2"; EAP-only capabilities without these
		// strings count as unsecured.
		return capabilities.contains("WPA") || capabilities.contains("WEP");
	}

	/**
	 * Determines if a hot spot supports EAP authentication.
	 */
	public boolean supportsEap() {
		return capabilities.contains("EAP");
	}
	
	/**
	 * Returns a copy of the current object.
	 * 
	 * @return
	 */
	public synchronized WifiNetwork clone() {
		// Built through the no-argument constructor so that copy() can overwrite every copied
		// field.
		WifiNetwork newNetwork = new WifiNetwork();
		newNetwork.copy(this);
		
		return newNetwork;
	}
	
	/**
	 * Copies the fields of another network into this one.
	 * @param rhs
	 */
	public synchronized void copy(WifiNetwork rhs) {
		// A null source leaves this object unchanged. The copy is shallow for networkRecords, the
		// Themis response list, networkRecord, authRecords and the hop-on list, so both networks
		// share those objects and changes through one show through the other.
		if(rhs == null)
			return;
		
		// primitives
		this.networkId = rhs.networkId;
		this.priority = rhs.priority;
		this.ssid = rhs.ssid;
		this.bssid = rhs.bssid;
		this.strippedBssid = rhs.strippedBssid;
		this.capabilities = rhs.capabilities;
		this.signalLevel = rhs.signalLevel;
		this.uiSignalLevel = rhs.uiSignalLevel;
		this.frequency = rhs.frequency;
		this.creationTime = rhs.creationTime;
		this.connectionStatus = rhs.connectionStatus;
        this.security = rhs.security;
		this.trusted = rhs.trusted;
		this.configured = rhs.configured;
		this.captchaUrl = rhs.captchaUrl;
		this.hidden = rhs.hidden;
		this.saved = rhs.saved;
		this.blacklistedInPreAuth = rhs.blacklistedInPreAuth;
		this.falsePositiveNetwork = rhs.falsePositiveNetwork;
		this.themisFalsePositive = rhs.themisFalsePositive;
		this.roamingAlertShown = rhs.roamingAlertShown;
		this.sendFalsePositiveRecord = rhs.sendFalsePositiveRecord;
		this.wifiKey = rhs.wifiKey;
		this.passwordEncoding = rhs.passwordEncoding;
		this.networkRecords = rhs.networkRecords;
		this.themisNetworksResponse = rhs.themisNetworksResponse;
		this.themisRankingStatus = rhs.themisRankingStatus;
		this.themisDataSource = rhs.themisDataSource;
		this.themisProfileRestrictedValue = rhs.themisProfileRestrictedValue;
		this.movingNetwork = rhs.movingNetwork;
		this.smcCredential = rhs.smcCredential;
		this.themisResponseUsable = rhs.themisResponseUsable;
		this.themisMinSignalLevel = rhs.themisMinSignalLevel;
		this.tcMsg  = rhs.tcMsg;
		this.userProbeSuccess = rhs.userProbeSuccess;
        this.userProbeEnabled = rhs.userProbeEnabled;
        
		this.directoryInformationLoaded = rhs.directoryInformationLoaded;
		this.tempBlacklisted = rhs.tempBlacklisted;
		this.rank = rhs.rank;
		this.rankTimestamp = rhs.rankTimestamp;
		this.cmPolicy = rhs.cmPolicy;
		this.policyAuthApplied = rhs.policyAuthApplied;
		this.themisQoE = rhs.themisQoE;
		this.managedQoEFlag = rhs.managedQoEFlag;
		
		this.networkRecord = rhs.networkRecord;
		
		this.accessType = rhs.accessType;
        this.altAccessType = rhs.altAccessType;
		this.currentAuthIndex = rhs.currentAuthIndex;
		
		this.authRecords = rhs.authRecords;
		
        // Unlike the fields above, the access point set is rebuilt with cloned entries, so adding
        // to or clearing one network's set does not affect the other.
        this.accessPoints.clear();
        for (AccessPoint ap : rhs.accessPoints) {
        	this.accessPoints.add(ap.clone());
        }

		this.loginConfidence = rhs.loginConfidence;
		this.hopOnAccessPoints = rhs.hopOnAccessPoints;
		// Only latitude and longitude are copied into a new Location; when the source has no
		// location, this object keeps whatever location it had.
		if (rhs.getThemisLocation()!= null){
			this.themisLocation = new Location("location");
			this.themisLocation.setLatitude(rhs.getThemisLocation().getLatitude());
			this.themisLocation.setLongitude(rhs.getThemisLocation().getLongitude());
		}
		this.redirectionUrl = rhs.redirectionUrl;
	}
	
	public AuthRecord getCurrentAuthRecord() {
		// An unset or out-of-range cursor falls back to the first record rather than failing.
		if(currentAuthIndex >= 0 && currentAuthIndex < authRecords.size()) {
			return authRecords.get(currentAuthIndex);
		}
		
		return authRecords.get(0);
	}
	
	/**
	 * Gets the network record of the first AuthRecord object.
	 * @return
	 */
	public WifiNetworkRecord getBestNwRecord() {
		
		// Returns null when the list is empty or its first entry is null.
		if(authRecords != null && authRecords.size() > 0) {
			
			AuthRecord info = authRecords.get(0);
			
			if(info != null) {
				return info.getNwRecord();
			}
		}
		
		return null;
	}
	
	public int compareTo(WifiNetwork rhs) {
		// Equal networks compare as 0; otherwise saved networks sort before unsaved ones, and ties
		// are ordered by SSID ignoring case, so "cafe" and "Cafe" compare as 0 when saved status
		// matches.
		if (equals(rhs)) {
			return 0;
		} else if (saved && !rhs.saved) {
			return -1;
		} else if (!saved && rhs.saved) {
			return 1;
		}
		return this.ssid.compareToIgnoreCase(rhs.ssid);
	}
	
	public int hashCode() {
		// Equality rests on this product of the SSID and BSSID hashes.
		int ssidHashCode = ssid.hashCode();
		int bssidHashCode = bssid.hashCode();
		return ssidHashCode * bssidHashCode;
	}
	
	public boolean equals(Object o)	{
		return hashCode() == ((WifiNetwork) o).hashCode();
	}

	public String getLogString() {
		return String.format("Network properties : %s - BSSID = %s, AccessType = %s, Instance = %s", getSSID(),
				getBSSID(), getAccessType(), Long.valueOf(getCreationTime()));
	}

	/**
	 * Determines if the hotspot is defined by the Themis Service.
	 * @return
	 */
	public boolean isThemisDefinedNetwork() {
		// True only when the last Themis response was usable, held at least one prediction, and
		// the network is not exclusive.
		return canUseThemisResponse() && !hasEmptyThemisNetworksResponse() && !isExclusive();
	}
	
	/**
	 * Determines if the hotspot is a moving network.
	 */
	public boolean isMovingNetwork() {
		return movingNetwork;
	}
	
	public boolean isPreferred() {
		return preferred;
	}

	public void setPreferred(boolean value) {
		preferred = value;
	}
	
	/**
	 * Determines if the hotspot is defined by the Directory Service
	 */
	public boolean isDirectoryNetwork() {
		return networkRecord != null && networkRecord.getSource() == WifiNetworkRecord.NetworkSource.DIRECTORY && !isExclusive();
	}
	
	/**
	 * Returns whether the auth records are marked exclusive.
	 */
	public boolean isExclusive() {
		// Exclusivity is stored on the auth record list, so replacing authRecords resets it unless
		// the new list is built with the old flag, as reorganizeAuthRecords does.
		return authRecords.isExclusive();
	}

	public void setExclusive(boolean value) {
		authRecords.setExclusive(value);
	}
	
	/**
	 * ipassIdentified network is a true positive network
	 * @return
	 */
	public boolean isIpassIdentifiedNetwork() {
		// A successful user probe wins; otherwise a list holding only a user probe record is not
		// identified, and other networks count when their current record came from the directory
		// or from Themis.
		if(userProbeSuccess)
			return true;
		else if(authRecords.hasOnlyUserProbeAuthRecord())
			return false;
		else
			return isDirectoryNetwork() || isThemisTruePositiveNetwork();
	}
	
	/**
	 * Returns whether user probing is enabled.
	 * @return
	 */
	public boolean isUserProbeEnabled() {
		return userProbeEnabled;
	}

	public void setUserProbeEnabled(boolean userProbeEnabled) {
		this.userProbeEnabled = userProbeEnabled;
	}

	/**
	 * set user probe success
	 * if set to true, consider to true positive
	 */
	public void setUserProbSuccess(boolean userProbeSuccess) {
		this.userProbeSuccess =userProbeSuccess;
	}
	
	public boolean isMarkedForFHIS2UserProbe() {
		// True while a user probe for FHIS2 is still pending: no probe has succeeded yet and it is
		// the only kind of record.
		return !userProbeSuccess && authRecords.hasOnlyUserProbeAuthRecord() && accessType == AuthMethod.FHIS2;
	}
	/**
	 * Determines if the hot spot is defined by the directory or by Themis.
	 */
	public boolean removeConfig() {
		return isDirectoryNetwork() || isThemisTruePositiveNetwork();
	}

	/**
	 * Determines if the hotspot is defined by the Themis auth heuristic service.
	 */
	public boolean isThemisTruePositiveNetwork() {
		return networkRecord != null && networkRecord.getSource() == WifiNetworkRecord.NetworkSource.THEMIS && !isExclusive();
	}


	public boolean isBlackListedInPreAuth() {
		return blacklistedInPreAuth;
	}

	public void setBlackListedInPreAuth(boolean blacklistedInPreAuth) {
		this.blacklistedInPreAuth = blacklistedInPreAuth;
	}

	public boolean isFalsePostiveNetwork() {
		return falsePositiveNetwork;
	}

	public void setFalsePostiveNetwork(boolean value) {
		falsePositiveNetwork = value;
	}


	/**
	 * Creates the FHIS2 auth config for a Themis response.
	 * @param response
	 * @param accessType
	 * @return null unless the access type is FHIS2
	 */
	private WifiNetworkRecord.Fhis2AuthConfig buildFhis2AuthConfig(ThemisNetworkResponse response, AuthMethod accessType) {
		WifiNetworkRecord.Fhis2AuthConfig fhis2Config = null;
		// Any other access type yields null, which callers pass on to setFHIS2AuthConfig as is.
		if(accessType == AuthMethod.FHIS2) {
			fhis2Config = new WifiNetworkRecord.Fhis2AuthConfig();
			// A blob id of -1 means none was sent, so at most two ids are added.
			if(response.firstBlobId != -1) {
				fhis2Config.addBlobId(response.firstBlobId);
			}
			if(response.secondBlobId != -1) {
				fhis2Config.addBlobId(response.secondBlobId);
			}
			// With response code 1 the config turns wildcard use off; for other codes the default
			// is kept.
			if (response.responseCode == 1) {
				fhis2Config.setUseWildcard(false);
			}
		}
		return fhis2Config;
	}
	
	/**
	 * Creates authentication records for a given access type based on the auth method's definition.
	 * @param records
	 * @param response
	 * @param accessType
	 */
	void addAuthRecordsByType(Context context, List<AuthRecord> records, ThemisNetworkResponse response, AuthMethod accessType, boolean userProbe) {
		// Each Themis-handled method adds one record sourced from THEMIS and built with this
		// network's SSID and encryption code; when the response already carries a key for a
		// secured network no record is added. FHIS also needs a stored definition for the SSID,
		// and X8021 and CUSTOM rebuild records from the directory list instead of the response.
		switch(accessType) {
		case GC:
		case CG:
		case FLT2:
		case GIS:
            if (lacksKeyForSecurity(response.network)) {
                WifiNetworkRecord newNetwork = new WifiNetworkRecord(ssid, "IPASS/", "", NetworkUtil.getAuthMethodStr(accessType), "", android2ipassWifiEncryption(security),
                                                                     "",WifiNetworkRecord.NetworkSource.THEMIS, 1, "-108", "0", NetworkUtil.getAuthMethodStr(accessType));
                newNetwork.setPasswordMode(UserPreferences.getInstance(context));

                records.add(new AuthRecord(newNetwork, ConfigManager.getInstance(context).getAuthFormat(""), "IPASS/", "", true, response.responseCode == 1, userProbe));
            } else {
                ConnectionLog.info("OM.WiFiNetwork", new Object[] {"True Positive Network: Not creating Auth record for network with key provided by themis"});
            }
            break;
		case FLT1:
            if (lacksKeyForSecurity(response.network)) {
                WifiNetworkRecord newNetwork = new WifiNetworkRecord(ssid, "IPASS/", "", NetworkUtil.getAuthMethodStr(accessType), "", android2ipassWifiEncryption(security), 
                                                                    "",WifiNetworkRecord.NetworkSource.THEMIS, 1, "-112", "0", NetworkUtil.getAuthMethodStr(accessType));
                newNetwork.setPasswordMode(UserPreferences.getInstance(context));
                records.add(new AuthRecord(newNetwork, ConfigManager.getInstance(context).getAuthFormat(""), "IPASS/", "", true, response.responseCode == 1, userProbe));
            }
            else {
                ConnectionLog.info("OM.WiFiNetwork", new Object[] {"True Positive Network: Not creating Auth record for network with key provided by themis"});
            }
			break;
		case DS:
            if (lacksKeyForSecurity(response.network)) {
                WifiNetworkRecord newNetwork = new WifiNetworkRecord(ssid, "", "", NetworkUtil.getAuthMethodStr(accessType), "", android2ipassWifiEncryption(security), 
                                                                     "",WifiNetworkRecord.NetworkSource.THEMIS, 1, "-109", "0", NetworkUtil.getAuthMethodStr(accessType));
                newNetwork.setPasswordMode(UserPreferences.getInstance(context));
                records.add(new AuthRecord(newNetwork, ConfigManager.getInstance(context).getAuthFormat(""), "", "", true, response.responseCode == 1, userProbe));
            }
            else {
                ConnectionLog.info("OM.WiFiNetwork", new Object[] {"True Positive Network: Not creating Auth record for network with key provided by themis"});
            }
			break;
		case FHIS:
            if (lacksKeyForSecurity(response.network)) {
                // create FHIS auth method only if definition is present in the database
                if(FhisDbHelper.getInstance(context).getFhisData(ssid) != null) {
                    WifiNetworkRecord newNetwork = new WifiNetworkRecord(ssid, "", "", NetworkUtil.getAuthMethodStr(accessType), "", android2ipassWifiEncryption(security), 
                                                                         "",WifiNetworkRecord.NetworkSource.THEMIS, 1, "-111", "0", NetworkUtil.getAuthMethodStr(accessType));
                    newNetwork.setPasswordMode(UserPreferences.getInstance(context));
                    records.add(new AuthRecord(newNetwork, ConfigManager.getInstance(context).getAuthFormat(""), "", "", true, response.responseCode == 1, userProbe));
                }
                else {
                    ConnectionLog.info("OM.WiFiNetwork", new Object[] {"Not creating FHIS auth method as definition is not present in the DB"});
                }
            }
            else {
                ConnectionLog.info("OM.WiFiNetwork", new Object[] {"True Positive Network: Not creating Auth record for network with key provided by themis"});
            }
            break;
		case FHIS2:
            if (lacksKeyForSecurity(response.network)) {
                WifiNetworkRecord newNetwork = new WifiNetworkRecord(ssid, "", "", NetworkUtil.getAuthMethodStr(accessType), 
                        "", android2ipassWifiEncryption(security), "",WifiNetworkRecord.NetworkSource.THEMIS, 1, "-111", "0", NetworkUtil.getAuthMethodStr(accessType));
                // FHIS2 is the one case that also attaches the blob ids and wildcard setting from
                // the response.
                newNetwork.setFHIS2AuthConfig(buildFhis2AuthConfig(response, accessType));
                newNetwork.setPasswordMode(UserPreferences.getInstance(context));

                records.add(new AuthRecord(newNetwork, ConfigManager.getInstance(context).getAuthFormat(""), "", "", true, response.responseCode == 1, userProbe));
            }
            else {
                ConnectionLog.info("OM.WiFiNetwork", new Object[] {"True Positive Network: Not creating Auth record for network with key provided by themis"});
            }
			break;
		case X8021:
		case CUSTOM:
			AuthRecordBuilder builder = AuthRecordBuilder.getInstance();
			AuthRecordList customRecords = builder.buildAuthRecords(context, networkRecords);	// grab the dir info
			if(customRecords.size() > 0) {
				records.addAll(customRecords.getAllRecords());
			}
			break;
		default:
			break;
		}
	}
	
    /**
     * True for an unsecured network, or for a secured one whose Themis response carries no network
     * key. For example WPA2 with an empty response string gives true, WPA2 with a key gives false,
     * and Open always gives true.
     */
    private boolean lacksKeyForSecurity(String response) {
        
        return (StringUtil2.isNullOrEmpty(response) && hasSecurity()) || !hasSecurity();
    }
    
    public boolean canUseThemisResponse() {
    	return themisResponseUsable;
    }

	/**
	 * Reorganizes AuthRecords based on the available Themis response.
	 * If there are no Themis Auth types available, the default AuthRecord is used.
	 * @param context
	 * @return True if a usable Themis response with a known status was applied.
	 */
	synchronized private boolean reorganizeAuthRecords(Context context) {

        boolean reorganizedAuth = true;
        
		// Runs only for a usable response with a known status; otherwise nothing changes and false
		// is returned, so loadDirectoryRecord falls back to its non-Themis path.
		if (themisNetworksResponse != null && isThemisStatusKnown() && canUseThemisResponse()) {

			ConnectionLog.debug(TAG, "Reorganizing auth records based on Themis response");
			List<AuthRecord> newRecords = new ArrayList<AuthRecord>();
            // The network counts as directory-defined only when the first directory record has the
            // DIRECTORY source.
            boolean directoryDefined = networkRecords != null && networkRecords.size() > 0 && networkRecords.get(0).getSource() == WifiNetworkRecord.NetworkSource.DIRECTORY;
            boolean defaultCreated = false;

            // With a restricted profile no Themis-based records are added, so the default record
            // created below becomes the only auth record.
            if (themisProfileRestrictedValue != 1) {
                // An empty prediction list marks only directory-defined networks as false
                // positives. Their old records are dropped, a default record takes their place,
                // reason 7 is stored and an event is broadcast. For other networks the list stays
                // empty and the default is added below.
                if (themisNetworksResponse.size() == 0) {
					if (directoryDefined) {
						ConnectionLog.info(TAG, new Object[] { String.format("Marking %s as false positive based on Themis response", ssid) });
						themisFalsePositive = true;
						authRecords.dropAllRecords();

                        WifiNetworkRecord defaultNetwork = createDefaultNetworkRecord();
                        newRecords.add(new AuthRecord(defaultNetwork));

						setNoConnectReason(7);
						EventCenter.getInstance().broadcast(new OMThemisFalsePositiveResponseEvent(this));						
					} else {
						themisFalsePositive = false;
					}
                } else if (policyAuthApplied == true) {
                    // Once a policy auth method has been applied, the current records are kept
                    // instead of being rebuilt from the predictions.
                    newRecords = authRecords.getAllRecords();
                } else {
                
	                boolean foundTruePositiveResponses = false;
	                // sort network response in descending order of predicted success value
	                ThemisNetworkResponse[] networkResponseArray = themisNetworksResponse.toArray(new ThemisNetworkResponse[themisNetworksResponse.size()]);
	                // Higher predicted success comes first; Arrays.sort on objects is stable, so
	                // equal predictions keep their response order.
	                Arrays.sort(networkResponseArray, new Comparator<ThemisNetworkResponse>() {
	                                        public int compare (ThemisNetworkResponse first, ThemisNetworkResponse second) {
	                                                return first.predictedSuccess == second.predictedSuccess ? 0 : first.predictedSuccess > second.predictedSuccess ? -1 : 1;
	                                        }
	                                    });
	                
	                // Predictions at or above the user's threshold add normal records; weaker ones
	                // add user probe records only when their response code is 1, and the rest are
	                // dropped. For example, with threshold 50, predictions 80 and 40 (code 1) give
	                // a normal record, then a probe record, and themisFalsePositive stays false.
	                for(ThemisNetworkResponse networkResponse : networkResponseArray) {
	                    if (networkResponse.predictedSuccess >= UserPreferences.getInstance(context).getMinimumRankingThreshold()) {
	                        foundTruePositiveResponses |= true;
	                        addAuthRecordsForAccessType(context, newRecords, networkResponse, false);
	                    } else if (networkResponse.responseCode == 1) {//Creating user probe to false positive network
	                        ConnectionLog.info(TAG, new Object[] { "found network:", ssid, " for userProbe", networkResponse.predictedSuccess });
	                        addAuthRecordsForAccessType(context, newRecords, networkResponse, true);
	                    }
	                }
	                themisFalsePositive = !foundTruePositiveResponses;
                }
            }

            // Read from the old list before it is replaced, so the exclusive flag survives the
            // rebuild.
            boolean isExclusive = authRecords.isExclusive();
            // The network always keeps at least one auth record; a default record from scan data
            // fills an empty list.
            if(newRecords.size() == 0) {
                WifiNetworkRecord defaultNetwork = createDefaultNetworkRecord();
                newRecords.add(new AuthRecord(defaultNetwork));
                defaultCreated = true;
            }

            authRecords = new AuthRecordList(context, newRecords, true, isExclusive);

            // Skipped when only the default record was added here. In the directory false-positive
            // case the default record is added above without setting defaultCreated, so the policy
            // is still applied there.
            if(! policyAuthApplied && ! defaultCreated)
                applyPolicyFromAuthServices();
            
			// Refreshes networkRecord, key, access types and hidden flag from the new first
			// record.
			initNetworkFields();

			ConnectionLog.verbose(TAG + "-OM.Themis", authRecords.getLogString());
            reorganizedAuth = true;
        } else {
            reorganizedAuth = false;
        }
        
        return reorganizedAuth;
	}

    public void setPolicyAuthApplied(boolean value) {
        policyAuthApplied = value;
    }

    private synchronized void applyPolicyFromAuthServices() {
        List<AuthServiceConfig> authServiceConfig;
        
        // Only the first configured auth service for this SSID is used; with none configured the
        // records are left unchanged.
        authServiceConfig = CMPolicyManager.getInstance().getAuthServices(ssid);
        if (authServiceConfig.size() != 0) {
            authRecords.discardRecords(AuthMethod.getPremiumAuthMethods());
            applyPolicyAuthMethod(authServiceConfig.get(0).authMethod);
        }
    }

    public void applyPolicyAuthMethod(String policyAuthMethod) {
        // Every record using a premium method is switched to the policy method, on both the
        // AuthRecord and its network record, with the access procedure derived from the parsed
        // method.
        AuthMethod platinumAuth = NetworkUtil.getAccessType(policyAuthMethod);
        
        for (AuthRecord authRecord : authRecords.getAllRecords()) {
            if (AuthMethod.getPremiumAuthMethods().contains(authRecord.getAuthMethod())) {
                authRecord.setAuthMethod(platinumAuth);
                authRecord.getNwRecord().setAuthMethod(policyAuthMethod);
                authRecord.getNwRecord().setAccessProcedure(NetworkUtil.getAuthMethodStr(platinumAuth));
            }       
        }
        
    }
    
    public void disableThemisProbeAuthRecords() {
    	authRecords.skipThemisProbeRecords(ssid);
    }


	/**
	 * Convenience method for iterating through an arraylist of ThemisNetworkResponse objects
	 * for a particular auth method.
	 */
	private void addAuthRecordsForAccessType(Context context, List<AuthRecord> newRecords, 
			ThemisNetworkResponse networkResponse, boolean userProbe) {

        // The auth method name is read from the response's timeStamp field, upper-cased before
        // parsing.
        AuthMethod accessType = NetworkUtil.getAccessType(networkResponse.timeStamp.toUpperCase());
        
        List<AuthRecord> records = authRecords.getAuthRecordsForAuthMethod(accessType);
		
		// if access type matches pre-defined info, make some adjustments that may be useful.
		if(records.size() > 0) {
                    
            Iterator<AuthRecord> recordIter = records.iterator();

            while(recordIter.hasNext()) {
                AuthRecord record = recordIter.next();

                record.setThemisProbe(networkResponse.responseCode == 1);
                record.setThemisUserProbe(userProbe);

                if(accessType == AuthMethod.FHIS2) {
                    record.getNwRecord().setFHIS2AuthConfig(buildFhis2AuthConfig(networkResponse, accessType));
                }
            }

            newRecords.addAll(records);
		} else {
			addAuthRecordsByType(context, newRecords, networkResponse, accessType, userProbe);
		}
	}
	
	/**
	 * Returns a display string for the WifiNetwork object.
	 */
	public String toString() {
		StringBuilder result = new StringBuilder();		
		result.append(ssid)
			  .append("(")
			  .append(bssid)
			  .append("):")
			  .append(" lvl=")
			  .append(signalLevel)
              .append(" freq=")
              .append(frequency)
			  .append(" cap=")
			  .append(capabilities);

		// Confidence and access type are shown only for networks that support authentication.
		if(supportsAuthentication()) {
			result.append(" ocn=")
				.append(getThemisDerivedConfidence());
			result.append(" acc=").append(accessType);
		}
		
		return result.toString();
	}

	
	/**
	 * Updates the fields of this network from a scan result and resets the network record to the default one.
	 */
    public void updateFromScanResult(ScanResult netInfo) {
		// Each field goes through its setter so the same rules apply: setBssid ignores an "any"
		// BSSID and setSignal clamps weak readings.
		setSsid(netInfo.SSID);

    	// Only the unset id -1 becomes -2; any id already assigned is kept.
    	if(networkId == -1) {
    		setNetworkId(-2);
    	}
    	setBssid(netInfo.BSSID);
    	setSignal(netInfo.level);
        setFrequency(netInfo.frequency);
    	// Security is set before the default record is rebuilt below, since that record's
    	// encryption code is derived from it.
    	setSecurity(WifiNetwork.getScanResultSecurity(netInfo));
    	setCapabilities(netInfo.capabilities);
    	
    	// Any directory or Themis record is replaced, so the load methods must run again to
    	// restore them.
    	this.networkRecord = createDefaultNetworkRecord();
    }
	
    public void updateWifiConfiguration(Context context, WifiConfiguration config, Credentials credentials) {
    	
        config.priority = priority;
        config.hiddenSSID = hidden;
        // The SSID is wrapped in double quotes unless already quoted; an empty SSID becomes "".
        config.SSID = convertToQuotedString(ssid);
        config.networkId = networkId;
        
        // Identity fields are written first, then the security settings, which may also set the
        // enterprise config.
        applySecurityToConfiguration(context, config, credentials);
    }
    
    /**
	 * Applies the security settings of this network to the WifiConfiguration without credentials.
	 * 
	 * @param config
	 */
    public void updateWifiKey(Context context, WifiConfiguration config) {
		// Passes no credentials, so for EAP networks the enterprise settings are left as they
		// were.
		applySecurityToConfiguration(context, config, null);
    }
    
    private void applySecurityToConfiguration(Context context, WifiConfiguration config, Credentials credentials) {

    	// All bit sets are cleared first so settings from a previous security type do not remain.
    	config.allowedAuthAlgorithms.clear();
    	config.allowedGroupCiphers.clear();
    	config.allowedKeyManagement.clear();
    	config.allowedPairwiseCiphers.clear();
    	config.allowedProtocols.clear();
    	

    	// Assume an open network when no security is set.
    	if (TextUtils.isEmpty(security)) {
    		// Writes "Open" back into the field, so later checks on this network also see Open.
    		security = "Open";
    		ConnectionLog.warn(TAG, "Empty security, assuming open");
    	}
    	
		if (security.equals("WEP")) {
			
			if(!TextUtils.isEmpty(wifiKey)) {
                // With encoding 0 a key of 10, 26 or 58 hex digits is used raw and anything else
                // is quoted; for example "0123456789" stays raw and "mypass" becomes "\"mypass\"".
                // Encoding 1 always quotes and any other encoding uses the key raw.
                if(passwordEncoding == 0) {
                    if(isValidWepKey(wifiKey)) {
                        config.wepKeys[0] = wifiKey;
                    }
                    else {
                        config.wepKeys[0] = convertToQuotedString(wifiKey);
                    }
                }
                else {
                    if(passwordEncoding == 1) {
                    	config.wepKeys[0] = convertToQuotedString(wifiKey);
                    }
                    else {
                        config.wepKeys[0] = wifiKey;
                    }
                }
			}
			
			// Key slot 0 is the one filled above and is used for transmit; both open and
			// shared-key authentication are allowed.
			config.wepTxKeyIndex = 0;
			config.allowedAuthAlgorithms.set(AuthAlgorithm.OPEN);
			config.allowedAuthAlgorithms.set(AuthAlgorithm.SHARED);
			config.allowedKeyManagement.set(KeyMgmt.NONE);
			config.allowedGroupCiphers.set(GroupCipher.WEP40);
			config.allowedGroupCiphers.set(GroupCipher.WEP104);
			
		} else if(security.equals("WPA") || security.equals("WPA2")) {

			config.allowedGroupCiphers.set(GroupCipher.TKIP);
			config.allowedGroupCiphers.set(GroupCipher.CCMP);
			config.allowedKeyManagement.set(KeyMgmt.WPA_PSK);
			config.allowedPairwiseCiphers.set(PairwiseCipher.CCMP);
			config.allowedPairwiseCiphers.set(PairwiseCipher.TKIP);
			// WPA2 selects the RSN protocol and WPA selects WPA; the cipher and key management
			// settings are the same for both.
			config.allowedProtocols.set(security.equals("WPA2") ? Protocol.RSN : Protocol.WPA);
			
			if(!TextUtils.isEmpty(wifiKey)) {
				
				// A 64-digit hex key is passed raw, as a hex PSK; any other key is quoted as a
				// passphrase.
				if(wifiKey.length() == 64 && isHexString(wifiKey)) {
					config.preSharedKey = wifiKey;
				} else {
					config.preSharedKey = convertToQuotedString(wifiKey);
				}
			}
		}
		else if(security.equals("EAP")) {
						
			config.allowedGroupCiphers.set(GroupCipher.TKIP);
			config.allowedGroupCiphers.set(GroupCipher.CCMP);
			config.allowedKeyManagement.set(KeyMgmt.WPA_EAP);
			config.allowedPairwiseCiphers.set(PairwiseCipher.TKIP);
			config.allowedPairwiseCiphers.set(PairwiseCipher.CCMP);
			config.allowedProtocols.set(Protocol.RSN);
			config.allowedProtocols.set(Protocol.WPA);
			
			// SDK 18 and above uses WifiEnterpriseConfig; older versions write the legacy
			// enterprise fields through EapConfigHelper.
			if (android.os.Build.VERSION.SDK_INT >= 18 /*JELLY_BEAN_MR2*/) {
				configureEnterpriseEap(context, config, credentials);
			} else {
				configureLegacyEap(context, config, credentials);
			}
		}
		else if(security.equals("8021X")) {
			
			config.allowedGroupCiphers.set(GroupCipher.TKIP);
			config.allowedGroupCiphers.set(GroupCipher.CCMP);
			config.allowedKeyManagement.set(KeyMgmt.IEEE8021X);
			config.allowedPairwiseCiphers.set(PairwiseCipher.CCMP);
			config.allowedPairwiseCiphers.set(PairwiseCipher.TKIP);
			config.allowedPairwiseCiphers.set(PairwiseCipher.NONE);
			config.allowedProtocols.set(Protocol.RSN);
			config.allowedProtocols.set(Protocol.WPA);
		}
		else if(security.equals("Open")) {			
			// A security label other than those handled leaves every bit set cleared.
			config.allowedKeyManagement.set(KeyMgmt.NONE);
		}
    }

    /**
     * Returns the EAP method part of an EAP protocol string ("METHOD-PHASE2").
     */
    private String extractPrefix(String protocol) {
        // For example "PEAP-MSCHAPV2" gives "PEAP", and "TLS" gives "TLS".
        return protocol.split("-")[0];
    }

    /**
     * Returns the phase 2 part of an EAP protocol string, or null if there is none.
     */
    private String extractSuffix(String protocol) {
        // "PEAP-MSCHAPV2" gives "MSCHAPV2"; "TLS" and any string with more than one dash, such as
        // "A-B-C", give null.
        String[] parts = protocol.split("-");
        return parts.length == 2 ? parts[1] : null;
    }
	
    /**
     * Configures WPA Enterprise security through WifiEnterpriseConfig.
     * @param conf
     * @param credentials
     */
    @TargetApi(18)
    private void configureEnterpriseEap(Context context, WifiConfiguration conf, Credentials credentials) {
    	
    	if(networkRecord == null) {
    		ConnectionLog.error(TAG, "no record exists");
    		return;
    	}
    	
    	WifiEnterpriseConfig config = null;
    	WifiNetworkRecord.EapConfig eapConfig = networkRecord.getEapConfig();
    	
    	// Without an EAP config or credentials the configuration's enterprise settings are left
    	// untouched.
    	if(eapConfig != null && credentials != null) {

    		config = new WifiEnterpriseConfig();
    		
    		// Identity and anonymous identity come from setEapInnerIdenity and setEapOuterIdenity,
    		// not from the credentials; only the password is taken from them.
    		config.setIdentity(eapInnerIdentity);
    		config.setAnonymousIdentity(eapOuterIdentity);
    		config.setPassword(credentials.getPassword());
    		
    		String eapProtocol = eapConfig.getProtocol();
    		String eapMethod = extractPrefix(eapProtocol);
    		String auth = extractSuffix(eapProtocol);

            // An unrecognised method leaves the EAP method at the WifiEnterpriseConfig default.
            if ("PEAP".equalsIgnoreCase(eapMethod)) {
                config.setEapMethod(WifiEnterpriseConfig.Eap.PEAP);
            } else if ("TTLS".equalsIgnoreCase(eapMethod)) {
                config.setEapMethod(WifiEnterpriseConfig.Eap.TTLS);
            } else if("TLS".equalsIgnoreCase(eapMethod)) {
                config.setEapMethod(WifiEnterpriseConfig.Eap.TLS);
            }

            // The phase 2 checks are separate and exact-match ignoring case, so at most one
            // applies, and a null suffix matches none.
            if("MSCHAPV2".equalsIgnoreCase(auth)) {
                config.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAPV2);
            }
            if("MSCHAP".equalsIgnoreCase(auth)) {
                config.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAP);
            }
            if("PAP".equalsIgnoreCase(auth)) {
                config.setPhase2Method(WifiEnterpriseConfig.Phase2.PAP);
            }
    		
            if(eapConfig.getIsValidateServerCertificate()) {
                String[] serverList = eapConfig.getServerNameList();
                
                // Subject matching is set only when validation is on and at least one server name
                // is present.
                if(serverList != null && serverList.length > 0) {
                    //Only single server name is supported.
                    config.setSubjectMatch(serverList[0]);
                }
            }
            
            // Failures while loading the CA certificate are logged and swallowed, so the
            // enterprise config is still assigned below, without a CA certificate.
            try {
	            String certUname = eapConfig.getCaFileName();
	            
				if(!StringUtil2.isNullOrEmpty(certUname)) {
					CertKey certKey = new CertKey(certUname);
					CertificateManager certMgr = new CertificateManager(context);
					Certificate2 cert = certMgr.getValidCert(certKey);
					
					if(cert != null) {
						X509Certificate x509Cert = cert.getX509Certificate();
						
						if(x509Cert != null) {
							config.setCaCertificate(x509Cert);
						}
					}
				}
            } catch(Exception e) {
            	if(e != null) {
            		ConnectionLog.error(TAG, "Exception:", e.getMessage());
            	}
            }

    		// Assigned only on the path where both the EAP config and credentials exist.
    		conf.enterpriseConfig = config;
    	}
    }    
    
    /**
     * Configures WPA Enterprise security through the enterprise fields of the configuration.
     */
    private void configureLegacyEap(Context context, WifiConfiguration conf, Credentials credentials) {
    	
    	if(networkRecord == null) {
    		ConnectionLog.error(TAG, "no record exists");
    		return;
    	}
    	
    	// The same fields as the enterprise path are written as named string fields, with the
    	// phase 2 method prefixed by "auth=".
    	EapConfigHelper eapConfigHelper = EapConfigHelper.getInstance();
    	WifiNetworkRecord.EapConfig eapConfig = networkRecord.getEapConfig();
    	
    	if(eapConfig != null && credentials != null) {
    		
    		// These credential and prefix values are read but not passed to any of the fields
    		// below.
    		String user = credentials.getUsername();
    		String userDomain = credentials.getDomain();
    		String userPrefix = credentials.getCustomerPrefix();
    		String dirPrefix = networkRecord.getPrefix();

    		eapConfigHelper.setEnterpriseField("eap", extractPrefix(eapConfig.getProtocol()), conf);
    		if (extractSuffix(eapConfig.getProtocol()) != null) {
    			eapConfigHelper.setEnterpriseField("phase2", "auth="+extractSuffix(eapConfig.getProtocol()), conf);
    		}

    		eapConfigHelper.setEnterpriseField("anonymous_identity", eapOuterIdentity, conf);
    		eapConfigHelper.setEnterpriseField("identity", eapInnerIdentity, conf);
    		
    		String CaFileName = eapConfig.getCaFileName();
    		
    		if(!StringUtil2.isNullOrEmpty(CaFileName)) {
    			CertKey certKey = new CertKey(CaFileName);
    			CertificateManager mng = new CertificateManager(context);
    			// The CA certificate is passed by the name or path returned from the certificate
    			// manager, not as a certificate object.
    			String certPath = mng.getValidCertUname(certKey);
    			
    			eapConfigHelper.setEnterpriseField("ca_cert", certPath, conf);
    		}
    		
    		eapConfigHelper.setEnterpriseField("password", credentials.getPassword(), conf);
    	}
    }
    
    /**
     * Strips the surrounding quotes from an SSID.
     * @param ssid
     * @return
     */
    public static String stripSsidQuotes(String ssid) {
    	
    	// Null and empty input both give "".
    	if(StringUtil2.isNullOrEmpty(ssid)) {
    		return "";
    	}
    	else if(ssid.length() > 2) {
    		// Quotes are removed only when the SSID is longer than two characters and quoted at
    		// both ends; for example "\"Cafe\"" gives "Cafe", while a bare pair of quotes stays as
    		// it is.
    		if(ssid.charAt(0) == '\"' && ssid.charAt(ssid.length() - 1) == '\"') {
    			return ssid.substring(1, ssid.length() - 1);
    		}
    	}
    	
    	return ssid;
    }
    
    /**
     * Removes the colons from a BSSID.
     */
    public String stripBssid(String bssid) {
        // For example "aa:bb:cc:dd:ee:ff" gives "aabbccddeeff"; only colons are removed and case
        // is kept.
        if(bssid == null)
        {
            return "";
        }
        
        String strippedBssid = "";
        for(int i = 0; i < bssid.length(); i++)
        {
            char bssidChar = bssid.charAt(i);
            
            if(bssidChar != ':')
            {
                strippedBssid += bssid.charAt(i);
            }
        }
        
    	return strippedBssid;
    }
    
    private static boolean isHexString(String s) {
    	
    	// Accepts upper and lower case digits; an empty string passes, as the loop never runs, so
    	// callers check length first.
    	for(int i = s.length() - 1; i >= 0; i--) {
    		char c = s.charAt(i);
    		
    		if((c < '0' || c > '9') && (c < 'A' || c > 'F') && (c < 'a' || c > 'f')) {
    			return false;
    		}
    	}
    	
    	return true;
    }
    
    public void setSMCCredential(com.fendatro.smartconnect.credentials.Credentials smcCredential) {
    	this.smcCredential = smcCredential;
    }
    public com.fendatro.smartconnect.credentials.Credentials getSMCCredential() {
    	return smcCredential;
    }

	/**
	 * The usable flag is stored even when it is false, and in that case the previous predictions
	 * are left in place but ignored. The restriction value is stored before reorganizeAuthRecords
	 * runs because that method reads it; the source, mobility, QoE and location are updated
	 * afterwards.
	 */
	public synchronized void setThemisNetworksResponse(Context context, ThemisApResponse response) {
		
		if((themisResponseUsable = response.canUse())) {
			
			themisNetworksResponse.clear();
			themisNetworksResponse.addAll(response.getThemisNetworksResponse());
			themisProfileRestrictedValue = response.getProfileRestricted();
			reorganizeAuthRecords(context);
			themisDataSource = response.getSource();
			movingNetwork = response.isMobile();		
			themisQoE = response.qoeMetrics;
			updateLocationFromThemis(response);
		}
	}
	
	private void updateLocationFromThemis(ThemisApResponse response){
		
		// A value of -181 on either axis lies outside any valid coordinate, and it leaves the
		// previous location in place.
		if ((response.getLatitude() != -181) && (response.getLongitude() != -181)){
			
			themisLocation = new Location("location");
			themisLocation.setLatitude(response.getLatitude());
			themisLocation.setLongitude(response.getLongitude());
		}
	}

	public Location getThemisLocation(){
		return themisLocation;
	}
	
	public int getThemisProfileRestrictedValue() {
		return themisProfileRestrictedValue;
	}

    /**
	 * Returns Other when no network record is set.
     */
	public AuthMethod getAccessType() {
        // Without a network record the stored access type is ignored and Other is reported.
        return (networkRecord == null ? AuthMethod.Other : accessType);
	}

	public void setAccessType(AuthMethod accessType) {
		this.accessType = accessType;
	}
    
	void setAltAccessType(AuthMethod altAccessType) {
		this.altAccessType = altAccessType;
     }

    /**
     * Sets the network record and updates the access types from it.
     * @param newNetworkRecord
     */
    public void setNetworkRecord(WifiNetworkRecord newNetworkRecord) {

    	// A null record is ignored, leaving the current record and access types as they are.
    	if(newNetworkRecord != null) {
    		networkRecord = newNetworkRecord;
    		updateAccessTypesFromRecord();
    	}
    }
    
    /**
     * Updates the access types using the internal network record.
     */
    private void updateAccessTypesFromRecord() {
    	// networkRecord must be non-null here; callers check this or have just assigned it.
    	setAccessType(NetworkUtil.getAccessType(networkRecord.getAuthMethod()));
    	setAltAccessType(NetworkUtil.getAccessType(networkRecord.getAltAuthMethod()));
    }

    public String getAuthMethod() {
    	return networkRecord != null ? networkRecord.getAuthMethod() : "";
    }
	
	/**
	 * Checks if a wifi key is a valid WEP hex key
	 */
	private static boolean isValidWepKey(String key) {
		
		int len = key.length();
		
		// Only hex keys of 10, 26 or 58 digits count, for example "0123456789"; other lengths are
		// quoted as text by applySecurityToConfiguration.
		if(len == 10 || len == 26 || len == 58) {
			return isHexString(key);
		} else {
			return false;
		}
	}
	
	/**
	 * Wraps a string in double quotes unless it is already quoted.
	 * @param ssid
	 * @return
	 */
	public static String convertToQuotedString(String ssid) {
		
		// Null and empty input give ""; an already quoted string is returned unchanged, and
		// anything else is wrapped, for example Cafe becomes "\"Cafe\"".
		if(TextUtils.isEmpty(ssid)) {
			return "";
		}
		
	    final int lastPos = ssid.length() - 1;
	    if(lastPos < 0 || (ssid.charAt(0) == '"' && ssid.charAt(lastPos) == '"')) {
	      return ssid;
	    }
	    return "\"" + ssid + "\"";
	}
    
	public boolean hasSecurity() 
	{
		// Any label containing "Open" counts as unsecured, as does a null or empty label.
		return security != null && security.length() > 0 && !security.contains("Open");
	}
	
	public boolean getSendFalsePositiveRecord() {
		return sendFalsePositiveRecord;
	}

	public void setSendFalsePositiveRecord(boolean value) {
		sendFalsePositiveRecord = value;
	}
	
    public int getThemisRankingStatus() { return themisRankingStatus; }
    public void setThemisRankingStatus(int ranking) { this.themisRankingStatus = ranking; }

    public boolean isThemisStatusKnown() {
    	// Only these two status values count as known; any other value, including the initial -1,
    	// does not.
    	switch(themisRankingStatus) {
    	case 2:
    	case 50:
    		return true;
    	}
    	
    	return false;
    }
    
	public synchronized boolean hasEmptyThemisNetworksResponse() {
		return themisNetworksResponse.size() == 0;
	}
	
	public synchronized boolean hasAutoConnectableThemisResponse() {
		// True when any prediction has response code 0; an empty list gives false.
		for(ThemisNetworkResponse nwResponse : themisNetworksResponse) {
			if(nwResponse.responseCode == 0) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Returns the internal list itself, so callers see later updates and their own changes affect
	 * this network.
	 */
	public ArrayList<ThemisNetworkResponse> getThemisNetworksResponse() {
		return themisNetworksResponse;
	}
    
    public boolean isRoamingAlertShown() {
        return roamingAlertShown;
    }

    public void setRoamingAlertShown(boolean newValue) {
        roamingAlertShown = newValue;
    }
    
    public boolean isThemisFalsePositiveNetwork() {
    	return themisFalsePositive;
    }

	public AuthRecordList getAuthRecords() {
		return authRecords;
	}

    private boolean tempBlacklisted = false;

    public boolean isTempBlacklisted() {
        return tempBlacklisted;
    }

    /**
     * Takes the network fields from the first auth record.
     */
    public void initNetworkFields() {
        // Leaves networkRecord as it was when the list is empty or its first entry is null.
        if (authRecords.size() > 0 && authRecords.get(0) != null) {
            networkRecord = authRecords.get(0).getNwRecord();
            if (networkRecord != null) {
                // The key is replaced only when the record has a non-empty one, so a key set
                // earlier through setPassword survives otherwise.
                if (networkRecord.getSecurityKey() != null && networkRecord.getSecurityKey().length() > 0) {
                    wifiKey = networkRecord.getSecurityKey();
                }
                updateAccessTypesFromRecord();
                // A record that is not broadcast marks the network as hidden.
                hidden = !networkRecord.getBroadcast();
            }
        } else {
            ConnectionLog.info(TAG, new Object[] { "Not a OMC managed network" });
        }
        if (supportsAuthentication()) {
            ConnectionLog.info(TAG, new Object[] { String.format("%s initialized with %s (%s)", ssid, accessType, themisNetworksResponse.toString()) });
        }
    }

    /**
     * Loads the directory record and sets it up for the FHIS2 auth method.
     * @param context
     */
    public void initFhisNetworkFields(Context context) {
        // The directory list is cloned so the changes below do not alter the stored records; the
        // first entry is forced to the "FH.2" method before the auth records are built from the
        // list.
        networkRecords = NetworkListStore.getInstance(context).getNetworkRecord(ssid, security).clone();
        networkRecord = networkRecords.get(0);
        networkRecord.setAuthMethod("FH.2");
        authRecords = AuthRecordBuilder.getInstance().buildAuthRecords(context, networkRecords);
        if (networkRecord != null) {
            if (networkRecord.getSecurityKey() != null && networkRecord.getSecurityKey().length() > 0) {
                wifiKey = networkRecord.getSecurityKey();
                networkRecord.setAuthMethod("FH.2");
            }
            // Networks the blacklist store marks for manual login are made exclusive, which turns
            // off auto-connect and authentication support.
            if (BlacklistNetworkStore.getInstance(context).isManualLoginNetwork(ssid, bssid)) {
                ConnectionLog.debug(TAG, "N/W is set exclusive from profile ", ssid);
                authRecords.setExclusive(true);
            }
            setAccessType(AuthMethod.FHIS2);
            setAltAccessType(AuthMethod.FHIS2);
        }
    }

    /**
     * Loads the directory record of this network and builds its auth records.
     * @param context
     * @param unknownNetwork
     */
    public void loadDirectoryRecord(Context context, boolean unknownNetwork) {
        
        ConnectionLog.info("OM.WiFiNetwork", new Object[] { "Loading directory record for ", ssid });

        if (!unknownNetwork) {
            // Known networks are looked up by security label and unknown ones by the encryption
            // code derived from it.
            networkRecords = NetworkListStore.getInstance(context).getNetworkRecord(ssid, security).clone();
        } else {
            String encryption = WifiNetwork.android2ipassWifiEncryption(security);
            networkRecords = NetworkListStore.getInstance(context).getUnknownNetworkRecord(ssid, encryption).clone();
        }

        preferred = PreferredNetworkManager.getInstance(context).isNetworkPreferred(ssid);
        
        AuthRecordBuilder builder = AuthRecordBuilder.getInstance();
        authRecords = builder.buildAuthRecords(context, networkRecords);

        if(BlacklistNetworkStore.getInstance(context).isManualLoginNetwork(ssid, bssid)) {
            ConnectionLog.debug(TAG, "N/W is set exclusive from profile ", ssid);
            authRecords.setExclusive(true);
        }

        // A usable Themis response rebuilds the records and initializes the fields itself;
        // otherwise the policy auth service is applied and the fields come from the
        // directory-built records.
        if(!reorganizeAuthRecords(context)) {
        	applyPolicyFromAuthServices();
			// If no usable Themis response, initialize fields for regular non-Themis networks.
        	initNetworkFields();
        }

        // A directory load clears the temporary blacklist flag, while a personal load sets it.
        tempBlacklisted = false;
        directoryInformationLoaded = true;
    }

    /**
     * Loads the personal directory record of this network and clears the Themis state.
     *
     * @param context
     */
    public void loadPersonalDirectoryRecord(Context context) {

        ConnectionLog.info("OM.WiFiNetwork", new Object[] { "Loading personal directory record for ", ssid });

        String encryption = android2ipassWifiEncryption(security);
        networkRecords = NetworkListStore.getInstance(context).getUnknownNetworkRecord(ssid, encryption).clone();
        
        AuthRecordBuilder builder = AuthRecordBuilder.getInstance();
        authRecords = builder.buildAuthRecords(context, networkRecords);
        // A new list replaces the predictions instead of clearing them, so copies that share the
        // old list keep their contents.
        themisNetworksResponse = new ArrayList<ThemisNetworkResponse>();
        initNetworkFields();
        // Resets the Themis-derived fields, but the usable flag and status stay, so the now empty
        // prediction list is what later checks see.
        resetThemisState();
        tempBlacklisted = true;
        directoryInformationLoaded = true;
    }

	public boolean isDirectoryInformationLoaded() {
		return directoryInformationLoaded;
	}

    /**
	 * Restarts the auth record iteration and enables all records again.
	 */
	public void resetAuthRecordIteration() {
		// Moving the cursor to -1 makes the next getNextEnabledAuthRecord start from the first
		// record again, and every record is re-enabled.
		currentAuthIndex = -1;
		initNetworkFields();
		authRecords.enableAllRecords();
		ConnectionLog.info(TAG, new Object[] { ssid + ": AuthRecords Iteration has been reset..." });
	}

	public void skipCurrentNwRecord() {
		if(getCurrentAuthRecord() == null)
			return;
		WifiNetworkRecord currentNwRecord = getCurrentAuthRecord().getNwRecord();
		// Disables only the later records that point to the same network record object, so records
		// already tried and records of other network records are untouched.
		for (int i = currentAuthIndex + 1; i < authRecords.size(); i++) {
			AuthRecord authRecord = authRecords.get(i);
			if (authRecord != null && authRecord.getNwRecord() == currentNwRecord) {
				authRecord.setEnabled(false);
			}
		}		
	}
	
    private void resetThemisState() {
        themisMinSignalLevel = -128;
        themisDataSource = null;
        themisProfileRestrictedValue = 0;
        movingNetwork = false;
        themisQoE = null;
    }

    public ThemisApResponse.ProbeSource getThemisDataSource() {
		return themisDataSource;
	}
	
	public QoeMetrics getThemisQoE() {
	    return themisQoE;
	}
	
    //methods to deal with Access points under this network
    
    /**
     * Adds an access point to the list maintained.  If it already exists, overwrite.
     * Frequency in MHz
     * @param bssid
     */
    public synchronized void addAccessPoint(String bssid, int signalStr, double frequency) {
        
    	if(!StringUtil2.isNullOrEmpty(bssid)) {
          AccessPoint ap = new AccessPoint(bssid, signalStr, frequency);
          // HashSet.add keeps an existing equal element, so the old reading for this BSSID is
          // removed first; the new signal and frequency then replace it. Null or empty BSSIDs are
          // ignored.
          accessPoints.remove(ap);
          accessPoints.add(ap);
        }
    }
    /**
     * Adds several access points to the list maintained for each network.
     * @param rhs
     */
    public synchronized void addAccessPoints(HashSet<AccessPoint> rhs) {
        // For BSSIDs already present, addAll keeps the existing entry, so readings in rhs do not
        // overwrite them.
        accessPoints.addAll(rhs);
    }
        
    public synchronized void addHopOnAccessPoint(AccessPoint ap) {
    	hopOnAccessPoints.add(ap);
    }
    
    public synchronized void addHopOnAccessPoint(String bssid,
    		int signalStr, double frequency) {
    	if(!StringUtil2.isNullOrEmpty(bssid)) {
    		AccessPoint ap = new AccessPoint(bssid, signalStr, frequency);
    		// Only a repeat of the last entry is skipped, so the sequence A, A, B, A is stored as
    		// A, B, A.
    		if (!hopOnAccessPoints.isEmpty() && hopOnAccessPoints
    				.get(hopOnAccessPoints.size() - 1).getBssid().equals(bssid)) {
    			ConnectionLog.debug(TAG, "Last AP is same with the current one");
    		} else {
    			hopOnAccessPoints.add(ap);
    		}
    	}
    }
    
    /**
     * Gets an unordered list of access points
     */
    public synchronized HashSet<AccessPoint> getAccessPointList() {
        // Returns the internal set itself; the lock covers only the return, not later use of the
        // set.
        return accessPoints;
    }
    
    public synchronized ArrayList<AccessPoint> getHopOnAccessPointList() {
    	return hopOnAccessPoints;
    }
    
    /**
     * Clears the list of access points.
     */
    public synchronized void clearAccessPoints() {
        accessPoints.clear();
    }
    
    public synchronized void clearHopOnAccessPoints() {
    	hopOnAccessPoints.clear();
    }
    
    /**
     * Clears several params for reinitialization.
     */
    public void clear() {
        // Only the scan-derived identity and radio fields are reset; records, keys and Themis data
        // stay. The signal becomes -1, not the constructor default of -100.
        ssid = "";
        bssid = "";
        strippedBssid = "";
        capabilities = "";
        signalLevel = -1;
        frequency = -1.0;
    }
    
    
    public synchronized int getBestThemisPredictedSuccess() {
        
    	// Returns the highest non-negative prediction, or -1 when the list is empty or every
    	// prediction is negative.
    	int bestPredictedSuccess = -1;
    	
        for(ThemisNetworkResponse networkResponse : themisNetworksResponse) {
            if(networkResponse.predictedSuccess >= 0 && networkResponse.predictedSuccess > bestPredictedSuccess) {
                bestPredictedSuccess = networkResponse.predictedSuccess;
            }
        }

        return bestPredictedSuccess;
    }

    public int getThemisDerivedConfidence() {
        
    	// With a known status a false positive gives 0, and no non-negative prediction gives 0
    	// unless a login has succeeded; all other cases give 5. With an unknown status the stored
    	// login confidence is used, which is -1 until OnLoginSuccess sets 5.
    	int login_confidence = 5;
    	
    	if(isThemisStatusKnown()) {
    		
    		if(themisFalsePositive) {
    			login_confidence = 0;    	
    		} 
    		else if(getBestThemisPredictedSuccess() < 0 && loginConfidence != 5) {
    			login_confidence = 0;
    		} else {
    			login_confidence = 5;
    		}
    	} else {
            login_confidence = loginConfidence;
    	}
        return login_confidence;
    }

	public void setManagedQoEFlag(boolean b) {
		managedQoEFlag = b;
	}
	
	public boolean getManagedQoEFlag() {
		return managedQoEFlag;
	}
}
