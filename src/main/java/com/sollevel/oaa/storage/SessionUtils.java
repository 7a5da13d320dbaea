/*
 * Static helpers: a background trim of the stored session record that writes back through
 * OAAPrefs, extraction of a two-character session-id prefix, and checks that classify an auth
 * method as open access or premium.
 */
package com.sollevel.oaa.storage;

import android.content.Context;

import com.sollevel.activation.AuthMethod;
import com.sollevel.auth.AuthRecord;

/**
 * Helpers for OAA session records and network types
 */
public class SessionUtils {
    /**
     * Trims the oldest session from the record on a background thread when it holds too many sessions
     */
    public static void checkRecordSizeExceeded(Context context, String sessionRecord) {
        // Parsing and trimming run on a new thread so the caller is not blocked; setRecord can
        // still refuse to save when password caching is off and credentials are not auto-assigned,
        // which leaves the old record in place.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String updatedJson = SessionJsonParser.getInstance().checkRecordSizeAndUpdate(sessionRecord);
                if (updatedJson != null) {
                    OAAPrefs.setRecord(context, updatedJson);
                }
            }
        }).start();
    }

    /**
     * Returns the first two characters, e.g. "AB1234" gives "AB"; null or an id of two or fewer
     * characters gives null, so an id of exactly "AB" has no prefix.
     */
    public static String getPrefixFromSessionId(String sessionId) {
        if (sessionId == null || sessionId.length() <= 2) {
            return null;
        }

        return sessionId.substring(0, 2);
    }

    /**
     * Only FHIS, FHIS2 and DS count as open access; a null record or null auth method gives false.
     */
    public static boolean isOpenAccess(AuthRecord authRecord) {
        if (authRecord != null) {
            AuthMethod authMethod = authRecord.getAuthMethod();
            if (authMethod != null) {
                switch (authMethod) {
                    case FHIS:
                    case FHIS2:
                    case DS:
                        return true;
                    default:
                        return false;
                }
            }
        }
        return false;
    }

    /**
     * Only the six methods listed below count as premium; null and every other method give false.
     */
    public static boolean isPremiumNetwork(AuthMethod authMethod) {
        boolean isPremium  = false;
        if (authMethod != null) {
            switch (authMethod) {
                case CG:
                case GC:
                case GIS:
                case X8021:
                case FLT1:
                case FLT2:
                    isPremium = true;
                    break;
                default:
                    isPremium = false;
                    break;
            }
        }
        return isPremium;
    }
}
