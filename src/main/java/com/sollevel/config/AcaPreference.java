/*
 * Persists account and credential state in a private SharedPreferences file. The state covers a
 * deactivation flag, a UI state number, a client base version, a profile id, a domain list, and a
 * prefix, user name, domain and password for a second credential set. Each getter reads one key
 * with a fixed default. Each setter opens an editor, writes its values and calls commit, so the
 * write reaches storage before it returns. The password is AES-encrypted with a key kept in the
 * same file, and that key is created the first time it is needed.
 */
package com.sollevel.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.sollevel.util.EncryptionUtil;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.util.ArrayList;

public class AcaPreference {

    private final static String TAG = "OM.AcaPreference";
    private static SharedPreferences getPreferences(Context context) {
        SharedPreferences settings = context.getSharedPreferences("aca_state_pref", Context.MODE_PRIVATE);
        return settings;
    }

    private static String encryptPassword(Context context, String password) {
        String encryptionKey = getOrCreateEncryptionKey(context);
        return EncryptionUtil.encryptDataUsingAES(encryptionKey, password);
    }

    private static String getOrCreateEncryptionKey(Context context) {
        SharedPreferences settings = getPreferences(context);
        String encKey = settings.getString("non_aca_pwd_enc_key", null);
        try {
            // A missing or empty key is replaced with a freshly generated one, while an existing
            // key is kept so that passwords encrypted earlier stay readable.
            if (StringUtil2.isNullOrEmpty(encKey))
                encKey = EncryptionUtil.getAESKey();
        } catch (Exception e) {
            // If key generation throws, the error is logged and encKey keeps the value that was
            // read, which may be null.
            OmLogger.error(TAG, e.getMessage());
        } finally {
            // The finally block writes the key back on every call, whether it already existed, was
            // just created or failed to generate.
            SharedPreferences.Editor editor = getPreferences(context).edit();
            editor.putString("non_aca_pwd_enc_key", encKey);
            editor.commit();
        }

        return encKey;
    }

    private static String decryptPassword(Context context, String encPassword) {
        String encryptionKey = getOrCreateEncryptionKey(context);        
        // The stored key is decoded from Base64 to bytes here, whereas encryptPassword passes the
        // same string to the encrypt call unchanged.
        byte[] byteEncryptionKey = Base64.decode(encryptionKey, Base64.DEFAULT);
        return EncryptionUtil.decryptDataUsingAES(byteEncryptionKey, encPassword);
    }

    public static void clearPref(Context context) {
        // clear the preference
        SharedPreferences.Editor editor = getPreferences(context).edit();
        // Clearing removes the encryption key along with the encrypted password, so the next save
        // or read generates a new key.
        editor.clear();
        editor.commit();
    }
    public static boolean getAcaDeactivated(Context context) {
        return getPreferences(context).getBoolean("aca_deactivated", false);
    }

    public static ArrayList<String> getAcaDomainList(Context context) {
        ArrayList<String> domainList = new ArrayList<String>();
        SharedPreferences settings = getPreferences(context);
        // The list is stored as a count plus one entry per index under domainList_0, domainList_1
        // and so on, and only indexes below the count are read.
        int size = settings.getInt("aca_domain_list_size", 0);

        for (int i = 0; i < size; i++) {
            // An index with no stored entry adds null to the list.
            domainList.add(settings.getString("domainList_" + i, null));
        }

        return domainList;
    }

    public static int getAcaUIState(Context context) {
        return getPreferences(context).getInt("aca_ui_state", 0);
    }

    public static int getClienBaseVersion(Context context) {
        return getPreferences(context).getInt("client_base_version", 0);
    }

    public static String getNonAcaDomain(Context context) {
        return getPreferences(context).getString("non_aca_domain", "");
    }

     public static String getNonAcaPrefix(Context context) {
        return getPreferences(context).getString("non_aca_prefix", "");
    }

    public static String getNonAcaPwd(Context context) {
       
        // When no password has been saved, the empty default is what reaches decryptPassword.
        return decryptPassword(context, getPreferences(context).getString("non_aca_useroption", ""));
    }

    public static String getNonAcaUserName(Context context) {
        return getPreferences(context).getString("non_aca_username","");
    }

    public static String getProfileId(Context context) {
        return getPreferences(context).getString("profile_id", "");
    }

    public static void saveClientBaseVersion(Context context, int clientBaseVersion) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt("client_base_version", clientBaseVersion);
        editor.commit();
    }

    public static void saveNonAcaCredentials(Context context, String namePrefix, String userName, String domainName, String password) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("non_aca_prefix", namePrefix);
        editor.putString("non_aca_username", userName);
        editor.putString("non_aca_domain", domainName);
        // The password is stored only in encrypted form under non_aca_useroption, and getNonAcaPwd
        // reverses it.
        editor.putString("non_aca_useroption", encryptPassword(context, password));
        editor.commit();

    }

     public static void setAcaDeactivated(Context context, boolean deactivated) {
 
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("aca_deactivated", deactivated);
        editor.commit();
    }

    /**
     * deactivated is unboxed for putBoolean, so it must be non-null; both values are written in a
     * single commit.
     */
    public static void setAcaDeactivationStateAndVersion(Context context,Boolean deactivated, int clientBaseVersion) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("aca_deactivated", deactivated);
        editor.putInt("client_base_version", clientBaseVersion);
        editor.commit();
    }

    public static void setAcaDomainList(Context context, ArrayList<String> domainList) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        if (domainList != null) {
            // Shrinking the list leaves the higher entries in the file. For example, saving three
            // domains and then two writes a count of 2, and domainList_2 stays stored but is no
            // longer read.
            editor.putInt("aca_domain_list_size", domainList.size());
            for (int i = 0; i < domainList.size(); i++) {
                editor.remove("domainList_" + i);
                editor.putString("domainList_" + i, domainList.get(i));
            }
        } else {
            // A null list is stored as an empty one; old entries remain in the file, but the zero
            // count hides them.
            editor.putInt("aca_domain_list_size", 0);
        }
        editor.commit();
    }

    public static void setAcaUIState(Context context, int acaUIstate) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt("aca_ui_state", acaUIstate);
        editor.commit();
    }


    public static void setProfileId(Context context, String profileId) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("profile_id", profileId);
        editor.commit();
    }


}
