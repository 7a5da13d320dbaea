/*
 * Supplies the value put in place of a script placeholder, chosen by key. The tel key always gets
 * the same fixed string; the username, email and password keys are generated on first use, stored
 * in private shared preferences and then reused on every later call. init must run before any of
 * the stored keys is requested.
 */
package com.sollevel.auth.fhis2.html;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollevel.util.StringUtil2;

import java.security.SecureRandom;

public class RandomValues {
    /**
     * These strings are both the keys stored on elements and the names under which values are
     * saved in preferences.
     */
    static final String RANDOM_USR_KEY = "randomUsername";
    static final String RANDOM_PASS_KEY = "randomPassword";
    static final String RANDOM_EMAIL_KEY = "randomEmail";
    static final String RANDOM_TEL_KEY = "randomTel";

    /**
     * Null until init runs, so getRandom for any key but the tel key would throw before then.
     */
    private static SharedPreferences prefs;

    /**
     * Both ends are inclusive: randomInt(8, 14) calls nextInt(7), giving 0 to 6, then adds 8 for 8
     * to 14.
     */
    private static int randomInt(int min, int max) {
        SecureRandom sr = new SecureRandom();
        return sr.nextInt((max - min) + 1) + min;
    }

    private static String generateEmail() {
        // Random part of 8 to 14 characters followed by a fixed domain.
        return StringUtil2.randomString(randomInt(8, 14)) + "@mail.com";
    }

    private static String generatePassword() {
        return StringUtil2.randomPassword(randomInt(10, 15));
    }

    private static String generateUsername() {
        return StringUtil2.randomString(randomInt(11, 15));
    }

    /**
     * Unknown keys fall through to the username branch; a null key throws, as a switch on a null
     * String does.
     */
    public static String getRandom(String key) {
        String returnVal;
        switch (key) {
            case RANDOM_TEL_KEY: {
                returnVal = "2125550100";
                break;
            }
            case RANDOM_EMAIL_KEY: {
                returnVal = prefs.getString(RANDOM_EMAIL_KEY, "");
                if (StringUtil2.isNullOrEmpty(returnVal)) {
                    returnVal = generateEmail();
                    // commit writes synchronously, so the value is saved before it is returned and
                    // later calls reuse it.
                    prefs.edit().putString(RANDOM_EMAIL_KEY, returnVal).commit();
                }
                break;
            }
            case RANDOM_PASS_KEY: {

                returnVal = prefs.getString(RANDOM_PASS_KEY, "");
                if (StringUtil2.isNullOrEmpty(returnVal)) {
                    returnVal = generatePassword();
                    prefs.edit().putString(RANDOM_PASS_KEY, returnVal).commit();
                }
                break;
            }

            case RANDOM_USR_KEY:
            default: {
                returnVal = prefs.getString(RANDOM_USR_KEY, "");
                if (StringUtil2.isNullOrEmpty(returnVal)) {
                    returnVal = generateUsername();
                    prefs.edit().putString(RANDOM_USR_KEY, returnVal).commit();
                }
                break;
            }
        }

        return returnVal;
    }

    public static void init(Context context) {
        // Private mode keeps the stored values readable only by this app.
        prefs = context.getSharedPreferences("randomizedValues", Context.MODE_PRIVATE);
    }
}
