/*
 * Holds one network's authentication settings and turns a user's Credentials into entries in a
 * credentials map. getAuthCreds picks the password source: a dynamic password from AcaService when
 * the password mode is DynPwd, SPAP-encrypted user name and password when ISEEL can be used, and
 * otherwise the plain password. It then builds the "NAI" and "OUTER_NAI" entries. NAI strings come
 * either from NaiBuilder through buildNaiString, or from the CredentialDefinition and
 * NaiCredential held in the nested CredentialSource when the record was built with one. Only the
 * first constructor leaves requiresNai false; in that case buildNaiString yields an empty string
 * until setRequiresNAI(true) is called.
 */
package com.sollevel.auth;

import android.content.Context;

import com.cytaren.aca.AcaDynamicPasswordJni;
import com.cytaren.aca.AcaService;
import com.cytaren.iSEEL.IseelSpapHelper;
import com.sollevel.activation.AuthMethod;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.UserPreferences;
import com.sollevel.config.WifiNetworkRecord;
import com.sollevel.config.WifiNetworkRecord.PasswordMode;
import com.sollevel.auth.nai.ConfigSource;
import com.sollevel.auth.nai.CredentialDefinition;
import com.sollevel.auth.nai.NaiCredential;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.util.NaiBuilder;
import com.sollevel.util.StringUtil2;

import java.util.ArrayList;
import java.util.Map;

public class AuthRecord
{
    /**
     * Derived from the network record's auth-method string; AuthMethod.X8021 makes getAuthCreds
     * take the credential-aware inner NAI path.
     */
    private AuthMethod authMethod;
    /**
     * A non-empty value takes precedence over the credential definition's format in
     * buildNaiString; setAuthMethod(String) writes this field.
     */
    private String authFormat;

    private final WifiNetworkRecord networkRecord;

    /**
     * Constructors turn null into "", so NaiBuilder always receives a non-null prefix and suffix
     * from these fields.
     */
    private final String providerPrefix;
    private final String providerSuffix;
    private boolean enabled = true;
    private boolean requiresNai = false;

    private boolean networkUsidEnabled;

    /**
     * Set only by the constructors that take an ISEEL flag or read one from the record;
     * canDoISEELAuth also requires ISEELAccessHelper to report ISEEL enabled.
     */
    private final boolean iseelCapable;
    private final PasswordMode passwordMode;
    /**
     * Set only by the constructor that takes a CredentialDefinition; when null, every
     * credential-specific path falls back to NaiBuilder.
     */
    private CredentialSource credentials;

    /**
     * Probe flags are stored and exposed here but not used when building credentials.
     */
    private boolean themisProbe;
    private boolean themisUserProbe;

    /**
     * Minimal record: requiresNai stays false and credentials stays null, so any NAI built from it
     * is "".
     */
    public AuthRecord(WifiNetworkRecord nwRecord)
    {
        networkRecord = nwRecord;
        authMethod = NetworkUtil.getAccessType(nwRecord.getAuthMethod());

        providerPrefix = "";
        providerSuffix = "";
        authFormat = "";
        networkUsidEnabled = false;
        iseelCapable = false;
        passwordMode = nwRecord.getPasswordMode();
        themisProbe = false;
        themisUserProbe = false;
    }

    /**
     * The only constructor that sets up a CredentialSource; ISEEL is turned off whatever the
     * network record says.
     */
    public AuthRecord(WifiNetworkRecord nwRecord,
                      String format,
                      String nwName,
                      CredentialDefinition credentialDefinition,
                      NaiCredential definedCredential,
                      String pPrefix, String pSuffix, boolean enphUSID)
    {
        requiresNai = true;

        networkRecord = nwRecord;
        authMethod = NetworkUtil.getAccessType(nwRecord.getAuthMethod());

        providerPrefix = (pPrefix == null) ? "" : pPrefix;
        providerSuffix = (pSuffix == null) ? "" : pSuffix;

        authFormat = format;
        credentials = new CredentialSource(nwName, credentialDefinition, definedCredential);

        networkUsidEnabled = enphUSID;
        passwordMode = nwRecord.getPasswordMode();
        iseelCapable = false;
        themisProbe = false;
        themisUserProbe = false;
    }

    /**
     * Takes the ISEEL flag and probe flags from its inputs but has no credential source, so both
     * NAIs come from NaiBuilder.
     */
    public AuthRecord(WifiNetworkRecord nwRecord,
                      String format,
                      String pPrefix, String pSuffix, boolean enphUSID, boolean probe, boolean userProbe)
    {
        requiresNai = true;

        networkRecord = nwRecord;
        authMethod = NetworkUtil.getAccessType(nwRecord.getAuthMethod());

        providerPrefix = (pPrefix == null) ? "" : pPrefix;
        providerSuffix = (pSuffix == null) ? "" : pSuffix;

        authFormat = format;

        networkUsidEnabled = enphUSID;
        iseelCapable = nwRecord.isISEELEnabled();
        passwordMode = nwRecord.getPasswordMode();

        themisProbe = probe;
        themisUserProbe = userProbe;
    }

    // No network record
    public AuthRecord(boolean isISEELEnabled, boolean enphUSID, String format, PasswordMode nwPasswordMode)
    {
        requiresNai = true;

        // No network record here, so getDirId cannot be called on this object; getAuthCreds logs
        // an empty SSID instead.
        networkRecord = null;
        // Unknown rather than X8021, so getAuthCreds builds the inner NAI with buildNaiString and
        // the provider prefix and suffix.
        authMethod = AuthMethod.Unknown;
        providerPrefix = "";
        providerSuffix = "";

        authFormat = format;
        networkUsidEnabled = enphUSID;
        iseelCapable = isISEELEnabled;
        passwordMode = nwPasswordMode;
        themisProbe = false;
    }

    /* helper function to return the NAI built from placeholder values */
    private String buildNai(Context context)
    {
        // Builds a template NAI from literal placeholder tokens instead of real credentials;
        // toString uses it to show the record's format.
        boolean iseelCapable = canDoISEELAuth(context);
        boolean dynpass = passwordMode == PasswordMode.DynPwd;

        return buildNai(context, iseelCapable, dynpass, "##USID##", "##CUSTPREFIX##", "##USERNAME##", "##DOMAIN##", "##ISEELUNAME##");
    }

    /**
     * Inner NAI for X8021 networks. A non-empty credential identifier selects the definition's own
     * NAI logic; otherwise NaiBuilder is used. Both paths pass empty provider prefix and suffix,
     * so the inner NAI never carries them.
     */
    private String buildNai(Context context, ConfigManager cfgManager, String uSID, Credentials credentials, boolean iseelCapable, String spapUserName, boolean dynPwdUsed)
    {
        String theNai;

        if( this.credentials != null && !StringUtil2.isNullOrEmpty(this.credentials.identifier) )
        {
            theNai = buildNai(cfgManager, iseelCapable, dynPwdUsed, uSID, credentials, spapUserName);
        }
        else
        {
            theNai = buildNaiString(cfgManager, iseelCapable, dynPwdUsed, uSID,
                    credentials.getCustomerPrefix(), credentials.getUsername(), credentials.getDomain(), spapUserName, "", "");
        }

        return theNai;
    }

    /**
     * Outer NAI. It returns null when there is no credential source or credential, or when the
     * config source is neither USER_SPECIFIED nor DEFINED_SOURCE; getAuthCreds then reuses the
     * inner NAI. A USER_SPECIFIED credential is used verbatim. A DEFINED_SOURCE credential is
     * built with the provider prefix and suffix, through the credential's getNaiString when an
     * identifier exists and through NaiBuilder otherwise.
     */
    private String buildCredentialNai(Context context,
                                      ConfigManager cfgManager,
                                      boolean iseelCapable,
                                      boolean dynPwdUsed,
                                      String uSID,
                                      Credentials credentials,
                                      String spapUserName)
    {
        String nai = null;

        if( this.credentials != null && this.credentials.credential != null )
        {
            NaiCredential theDefinedCredential = this.credentials.credential;
            ConfigSource theConfigSource = theDefinedCredential.getCredentialType();

            if( theConfigSource == ConfigSource.USER_SPECIFIED )
            {
                nai = theDefinedCredential.getValue();
            }
            else if( theConfigSource == ConfigSource.DEFINED_SOURCE )
            {
                String naiIdent = this.credentials.identifier;

                if( !StringUtil2.isNullOrEmpty(naiIdent) )
                {
                    ConnectionLog.info("OM.AuthRecord", "account defined, must be campus network");

                    nai = theDefinedCredential.getNaiString(cfgManager, iseelCapable, dynPwdUsed, uSID,
                            credentials.getCustomerPrefix(), credentials.getUsername(), credentials.getDomain(), spapUserName, providerPrefix, providerSuffix, networkUsidEnabled);
                }
                else
                {
                    nai = buildNaiString(cfgManager, iseelCapable, dynPwdUsed, uSID,
                            credentials.getCustomerPrefix(), credentials.getUsername(), credentials.getDomain(), spapUserName, providerPrefix, providerSuffix);
                }
            }
        }

        return nai;
    }

    /**
     * Dereferences this.credentials.definition, so it is only reached after the caller has checked
     * that a credential source with a non-empty identifier exists.
     */
    private String buildNai(ConfigManager cfgManager,
                            boolean iseelEnabled,
                            boolean dynPwd,
                            String uSID,
                            Credentials credentials,
                            String spapUserName)
    {
        String nai = this.credentials.definition.getNaiString(cfgManager, iseelEnabled, dynPwd, uSID,
                credentials.getCustomerPrefix(), credentials.getUsername(), credentials.getDomain(), spapUserName, "", "", networkUsidEnabled);

        return nai;
    }

    private String buildNai(Context context, boolean iseelEnabled, boolean dynpass, String deviceId, String customerId, String userId,
                               String domain, String SPAPUserName)
    {
        ConfigManager cfgManager = ConfigManager.getInstance(context);
        String nai = buildNaiString(cfgManager, iseelEnabled, dynpass, deviceId, customerId, userId, domain, SPAPUserName, providerPrefix, providerSuffix);

        return nai;
    }

    /**
     * Returns "" without touching NaiBuilder when requiresNai is false. Otherwise the format comes
     * from authFormat if non-empty, else from the credential definition's value if that is
     * non-empty; if neither is set, no format is passed to the builder. All other fields,
     * including ISEEL and dynamic-password flags, are copied before naiString renders the result.
     */
    private String buildNaiString(ConfigManager cfgMgr, boolean iSEELenabled, boolean dynPwdUsed, String uSID, String customerPrefix,
                                  String userId, String domain, String spapUserName, String pPrefix, String pSuffix)
    {
        String nai = "";

        if( requiresNai )
        {
            NaiBuilder naiBuilder = new NaiBuilder();

            if( !authFormat.isEmpty() )
            {
                naiBuilder.setAuthFormat(authFormat);
            }
            else
            {
                applyAuthFormat(naiBuilder);
            }

            naiBuilder.setNetworkUSIDEnabled(networkUsidEnabled);
            naiBuilder.setUniqueSID(uSID);
            naiBuilder.setCustomerPrefix(customerPrefix);
            naiBuilder.setUserName(userId);
            naiBuilder.setEccUserName(spapUserName);
            naiBuilder.setDomain(domain);

            naiBuilder.setProviderPrefix(pPrefix);
            naiBuilder.setProviderSuffix(pSuffix);
            naiBuilder.setiSEELEnabled(iSEELenabled);
            naiBuilder.setDynPasswordAuthEnabled(dynPwdUsed);

            nai = naiBuilder.naiString(cfgMgr);
        }

        return nai;
    }

    /**
     * Leaves the builder untouched when there is no definition or its value is null or empty.
     */
    private void applyAuthFormat(NaiBuilder naiBuilder)
    {
        if( credentials != null && credentials.definition != null )
        {
            String format = credentials.definition.getValue();

            if( !StringUtil2.isNullOrEmpty(format) )
            {
                naiBuilder.setAuthFormat(format);
            }
        }
    }

    /**
     * Inputs go in a fixed order: user name, password, uSID, userId, domain, provider prefix,
     * provider suffix. The two output builders are added before the call so the helper can write
     * into them; callers read index 0 as the SPAP user name and index 1 as the password.
     */
    private boolean encryptCredentials(String uSID, String userId, Credentials credentials,
                                    ArrayList<StringBuilder> spapOutput, String domain, String provPrefix, String provSuffix)
    {
        boolean success = true;

        ArrayList<String> spapInput = new ArrayList<String>();

        spapInput.add(credentials.getUsername());
        spapInput.add(credentials.getPassword());
        spapInput.add(uSID);
        spapInput.add(userId);
        spapInput.add(domain);
        spapInput.add(provPrefix);
        spapInput.add(provSuffix);

        StringBuilder spapUserName = new StringBuilder();
        StringBuilder spapPassword = new StringBuilder();

        spapOutput.add(spapUserName);
        spapOutput.add(spapPassword);

        success = IseelSpapHelper.SPAPEncrypt(spapInput, spapOutput);

        if( success )
        {
            ConnectionLog.info("", "SPAP encryption Success");
        }
        else
        {
            ConnectionLog.error("", "SPAP encryption Failure");
        }

        return success;
    }

    /**
     * Needs both the per-record flag and the app-wide ISEEL state; either one false disables SPAP
     * encryption.
     */
    public boolean canDoISEELAuth( Context appCtx )
    {
        return iseelCapable && ISEELAccessHelper.getInstance(appCtx).isISEELEnabled();
    }

    /**
     * Convenience overload that works out ISEEL availability from the record and app state, then
     * delegates.
     */
    public boolean getAuthCreds(AcaService acaSvc,
                                    Context appContext,
                                    ConfigManager cfgManager,
                                    UserPreferences prefs,
                                    String uSID,
                                    String limitId,
                                    String subName,
                                    Credentials credentials,
                                    Map<String,String> theCreds,
                                    String ut_name,
                                    String network_address,
                                    String proprowmal)
    {
        boolean canUseISEEL = canDoISEELAuth(appContext);

        return getAuthCreds(acaSvc, appContext, cfgManager, prefs, uSID, limitId, subName, credentials, canUseISEEL, theCreds, ut_name, network_address, proprowmal);
    }

    /**
     * With null credentials it returns false and leaves theCreds untouched. Password sources are
     * tried in priority order: DynPwd first, then ISEEL, then the plain password. For example, a
     * DynPwd X8021 record stores the dynamic password, builds the inner NAI with dynPwdUsed true
     * and a null SPAP user name, and still passes canUseISEEL to the builders. An ISEEL encryption
     * failure returns false without adding any entry.
     */
    public boolean getAuthCreds(AcaService acaSvc,
                                    Context appContext,
                                    ConfigManager cfgManager,
                                    UserPreferences prefs,
                                    String uSID,
                                    String limitId,
                                    String subName,
                                    Credentials credentials,
                                    boolean canUseISEEL,
                                    Map<String,String> theCreds,
                                    String ut_name,
                                    String network_address,
                                    String proprowmal )
    {
        boolean success = false;

        if( credentials != null )
        {
            ConnectionLog.info("OM.AuthRecord", "getAuthCreds for Network=", (this.networkRecord == null ? "" : this.networkRecord.getSsid())
                    , ", iSEELEnabled=", iseelCapable, ", canDoISEELAuth=", canUseISEEL, ", PasswordMode=", passwordMode );
            boolean dynPwdUsed = false;
            String spapUserName = null;

            if( this.passwordMode == PasswordMode.DynPwd )
            {
                // The password is stored as returned, and success is set true without checking its
                // value.
                String userpass = getDynamicPassword(acaSvc, cfgManager, prefs, appContext, subName, limitId);

                theCreds.put("PASSWORD", userpass);
                dynPwdUsed = true;
                success = true;

                ConnectionLog.info("OM.AuthRecord", "Dynamic password generated, client will do dynamic password authentication");
            }
            else if( canUseISEEL )
            {
                ArrayList<StringBuilder> spapOutput = new ArrayList<>();

                success = this.encryptCredentials(limitId, subName, credentials, spapOutput, ut_name, network_address, proprowmal);

                if( success )
                {
                    // The encrypted user name is not stored in the map directly; it reaches the
                    // NAI builders as spapUserName.
                    spapUserName = spapOutput.get(0).toString();
                    theCreds.put("PASSWORD", spapOutput.get(1).toString());
                }
            }
            else
            {
                theCreds.put("PASSWORD", credentials.getPassword());
                success = true;
            }

            if( success )
            {
                String nai;

                // X8021 networks use the credential-aware inner NAI without provider prefix or
                // suffix; other methods build it with them.
                if( this.authMethod == AuthMethod.X8021 )
                {
                    nai = buildNai( appContext, cfgManager, uSID, credentials, canUseISEEL, spapUserName, dynPwdUsed );
                }
                else
                {
                    nai = buildNaiString(cfgManager, canUseISEEL, dynPwdUsed, uSID,
                            credentials.getCustomerPrefix(), credentials.getUsername(), credentials.getDomain(), spapUserName, providerPrefix, providerSuffix);
                }

                theCreds.put("NAI", nai);

                // OUTER_NAI is always written on success; when no credential-specific outer NAI
                // exists it duplicates NAI.
                String outer_nai = buildCredentialNai(appContext, cfgManager, canUseISEEL, dynPwdUsed, uSID, credentials, spapUserName);
                if( outer_nai != null )
                {
                    theCreds.put("OUTER_NAI", outer_nai);
                }
                else
                {
                    theCreds.put("OUTER_NAI", nai );
                }
            }
            else
            {
                ConnectionLog.info("OM.AuthRecord", "Failed to form NAI");
            }
        }
        else
        {
            ConnectionLog.info("OM.AuthRecord", "No credentials to form NAI");
        }

        return success;
    }

    public AuthMethod getAuthMethod()
    {
        return authMethod;
    }

    /**
     * Throws if the record was built without a network record.
     */
    public String getDirId()
    {
        return this.networkRecord.getDirectoryId();
    }

    /**
     * Uses the ACA secret and user auth token stored in prefs. A session identifier prefix equal
     * to "1M" selects the one-time-password call; any other value, including null or empty,
     * selects the dynamic-password call. Beta customers get a log line noting which kind was
     * generated.
     */
    public String getDynamicPassword(AcaService acaSvc,
                                     ConfigManager cfgManager,
                                     UserPreferences prefs,
                                     Context context,
                                     String limitId,
                                     String subName)
    {
        String dynamicPassword;
        String acaSecret = prefs.getAcaSecret();
        String acaUserAuthToken = prefs.getAcaUserAuthToken();

        AcaDynamicPasswordJni.ClientPlatform eANDROID = AcaDynamicPasswordJni.ClientPlatform.eANDROID;

        String identifierPrefix = UserPreferences.getInstance(context).getSessionIdentifierPrefix();

        if (( !StringUtil2.isNullOrEmpty(identifierPrefix) ) && identifierPrefix.equals("1M")) {
            dynamicPassword = acaSvc.getOTPPassword(acaUserAuthToken, acaSecret, eANDROID.getValue(), limitId, subName);
            if (ConfigManager.getInstance(context).isBetaCustomer()) {
                ConnectionLog.info("OM.AuthRecord", "one time password generated");
            }

        } else {
            dynamicPassword = acaSvc.getDynamicPassword(acaUserAuthToken, acaSecret, eANDROID.getValue(), limitId, subName);
            if (cfgManager.isBetaCustomer()) {
                ConnectionLog.info("OM.AuthRecord", "dynamic password generated");
            }
        }

        return dynamicPassword;
    }

    public boolean getNetworkUSIDEnabled()
    {
        return networkUsidEnabled;
    }

    public WifiNetworkRecord.PasswordMode getNwPasswordMode()
    {
        return passwordMode;    // Save the mode w/o requiring record
    }

    public WifiNetworkRecord getNwRecord()
    {
        return networkRecord;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public boolean isThemisProbe()
    {
        return themisProbe;
    }

    public boolean isThemisUserProbe()
    {
        return themisUserProbe;
    }

    public void setAuthMethod(AuthMethod method)
    {
        authMethod = method;
    }

    /**
     * Stores the string as authFormat, not authMethod; a non-empty value then overrides any
     * credential definition format.
     */
    public void setAuthMethod(String method)
    {
        authFormat = method;
    }

    public void setEnabled(boolean enable)
    {
        enabled = enable;
    }

    public void setNetworkUSIDEnabled(boolean enabled)
    {
        networkUsidEnabled = enabled;
    }

    /**
     * Passing false makes buildNaiString return "" for every later NAI built from this record.
     */
    public void setRequiresNAI(boolean required)
    {
        requiresNai = required;
    }
    
    public void setThemisProbe(boolean themisOn)
    {
        themisProbe = themisOn;
    }

    public void setThemisUserProbe(boolean themisUserOn)
    {
        themisUserProbe = themisUserOn;
    }

    /**
     * Renders the method name, a hyphen and the placeholder-based NAI in double quotes; an Unknown
     * record gives Unknown-" followed by that NAI and a closing quote.
     */
    public String toString(Context context)
    {
        return authMethod.name() + "-\"" + buildNai(context) + '"';
    }

    /**
     * Groups the credential inputs. A non-empty identifier selects the definition-based inner NAI,
     * and together with a DEFINED_SOURCE credential the credential-based outer NAI. The
     * definition's value can also supply the auth format.
     */
    private static class CredentialSource
    {
        private String identifier = null;
        private CredentialDefinition definition = null;
        private NaiCredential credential = null;

        CredentialSource(String id, CredentialDefinition in_definition, NaiCredential in_credential)
        {
            this.identifier = id;
            this.definition = in_definition;
            this.credential = in_credential;
        }
    }
}
