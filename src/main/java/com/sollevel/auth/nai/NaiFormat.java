/*
 * Holds an authentication format template and turns it into a final NAI string.
 * normalizeToNaiFormat rewrites readable placeholders into percent tokens, and subclasses store
 * the result in authFormat. getNaiString then passes that template to NaiBuilder, together with
 * each non-null profile and enterprise value and the feature flags. NaiBuilder's naiString call,
 * given the ConfigManager, produces the returned string.
 */
package com.sollevel.auth.nai;

import com.sollevel.config.ConfigManager;
import com.sollevel.jsonlog.logger.JsonLogger;
import com.sollevel.util.NaiBuilder;

public class NaiFormat {
    private static String usernamePattern = "Username|username";
    private static String prefixPattern = "<Prefix>|<prefix>";
    private static String passwordToken = "%p";
    private static String domainPattern = "Domain|domain";
    private String logTag = "Format";

    /**
     * Set by subclasses from normalizeToNaiFormat; it is the empty string when the source format
     * was null.
     */
    protected String authFormat;

    public String getNaiString( ConfigManager configManager,
                                boolean isInVoiceEnabled,
                                boolean isDynPwdAuth,
                                String userUniqueSid,
                                String caInstanceURL,
                                String profUsername,
                                String profDomain,
                                String enterpriseUsername,
                                String eccDomain,
                                String eccPrefix,
                                boolean isNetworkSid) {

        // A null argument leaves the matching builder field unset instead of setting it to null.
        NaiBuilder builder = new NaiBuilder();

        builder.setAuthFormat(authFormat);

        if (caInstanceURL != null) {
            builder.setCustomerPrefix(caInstanceURL);
        }

        if (profUsername != null) {
            builder.setUserName(profUsername);
        }

        if (profDomain != null) {
            builder.setDomain(profDomain);
        }

        if (eccDomain != null) {
            builder.setProviderPrefix(eccDomain);
        }

        if (eccPrefix != null) {
            builder.setProviderSuffix(eccPrefix);
        }

        if (enterpriseUsername != null) {
            builder.setEccUserName(enterpriseUsername);
        }

        builder.setNetworkUSIDEnabled(isNetworkSid);

        if (userUniqueSid != null) {
            builder.setUniqueSID(userUniqueSid);
        }

        if (caInstanceURL != null) {
            builder.setCustomerPrefix(caInstanceURL);
        }

        builder.setiSEELEnabled(isInVoiceEnabled);
        builder.setDynPasswordAuthEnabled(isDynPwdAuth);

        return builder.naiString(configManager);
    }

    public String getValue() {
        return this.authFormat;
    }
    
    protected String normalizeToNaiFormat(String nai) {
        if (nai == null) {
            JsonLogger.error(logTag, "format is null");
            return "";
        } else {
           // Each pattern is a regular expression with two alternatives, so either capitalisation
           // matches anywhere in the text. For example "<Prefix>/Username@Domain" becomes
           // "%a/%u@%d".
           return nai.replaceAll(usernamePattern, "%u")
                     .replaceAll(prefixPattern, "%a")
                     .replaceAll(passwordToken, "%p")
                     .replaceAll(domainPattern, "%d");
        }
    }
}
