/*
 * Holds the URL templates read from the profile configuration XML and hands them back through
 * plain getters. It extends XmlParserBase and overrides processXml, which ProfileBuilder reaches
 * by calling readXML on the raw profileconfig resource. On each closing tag, the current element
 * path is tested against two-level paths rooted at ProfileConfig, and the element's text is stored
 * in the matching field. Values are kept exactly as read, so server placeholder tokens stay in
 * place; ProfileBuilder swaps them for real server names when it builds each URL. A getter returns
 * null for any element the document lacks.
 */
package com.sollevel.config;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.sollevel.util.OmLogger;

/**
 * Acts as a model class for profile configuration with accessor methods and
 * XML parsing logic to load the configuration from an input stream
 */
class ProfileConfig extends XmlParserBase {

    /**
     * Element names, root first. They must stay declared above the path arrays, because instance
     * field initializers run in textual order. A path array written before its tag field would
     * capture null and could never match.
     */
    private String profileConfigTag = "ProfileConfig";
    private String profileFinderTag = "ProfileFinderURL";
    private String pushRegistrationTag = "PushRegistrationURL";
    private String pushAcknowledgmentTag = "PushAcknowledgmentURL";
    private String blackListTag = "BlackListURL";
    private String whiteListTag = "WhiteListURL";
    private String loginTag = "LoginURL";
    private String activationLoginTag = "ActivationLoginURL";
    private String updateTag = "UpdateURL";
    private String activationConfirmationTag = "ActivationConfirmationURL";
    private String userAuthorizationTag = "UserAuthorizationURL";
    private String sqmClientTag = "SQMClientURL";
    private String sqmConnectionQualityTag = "SQMConnectionQualityURL";
    private String sqmFalsePositiveTag = "SQMFalsePositiveURL";
    private String sqmConnectionTag = "SQMConnectionURL";
    /**
     * The FHIS URL is read from an element named SQM, because sqmFhisPath ends in this tag rather
     * than in a FHIS-specific name.
     */
    private String sqmGroupTag = "SQM";
    private String activationServerTag = "ActivationServerURL";
    /**
     * Unlike most other tags this one has no URL suffix, so the XML must use exactly
     * CredentialsCheck.
     */
    private String credentialsCheckTag = "CredentialsCheck";
    private String dynamicCodeValidationTag = "DynamicCodeValidationURL";
    private String cfcRegistrationCheckTag = "CfcRegistrationCheckURL";
    private String acaMigrationTag = "ACAMigrationURL";
    private String acaCredReissueTag = "ACACredReissueURL";
    private String iseelVerificationTag = "ISEELVerificationURL";
    private String tokenValidationTag = "TokenValidationURL";
    private String dialerIdTag = "DialerIdURL";
    private String dsRegistrationTag = "DSRegistrationURL";
    private String kronosRestApQueryTag = "KronosRestAPQueryAPI";
    private String kronosKeyExchangeTag = "KronosKeyExchangeURL";
    private String sdkActivationServerTag = "SDKActivationServerURL";
    private String sdkVoucherActivationTag = "SDKVoucherActivationURL";
    private String logServiceTag = "LogServiceURL";
    private String amiPassValidateTag = "AmiPassValidateURL";
    /**
     * This element supplies the template that ProfileBuilder.buildAidFeedUrl fills with an AID
     * server.
     */
    private String aidFeedTag = "AIDFeed";
    private String oaAuthServiceStartTag = "OAAuthServiceStartURL";
    private String oaAuthServiceStopTag = "OAAuthServiceStopURL";

    /**
     * Parsed values. Each stays null until its element's closing tag is processed. A repeated
     * element overwrites the earlier value, so the last occurrence wins.
     */
    private String profileFinderUrl;
    private String pushRegistrationUrl;
    private String pushAcknowledgmentUrl;
    private String blackListUrl;
    private String whiteListUrl;
    private String loginUrl;
    private String activationLoginUrl;
    private String updateUrl;
    /**
     * Filled from the ActivationConfirmationURL element and exposed as getActivationRecordURL.
     */
    private String activationRecordUrl;
    private String userAuthorizationUrl;
    private String sqmClientUrl;
    private String sqmConnectionQualityUrl;
    private String sqmFalsePositiveUrl;
    private String sqmConnectionUrl;
    /**
     * Filled from the SQM element, not from an element carrying a FHIS name.
     */
    private String sqmFhisUrl;
    private String activationServerUrl;
    private String credentialsCheckUrl;
    private String dynamicCodeValidationUrl;
    private String cfcRegistrationChekUrl;
    private String acaMigrationUrl;
    private String acaCredReissueUrl;
    /**
     * The two push-notification fields are filled from the PushRegistrationURL and
     * PushAcknowledgmentURL elements.
     */
    private String gcmRegistrationUrl;
    private String gcmAcknowledgmentUrl;
    private String iseelVerificationUrl;
    private String tokenValidationUrl;
    private String dialerIdUrl;
    private String dsRegistrationUrl;
    private String kronosRestApQueryApi;
    private String kronosKeyExchangeUrl;
    private String sdkActivationServerUrl;
    private String sdkVoucherActivationUrl;
    private String logServiceUrl;
    private String amiPassValidateUrl;
    private String aidFeedUrl;
    private String oaAuthServiceStartUrl;
    private String oaAuthServiceStopUrl;

    /**
     * Each path pairs the ProfileConfig root with one child element and is handed to the inherited
     * isCurrentPath check inside processXml. A new URL needs a tag, a field, a path here, a branch
     * there and a getter.
     */
    private String[] profileFinderPath = { profileConfigTag, profileFinderTag };
    private String[] pushRegistrationPath = { profileConfigTag, pushRegistrationTag };
    private String[] pushAcknowledgmentPath = { profileConfigTag, pushAcknowledgmentTag };
    private String[] blackListPath = { profileConfigTag, blackListTag };
    private String[] whiteListPath = { profileConfigTag, whiteListTag };
    private String[] loginPath = { profileConfigTag, loginTag };
    private String[] activationLoginPath = { profileConfigTag, activationLoginTag };
    private String[] updatePath = { profileConfigTag, updateTag };
    private String[] activationConfirmationPath = { profileConfigTag, activationConfirmationTag };
    private String[] userAuthorizationPath = { profileConfigTag, userAuthorizationTag };
    private String[] sqmClientPath = { profileConfigTag, sqmClientTag };
    private String[] activationServerPath = { profileConfigTag, activationServerTag };
    private String[] credentialsCheckPath = { profileConfigTag, credentialsCheckTag };
    private String[] dynamicCodeValidationPath = { profileConfigTag, dynamicCodeValidationTag };
    private String[] cfcRegistrationCheckPath = { profileConfigTag, cfcRegistrationCheckTag };
    private String[] sqmConnectionQualityPath = { profileConfigTag, sqmConnectionQualityTag };
    private String[] sqmFalsePositivePath = { profileConfigTag, sqmFalsePositiveTag };
    private String[] sqmConnectionPath = { profileConfigTag, sqmConnectionTag };
    /**
     * Ends in the SQM tag. This is why the FHIS URL lives under that element name.
     */
    private String[] sqmFhisPath = { profileConfigTag, sqmGroupTag };
    private String[] acaMigrationPath = { profileConfigTag, acaMigrationTag };
    private String[] acaCredReissuePath = { profileConfigTag, acaCredReissueTag };
    private String[] iseelVerificationPath = { profileConfigTag, iseelVerificationTag };
    private String[] tokenValidationPath = { profileConfigTag, tokenValidationTag };
    private String[] dialerIdPath = { profileConfigTag, dialerIdTag };
    private String[] dsRegistrationPath = { profileConfigTag, dsRegistrationTag };
    private String[] kronosRestApQueryPath = { profileConfigTag, kronosRestApQueryTag };
    private String[] kronosKeyExchangePath = { profileConfigTag, kronosKeyExchangeTag };
    private String[] sdkActivationServerPath = { profileConfigTag, sdkActivationServerTag };
    private String[] sdkVoucherActivationPath = { profileConfigTag, sdkVoucherActivationTag };
    private String[] logServicePath = { profileConfigTag, logServiceTag };
    private String[] amiPassValidatePath = { profileConfigTag, amiPassValidateTag };
    private String[] aidFeedPath = { profileConfigTag, aidFeedTag };
    private String[] oaAuthServiceStartPath = { profileConfigTag, oaAuthServiceStartTag };
    private String[] oaAuthServiceStopPath = { profileConfigTag, oaAuthServiceStopTag };

    /**
     * @return Gets ACA credential reissue URL
     */
    public String getACACredReissueURL() {
        return acaCredReissueUrl;
    }

    /**
     * @return Gets ACA migration URL
     */
    public String getACAMigrationURL() {
        return acaMigrationUrl;
    }

    /**
     * @return Gets activation login URL
     */
    public String getActivationLoginURL() {
        return activationLoginUrl;
    }

    /**
     * @return Gets activation record URL
     */
    public String getActivationRecordURL() {
        // Holds the text of the ActivationConfirmationURL element. ProfileBuilder replaces its
        // profile server placeholder.
        return activationRecordUrl;
    }

    /**
     *
     * @return Gets AID feed URL
     */
    public String getAidFeedUrl() {
        return aidFeedUrl;
    }

    /**
     * @return Gets CFC registration check URL
     */
    public String getCFCRegistrationChekURL() {
        // Returns the CfcRegistrationCheckURL element's text. ProfileBuilder calls this by its
        // exact spelling.
        return cfcRegistrationChekUrl;
    }

    /**
     * @return Gets credentials check URL
     */
    public String getCredentialsCheckURL() {
        return credentialsCheckUrl;
    }

    /**
     * @return Gets DS registration URL
     */
    public String getDSRegistrationURL() {
        return dsRegistrationUrl;
    }

    /**
     * @return Gets dialer Id URL
     */
    public String getDialerIdURL() {
        return dialerIdUrl;
    }

    /**
     * @return Gets dynamic code validation URL
     */
    public String getDynamicCodeValidationURL() {
        return dynamicCodeValidationUrl;
    }

    /**
     * @return Gets GCM acknowledgment URL
     */
    public String getGcmAcknowledgmentURL() {
        return gcmAcknowledgmentUrl;
    }

    /**
     * @return Gets GCM registration URL
     */
    public String getGcmRegistrationURL() {
        return gcmRegistrationUrl;
    }

    /**
     * @return Gets ISEEL verification URL
     */
    public String getISEELVerificationURL() {
        return iseelVerificationUrl;
    }

    /**
     * @return Gets Kronos REST query AP API URL
     */
    public String getKronosRestAPQueryAPI() {
        // Filled from KronosRestAPQueryAPI. ProfileBuilder substitutes the Kronos server
        // placeholder.
        return kronosRestApQueryApi;
    }

    /**
     * @return Kronos REST key exchange API URL
     */
    public String getKronosRestKeyExchangeAPI() {
        // Filled from the KronosKeyExchangeURL element. ProfileBuilder.getKronosKeyExchangeUrl
        // reads it under this API-style name.
        return kronosKeyExchangeUrl;
    }

    /**
     * @return Gets log service URL
     */
    public String getLogServiceUrl() {
        return logServiceUrl;
    }

    /**
     * @return Gets login URL
     */
    public String getLoginURL() {
        return loginUrl;
    }

    /**
     * @return Gets OAA authentication request URL
     */
    public String getOaaAuthRequestURL() {
        // Returns the text of the OAAuthServiceStartURL element, which ProfileBuilder uses as its
        // OAA authentication request template.
        return oaAuthServiceStartUrl;
    }

    /**
     * @return Gets OAA session stop URL
     */
    public String getOaaSessionStopURL() {
        // Returns the text of the OAAuthServiceStopURL element, used by ProfileBuilder as the OAA
        // session stop template.
        return oaAuthServiceStopUrl;
    }

    /**
     * @return Gets profile finder URL
     */
    public String getProfileFinderURL() {
        return profileFinderUrl;
    }

    /**
     * @return Gets SQM client URL
     */
    public String getSQMClientURL() {
        return sqmClientUrl;
    }

    /**
     * @return Gets SQM connection quality URL
     */
    public String getSQMConnectionQualityURL() {
        return sqmConnectionQualityUrl;
    }

    /**
     * @return Gets SQM connection URL
     */
    public String getSQMConnectionURL() {
        return sqmConnectionUrl;
    }

    /**
     * @return Gets SQM false positive URL
     */
    public String getSQMFalsePositiveURL() {
        return sqmFalsePositiveUrl;
    }

    /**
     * @return Gets SQM FHIS URL
     */
    public String getSQMFhisURL() {
        // Value of the SQM element. ProfileBuilder.setSQMFhisUrl fills its data collector
        // placeholder.
        return sqmFhisUrl;
    }

    /**
     * @return Gets token validation URL
     */
    public String getTokenValidationURL() {
        return tokenValidationUrl;
    }

    /**
     * @return Gets profile update URL
     */
    public String getUpdateURL() {
        // Text of the UpdateURL element. ProfileBuilder.getProfilePinURL uses it with the
        // activation server.
        return updateUrl;
    }

    /**
     * @return Gets user authorization URL
     */
    public String getUserAuthorizationURL() {
        return userAuthorizationUrl;
    }

    /**
     * @return Gets activation server URL
     */
    public String getmActivationServerURL() {
        // Text of the ActivationServerURL element. ProfileBuilder.getActivationServerURL reads it
        // through this oddly prefixed name.
        return activationServerUrl;
    }

    /**
     * Handle profile configuration elements
     *
     * @return always true
     */
    @Override
    protected boolean processXml(XmlPullParser xpp) {
        try {
            // Only closing tags are acted on, so values are taken once an element ends. Start
            // tags, text and document events fall through to the default branch untouched.
            switch (xpp.getEventType()) {
            case XmlPullParser.END_TAG:
                // Every path is distinct, so at most one branch stores a value for a given closing
                // tag. A closing tag matching no path changes nothing. Branch order does not
                // affect the result.
                if (isCurrentPath(profileFinderPath)) {
                    profileFinderUrl = getText();
                } else if (isCurrentPath(loginPath)) {
                    loginUrl = getText();
                } else if (isCurrentPath(activationLoginPath)) {
                    activationLoginUrl = getText();
                } else if (isCurrentPath(updatePath)) {
                    updateUrl = getText();
                } else if (isCurrentPath(activationConfirmationPath)) {
                    activationRecordUrl = getText();
                } else if (isCurrentPath(userAuthorizationPath)) {
                    userAuthorizationUrl = getText();
                } else if (isCurrentPath(sqmClientPath)) {
                    sqmClientUrl = getText();
                } else if (isCurrentPath(sqmConnectionQualityPath)) {
                    sqmConnectionQualityUrl = getText();
                } else if (isCurrentPath(sqmFalsePositivePath)) {
                    sqmFalsePositiveUrl = getText();
                } else if (isCurrentPath(sqmConnectionPath)) {
                    sqmConnectionUrl = getText();
                } else if (isCurrentPath(sqmFhisPath)) {
                    sqmFhisUrl = getText();
                } else if (isCurrentPath(activationServerPath)) {
                    activationServerUrl = getText();
                } else if (isCurrentPath(credentialsCheckPath)) {
                    credentialsCheckUrl = getText();
                } else if (isCurrentPath(dynamicCodeValidationPath)) {
                    dynamicCodeValidationUrl = getText();
                } else if (isCurrentPath(cfcRegistrationCheckPath)) {
                    cfcRegistrationChekUrl = getText();
                } else if (isCurrentPath(acaMigrationPath)) {
                    acaMigrationUrl = getText();
                } else if (isCurrentPath(acaCredReissuePath)) {
                    acaCredReissueUrl = getText();
                } else if (isCurrentPath(pushRegistrationPath)) { // Google Cloud Messaging
                    gcmRegistrationUrl = getText();
                } else if (isCurrentPath(pushAcknowledgmentPath)) { // Google Cloud Messaging
                    gcmAcknowledgmentUrl = getText();
                } else if (isCurrentPath(blackListPath)) {
                    // Like a few other branches here, this stores a value that no getter in this
                    // class returns.
                    blackListUrl = getText();
                } else if (isCurrentPath(whiteListPath)) {
                    whiteListUrl = getText();
                } else if (isCurrentPath(iseelVerificationPath)) {
                    iseelVerificationUrl = getText();
                } else if (isCurrentPath(tokenValidationPath)) {
                    tokenValidationUrl = getText();
                } else if (isCurrentPath(dialerIdPath)) {
                    dialerIdUrl = getText();
                } else if (isCurrentPath(dsRegistrationPath)) {
                    dsRegistrationUrl = getText();
                } else if (isCurrentPath(kronosRestApQueryPath)) {
                    kronosRestApQueryApi = getText();
                } else if (isCurrentPath(kronosKeyExchangePath)) {
                    kronosKeyExchangeUrl = getText();
                } else if (isCurrentPath(sdkActivationServerPath)) {
                    sdkActivationServerUrl = getText();
                } else if (isCurrentPath(sdkVoucherActivationPath)) {
                    sdkVoucherActivationUrl = getText();
                } else if (isCurrentPath(logServicePath)) {
                    logServiceUrl = getText();
                } else if (isCurrentPath(amiPassValidatePath)) {
                    amiPassValidateUrl = getText();
                } else if (isCurrentPath(aidFeedPath)) {
                    aidFeedUrl = getText();
                } else if (isCurrentPath(oaAuthServiceStartPath)) {
                    oaAuthServiceStartUrl = getText();
                } else if (isCurrentPath(oaAuthServiceStopPath)) {
                    oaAuthServiceStopUrl = getText();
                }

                // Without this break control would fall into default, which is harmless only
                // because default also just breaks.
                break;
            default:
                break;
            }
        } catch (XmlPullParserException e) {
            // An exception from getEventType or the base-class helpers is logged under a fixed tag
            // and swallowed. No field is changed for this event, and the method still returns
            // normally.
            OmLogger.error("OM.ProfileConfig", "XmlPullParserException: ", e.getMessage());
        }

        // The return value never depends on the event or on an error. Failures are visible only
        // through the log.
        return true;
    }
}
