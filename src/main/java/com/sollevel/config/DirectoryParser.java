/*
 * Reads a network directory XML document through pull-parser events and writes one record per
 * WifiEntryPoint into the WifiNetworkHelper store. processXml resets the per-entry fields when an
 * entry point opens and captures attributes on start tags, while handleEndTag fills fields from
 * element text as each element closes, matched by its path from the root. Auth procedures become
 * EapConfig objects kept by name in authProcedures, and an entry point's AuthenticationMethod
 * selects one of them when the entry closes, so a procedure must close earlier in the document
 * than any entry point that names it. All parse state lives in instance fields shared across these
 * calls, and the certificate path and directory id set beforehand are read while parsing.
 */
package com.sollevel.config;

import com.sollevel.cert.CertificateManager;
import com.sollevel.config.WifiNetworkRecord.EapConfig;
import com.sollevel.auth.nai.CertificateChecker;
import com.sollevel.auth.nai.ConfigSource;
import com.sollevel.history.WifiNetworkHelper;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DirectoryParser extends XmlParserBase
{
	private final String TAG_NETWORK_DIRECTORY = "NetworkDirectory";
	private final String TAG_WIFI_ENTRY_POINT = "WifiEntryPoint";
	private final String TAG_BROADCAST = "Broadcast";
	private final String TAG_SECURITY = "Security";
	private final String TAG_KEY_VALUE = "KeyValue";
	private final String TAG_PREFIX = "Prefix";
	private final String TAG_SUFFIX = "Suffix";
	private final String TAG_AUTHENTICATION_METHOD = "AuthenticationMethod";
	private final String TAG_LOCAL_CONTENT_URL = "LocalContentURL";
	private final String TAG_POST_CONNECT_URL = "PostConnectURL";
	private final String TAG_USE_GATEWAY_RETURNED_URL = "UseGatewayReturnedURL";
	private final String TAG_AUTH_PROCEDURE_LIST = "AuthProcedureList";
	private final String TAG_AUTH_PROCEDURE = "AuthProcedure";
	private final String TAG_NAME = "Name";
	private final String TAG_PROTOCOL = "Protocol";
	private final String TAG_AUTH_MODE = "AuthMode";
	private final String TAG_USER = "User";
	private final String TAG_CREDENTIAL_SOURCE = "CredentialSource";
	private final String TAG_ACCOUNT = "Account";
	private final String TAG_OUTER_TUNNEL = "OuterTunnel";
	private final String TAG_INNER_TUNNEL = "InnerTunnel";
	private final String TAG_DEFINED_CREDENTIAL_SOURCE = "DefinedCredentialSource";
	private final String TAG_FORMAT = "Format";
	private final String TAG_SERVER_CERTIFICATE = "ServerCertificate";
	private final String TAG_VALIDATE_CERTIFICATE = "ValidateCertificate";
    private final String TAG_TRUSTED_CA_LIST = "TrustedCAList";
	private final String TAG_SERVER_NAME_LIST = "ServerNameList";
    private final String VALUE_TRUE = "true";
	private final String TAG_CA = "CA";
    private final String TAG_INPR = "INPR";
    private final String TAG_SUPPORTED_PREFIX_LIST = "SupportedPrefixList";
    private final String TAG_SUPPORTED_PREFIX = "SupportedPrefix";
    private final String TAG_SUPPORTED_SUFFIX_LIST = "SupportedSuffixList";
    private final String TAG_SUPPORTED_SUFFIX = "SupportedSuffix";
    private final String TAG_COMMON_RATE_SELECTOR = "CommonRateSelector";
    private final String TAG_ISEEL_ENABLED = "ISEELEnabled";
	private final String TAG_SSID_MATCH_REGEXP = "SSIDMatchRegExp";
	private final String TAG_WILDCARD_PATTERN = "WildCardPattern";
    private final String TAG_USER_SPECIFIED = "UserSpecified";

	/**
	 * Each PATH array lists element names from the root down to the element it matches; a null
	 * entry sits at the position of the protocol element, whose own name handleEndTag stores as
	 * the protocol.
	 */
	private final String [] PATH_ENTRY_POINT = {TAG_NETWORK_DIRECTORY, TAG_WIFI_ENTRY_POINT};
	private final String [] PATH_BROADCAST = {TAG_NETWORK_DIRECTORY, TAG_WIFI_ENTRY_POINT, TAG_BROADCAST};
	private final String [] PATH_SECURITY = {TAG_NETWORK_DIRECTORY, TAG_WIFI_ENTRY_POINT, TAG_SECURITY};
	private final String [] PATH_AUTH_METHOD = {TAG_NETWORK_DIRECTORY, TAG_WIFI_ENTRY_POINT, TAG_AUTHENTICATION_METHOD};
	private final String [] PATH_PREFIX = {TAG_NETWORK_DIRECTORY, TAG_WIFI_ENTRY_POINT, TAG_PREFIX};
	private final String [] PATH_SUFFIX = {TAG_NETWORK_DIRECTORY, TAG_WIFI_ENTRY_POINT, TAG_SUFFIX};
	private final String [] PATH_KEY_VALUE = {TAG_NETWORK_DIRECTORY, TAG_WIFI_ENTRY_POINT, TAG_KEY_VALUE};
    private final String [] PATH_INPR = {TAG_NETWORK_DIRECTORY, TAG_WIFI_ENTRY_POINT, TAG_INPR};
    private final String [] PATH_USE_GATEWAY_URL = {TAG_NETWORK_DIRECTORY, TAG_WIFI_ENTRY_POINT, TAG_POST_CONNECT_URL, TAG_USE_GATEWAY_RETURNED_URL};
	private final String [] PATH_LOCAL_CONTENT_URL = {TAG_NETWORK_DIRECTORY, TAG_WIFI_ENTRY_POINT, TAG_POST_CONNECT_URL, TAG_LOCAL_CONTENT_URL};
	private final String [] PATH_SSID_MATCH = {TAG_NETWORK_DIRECTORY, TAG_WIFI_ENTRY_POINT, TAG_SSID_MATCH_REGEXP};
	private final String [] PATH_WILDCARD_PATTERN = {TAG_NETWORK_DIRECTORY, TAG_WIFI_ENTRY_POINT, TAG_SSID_MATCH_REGEXP, TAG_WILDCARD_PATTERN};
	private final String [] PATH_AUTH_PROCEDURE = {TAG_NETWORK_DIRECTORY, TAG_AUTH_PROCEDURE_LIST, TAG_AUTH_PROCEDURE};
	private final String [] PATH_PROCEDURE_PROTOCOL = {TAG_NETWORK_DIRECTORY, TAG_AUTH_PROCEDURE_LIST, TAG_AUTH_PROCEDURE, TAG_PROTOCOL, null};
	private final String [] PATH_CREDENTIAL_SOURCE_ACCOUNT = {TAG_NETWORK_DIRECTORY, TAG_AUTH_PROCEDURE_LIST, TAG_AUTH_PROCEDURE, 
																TAG_PROTOCOL, null, TAG_AUTH_MODE, TAG_USER, TAG_CREDENTIAL_SOURCE, TAG_ACCOUNT};
	private final String [] PATH_OUTER_TUNNEL_FORMAT = {TAG_NETWORK_DIRECTORY, TAG_AUTH_PROCEDURE_LIST, TAG_AUTH_PROCEDURE, 
                                                            TAG_PROTOCOL, null, TAG_AUTH_MODE, TAG_USER, TAG_OUTER_TUNNEL, TAG_DEFINED_CREDENTIAL_SOURCE, TAG_FORMAT};
    private final String [] PATH_OUTER_USER_SPECIFIED = {TAG_NETWORK_DIRECTORY, TAG_AUTH_PROCEDURE_LIST, TAG_AUTH_PROCEDURE,
            TAG_PROTOCOL, null, TAG_AUTH_MODE, TAG_USER, TAG_OUTER_TUNNEL, TAG_USER_SPECIFIED};
	private final String [] PATH_INNER_TUNNEL_FORMAT = {TAG_NETWORK_DIRECTORY, TAG_AUTH_PROCEDURE_LIST, TAG_AUTH_PROCEDURE, 
															TAG_PROTOCOL, null, TAG_AUTH_MODE, TAG_USER, TAG_INNER_TUNNEL, TAG_DEFINED_CREDENTIAL_SOURCE, TAG_FORMAT};
	private final String [] PATH_SERVER_CERTIFICATE = {TAG_NETWORK_DIRECTORY, TAG_AUTH_PROCEDURE_LIST, TAG_AUTH_PROCEDURE, 
														TAG_PROTOCOL, null, TAG_SERVER_CERTIFICATE};
	private final String [] PATH_TRUSTED_CA = {TAG_NETWORK_DIRECTORY, TAG_AUTH_PROCEDURE_LIST, TAG_AUTH_PROCEDURE, 
                TAG_PROTOCOL, null, TAG_SERVER_CERTIFICATE, TAG_TRUSTED_CA_LIST, TAG_CA};
	private final String [] PATH_SERVER_NAME = {TAG_NETWORK_DIRECTORY, TAG_AUTH_PROCEDURE_LIST, TAG_AUTH_PROCEDURE, 
                TAG_PROTOCOL, null, TAG_SERVER_CERTIFICATE, TAG_SERVER_NAME_LIST, TAG_NAME};
    private final String [] PATH_SUPPORTED_PREFIX = {TAG_NETWORK_DIRECTORY, TAG_WIFI_ENTRY_POINT, TAG_SUPPORTED_PREFIX_LIST, TAG_SUPPORTED_PREFIX};
    private final String [] PATH_SUPPORTED_SUFFIX = {TAG_NETWORK_DIRECTORY, TAG_WIFI_ENTRY_POINT, TAG_SUPPORTED_SUFFIX_LIST, TAG_SUPPORTED_SUFFIX};
    private final String [] PATH_COMMON_RATE_SELECTOR = {TAG_NETWORK_DIRECTORY, TAG_WIFI_ENTRY_POINT, TAG_COMMON_RATE_SELECTOR};
    private final String [] PATH_ISEEL_ENABLED = {TAG_NETWORK_DIRECTORY, TAG_WIFI_ENTRY_POINT, TAG_ISEEL_ENABLED};

	private WifiNetworkHelper recordStore;
	/**
	 * Per-entry values, reset when each WifiEntryPoint opens and read together when it closes.
	 */
	private String prefix = null;
	private String suffix = null;
	private String ssid = null;
	private String keyValue = null;
	private String security = null;
	private String authMethod = null;
	private String useGatewayUrl = null;
	private String localContentUrl = null;
	/**
	 * Broadcast stays "true" unless the entry has its own Broadcast element.
	 */
	private String broadcast = VALUE_TRUE;
	private String procedureName = null;
	private com.sollevel.auth.nai.CredentialDefinition innerTunnelFormat;
	private com.sollevel.auth.nai.NaiCredential outerTunnelFormat;
	private String protocol;
    private String inpr = null;
	private String validateCertificateFlag;
	private String caFileName;
	private String accountName;
	private boolean hasSsidMatchRegex = false;
	/**
	 * Null until an SSIDMatchRegExp element opens inside the current entry, which creates the list
	 * that WildCardPattern values are added to.
	 */
	private List<String> wildcardPatterns;
	
	/**
	 * Incremented once per readXML call and passed with each inserted record, so every record from
	 * one document carries the same index.
	 */
	private int directoryIndex = 0;
	private int recordCount = 0;
	private String directoryId = null;
	private String certificatePath = null;
	
	/**
	 * EapConfig per AuthProcedure, keyed by its Name attribute; a repeated name replaces the
	 * earlier entry, and the map is not cleared between documents.
	 */
	private HashMap<String, WifiNetworkRecord.EapConfig> authProcedures = new HashMap<String, WifiNetworkRecord.EapConfig>();

    /**
     * Built as ",a,b" by appending with a leading comma, then trimmed with stripLeading when the
     * entry closes.
     */
    private String supportedPrefixes = "";

    private String supportedSuffixes = "";

	private String serverNames = null;
	private String trustedCaList = null;
	private String commonRateSelector = null;
    private String iseelEnabled;

	/**
	 * Joins repeated trusted CA names and server names into one string, e.g. "A" then "B" gives
	 * "A|B".
	 */
	private char separator = '|';

    /**
     * Skips every leading copy of charToStrip and returns the rest, e.g. ",,ab" gives "ab"; a
     * string made only of that character gives "".
     */
    private String stripLeading(String original, char charToStrip)
    {
        StringBuilder sb = new StringBuilder(original);
        int i = 0;
        while (i < sb.length() && sb.charAt(i) == charToStrip)
            ++i;
        return sb.substring(i, sb.length());
    }

	//constructor
	public DirectoryParser(WifiNetworkHelper recordStore)
	{
		this.recordStore = recordStore;
	}

	/**
	 * Called for each end tag; the branch is chosen by the current element path, and element text
	 * comes from getText of the base class.
	 */
	private void handleEndTag(XmlPullParser parser) throws IOException
	{
        if (parser.getName() == null)
            return;

		if (isCurrentPath(PATH_AUTH_PROCEDURE))
		{
            // Validation is on only for a case-insensitive "true" in the ServerCertificate
            // ValidateCertificate attribute; a missing attribute leaves it off.
            boolean validateCert = false;
            if (validateCertificateFlag != null && validateCertificateFlag.equalsIgnoreCase(VALUE_TRUE))
            {
                validateCert = true;
            }

            EapConfig eapConfig = new EapConfig(accountName, protocol, procedureName, innerTunnelFormat,
                    outerTunnelFormat, serverNames, trustedCaList, caFileName, validateCert);
            // When validation was requested, the stored flag is replaced by
            // CertificateChecker.isCertExist on the procedure's trusted CA list.
            if (validateCert)
               eapConfig.setValidateServerCertificate(CertificateChecker.isCertExist(eapConfig.getTrustedCAList()));
            // The procedure's fields are cleared after storing so the next AuthProcedure does not
            // inherit them; procedureName is set again when the next one opens.
            authProcedures.put(procedureName, eapConfig);
			protocol = null;
			innerTunnelFormat = null;
			outerTunnelFormat = null;
            caFileName = null;
			serverNames = null;
			trustedCaList = null;
			validateCertificateFlag = null;
			accountName = null;
		}
		else if (isCurrentPath(PATH_OUTER_TUNNEL_FORMAT))
			outerTunnelFormat = new com.sollevel.auth.nai.NaiCredential(ConfigSource.DEFINED_SOURCE, getText());
        else if (isCurrentPath(PATH_OUTER_USER_SPECIFIED))
            outerTunnelFormat = new com.sollevel.auth.nai.NaiCredential(ConfigSource.USER_SPECIFIED, getText());
		else if (isCurrentPath(PATH_INNER_TUNNEL_FORMAT))
			innerTunnelFormat = new com.sollevel.auth.nai.CredentialDefinition(getText());
		else if (isCurrentPath(PATH_TRUSTED_CA))
		{
			// A CA found as a file under certificatePath becomes the file name, a later one
			// replacing an earlier; other names are appended to the '|'-joined trustedCaList.
			String caText = getText();
			if (new File(certificatePath + "/" + caText).exists()) //a CA that exists as a file under the certificate path is kept as the file name
			{
                caFileName = caText;
			}

			else if (trustedCaList == null)
				trustedCaList = caText;
			else
				trustedCaList = new StringBuffer(trustedCaList).append(separator).append(caText).toString();

		}
		else if (isCurrentPath(PATH_CREDENTIAL_SOURCE_ACCOUNT))
		{
			accountName = getText(); //we just keep in string format, won't convert encrypt/decrypt
		}
		else if (isCurrentPath(PATH_PROCEDURE_PROTOCOL))
			protocol = parser.getName();
		else if (isCurrentPath(PATH_PREFIX))
			prefix = getText();
		else if (isCurrentPath(PATH_SUFFIX))
			suffix = getText();
		else if (isCurrentPath(PATH_KEY_VALUE))
			keyValue = getText();
		else if (isCurrentPath(PATH_SECURITY))
			security = getText();
		else if (isCurrentPath(PATH_AUTH_METHOD))
			authMethod = getText();
		else if (isCurrentPath(PATH_LOCAL_CONTENT_URL))
			localContentUrl = getText();
		else if (isCurrentPath(PATH_USE_GATEWAY_URL))
			useGatewayUrl = getText();
        else if (isCurrentPath(PATH_INPR))
            inpr = getText();
        else if (isCurrentPath(PATH_SUPPORTED_PREFIX))
            supportedPrefixes = supportedPrefixes + "," + getText();
        else if (isCurrentPath(PATH_SUPPORTED_SUFFIX))
            supportedSuffixes = supportedSuffixes + "," + getText();
        else if (isCurrentPath(PATH_COMMON_RATE_SELECTOR))
            commonRateSelector = getText();
		else if (isCurrentPath(PATH_WILDCARD_PATTERN))
        {
		    // Blank patterns are skipped and others trimmed; the list exists here because its
		    // SSIDMatchRegExp parent created it when it opened.
		    String pattern = getText();
		    if (!StringUtil2.isNullOrEmpty(pattern))
		        wildcardPatterns.add(pattern.trim());
        }
        else if (isCurrentPath(PATH_ISEEL_ENABLED)) {
            iseelEnabled = getText();
            iseelEnabled = iseelEnabled.trim();
        }
		else if (isCurrentPath(PATH_SERVER_NAME))
		{
			// Server names accumulate with the separator in document order, e.g. "a" then "b"
			// gives "a|b".
			String serverName = getText();
			if (serverNames == null)
				serverNames = serverName;
			else
				serverNames = new StringBuffer(serverNames).append(separator).append(serverName).toString();
		}
		else if (isCurrentPath(PATH_BROADCAST))
			broadcast = getText();
		else if (isCurrentPath(PATH_ENTRY_POINT))
		{
		    // Stays empty unless validation is on, the procedure has a CA file name and that
		    // file's key is read.
		    String caFileNameCanString = "";  // canonical presentation of cf file
			// Looked up by the entry's AuthenticationMethod; null when no procedure of that name
			// has closed yet, in which case the entry's own values are stored as read.
			EapConfig eapConfig = authProcedures.get(authMethod);
			String accountNameForRecord = null;
			String trustedCaListForRecord = null;
			if (eapConfig != null) 
			{
				//there's credential source section.
				authMethod = eapConfig.getAuthenticationMethod();
				protocol = eapConfig.getProtocol();
				innerTunnelFormat = eapConfig.getInnerTunnelFormat();
				outerTunnelFormat = eapConfig.getOuterTunnelFormat();
				trustedCaList = eapConfig.getConcatenatedTrustedCAs();
				serverNames = eapConfig.getConcatenatedServerNames();
				
				// The record gets "true" or "false" here, taken from the flag already replaced by
				// the certificate existence check.
				trustedCaListForRecord = eapConfig.getIsValidateServerCertificate()? "true" : "false"; //temporarily store the cf enabled flaging
                accountNameForRecord = eapConfig.getAccount();
				if (eapConfig.getIsValidateServerCertificate())   // a flag
				{
                
                // An empty or missing CA file name leaves caFileNameCanString empty.
                String cfName = eapConfig.getCaFileName(); 
				if (!StringUtil2.isNullOrEmpty(cfName))
				   {
                   
                    boolean certReadFailed= false;
					
                    com.sollevel.cert.CertKey certKey = null;
                    try {
                        // An IOException while reading the key is logged and only leaves the
                        // canonical string empty, so the record is still inserted.
                        certKey = CertificateManager.getKey(new File(certificatePath + "/" + cfName));
                        
                    }

                    catch (IOException e) {
                        
                        OmLogger.info("OM.DirectoryParser", "IOException found: " + e.getMessage());
                        certReadFailed= true;
                    }

                    if (certReadFailed == false) {

                        if (certKey != null)
                        {
                            caFileNameCanString = certKey.toCanonicalString();
                            
                        } else {
                            String msg = "certificate " + cfName + " not found";
                           
                            // A null key instead throws, which ends this handler and reaches the
                            // caller of readXML, since readXML rethrows IOException; records
                            // inserted before it remain.
                            throw new IOException(msg);
                        }
                    }
                    }
                }
			}
			
			// ",a,b" becomes "a,b"; an entry with no supported prefixes or suffixes keeps "".
			supportedPrefixes = stripLeading(supportedPrefixes, ',');
            supportedSuffixes = stripLeading(supportedSuffixes, ',');

            // Left null when the entry or its procedure has no such tunnel format.
            String innerFormat = null;
            String account = null;
            String credType = null;
            if(innerTunnelFormat!=null)
                innerFormat = innerTunnelFormat.getValue();
			
            if(outerTunnelFormat!=null)
            {
                account = outerTunnelFormat.getValue();
                credType = outerTunnelFormat.getCredentialType().toString();
            }

			// One record per entry point, combining the entry's values with the matched
			// procedure's; wildcardPatterns is null when the entry had no SSIDMatchRegExp.
			recordStore.insert(directoryIndex, ssid, prefix, suffix, authMethod, security, keyValue, directoryId, protocol,
							innerFormat, account, credType, caFileNameCanString, trustedCaListForRecord, //trustedCaListForRecord holds the validation flag
							useGatewayUrl, localContentUrl, inpr, supportedPrefixes, supportedSuffixes, commonRateSelector, iseelEnabled,
							hasSsidMatchRegex, wildcardPatterns, broadcast, serverNames, trustedCaList, accountNameForRecord);
				
			// Only counted for the log line readXML writes after parsing.
			++recordCount;
		}
	}

	@Override
	protected boolean processXml(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		// Only start and end tags are handled; other events are ignored and true is returned for
		// all of them.
		switch(parser.getEventType())
		{
		
		case XmlPullParser.START_TAG:
			// Matched by name alone rather than full path, so every WifiEntryPoint start clears
			// the per-entry state.
			if(parser.getName().equals(TAG_WIFI_ENTRY_POINT))
			{
				// set tags to their defaults on entrance to handle missing elements
				prefix = null;
				suffix = null;
				keyValue = null;
                supportedPrefixes = "";
                supportedSuffixes = "";
				// Unlike the other fields, commonRateSelector defaults to "*" instead of null.
				commonRateSelector = "*";
                iseelEnabled = null;
				hasSsidMatchRegex = false;
				wildcardPatterns = null;
				security = null;
				authMethod = null;
				innerTunnelFormat = null;
				protocol = null;
				outerTunnelFormat = null;
				trustedCaList = null;
				serverNames  = null;
                caFileName = null;
				validateCertificateFlag = null;
				useGatewayUrl = null;
				localContentUrl = null;
                inpr = null;
                broadcast = VALUE_TRUE;
                accountName = null;
				// load the attributes
				if(parser.getAttributeCount() >= 0)
				{
					// The ssid attribute is read without a namespace; it is null when the element
					// has none.
					ssid = parser.getAttributeValue(null, "ssid");
				}
			}
			else if (isCurrentPath(PATH_AUTH_PROCEDURE))
			{
				// The Name attribute becomes the key this procedure is stored under when it
				// closes.
				procedureName = parser.getAttributeValue(null, TAG_NAME);
			}
			else if (isCurrentPath(PATH_SERVER_CERTIFICATE))
			{
				// Kept as raw text; handleEndTag turns it into a boolean when the AuthProcedure
				// closes.
				validateCertificateFlag = parser.getAttributeValue(null, TAG_VALIDATE_CERTIFICATE);
			}
			else if (isCurrentPath(PATH_SSID_MATCH))
			{
				// Opening SSIDMatchRegExp marks the entry as regex-matched even if no pattern
				// follows.
				hasSsidMatchRegex = true;
				wildcardPatterns = new ArrayList<String>();
			}
			break;

		case XmlPullParser.END_TAG:
			handleEndTag(parser);
			break;
		}

		return true;
	}

	@Override
	public void readXML(InputStream file) throws IOException
	{
		++directoryIndex; //use current index as id of directory
		// The count is per document while directoryIndex keeps growing across calls.
		recordCount = 0;
		try {
			super.readXML(file);
		}
		catch (IOException e) {
			OmLogger.error("OM.DirectoryParser", e.getMessage());
			throw e;
		}
		catch (Exception e) {
			OmLogger.error("OM.DirectoryParser", e.getMessage());
		}			
		OmLogger.info("OM.DirectoryParser", String.format("loaded %d records", recordCount));
	}
 
	/**
	 * Base directory for CA files, read both when a TrustedCAList CA closes and when an entry's
	 * certificate key is loaded.
	 */
	public void setCertificatePath(String path)
	{
		certificatePath = path;
	}

	/**
	 * Stored with every record inserted after this call.
	 */
	public void setDirectoryID(String id){
		directoryId = id;
	}
}
