package com.sollevel.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollevel.util.HexCodec;
import com.sollevel.util.OmLogger;
import com.sollevel.util.SharedKeyCrypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

/**
 * Helper class for simplifying password protected data
 *
 */
public class PasswordPrefs {
    private static final String USER_OPTION_PREFS = "user_option_pref";
    private static final String SHARED_PREF_LAST_USER_OPTION = "last_user_option";
    private static final String SHARED_PREF_ACA_USER_OPTION1 = "aca_user_option1";
    private static final String SHARED_PREF_ACA_USER_OPTION2 = "aca_user_option2";
    private static final String COUNTER_VALUE = "counterValue";
    private static final String UNVERIFIED_COUNTER_VALUE = "unverifiedcounterValue";

    private static final String LOG_TAG = "PasswordPref";

    private static Context appContext;

    private static PasswordPrefs instance;
    private SharedPreferences prefs;

    private PasswordPrefs() {
        prefs = appContext.getSharedPreferences(USER_OPTION_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * appContext is replaced on every call, even by null, but only the first non-null context
     * builds the instance. A null argument before that returns null; after it, the existing
     * instance.
     */
    public static synchronized PasswordPrefs getInstance(Context context) {
        appContext = context;
        if (appContext != null) {
            if (instance == null) {
                instance = new PasswordPrefs();
            }
        }
        return instance;
    }

    public void clearPrefs() {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            // commit writes synchronously, so the cleared state is on disk before this returns.
            editor.commit();
        }
    }

    /**
     * Returns the user authentication token for ACA, read from
     * the Shared Prefs file
     *
     * @return String, the decrypted token
     */
    public String getACAUserAuthToken() {
        String result = this.prefs.getString(SHARED_PREF_ACA_USER_OPTION2, null);

        // load user option and encryption key from shared preferences
        byte[] lastUserOption = getEncryptionKey();

        // A missing entry returns null. With no key, or no secret key, the stored ciphertext is
        // returned as-is.
        if (result != null && lastUserOption != null) {
            String decryptedACAPassword = "";

            // decrypt the password
            SharedKeyCrypto cryptoObj = new SharedKeyCrypto(lastUserOption);

            if (cryptoObj.getSecretKey() != null) {
                // secret key is available
                decryptedACAPassword = cryptoObj.decrypt(result);
                // A failed decrypt gives "" rather than null, so callers can tell an unreadable
                // value from an absent one.
                if(decryptedACAPassword == null)
                {
                	decryptedACAPassword = "";
                }
                return decryptedACAPassword;
            }
        }
        // Same null, "" and pass-through rules as getACAUserAuthToken.
        return result;
    }

    /**
     * Returns the user authentication password (last value),
     * read from the Shared Prefs file
     * @return String The String corresponding to the last password
     */
    public String getAcaSecret() {
        String result = this.prefs.getString(SHARED_PREF_ACA_USER_OPTION1, null);

        // load user option and encryption key from shared preferences
        byte[] lastUserOption = getEncryptionKey();

        if (result != null && lastUserOption != null) {
            String decryptedACAPassword = "";

            // decrypt the password
            SharedKeyCrypto cryptoObj = new SharedKeyCrypto(lastUserOption);

            if (cryptoObj.getSecretKey() != null) {
                // secret key is available
                decryptedACAPassword = cryptoObj.decrypt(result);
                if(decryptedACAPassword == null)
                {
                	decryptedACAPassword = "";
                }
                return decryptedACAPassword;
            }
        }
        // Same null, "" and pass-through rules as getACAUserAuthToken.
        return result;
    }

    /**
     * Returns the user authentication password (last value), read from the
     * Shared Prefs file
     *
     * @return String
     */
    public String getPassword() {
        String result = this.prefs.getString(COUNTER_VALUE, null);

        // load user option and encryption key from shared preferences
        byte[] lastUserOption = getEncryptionKey();

        if (result != null && lastUserOption != null) {
            String decryptedPassword = "";

            // decrypt the password
            SharedKeyCrypto cryptoObj = new SharedKeyCrypto(lastUserOption);

            if (cryptoObj.getSecretKey() != null) {
                // secret key is available
                decryptedPassword = cryptoObj.decrypt(result);
                if(decryptedPassword == null)
                {
                	decryptedPassword = "";
                }
                return decryptedPassword;
            }
        }
        // Same null, "" and pass-through rules as getACAUserAuthToken.
        return result;
    }

    public String getUnverifiedPassword() {
        String result = this.prefs.getString(UNVERIFIED_COUNTER_VALUE, null);

        // load user option and encryption key from shared preferences
        byte[] lastUserOption = getEncryptionKey();

        if (result != null && lastUserOption != null) {
            String decryptedPassword = "";

            // decrypt the password
            SharedKeyCrypto cryptoObj = new SharedKeyCrypto(lastUserOption);

            if (cryptoObj.getSecretKey() != null) {
                // secret key is available
                decryptedPassword = cryptoObj.decrypt(result);
                if(decryptedPassword == null)
                {
                	decryptedPassword = "";
                }
                return decryptedPassword;
            }
        }
        // Same null, "" and pass-through rules as getACAUserAuthToken.
        return result;
    }

    public void setACASecret(String password) {
        String encryptedPassword = null;
        byte[] lastUserOption = getEncryptionKey();

        SharedKeyCrypto cryptoObj = new SharedKeyCrypto(lastUserOption);
        if (cryptoObj.getSecretKey() != null) {
            encryptedPassword = cryptoObj.encrypt(password);
        }

        SharedPreferences.Editor editor = prefs.edit();

        // Nothing is written when encryption yields null, so any earlier value stays in place.
        if (encryptedPassword != null) {
            editor.putString(SHARED_PREF_ACA_USER_OPTION1, encryptedPassword);
            editor.commit();
        }
    }

    public void setACAUserAuthToken(String userAuthToken) {
        String encryptedUserAuthToken = null;

        byte[] lastUserOption = getEncryptionKey();
        SharedKeyCrypto cryptoObj = new SharedKeyCrypto(lastUserOption);
        if (cryptoObj.getSecretKey() != null) {
            encryptedUserAuthToken = cryptoObj.encrypt(userAuthToken);
        }

        SharedPreferences.Editor editor = prefs.edit();

        // Nothing is written when encryption yields null, so any earlier value stays in place.
        if (encryptedUserAuthToken != null) {
            editor.putString(SHARED_PREF_ACA_USER_OPTION2,
                    encryptedUserAuthToken);
            editor.commit();
        }
    }

    /**
     * Stores the user option (password) in the Shared Prefs file
     */
    public void setPassword(String result) {
        String encryptedPassword = null;
        byte[] lastUserOption = getEncryptionKey();

        SharedKeyCrypto cryptoObj = new SharedKeyCrypto(lastUserOption);
        if (cryptoObj.getSecretKey() != null) {
            encryptedPassword = cryptoObj.encrypt(result);
        }

        // then set into preferences
        SharedPreferences.Editor editor = prefs.edit();

        // Nothing is written when encryption yields null, so any earlier value stays in place.
        if (encryptedPassword != null) {
            editor.putString(COUNTER_VALUE, encryptedPassword);
            editor.commit();
        }
    }

    public void setUnverifiedPassword(String result) {
        String encryptedPassword = null;
        byte[] lastUserOption = getEncryptionKey();

        SharedKeyCrypto cryptoObj = new SharedKeyCrypto(lastUserOption);

        if (cryptoObj.getSecretKey() != null) {
            encryptedPassword = cryptoObj.encrypt(result);
        }

        // then set into preferences
        SharedPreferences.Editor editor = prefs.edit();

        // Nothing is written when encryption yields null, so any earlier value stays in place.
        if (encryptedPassword != null) {
            editor.putString(UNVERIFIED_COUNTER_VALUE, encryptedPassword);
            editor.commit();
        }
    }

    /**
     * Retrieves the encryption key from shared preferences, generating and
     * storing a new one from the SHA-256 digest of a random UUID if none exists.
     *
     * @return byte[]
     */
    private byte[] getEncryptionKey() {

        byte[] hashValue = null;

        // read hash value from preferences
        String encryptionKey = this.prefs.getString(SHARED_PREF_LAST_USER_OPTION, null);

        // if doesn't exist, generate
        if (encryptionKey == null) {
            String randomUUID = UUID.randomUUID().toString();

            // generate SHA-256 keyStr
            hashValue = computeSha256(randomUUID.toLowerCase(Locale.ENGLISH));

            // store into preferences
            if (hashValue != null) {
                encryptionKey = HexCodec.encode(hashValue);

                SharedPreferences.Editor editor = this.prefs.edit();
                editor.putString(SHARED_PREF_LAST_USER_OPTION, encryptionKey);

                // The key is committed before any value is encrypted with it. Otherwise a later
                // call would find no key, create a different one, and fail to decrypt that value.
                editor.commit();
            }
        }

        if (encryptionKey != null) {
            // Both the new-key and stored-key paths return the hex-decoded form, so the bytes
            // match either way. A SHA-256 digest is 32 bytes, stored as 64 hex characters.
            hashValue = HexCodec.decode(encryptionKey);
        }

        return hashValue;
    }

    /**
     * Returns the digest of the input String using SHA-256
     *
     * @return byte[]
     */
    private byte[] computeSha256(String keyStr) {
        byte[] sha256Hash = null;

        try {
            // If SHA-256 is unavailable this returns null. No key is stored then, and every getter
            // returns its stored string unchanged.
            MessageDigest digester = MessageDigest.getInstance("SHA-256");
            digester.reset();

            sha256Hash = digester.digest(keyStr.getBytes());
        } catch (NoSuchAlgorithmException e) {

            OmLogger.error(LOG_TAG, "getSHA256Digest: ", e.getMessage());
        }
        return sha256Hash;
    }
}
