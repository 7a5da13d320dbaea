package com.sollevel.config;

import android.content.Context;

import com.sollevel.AppResources;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class loads server configurations from the device's application resources and then overrides the configurations
 * with any configuration set through {@link #setOverrideConfig(ServerConfigParser)}.
 */
class ProfileBuilder {

    /**
     * These stay null until setProfileId or setCompanyId is called. The getters then fall back to
     * the server configuration defaults.
     */
    private String profileId;
    private String companyId;
    /**
     * These hold resolved URLs. Each stays null until its setter runs, and none is recomputed when
     * the override changes.
     */
    private String sqmClientUrl;
    private String sqmConnectionQualityUrl;
    private String sqmFalsePositiveUrl;
    private String sqmConnectionUrl;
    private String iseelVerificationUrl;
    private String sqmFhisUrl;
    private String aidFeedUrl;

    private String logTag = "OM.ProfileBuilder";

    private String profileServerPlaceholder = "@PROFILE_SERVER/";
    private String dataCollectorPlaceholder = "@DATA_COLLECTOR_SERVER/";
    private String activationServerPlaceholder = "@ACTIVATION_SERVER/";
    private String activationLogServerPlaceholder = "@ACTIVATION_LOG_SERVER/";
    private String gcmRegServerPlaceholder = "@GCM_REG_SERVER/";
    private String kronosServerPlaceholder = "@KRONOS_SERVER/";
    private String aidServerPlaceholder = "@AID_SERVER/";
    private String logAnalysisServerPlaceholder = "@LOG_ANALYSIS_SERVER/";
    private String amIpassServerPlaceholder = "@AM_IPASS_SEVER/";
    private String oaaServerPlaceholder = "@OAA_SERVER/";

    /**
     * Both parsers are created by field initializers, which run before the constructor body. This
     * is why loadConfigs can fill them.
     */
    private ProfileConfig profileConfig = new ProfileConfig();
    private ServerConfigParser serverConfig = new ServerConfigParser(); // Server configuration based on the devices application resource
    private ServerConfigParser overrideConfig = null; // Optional server configuration that takes precedence over the defaults

    /**
     * Constructor
     *
     * @param context application context
     */
    public ProfileBuilder(Context context) {
        // Exceptions from loading are logged inside loadConfigs rather than thrown out of the
        // constructor. Values that failed to load stay unset.
        loadConfigs(context);
    }

    /**
     * Overrides configuration from an external source. Configuration in this external configuration will be used in
     * place of the application's defaults configuration
     *
     * @param dynamicConfig ServerConfigParser containing external configuration
     */
    void setOverrideConfig(ServerConfigParser dynamicConfig) {
        // Only the reference is stored. Getters that build URLs read the override on every call.
        // The cached SQM, ISEEL and AID feed URLs pick up a new override only when their setters
        // run again.
        overrideConfig = dynamicConfig;
    }

    /**
     * Returns the data collector server from the override configuration if configuration exists otherwise returns
     * empty string
     *
     * @return string containing the data collector server address
     */
    private String getOverrideDataCollector() {
        // Returns "" rather than null when there is no override or its data collector is empty.
        // Callers therefore treat a missing and an empty override the same way.
        String dataCollector = "";

        if (overrideConfig != null && !StringUtil2.isNullOrEmpty(overrideConfig.getDataCollector())) {
            dataCollector = overrideConfig.getDataCollector();
        }

        return dataCollector;
    }

    /**
     * Returns the SQM client URL with the data collector server replaced by the override server or from the application
     * resource server if the current URL and override server are not provided.
     *
     * @param currentUrl current SQM client URL
     * @return SQM client URL with the server overridden
     */
    private String resolveSqmClientUrl(String currentUrl) {
        String baseUrl = profileConfig.getSQMClientURL();
        String overrideDataCollector = getOverrideDataCollector();

        // A non-empty override data collector wins even over a non-empty currentUrl. A non-empty
        // currentUrl is kept only when there is no override. An empty or null currentUrl is
        // rebuilt from the application resource data collector. An override of "" counts as
        // absent.
        if (!StringUtil2.isNullOrEmpty(overrideDataCollector)) {
            currentUrl = baseUrl.replace(dataCollectorPlaceholder, overrideDataCollector); // override server
        } else if (StringUtil2.isNullOrEmpty(currentUrl)) {
            currentUrl = replaceDataCollector(baseUrl); // application default server
        }

        return currentUrl;
    }

    /**
     * Loads the server addresses for various URLs from the device's application resource
     *
     * @param context application context
     */
    private void loadProfileConfig(Context context) {
        // Stays null if openRawResource throws; closeStream accepts null.
        InputStream configIn = null;

        try {
            configIn = context.getResources().openRawResource(AppResources.raw.profileconfig);
            profileConfig.readXML(configIn);
        } catch (Exception e) {
            OmLogger.error(logTag, "Exception: ", e.getMessage());
        } finally {
            // The finally block runs on success and on failure, so the raw resource stream is
            // released either way.
            closeStream(configIn);
        }
    }

    /**
     * Tries to close the InputStream
     *
     * @param stream Input stream object
     */
    private void closeStream(InputStream stream) {
        // A failed close is only logged; values already parsed are kept.
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            OmLogger.error(logTag, "IOException: ", e.getMessage());
        }
    }

    /**
     * Returns the AID server from the override configuration if configuration exists otherwise returns empty string
     *
     * @return string containing the override AID server address
     */
    private String getOverrideAidServer() {
        // Returns "" rather than null when there is no override or its AID server is empty,
        // matching getOverrideDataCollector.
        String aidServer = "";

        if (overrideConfig != null && !StringUtil2.isNullOrEmpty(overrideConfig.getAidServer())) {
            aidServer = overrideConfig.getAidServer();
        }

        return aidServer;
    }

    /**
     * Replaces the AID placeholder server with the AID server from the server configuration
     *
     * @param baseUrl URL containing the AID placeholder server that needs to be replaced
     * @return empty string if baseUrl or the AID server is missing, otherwise baseUrl with the AID placeholder
     *         replaced with AID server from server configuration
     */
    private String replaceAidServer(String baseUrl) {
        String url = "";

        // Returns "" when baseUrl or the resource AID server is null. An empty server is still
        // substituted, so "@AID_SERVER/feed" with "" becomes "feed".
        if (baseUrl != null) {
            String aidServer = serverConfig.getAidServer();

            if (aidServer != null) {
                url = baseUrl.replace(aidServerPlaceholder, aidServer);
            }
        }

        return url;
    }

    /**
     * Loads the server configuration from the resources directory within the application package
     *
     * @param context application context
     */
    private void loadServerConfig(Context context) {
        InputStream configIn = null;

        try {
            // This has the same open, parse and close pattern as loadProfileConfig, with failures
            // logged rather than thrown.
            configIn = context.getResources().openRawResource(AppResources.raw.serverconfig);
            serverConfig.readXML(configIn);
        } catch (Exception e) {
            OmLogger.error(logTag, "Exception: ", e.getMessage());
        } finally {
            closeStream(configIn);
        }
    }

    /**
     * @return string containing an indication of how the device's configuration
     *         was build
     */
    private String describeConfig() {
        return "ProfileFinderURL = " + getProfileFinderURL() + " " + "LoginURL = " + getLoginURL() + " " + "UpdateURL = "
                + getProfilePinURL() + " " + "ActivationConfirmationURL = " + getActivationRecordPostURL() + " "
                + "SQMClientURL = " + getSQMClientURL() + " " + "ActivationServerURL = " + getActivationServerURL()
                + " " + "ProfileID = " + serverConfig.getDefaultProfileID() + " " + "CompanyID = "
                + serverConfig.getDefaultCompanyID();
    }

    /**
     * Replaces the data collector placeholder server with the data collector server from the server configuration
     *
     * @param baseUrl URL containing the data collector placeholder server that needs to be replaced
     * @return empty string if baseUrl or the data collector server is missing, otherwise baseUrl with the data
     *         collector placeholder replaced with data collector server from server configuration
     */
    private String replaceDataCollector(String baseUrl) {
        String url = "";

        // Returns "" when baseUrl or the resource data collector is null. An empty server is still
        // substituted, so "@DATA_COLLECTOR_SERVER/sqm" with "" becomes "sqm".
        if (baseUrl != null) {
            String dataCollector = serverConfig.getDataCollector();

            if (dataCollector != null) {
                url = baseUrl.replace(dataCollectorPlaceholder, dataCollector);
            }
        }

        return url;
    }

    /**
     * Load the profileconfig.xml & serverconfig.xml from application resource
     *
     * @param context reference to the application context
     */
    private void loadConfigs(Context context) {
        // The profile config is loaded before the server config, and both before describeConfig,
        // whose getters combine the two. A failure in one loader is logged inside it and does not
        // stop the next.
        try {
            loadProfileConfig(context);
            loadServerConfig(context);
            // No override is set and no setters have run yet. The cached URLs such as SQMClientURL
            // are still null, so string concatenation logs them as "null".
            OmLogger.verbose(logTag, describeConfig());
        } catch (Exception e) {
            e.printStackTrace();
            OmLogger.error(logTag, "Exception : " + e.getMessage());
        }
    }

    /**
     * Builds an AID service URL based on the base URL from the application resources
     *
     * @return string containing the AID FEED URL
     */
    private String buildAidFeedUrl() {
        String baseUrl = profileConfig.getAidFeedUrl();
        String overrideAidServer = getOverrideAidServer();

        // An override AID server replaces the placeholder directly. Otherwise the resource AID
        // server is used through replaceAidServer, which yields "" if either value is null.
        if (!StringUtil2.isNullOrEmpty(overrideAidServer)) {
            return baseUrl.replace(aidServerPlaceholder, overrideAidServer);
        } else {
            return replaceAidServer(baseUrl);
        }
    }

    /**
     * Returns the SQM connection quality URL with the data collector server replaced by the override server or from the
     * application resource server if the current URL and override server are not provided.
     *
     * @param currentUrl current SQM connection quality URL
     * @return SQM connection quality URL with the server overridden
     */
    private String resolveSqmConnectionQualityUrl(String currentUrl) {
        String baseUrl = profileConfig.getSQMConnectionQualityURL();
        String overrideDataCollector = getOverrideDataCollector();

        // Same precedence as resolveSqmClientUrl: the override first, then a non-empty currentUrl,
        // then the resource data collector.
        if (!StringUtil2.isNullOrEmpty(overrideDataCollector)) {
            currentUrl = baseUrl.replace(dataCollectorPlaceholder, overrideDataCollector); // override server
        } else if (StringUtil2.isNullOrEmpty(currentUrl)) {
            currentUrl = replaceDataCollector(baseUrl); // application default server
        }

        return currentUrl;
    }

    /**
     * Returns the SQM false positive URL with the data collector server replaced by the override server or from the
     * application resource server if the current URL and override server are not provided.
     *
     * @param currentUrl current SQM false positive URL
     * @return SQM false positive URL with the server overridden
     */
    private String resolveSqmFalsePositiveUrl(String currentUrl) {
        String baseUrl = profileConfig.getSQMFalsePositiveURL();
        String overrideDataCollector = getOverrideDataCollector();

        // Same precedence as resolveSqmClientUrl: the override first, then a non-empty currentUrl,
        // then the resource data collector.
        if (!StringUtil2.isNullOrEmpty(overrideDataCollector)) {
            currentUrl = baseUrl.replace(dataCollectorPlaceholder, overrideDataCollector); // override server
        } else if (StringUtil2.isNullOrEmpty(currentUrl)) {
            currentUrl = replaceDataCollector(baseUrl); // application default server
        }

        return currentUrl;
    }

    /**
     * Returns the ISEEL verification URL with the data collector server replaced by the override server or from the
     * application resource server if the current URL and override server are not provided.
     *
     * @param currentUrl current ISEEL verification URL
     * @return ISEEL verification URL with the server overridden
     */
    private String resolveIseelVerificationUrl(String currentUrl) {
        String baseUrl = profileConfig.getISEELVerificationURL();
        String overrideDataCollector = getOverrideDataCollector();

        // Same precedence as resolveSqmClientUrl: the override first, then a non-empty currentUrl,
        // then the resource data collector.
        if (!StringUtil2.isNullOrEmpty(overrideDataCollector)) {
            currentUrl = baseUrl.replace(dataCollectorPlaceholder, overrideDataCollector); // override server
        } else if (StringUtil2.isNullOrEmpty(currentUrl)) {
            currentUrl = replaceDataCollector(baseUrl); // application default server
        }

        return currentUrl;
    }

    /**
     * @return ACA credential reissue url
     */
    public String getACACredReissueURL() {
        String url = profileConfig.getACACredReissueURL();
        String activationServerName = serverConfig.getActivationServer();

        // A non-empty override server replaces the resource server; an empty one is treated as
        // absent.
        if (overrideConfig != null && !StringUtil2.isNullOrEmpty(overrideConfig.getActivationServer())) {
            activationServerName = overrideConfig.getActivationServer();
        }

        // String.replace substitutes every occurrence of the placeholder literally, not as a
        // regular expression.
        return url.replace(activationServerPlaceholder, activationServerName);
    }

    /**
     * @return ACA migration URL
     */
    public String getACAMigrationURL() {
        String url = profileConfig.getACAMigrationURL();
        String activationServerName = serverConfig.getActivationServer();

        if (overrideConfig != null && !StringUtil2.isNullOrEmpty(overrideConfig.getActivationServer())) {
            activationServerName = overrideConfig.getActivationServer();
        }

        return url.replace(activationServerPlaceholder, activationServerName);
    }

    /**
     * @return activation login URL
     */
    public String getActivationLoginURL() {
        String url = profileConfig.getActivationLoginURL();
        String activationServerName = serverConfig.getActivationServer();

        if (overrideConfig != null && !StringUtil2.isNullOrEmpty(overrideConfig.getActivationServer())) {
            activationServerName = overrideConfig.getActivationServer();
        }

        return url.replace(activationServerPlaceholder, activationServerName);
    }

    /**
     * @return returns activate confirmation server URL
     */
    public String getActivationRecordPostURL() {
        String url = profileConfig.getActivationRecordURL();
        String profileServerName = serverConfig.getProfileServer();

        // A non-empty override profile server replaces the resource profile server; an empty one
        // is treated as absent.
        if (overrideConfig != null && !StringUtil2.isNullOrEmpty(overrideConfig.getProfileServer())) {
            profileServerName = overrideConfig.getProfileServer();
        }

        return url.replace(profileServerPlaceholder, profileServerName);
    }

    /**
     * @return activation server URL
     */
    public String getActivationServerURL() {
        String url = profileConfig.getmActivationServerURL();
        String activationServerName = serverConfig.getActivationServer();

        if (overrideConfig != null && !StringUtil2.isNullOrEmpty(overrideConfig.getActivationServer())) {
            activationServerName = overrideConfig.getActivationServer();
        }

        return url.replace(activationServerPlaceholder, activationServerName);
    }

    /**
     * @return Aid feed URL
     */
    public String getAidFeedUrl() {
        return aidFeedUrl;
    }

    /**
     * @return return authorization server URL
     */
    public String getAuthorizationURL() {
        String url = profileConfig.getUserAuthorizationURL();
        String profileServerName = serverConfig.getProfileServer();

        if (overrideConfig != null && !StringUtil2.isNullOrEmpty(overrideConfig.getProfileServer())) {
            profileServerName = overrideConfig.getProfileServer();
        }

        return url.replace(profileServerPlaceholder, profileServerName);
    }

    /**
     * @return cfc registration check URL
     */
    public String getCfcRegistrationCheckURL() {
        String url = profileConfig.getCFCRegistrationChekURL();
        String activationServerName = serverConfig.getActivationServer();

        if (overrideConfig != null && !StringUtil2.isNullOrEmpty(overrideConfig.getActivationServer())) {
            activationServerName = overrideConfig.getActivationServer();
        }

        return url.replace(activationServerPlaceholder, activationServerName);
    }

    /**
     * @return Company Id
     */
    public String getCompanyID() {
        // Only null triggers the fallback to the server configuration default. An empty id passed
        // to setCompanyId is returned as is.
        return (companyId == null ? serverConfig.getDefaultCompanyID() : companyId);
    }

    /**
     * @return return credential check URL
     */
    public String getCredentialsCheckURL() {
        String url = profileConfig.getCredentialsCheckURL();
        String activationServerName = serverConfig.getActivationServer();

        if (overrideConfig != null && !StringUtil2.isNullOrEmpty(overrideConfig.getActivationServer())) {
            activationServerName = overrideConfig.getActivationServer();
        }

        return url.replace(activationServerPlaceholder, activationServerName);
    }

    /**
     * @return DS registration URL
     */
    public String getDSRegistrationURL() {
        String url = profileConfig.getDSRegistrationURL();
        String activationServerName = serverConfig.getActivationServer();

        // The override is applied only when the resource URL is non-empty. An empty URL contains
        // no placeholder, so it is returned as "" whichever server is chosen.
        if (!StringUtil2.isNullOrEmpty(url) && overrideConfig != null
                && !StringUtil2.isNullOrEmpty(overrideConfig.getActivationServer())) {
            activationServerName = overrideConfig.getActivationServer();
        }

        return url.replace(activationServerPlaceholder, activationServerName);
    }

    /**
     * @return Dialer Id request URL
     */
    public String getDialerIdURL() {
        String url = profileConfig.getDialerIdURL();
        String activationServerName = serverConfig.getActivationServer();

        if (overrideConfig != null && !StringUtil2.isNullOrEmpty(overrideConfig.getActivationServer())) {
            activationServerName = overrideConfig.getActivationServer();
        }

        return url.replace(activationServerPlaceholder, activationServerName);
    }

    /**
     * @return dynamic code activation URL
     */
    public String getDynamicCodeActivationURL() {
        String url = profileConfig.getDynamicCodeValidationURL();
        String activationServerName = serverConfig.getActivationServer();

        if (overrideConfig != null && !StringUtil2.isNullOrEmpty(overrideConfig.getActivationServer())) {
            activationServerName = overrideConfig.getActivationServer();
        }

        return url.replace(activationServerPlaceholder, activationServerName);
    }

    /**
     * @return Google Cloud Messaging acknowledgment post URL
     */
    public String getGcmAcknowledgmentPostURL() {
        String url = profileConfig.getGcmAcknowledgmentURL();
        String gcmRegServerName = serverConfig.getGcmRegistrationServer();

        // A non-empty override GCM registration server replaces the resource one. Both the
        // registration and acknowledgment URLs use this server.
        if (overrideConfig != null && !StringUtil2.isNullOrEmpty(overrideConfig.getGcmRegistrationServer())) {
            gcmRegServerName = overrideConfig.getGcmRegistrationServer();
        }

        return url.replace(gcmRegServerPlaceholder, gcmRegServerName);
    }

    /**
     * @return Google Cloud Messaging registration post URL
     */
    public String getGcmRegistrationPostURL() {
        String url = profileConfig.getGcmRegistrationURL();
        String gcmRegServerName = serverConfig.getGcmRegistrationServer();

        if (overrideConfig != null && !StringUtil2.isNullOrEmpty(overrideConfig.getGcmRegistrationServer())) {
            gcmRegServerName = overrideConfig.getGcmRegistrationServer();
        }

        return url.replace(gcmRegServerPlaceholder, gcmRegServerName);
    }

    /**
     * @return ISEEL server URL
     */
    public String getISEELVerificationURL() {
        return iseelVerificationUrl;
    }

    /**
     * @return Kronos DNS hostname suffix
     */
    public String getKronosDnsHostNameSuffix() {
        // This returns the host name suffix itself rather than a URL, so no placeholder is
        // replaced. A non-empty override still wins.
        String hostname = serverConfig.getKronosDnsServer();

        if (overrideConfig != null && !StringUtil2.isNullOrEmpty(overrideConfig.getKronosDnsServer())) {
            hostname = overrideConfig.getKronosDnsServer();
        }

        return hostname;
    }

    /**
     * @return Kronos key exchange URL
     */
    public String getKronosKeyExchangeUrl() {
        String url = profileConfig.getKronosRestKeyExchangeAPI();
        String kronosServerName = serverConfig.getKronosRestServer();

        // A non-empty override Kronos REST server replaces the resource one. Both Kronos URLs use
        // this server.
        if (overrideConfig != null && !StringUtil2.isNullOrEmpty(overrideConfig.getKronosRestServer())) {
            kronosServerName = overrideConfig.getKronosRestServer();
        }

        return url.replace(kronosServerPlaceholder, kronosServerName);
    }

    /**
     * @return Kronos query AP API URL
     */
    public String getKronosRestAPQueryApi() {
        String url = profileConfig.getKronosRestAPQueryAPI();
        String kronosServerName = serverConfig.getKronosRestServer();

        if (overrideConfig != null && !StringUtil2.isNullOrEmpty(overrideConfig.getKronosRestServer())) {
            kronosServerName = overrideConfig.getKronosRestServer();
        }

        return url.replace(kronosServerPlaceholder, kronosServerName);
    }

    /**
     * @return log service URL
     */
    public String getLogServiceUrl() {
        String url = profileConfig.getLogServiceUrl();
        String logServer = serverConfig.getLogServiceServer();

        if (overrideConfig != null && !StringUtil2.isNullOrEmpty(overrideConfig.getLogServiceServer())) {
            logServer = overrideConfig.getLogServiceServer();
        }

        return url.replace(logAnalysisServerPlaceholder, logServer);
    }

    /**
     * @return login URL
     */
    public String getLoginURL() {
        String url = profileConfig.getLoginURL();
        String profileServerName = serverConfig.getProfileServer();

        if (overrideConfig != null && !StringUtil2.isNullOrEmpty(overrideConfig.getProfileServer())) {
            profileServerName = overrideConfig.getProfileServer();
        }

        return url.replace(profileServerPlaceholder, profileServerName);
    }

    /**
     * @return OAA authentication request URL
     */
    public String getOaaAuthRequestUrl() {
        String url = profileConfig.getOaaAuthRequestURL();
        String oaaServer = serverConfig.getOaaServer();

        if (overrideConfig != null && !StringUtil2.isNullOrEmpty(overrideConfig.getOaaServer())) {
            oaaServer = overrideConfig.getOaaServer();
        }

        return url.replace(oaaServerPlaceholder, oaaServer);
    }

    /**
     * @return OAA session stop URL
     */
    public String getOaaSessionStopUrl() {
        String url = profileConfig.getOaaSessionStopURL();
        String oaaServer = serverConfig.getOaaServer();

        if (overrideConfig != null && !StringUtil2.isNullOrEmpty(overrideConfig.getOaaServer())) {
            oaaServer = overrideConfig.getOaaServer();
        }

        return url.replace(oaaServerPlaceholder, oaaServer);
    }

    /**
     * @return profile finder URL
     */
    public String getProfileFinderURL() {
        String url = profileConfig.getProfileFinderURL();
        String activationServerName = serverConfig.getActivationServer();

        if (overrideConfig != null && !StringUtil2.isNullOrEmpty(overrideConfig.getActivationServer())) {
            activationServerName = overrideConfig.getActivationServer();
        }

        return url.replace(activationServerPlaceholder, activationServerName);
    }

    /**
     * @return Profile Id
     */
    public String getProfileID() {
        // Only null triggers the fallback to the server configuration default. An empty id passed
        // to setProfileId is returned as is.
        return (profileId == null ? serverConfig.getDefaultProfileID() : profileId);
    }

    /**
     * @return returns the profile pin URL
     */
    public String getProfilePinURL() {
        String url = profileConfig.getUpdateURL();
        String activationServerName = serverConfig.getActivationServer();

        if (overrideConfig != null && !StringUtil2.isNullOrEmpty(overrideConfig.getActivationServer())) {
            activationServerName = overrideConfig.getActivationServer();
        }

        return url.replace(activationServerPlaceholder, activationServerName);
    }

    /**
     * @return returns the SQM client server URL
     */
    public String getSQMClientURL() {
        return sqmClientUrl;
    }

    /**
     * @return returns the sqm connection quality URL
     */
    public String getSQMConnectionQualityURL() {
        return sqmConnectionQualityUrl;
    }

    /**
     * @return returns the SQM connection URL
     */
    public String getSQMConnectionUrl() {
        return sqmConnectionUrl;
    }

    /**
     * @return returns SQM false positive URL
     */
    public String getSQMFalsePositiveURL() {
        return sqmFalsePositiveUrl;
    }

    /**
     * @return returns SQM FHIS URL
     */
    public String getSQMFhisUrl() {
        return sqmFhisUrl;
    }

    /**
     * @return returns the token validation URL
     */
    public String getTokenValidationURL() {
        String url = profileConfig.getTokenValidationURL();
        String activationServerName = serverConfig.getActivationServer();

        if (overrideConfig != null && !StringUtil2.isNullOrEmpty(overrideConfig.getActivationServer())) {
            activationServerName = overrideConfig.getActivationServer();
        }

        return url.replace(activationServerPlaceholder, activationServerName);
    }

    /**
     * Resolve and set the AID feed URL
     */
    public void setAidFeedUrl() {
        // The URL is resolved once, at call time. It must be called again after setOverrideConfig
        // for a new AID override to take effect.
        aidFeedUrl = buildAidFeedUrl();
    }

    /**
     * Set the company ID
     *
     * @param id company ID in string format
     */
    public void setCompanyId(String id) {
        companyId = id;
    }

    /**
     * Resolve and set the ISEEL verification URL
     */
    public void setISEELVerificationURL(String currentUrl) {
        iseelVerificationUrl = resolveIseelVerificationUrl(currentUrl);
    }

    /**
     * Set the profile ID
     *
     * @param id profile ID in string format
     */
    public void setProfileId(String id) {
        profileId = id;
    }

    /**
     * Resolve and set the SQM client URL
     */
    public void setSQMClientURL(String currentUrl) {
        // The result is cached, and getSQMClientURL returns it until this setter runs again.
        sqmClientUrl = resolveSqmClientUrl(currentUrl);
    }

    /**
     * Set the SQM connection quality URL
     */
    public void setSQMConnectionQualityURL(String currentUrl) {
        sqmConnectionQualityUrl = resolveSqmConnectionQualityUrl(currentUrl);
    }

    /**
     * Resolve and set the SQM connection URL
     */
    public void setSQMConnectionUrl(String currentUrl) {
        String baseUrl = profileConfig.getSQMConnectionURL();
        String overrideDataCollector = getOverrideDataCollector();

        // This follows the same precedence as the resolve methods, written inline: the override
        // server first, then a non-empty currentUrl kept exactly as given, then the resource data
        // collector.
        if (!StringUtil2.isNullOrEmpty(overrideDataCollector)) {
            sqmConnectionUrl = baseUrl.replace(dataCollectorPlaceholder, overrideDataCollector); // override server
        } else if (!StringUtil2.isNullOrEmpty(currentUrl)) {
            sqmConnectionUrl = currentUrl;
        } else {
            sqmConnectionUrl = replaceDataCollector(baseUrl); // application default server
        }
    }

    /**
     * Resolve and set the SQM false positive URL
     */
    public void setSQMFalsePositiveURL(String currentUrl) {
        sqmFalsePositiveUrl = resolveSqmFalsePositiveUrl(currentUrl);
    }

    /**
     * Resolve and set the SQM FHIS URL
     */
    public void setSQMFhisUrl(String currentUrl) {
        String baseUrl = profileConfig.getSQMFhisURL();
        String overrideDataCollector = getOverrideDataCollector();

        // Same precedence as setSQMConnectionUrl: the override server, then a non-empty currentUrl
        // as given, then the resource data collector.
        if (!StringUtil2.isNullOrEmpty(overrideDataCollector)) {
            sqmFhisUrl = baseUrl.replace(dataCollectorPlaceholder, overrideDataCollector); // override server
        } else if (!StringUtil2.isNullOrEmpty(currentUrl)) {
            sqmFhisUrl = currentUrl;
        } else {
            sqmFhisUrl = replaceDataCollector(baseUrl); // application default server
        }
    }
}
