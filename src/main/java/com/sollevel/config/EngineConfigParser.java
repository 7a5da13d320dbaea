/*
 * Reads the engine config XML into fields that callers then read through getters. The base parser
 * calls processXml once per pull event: start tags supply attribute values and end tags supply
 * element text, and the branch is chosen by matching the current element path against the path
 * arrays. The children of each Directory fill shared scratch fields. When the Directory closes,
 * those fields are copied into a DirectoryInfo, appended to directoryList and then reset.
 * amIOnList and policyFiles grow as matching elements appear, and the Wi-Fi auto-connect answers
 * combine an admin-control flag with the settings from a wifi AutoConnect Network element.
 */
package com.sollevel.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.sollevel.util.AmIOnEntry;

public class EngineConfigParser extends XmlParserBase
{

	public static final ConfigFileName	FILE_NAME				= new ConfigFileName("Engine", "XML");

	private static final String			nullDefault			= null;

	private final String				engineTag			= "Engine";

	private final String				serverInterfaceTag	= "iPassServerInterface";
	
	private final String				connectivityTag		= "Connectivity";
	private final String				amIOnTag			= "AmIOn";
	private final String				urlListTag			= "UrlList";
	private final String				urlEntryTag			= "UrlEntry";
	private final String				responseSubstringTag= "ResponseSubstring";
														
	private final String				urlTag				= "URL";
	private final String				urlAttr				= "Url";
	private final String 				userAgentAttr           = "UserAgent";

	private final String				networkDirectoryTag	= "NetworkDirectory";
	private final String				dialerIdServerTag	= "DialerIdServer";
	private final String				directoryTag		= "Directory";

	private final String				directoryFileNameTag= "DirectoryFileName";

    private final String                platformsTag        = "Platforms";
                                                        
    private final String                androidTag          = "Android";
    private final String                hotspotFinderUrlTag = "HotspotFinderURL";
    
    private final String                directoryIdTag      = "DirectoryID";

                                                            
    private final String                mediaTag            = "Media";
                                                            
    private final String                accountTag          = "Account";
                                                        
    private final String                authFormatTag       = "AuthFormat";
                                                        
    private final String                iconTag             = "Icon";


    private final String                usidTag             = "USID";
    private final String                enabledAttr         = "Enabled";

    private final String                forcedAutoConnectTag = "ForcedAutoConnect";

    private final String				networkTag			= "Network";
    
    private final String                provisionerTypeTag  = "ProvisionerType";
    
    private final String				autoConnectTag		= "AutoConnect";
    private final String                autoConnectEligibleTag = "AutoConnectEligible";

    private final String                supportedMediaTag   = "SupportedMedia";
    private final String                mobileTag           = "Mobile";
    private final String                enableSqmConnectionDataTag  = "EnableSQMConnectionData";
		
    private final String                hotspotFinderTag    = "HotspotFinder";
    private final String                inAppTag            = "InApp";
    private final String                hostnameTag         = "Hostname";
    private final String                webBasedTag         = "WebBased";
    private final String                hotspotFinderUrlElement = "HotspotFinderURL";

    /* Policy Files */
    private final String                policyListTag       = "PolicyList";
    private final String                policyTag           = "Policy";
    private final String                fileTag             = "File";
    /* Misc  */
    private final String                miscTag             = "Misc";
    private final String                sendLogsTag         = "SendLogs";
    private final String                emailToTag          = "EmailTo";
    private final String                emailTextTag        = "EmailText";
    private final String                resourceFileTag     = "ResourceFile";
    private final String                resourceIdTag       = "ResourceID";

    private final String                authenticationTag   = "Authentication";
    private final String                iseelTag            = "ISEEL";
    private final String                credentialsCheckTag= "CredentialsCheck";
    
    private final String                publicKeyTag        = "PublicKey"; 
    private final String                keyVersionTag       = "KeyVersion"; 
    private final String                algorithmTag        = "Algorithm"; 
    private final String                supportedTag        = "Supported"; 

    							
	/**
	 * Each path lists element names from the root; a processXml branch runs when the current
	 * element path matches one of these arrays.
	 */
	private final String[]				serverUrlPath		= { engineTag, serverInterfaceTag, dialerIdServerTag, urlTag };

	private final String[]				directoryFileNamePath ={ engineTag, networkDirectoryTag, directoryTag, directoryFileNameTag };
    private final String[]              amIOnPath           = { engineTag, connectivityTag, amIOnTag, urlListTag, urlEntryTag };

    /**
     * This path and hotspotFinderUrlPath both write hotspotFinderUrl, so whichever element closes
     * later in the document wins.
     */
    private final String[]              platformsPath       = { engineTag, platformsTag, androidTag, hotspotFinderUrlTag };
    private final String[]              hotspotFinderUrlPath  = { engineTag, hotspotFinderUrlTag };

    private final String[]              directoryIdPath     = { engineTag, networkDirectoryTag, directoryTag, directoryIdTag };
    private final String[]              mediaPath           = { engineTag, networkDirectoryTag, directoryTag, mediaTag };
    private final String[]              accountPath         = { engineTag, networkDirectoryTag, directoryTag, accountTag };
    private final String[]              iconPath            = { engineTag, networkDirectoryTag, directoryTag, iconTag };
    private final String[]              usidPath            = { engineTag, networkDirectoryTag, directoryTag, usidTag };

    private final String[]              forcedAutoConnectPath= { engineTag, networkDirectoryTag, directoryTag, forcedAutoConnectTag };
    private final String[]              autoConnectEligiblePath= { engineTag, networkDirectoryTag, directoryTag, autoConnectEligibleTag };
    private final String[]              directoryPath       = { engineTag, networkDirectoryTag, directoryTag };

    private final String[]				autoConnectPath		= { engineTag, connectivityTag, autoConnectTag, networkTag };

    private final String[]              supportedMediaPath  = { engineTag, connectivityTag, supportedMediaTag, mobileTag };
    

    private final String[]              hostnamePath        = { engineTag, this.hotspotFinderTag, inAppTag, hostnameTag };
    private final String[]              webBasedUrlPath     = { engineTag, this.hotspotFinderTag, webBasedTag, hotspotFinderUrlElement };
    private final String[]              policyListPath      = { engineTag, policyListTag };
    private final String[]              policyPath          = { engineTag, policyListTag, policyTag };

    private final String[]              emailToPath         = { engineTag, miscTag, sendLogsTag, emailToTag };
    private final String[]              emailTextPath       = { engineTag, miscTag, sendLogsTag, emailTextTag };

    private final String[]              iseelPath           = { engineTag, authenticationTag, iseelTag };
    private final String[]              credentialsCheckPath= { engineTag, credentialsCheckTag };

    private final String[]              publicKeyPath       = { engineTag, authenticationTag, iseelTag, publicKeyTag };
    private final String[]              keyVersionPath      = { engineTag, authenticationTag, iseelTag, keyVersionTag };
    private final String[]              algorithmPath       = { engineTag, authenticationTag, iseelTag, algorithmTag };

	/**
	 * resetDirectoryFields clears this after each Directory, so a Directory with no
	 * ForcedAutoConnect stores false.
	 */
	private boolean forcedAutoConnect = false;
	/**
	 * Holds the last Yes or No read from an AutoConnectEligible element; it starts as false.
	 */
	private boolean autoConnectEnabled;
	/**
	 * resetDirectoryFields returns this to DIR_NO_AUTOCONNECT after each Directory; otherwise it
	 * changes only when an AutoConnectEligible element closes.
	 */
	private AutoConnectMode directoryAutoConnect = AutoConnectMode.DIR_NO_AUTOCONNECT;
	/**
	 * True only when the Mobile element's EnableSQMConnectionData attribute is yes in any case.
	 */
	private boolean sqmConnectionDataEnabled;
	/**
	 * Default that is kept when neither HotspotFinderURL element appears.
	 */
	private String hotspotFinderUrl = "http://www.provider.example/mobilehotspot/";
    /**
     * Gets one entry per UrlEntry start tag; nothing here clears it, so parsing a second document
     * adds to the entries already held.
     */
    private ArrayList<AmIOnEntry> amIOnList = new ArrayList<AmIOnEntry>();
	private ArrayList<DirectoryInfo> directoryList = new ArrayList<DirectoryInfo>();

    private String directoryFileName;
    private String directoryId;
    private String media;
    private String account;
    private String serverUrl;
    /**
     * Reset to true after each Directory, so once a Directory has closed, getProfileUSIDEnabled
     * reads true again.
     */
    private boolean usidEnabled;
    private String icon;
    private String authFormat;

    private String hotspotHostname = null; 
    private String hotspotWebBasedUrl = null; 

    private List<String> policyFiles = new ArrayList<String>();
    private String emailSendTo;
    private String emailText;
    private boolean allowDefaultEmailText = true;
    private boolean credentialsCheck = false;
    
    private boolean iseelSupported;
    private String iseelPublicKey;
    private String iseelKeyVersion;
    private String iseelAlgorithm;

    /**
     * Null until an AutoConnect Network element with wifi media is read; the last such element
     * replaces any earlier one.
     */
    private WifiAutoConnect wifiAutoConnect;
    
    public  enum AutoConnectMode
    {
        DIR_AC_ENABLED, DIR_AC_DISABLED, DIR_NO_AUTOCONNECT
    };
    
    /**
     * Wi-Fi auto connect settings read from the "AutoConnect Network" entry of the engine config.
     */
    private class WifiAutoConnect {
        private String media;
        /**
         * Comes from ProvisionerType being exactly "Provisioned"; showAutoConnectForWiFi reads it.
         */
        private boolean displayEnabled;
        /**
         * Comes from Enabled being exactly "Yes", and the match is case-sensitive, unlike the
         * other yes/no attributes here.
         */
        private boolean enabled;

        public WifiAutoConnect(String media, boolean displayEnabled, boolean enabled)
        {
            this.media = media;
            this.displayEnabled = displayEnabled;
            this.enabled = enabled;
        }
        public boolean isDisplayEnabled() {
            return displayEnabled;
        }
        public boolean isEnabled() {
            return enabled;
        }
    }

    private ResourceInfo            getResource(String location)
    {
        // Returns null when nothing is stored under location.
        return resourceMap.get(location);
    }

	private String getAttribute(XmlPullParser xpp, String name)
	{
		return xpp.getAttributeValue(null, name);
	}
	
	
    /**
     * Takes the lock on this parser, as getDirInfo, getDirectoryList, clearDirectories and
     * hasForceAutoConnectDirectory also do.
     */
    private synchronized void addDirectory(String directoryID, String directoryFileName, String media, String account,
                String icon, boolean usidEnabled, String authFormat, boolean forceAutoConnect, AutoConnectMode autoConnect)
	{
        DirectoryInfo dirInfo =
                        new DirectoryInfo(directoryID, directoryFileName, media, account, icon, usidEnabled, authFormat,
                                        forceAutoConnect, autoConnect);

		directoryList.add(dirInfo);
	}

	
    private void resetDirectoryFields()
	{
        // Runs after each Directory is added so that its values do not carry into the next one;
        // usidEnabled returns to true because a missing USID counts as enabled.
        directoryId = directoryFileName = media = account = icon = authFormat = null;
        usidEnabled = true;
        forcedAutoConnect = false;
        directoryAutoConnect = AutoConnectMode.DIR_NO_AUTOCONNECT;
	}

	
    /**
     * Returns the list object itself, so a later PolicyList start tag that clears it is seen by
     * callers.
     */
    List<String> getPolicyFiles() {
        return policyFiles;
    }
	
    public synchronized void clearDirectories()
    {
        directoryList.clear();
    }
    
    /**
     * Returns DIR_NO_AUTOCONNECT unless an AutoConnectEligible element has been seen,
     * otherwise enabled or disabled according to its value.
     * 
     * @return
     */
    public AutoConnectMode dirEnabledAC()
    {
        AutoConnectMode ret = AutoConnectMode.DIR_NO_AUTOCONNECT;
        // The flag is set before each call, so this gives enabled or disabled; a Directory without
        // AutoConnectEligible keeps DIR_NO_AUTOCONNECT from resetDirectoryFields.
        if (autoConnectEligibleSeen)
        {
            ret = autoConnectEnabled == true ? AutoConnectMode.DIR_AC_ENABLED : AutoConnectMode.DIR_AC_DISABLED;
        }
        return ret;
    }
    
    // Return list of AmIOn check entries

    public ArrayList<AmIOnEntry> getAmIOnList()
    {
        return amIOnList;
    }

    public boolean getCredentialsCheck()
    {
        return credentialsCheck;
    }

    /**
     * Searches in order and returns the first directory whose id equals directoryID, or null if
     * none matches or the list is empty; found stops the last entry checked from being returned on
     * a miss.
     */
    public synchronized DirectoryInfo getDirInfo(String directoryID)
	{
		DirectoryInfo dir = null;
		boolean found = false;
		int directoryCount = directoryList.size();

		for (int i = 0; i < directoryCount; i++)
		{
            dir = directoryList.get(i);
            if (dir.getDirectoryId().equals(directoryID))
			{
				found = true;
				break;
			}
		}
		
		if (!found)
		{
			dir = null;
		}
		
		return dir;
	}

    /**
     * Returns the list object itself, so callers see later additions and clearDirectories; the
     * lock is held only while returning.
     */
    public synchronized ArrayList<DirectoryInfo> getDirectoryList()
	{
		return directoryList;
	}

    public String getEmailSendTo()
    {
        return emailSendTo;
    }

    /**
     * Needs an EmailText element with a ResourceID attribute to have been parsed; otherwise
     * getResource returns null and this line throws NullPointerException.
     */
    public String getEmailTextResourceId()
    {
        return getResource(emailTextTag).getResourceId();
    }

    public String getHotspotFinderUrl()
    {
        return hotspotFinderUrl;
    }

    public String getHotspotHostname()
    {
        return hotspotHostname;
    }

    public String getHotspotWebBasedUrl()
    {
        return hotspotWebBasedUrl;
    }

    public String getISEELAlgorithm()
    {
        return iseelAlgorithm;
    }

    public String getISEELKeyVersion()
    {
        return iseelKeyVersion;
    }

    public String getISEELPublicKey()
    {
        return iseelPublicKey;
    }

    public boolean getProfileISEELSupported()
    {
    	return iseelSupported;
    }

    public boolean getProfileUSIDEnabled()
    {
    	return usidEnabled;
    }

    /**
     * True once any stored directory has ForcedAutoConnect set; false for an empty list.
     */
    public synchronized boolean hasForceAutoConnectDirectory()
    {
        boolean ret = false;
        for (DirectoryInfo d : directoryList)
        {
            if (d.getForcedAutoConnect())
            {
                ret = true;
                break;
            }
        }
        return ret;
    }

    public boolean isAllowDefaultEmailText()
    {
        return allowDefaultEmailText;
    }

    public boolean isAutoConnectAdminCotrolled()
    {
        return autoConnectAdminControlled;
    }

    /**
     * Example: an AutoConnect Network element with Media="wifi" and Enabled="Yes" gives true,
     * while one with Media="3G" only turns on admin control and leaves wifiAutoConnect null, which
     * gives false.
     */
    public boolean isWifiAutoConnectEnabled()
    {
        if (isAutoConnectAdminCotrolled())
        {
            return wifiAutoConnect != null && wifiAutoConnect.isEnabled();
        }
        // if not admin controlled, auto connect is off
        return false;
    }

	@Override
	protected boolean processXml(XmlPullParser xpp) throws XmlPullParserException
	{
		switch(xpp.getEventType())
		{
		case XmlPullParser.START_TAG :
			if (isCurrentPath(amIOnPath))
			{
                // Missing attributes reach AmIOnEntry as null; the ResponseSubstring constant is
                // used here as an attribute name.
                String urlAttr = xpp.getAttributeValue(null, this.urlAttr);
                String responseSubstringAttr = xpp.getAttributeValue(null, this.responseSubstringTag);
                String userAgentAttr = xpp.getAttributeValue(null, this.userAgentAttr);

                AmIOnEntry amIOnEntry = new AmIOnEntry(urlAttr, responseSubstringAttr, userAgentAttr);

                this.amIOnList.add(amIOnEntry);

			}
            else if (isCurrentPath(usidPath))
            {
                String enabled = xpp.getAttributeValue(null, enabledAttr);
                // A missing Enabled attribute means enabled; otherwise only "yes" in any case
                // counts, so "true" gives false.
                usidEnabled = enabled == null ? true : enabled.toLowerCase().equals("yes");
            }
            else if (isCurrentPath(accountPath))
            {
                // Uses the same path as the END_TAG branch that stores the element text as
                // account; this start-tag branch only takes the AuthFormat attribute.
                authFormat = xpp.getAttributeValue(null, authFormatTag);
            }
            else if (isCurrentPath(autoConnectPath))
            {
                String media = xpp.getAttributeValue(null, mediaTag);
                String provisioner = xpp.getAttributeValue(null, provisionerTypeTag);
                String enabled = xpp.getAttributeValue(null, enabledAttr);
                
                // Set for any AutoConnect Network element whatever its media, and never cleared in
                // this class.
                this.autoConnectAdminControlled = true;

                boolean provisionable     =  provisioner != null && provisioner.equals("Provisioned") ?  true : false;
                boolean enabledAutoconnect =  enabled      != null && enabled.equals("Yes") ?  true : false; 

                if ("wifi".equalsIgnoreCase(media))
                {
                    wifiAutoConnect = new WifiAutoConnect(media, provisionable, enabledAutoconnect);
                }
            }
			else if (isCurrentPath(supportedMediaPath))
			{
				String enabled = xpp.getAttributeValue(null, enableSqmConnectionDataTag);
				sqmConnectionDataEnabled = enabled != null ? enabled.toLowerCase().equals("yes") : false;
			}
            else if (isCurrentPath(policyListPath))
            {
            	// A new PolicyList drops the files from any earlier one, so only the entries of
            	// the last list remain.
            	policyFiles.clear();
            }
            else if (isCurrentPath(policyPath))
            {
            	String file = xpp.getAttributeValue(null, fileTag);
            	// Policy elements without a File attribute are skipped.
            	if (file != null)
            	{
                    policyFiles.add(file);
            	}
            }
            else if (isCurrentPath(emailTextPath))
            {
            	this.allowDefaultEmailText = this.useDefaultResourceValue(xpp);
            	
            	ResourceInfo resource = new ResourceInfo();

            	// resourceId first holds the ResourceID value and is then reused for the
            	// ResourceFile value; the resource is stored under the EmailText key only when
            	// ResourceID is present.
            	resourceId = this.getAttribute(xpp, resourceIdTag);

            	if (resourceId != null)
            	{
                    resource.setResourceId(resourceId);
                    resourceId = this.getAttribute(xpp, resourceFileTag);
                    resource.setResourceFileName(resourceId);
                    this.resourceMap.put(emailTextTag, resource);
            		
            	}
            }
            else if (isCurrentPath(iseelPath))
            {
                // For both ISEEL Supported and CredentialsCheck Enabled, only "yes" in any case
                // gives true, and a missing attribute gives false.
                String supported = xpp.getAttributeValue(null, supportedTag);
                this.iseelSupported = supported != null ? supported.toLowerCase().equals("yes") : false;
            }
            else if (isCurrentPath(credentialsCheckPath))
            {
                String enabled = xpp.getAttributeValue(null, enabledAttr);
                this.credentialsCheck = enabled != null ? enabled.toLowerCase().equals("yes") : false;
            }
        	break;
		case XmlPullParser.END_TAG :
            if (isCurrentPath(serverUrlPath))
			{
				this.serverUrl = getText();
			}
            else if (isCurrentPath(this.forcedAutoConnectPath))
            {
                // Any text other than "yes" in any case stores false.
                this.forcedAutoConnect = getText().toLowerCase().equals("yes");
            }
            else if (isCurrentPath(this.autoConnectEligiblePath))
            {
                this.autoConnectEligibleSeen = true;
                // Text other than Yes or No leaves autoConnectEnabled at its previous value, which
                // may come from an earlier Directory or be the default false. Example: "Yes" in
                // one Directory followed by "maybe" in the next gives DIR_AC_ENABLED for both.
                if (getText().equalsIgnoreCase("Yes"))
                {
                    this.autoConnectEnabled = true;
                }
                else if (getText().equalsIgnoreCase("No"))
                {
                    this.autoConnectEnabled = false;
                }

                this.directoryAutoConnect = this.dirEnabledAC();
            }
            else if (isCurrentPath(directoryIdPath))
            {
                directoryId = getText();
            }
            else if (isCurrentPath(directoryFileNamePath))
            {
                directoryFileName = getText();
            }
            else if (isCurrentPath(mediaPath))
            {
                media = getText();
            }
            else if (isCurrentPath(accountPath))
            {
                account = getText();
            }
            else if (isCurrentPath(iconPath))
            {
                icon = getText();
            }
            else if (isCurrentPath(this.hotspotFinderUrlPath))
            {
                hotspotFinderUrl = getText();
            }
            else if (isCurrentPath(this.platformsPath))
            {
                hotspotFinderUrl = getText();
            }
            else if (isCurrentPath(directoryPath))
            {
                // Child elements close before their Directory does, so the scratch fields hold
                // this Directory's values here; resetting them straight after the add keeps them
                // out of the next Directory.
                addDirectory(directoryId, directoryFileName, media, account, icon, usidEnabled, authFormat,
                                forcedAutoConnect, this.directoryAutoConnect);
                resetDirectoryFields();
            }
            else if (isCurrentPath(this.hostnamePath))
            {
                hotspotHostname = getText();
            }
            else if (isCurrentPath(this.webBasedUrlPath))
            {
                hotspotWebBasedUrl = getText();
            }
            else if (isCurrentPath(emailToPath))
            {
                emailSendTo = getText();
            }
            else if (isCurrentPath(emailTextPath))
            {
                this.emailText = this.getText();
            }
            else if (isCurrentPath(publicKeyPath))
            {
                iseelPublicKey = getText();
            }
            else if (isCurrentPath(keyVersionPath))
            {
                iseelKeyVersion = getText();
            }
            else if (isCurrentPath(algorithmPath))
            {
                iseelAlgorithm = getText();
            }
		}

		// Returns true for every event type.
		return true;
	}

    /**
     * Scratch holder reused for both resource attributes of EmailText.
     */
    String                                    resourceId;
    /**
     * Keyed by element name; processXml stores only an EmailText entry.
     */
    Map<String, ResourceInfo>                 resourceMap = new HashMap<String, ResourceInfo>(); 
    
    /**
     * Replaces the value read from the ISEEL element; parsing that element again overwrites this
     * value.
     */
    public void setProfileISEELSupported(boolean iseelSupported)
    {
        this.iseelSupported = iseelSupported;
    }

    public boolean showAutoConnectForWiFi()
    {
        if (isAutoConnectAdminCotrolled())
        {
            // If admin control is on but no wifi entry was read, this returns false and the option
            // is hidden.
            return wifiAutoConnect != null && wifiAutoConnect.isDisplayEnabled();
        }
        // when not admin controlled, always show the auto connect option
        return true;
    }

    /**
     * Set to true by AutoConnect Network start tags and never cleared here; both Wi-Fi
     * auto-connect queries branch on it.
     */
    private boolean autoConnectAdminControlled;
    /**
     * Set to true by AutoConnectEligible end tags and never cleared, so dirEnabledAC returns
     * DIR_NO_AUTOCONNECT only before the first such element.
     */
    private boolean autoConnectEligibleSeen;

}
