/*
 * Checks whether user preferences hold a complete credential set: user name and domain first, then
 * the auth token and secret.
 */
package com.sollevel.aca;

import android.content.Context;

import com.sollevel.config.UserPreferences;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

public class AcaUtil {
	private static final String MODULE = "OM.AcaUtil";

    /**
     * Checks if ACA credentials are empty
     * @return true if user credentials are empty for aca, false otherwise
     */
    public static boolean areACACredEmpty(Context context){
        boolean isEmpty = false;
        UserPreferences userPrefs = UserPreferences.getInstance(context);
        String userName = userPrefs.getUserName();
        String domain = userPrefs.getDomain();

        // Without a user name or domain, the token and secret are not read.
        if(StringUtil2.isNullOrEmpty(userName) || StringUtil2.isNullOrEmpty(domain)) {
            isEmpty = true;
        } else {
            String authToken = userPrefs.getAcaUserAuthToken();
            String secret = userPrefs.getAcaSecret();
            // A missing token or a missing secret counts as empty, and only this case is logged.
            if (StringUtil2.isNullOrEmpty(authToken) || StringUtil2.isNullOrEmpty(secret)) {
                OmLogger.i(MODULE, new Object[]{"areACACredEmpty: dynamic password param/s missing"});
                isEmpty = true;
            }
        }
        return isEmpty;
    }
}
