/*
 * Reads the authentication services section of the policy XML from pull-parser events and reports
 * each finished service to a listener. Start tags create the object for the element being entered
 * and copy its attributes. Nested UrlEntry tags then fill the url and user agent of the API or
 * Portal opened just before, so they rely on that nesting. End tags commit: an API goes under its
 * category, a Portal under its referral id, and a finished Service goes to the listener as a
 * clone. The current* fields carry this partly built state between events.
 */
package com.sollevel.inflight;

import com.sollevel.config.XmlParserBase;
import com.sollevel.util.NumberUtil;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class AuthServiceParser extends XmlParserBase {

    private AuthServiceListener listener;

    private InflightUrlType currentCategory;
    private AuthServiceConfig currentAuthService;
    private String currentAuthMethod;
    private AuthServiceConfig.Api currentApi;
    private AuthServiceConfig.Portal currentPortal;
    private String currentReferralId;

    private static final String API_PATH[] = { "CMPolicy", "InflightPolicyV2", "AuthServices", "Service", "API" };
    private static final String PORTAL_PATH[] = { "CMPolicy", "InflightPolicyV2", "AuthServices", "Service", "Portal" };
    private static final String PORTAL_URL_PATH[] = { "CMPolicy", "InflightPolicyV2", "AuthServices", "Service", "Portal", "UrlEntry" };
    private static final String AUTH_SERVICE_PATH[] = { "CMPolicy", "InflightPolicyV2", "AuthServices", "Service" };
    private static final String API_URL_PATH[] = { "CMPolicy", "InflightPolicyV2", "AuthServices", "Service", "API", "UrlEntry" };

    AuthServiceParser(AuthServiceListener listener) {
        this.listener = listener;
    }

    @Override
    protected boolean processXml(XmlPullParser parser) throws XmlPullParserException {
        switch (parser.getEventType()) {
            case XmlPullParser.START_TAG:
                if (isCurrentPath(AUTH_SERVICE_PATH)) {
                    // The method name is also kept on its own so the end tag can hand it to the
                    // listener as the key.
                    currentAuthMethod = parser.getAttributeValue(null, "authMethod");
                    currentAuthService = new AuthServiceConfig(currentAuthMethod);
                } else if (isCurrentPath(API_PATH)) {
                    currentApi = new AuthServiceConfig.Api();
                    String category = parser.getAttributeValue(null, "category");
                    if (!StringUtil2.isNullOrEmpty(category)) {
                        // searchEnum ignores case and returns null for an unknown name. A missing
                        // or empty attribute leaves currentCategory unchanged.
                        currentCategory = InflightUrlType.searchEnum(category);
                    }
                    currentApi.retryInterval = NumberUtil.getInteger(parser.getAttributeValue(null, "retryInterval"));
                } else if (isCurrentPath(API_URL_PATH)) {
                    currentApi.url = parser.getAttributeValue(null, "url");
                    currentApi.userAgent = parser.getAttributeValue(null, "useragent");
                } else if (isCurrentPath(PORTAL_PATH)) {
                    currentReferralId = parser.getAttributeValue(null, "referalID");
                    currentPortal = new AuthServiceConfig.Portal();
                    currentPortal.airlineCode = parser.getAttributeValue(null, "airlineCode");
                    currentPortal.userVisible = parser.getAttributeValue(null, "visibleToUser");
                } else if (isCurrentPath(PORTAL_URL_PATH)) {
                    currentPortal.url = parser.getAttributeValue(null, "url");
                    currentPortal.userAgent = parser.getAttributeValue(null, "useragent");
                }
                break;
            case XmlPullParser.END_TAG:
                if (isCurrentPath(API_PATH)) {
                    if (currentCategory != null) {
                        currentAuthService.apis.put(currentCategory, currentApi.clone());
                        // Clearing matters because the category is only assigned when the
                        // attribute is present. Without this, an API lacking the attribute would
                        // be stored under the previous API's type.
                        currentCategory = null;
                        currentApi = null;
                    } else {
                        OmLogger.info("SMC.AuthServicePolicy", "Unable to read this type of category");
                    }
                } else if (isCurrentPath(AUTH_SERVICE_PATH)) {
                    listener.updateAuthService(currentAuthMethod, currentAuthService.clone());
                    currentAuthService = null;
                    currentAuthMethod = null;
                } else if (isCurrentPath(PORTAL_PATH)) {
                    // A second Portal with the same referral id replaces the first; a missing id
                    // is stored under the null key, which LinkedHashMap accepts.
                    currentAuthService.portals.put(currentReferralId, currentPortal.clone());
                    currentReferralId = null;
                    currentPortal = null;
                }
                break;
        }
        return true;
    }

    public interface AuthServiceListener {
        void updateAuthService(String authMethod, AuthServiceConfig authService);
    }
}
