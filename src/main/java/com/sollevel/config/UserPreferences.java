/*
 * Persists the app's account, credential, notification, mobile-data-usage, VPN and miscellaneous
 * flags in the default SharedPreferences, behind one process-wide instance obtained through
 * getInstance. Most getters read a key directly with a fixed default, and most setters take a
 * fresh editor from getEditor and commit synchronously. Passwords, unverified passwords and ACA
 * secrets go through a PasswordPrefs store, with older plain keys read only as a fallback. Account
 * getters consult ConfigManager's AccountSettings on each call, returning configured defaults when
 * editing is off and clearing stored prefix or domain values the config no longer permits. VPN
 * settings, debug and test flags and the ranking threshold are cached in fields at construction,
 * while GCM transaction ids live in a separate "gcmPreference" file.
 */
package com.sollevel.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sollevel.activation.CredentialType;
import com.sollevel.util.AppUtil;
import com.sollevel.util.HexCodec;
import com.sollevel.util.OmLogger;
import com.sollevel.util.SharedKeyCrypto;
import com.sollevel.util.StringUtil2;

import java.util.Iterator;
import java.util.Locale;

public class UserPreferences
{

    public void clearDomain()
    {
        SharedPreferences.Editor editor = getEditor();
        // Writes an empty string rather than removing the key, so getDomain sees an empty value
        // and falls back to the first configured domain.
        editor.putString("domain", "");
        editor.commit();
    }

    public void clearPassword()
    {
        // Goes through setPassword, so this does nothing when the account config forbids changing
        // the password.
        setPassword("");
    }

    public void clearPrefix()
    {
        SharedPreferences.Editor editor = getEditor();
        editor.putString("prefix", "");
        editor.commit();
    }

    public void clearPrefs()
    {
        SharedPreferences.Editor editor = getEditor();
        // Wipes every key in the default preferences, including auto-connect, VPN and usage
        // settings, but not the separate "gcmPreference" file or the PasswordPrefs store.
        editor.clear();
        editor.commit();
    }

    /**
     * Swaps the bytes at indexes 0 and 5 in place and returns the same array, so the input must
     * hold at least six bytes or an ArrayIndexOutOfBoundsException is thrown.
     */
    private byte[] swapBytes(byte[] bytes)
    {
        byte swap = bytes[5];
        bytes[5] = bytes[0];
        bytes[0] = swap;
        return bytes;
    }

    public void clearUserCredData()
    {
        // Removes only the two entries read by getPasswordOld; the "passwd" fallback key is left
        // in place.
        SharedPreferences.Editor editor = getEditor();
        editor.remove("hashValue");
        editor.remove("counterValue");
        editor.commit();
    }

    private UserPreferences()
    {
        // Reads the static context that getInstance set just before this constructor runs, so
        // construction depends on that call order.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        credentialStore = PasswordPrefs.getInstance(context);
        // The debug and test flags are read once here; later writes to the "debugging" key are not
        // seen until a new process creates the instance again.
        debugging = prefs.getBoolean("debugging", false);
        testProfile = prefs.getBoolean("test_profile", false);
        // One-time migration of the old boolean "auto_connect" into the tri-state int
        // "auto_connect_new": true becomes 1, false becomes 0, and an absent old key becomes 2
        // (never set).
        if(!prefs.contains("auto_connect_new"))
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("auto_connect_new", prefs.contains("auto_connect") ? prefs.getBoolean("auto_connect", false) ? 1 : 0 : 2);
            editor.commit();
        }
        minimumRankingThreshold = prefs.getInt("themis_min_threshold_ps", 0);
        vpnMode = prefs.getInt("vpn_mode", 1);
        vpnHostName = prefs.getString("vpn_location", "");
        allowAppToLaunchVpn = prefs.getBoolean("vpn_app_permission", false);
    }//End:private UserPreferences() {

    String getStoredDomain()
    {
        return prefs.getString("domain", "");
    }

    public void resetClientIDTimestamp()
    {
        setClientIDTimestamp("null");
    }

    public void setClientIDTimestamp(String timestamp)
    {
        SharedPreferences.Editor editor = getEditor();
        editor.putString("timestamp", timestamp);
        editor.commit();
    }

    public String getClientIDTimestamp()
    {
        // The literal string "null" marks an unset timestamp, and it is also what
        // resetClientIDTimestamp writes.
        String timestamp = prefs.getString("timestamp", "null");
        // On the first read after a reset, the current time in milliseconds becomes the timestamp;
        // because it is written back below, later calls return that same value until the next
        // reset.
        if(timestamp.equals("null"))
            timestamp = String.valueOf(System.currentTimeMillis());
        // Writes back on every call, even when the stored value is unchanged.
        setClientIDTimestamp(timestamp);
        return timestamp;
    }

    @Deprecated
    public String getPasswordOld()
    {
        String password;
        AccountSettings accountSettings = ConfigManager.getInstance(context).getAccounts();
        if(accountSettings.allowModifyPassword())
        {
            // Note the local names cross the keys: the value stored under "hashValue" is
            // hex-decoded, has bytes 0 and 5 swapped and becomes the key material, and the value
            // under "counterValue" is the ciphertext that gets decrypted.
            String hashValue = prefs.getString("counterValue", null);
            String counterValue = prefs.getString("hashValue", null);
            if(counterValue != null && hashValue != null)
            {
                SharedKeyCrypto encryptionObj = new SharedKeyCrypto(swapBytes(HexCodec.decode(counterValue)));
                // If both entries exist but no key can be built, it falls through to the plain
                // "passwd" entry; a failed decryption instead yields an empty string.
                if(encryptionObj.getSecretKey() != null)
                {
                    String pwd = encryptionObj.decrypt(hashValue);
                    return pwd != null ? pwd : "";
                }
            }
            password = prefs.getString("passwd", "");
        } else
        {
            // When the config does not allow password changes, the configured default is returned
            // and stored values are ignored.
            password = accountSettings.passwordDefaultValue();
        }
        return password;
    }

    public String getPassword()
    {
        String password;
        AccountSettings accountSettings = ConfigManager.getInstance(context).getAccounts();
        if(accountSettings.allowModifyPassword())
        {
            // The PasswordPrefs store takes priority; the plain "passwd" key is read only when the
            // store returns null, not when it returns an empty string.
            password = credentialStore.getPassword();
            if(password == null)
                password = prefs.getString("passwd", "");
        } else
        {
            password = accountSettings.passwordDefaultValue();
        }
        return password;
    }

    public String getEmail()
    {
        return prefs.getString("email", "");
    }

    public String getPrefix()
    {
        // The customer auth prefix from the config is the fallback whenever no usable stored
        // prefix exists.
        AccountSettings accountSettings = ConfigManager.getInstance(context).getAccounts();
        String prefix = prefs.getString("prefix", "");
        String customerAuthPrefix = ConfigManager.getInstance(context).getCustomerAuthPrefix();
        // When the config forbids changing the prefix, any stored prefix is logged and cleared,
        // and the config prefix is returned; otherwise a non-empty stored prefix wins. Example:
        // stored "abc" with modification allowed returns "abc", with it forbidden returns the
        // config prefix and leaves "" stored.
        if(!accountSettings.allowModifyPrefix())
        {
            if(!StringUtil2.isNullOrEmpty(prefix))
            {
                OmLogger.info("OM.UserPref", new Object[] {
                    (new StringBuilder()).append(prefix).append("prefix cleared").toString()
                });
                clearPrefix();
            }
        } else
        if(!StringUtil2.isNullOrEmpty(prefix))
            customerAuthPrefix = prefix;
        return customerAuthPrefix;
    }

    public String getDomain()
    {
        AccountSettings accountSettings = ConfigManager.getInstance(context).getAccounts();
        // With the domain hidden, the first configured domain is returned without looking at or
        // changing the stored value.
        if(!accountSettings.showDomain())
            return accountSettings.getDomainList().get(0);
        String domain = prefs.getString("domain", "");
        if(accountSettings.allowModifyDomain())
        {
            // Editable domain: an empty stored value is replaced by the first configured domain
            // for this call, while the stored value stays empty.
            if(accountSettings.getDomainList().size() >= 1 && StringUtil2.isNullOrEmpty(domain))
            {
                clearDomain();
                domain = accountSettings.getDomainList().get(0);
            }
        } else
        if(accountSettings.getDomainList().size() > 1)
        {
            // Non-editable domain with several choices: the stored value must match one of the
            // list case-insensitively, or it is cleared and the first entry returned. Example:
            // list ["corp","lab"] and stored "LAB" returns "LAB" unchanged; stored "home" returns
            // "corp". The loop keeps scanning after a match, which does not change the result.
            boolean found = false;
            Iterator iterator = accountSettings.getDomainList().iterator();
            String listedDomain;
            do
            {
                if(!iterator.hasNext())
                    break;
                listedDomain = (String)iterator.next();
                if(domain.compareToIgnoreCase(listedDomain) == 0)
                    found = true;
            } while(true);
            if(!found)
            {
                clearDomain();
                domain = accountSettings.getDomainList().get(0);
            }
        } else
        if(accountSettings.getDomainList().size() == 1)
        {
            // Non-editable single domain: any case-insensitive mismatch, including an empty stored
            // value, resets to the one configured domain.
            String listedDomain = accountSettings.getDomainList().get(0);
            if(domain.compareToIgnoreCase(listedDomain) != 0)
            {
                clearDomain();
                domain = accountSettings.getDomainList().get(0);
            }
        }
        // With an empty list and the domain shown but not editable, the stored value is returned
        // unchecked.
        return domain;
    }

    public String getUserName()
    {
        AccountSettings accountSettings = ConfigManager.getInstance(context).getAccounts();
        // When the username is not editable, the configured default is returned regardless of what
        // was stored.
        if(accountSettings.allowModifyUsername())
            return prefs.getString("username", "");
        else
            return accountSettings.usernameDefaultValue();
    }

    public boolean getRememberpwd()
    {
        AccountSettings accountSettings = ConfigManager.getInstance(context).getAccounts();
        // Returns false whenever the config disallows editing the cache, even if true was stored.
        if(accountSettings.allowEditCache())
            return prefs.getBoolean("savepwd", false);
        else
            return false;
    }

    public void setCredentials(String prefix, String username, String domain, boolean savePwd)
    {
        // Stores the verified prefix, username, domain and remember flag together in one commit;
        // the password is written separately through setPassword.
        SharedPreferences.Editor editor = getEditor();
        editor.putString("prefix", prefix);
        editor.putString("username", username);
        editor.putString("domain", domain);
        editor.putBoolean("savepwd", savePwd);
        editor.commit();
    }

    public String getPin()
    {
        return prefs.getString("pin", "");
    }

    public void setPin(String paPin)
    {
        SharedPreferences.Editor editor = getEditor();
        editor.putString("pin", paPin);
        editor.commit();
    }

    public boolean areCredentialsChecked()
    {
        // Defaults to true, so a fresh install counts as already checked until
        // setCredentialsCheckState writes false.
        return prefs.getBoolean("credentials_checked", true);
    }

    public void setCredentialsCheckState(boolean state)
    {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("credentials_checked", state);
        editor.commit();
    }

    public boolean areCredentialsIncorrect()
    {
        // Reads the "cred_verified" key, and absence means false.
        return prefs.getBoolean("cred_verified", false);
    }

    public void setCredentialsAreIncorrect(boolean state)
    {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("cred_verified", state);
        editor.commit();
    }

    public boolean areCredentialsSaved()
    {
        return prefs.getBoolean("cred_state", true);
    }

    public void setCredentialSavedState(boolean state)
    {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("cred_state", state);
        editor.commit();
    }

    public int getCredentialsCheckRemainingRetry()
    {
        // Three retries are assumed when no count has been stored.
        return prefs.getInt("credentials_checked_remaining_retry", 3);
    }

    public void setCredentialsCheckRemainingRetry(int retryCount)
    {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt("credentials_checked_remaining_retry", retryCount);
        editor.commit();
    }

    public long getCredVerifiedTime()
    {
        return prefs.getLong("credentials_verified_time", 0L);
    }

    public void setCredVerifiedTime(long time)
    {
        SharedPreferences.Editor editor = getEditor();
        editor.putLong("credentials_verified_time", time);
        editor.commit();
    }

    public void setAuthCheckResult(String str)
    {
        SharedPreferences.Editor editor = getEditor();
        editor.putString("auth_check_result", str);
        editor.commit();
    }

    public String getAuthCheckResult()
    {
        return prefs.getString("auth_check_result", "");
    }

    public void setPreviousAuthCheck(String str)
    {
        SharedPreferences.Editor editor = getEditor();
        editor.putString("previous_auth_check_result", str);
        editor.commit();
    }

    public String getPreviousAuthCheck()
    {
        return prefs.getString("previous_auth_check_result", "");
    }

    public void setPreviousNAIForAuthCheck(String str)
    {
        SharedPreferences.Editor editor = getEditor();
        editor.putString("previous_auth_check_NAI", str);
        editor.commit();
    }

    public String getPreviousNAIForAuthCheck()
    {
        return prefs.getString("previous_auth_check_NAI", "");
    }

    public void setProbeDialerCounter(long paCounter)
    {
        SharedPreferences.Editor editor = getEditor();
        editor.putLong("probe_dialer_counter", paCounter);
        editor.commit();
    }

    public long getProbeDialerCounter()
    {
        return prefs.getLong("probe_dialer_counter", 0L);
    }

    public void setProfileID(String paProfileID)
    {
        SharedPreferences.Editor editor = getEditor();
        editor.putString("profile_id", paProfileID);
        editor.commit();
    }

    public void setTestProfileMode(boolean paTestProfileMode)
    {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("test_profile", paTestProfileMode);
        editor.commit();
        // Keeps the cached field in step with the stored flag that the constructor read at
        // startup.
        testProfile = paTestProfileMode;
    }

    public String getProfileID()
    {
        return prefs.getString("profile_id", "");
    }

    public void setLogLevel(int paLevel)
    {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt("log_level", paLevel);
        editor.commit();
    }

    /**
     * Static and replaced on every getInstance call, so the instance always uses the most recently
     * passed context.
     */
    private static Context context;
    private static UserPreferences instance;
    /**
     * Static, so the preferences handle set by the first construction is shared by all code in
     * this class.
     */
    private static SharedPreferences prefs;
    private PasswordPrefs credentialStore;
    private boolean debugging;
    private boolean testProfile;
    private static String sessionIdentifierPrefixKey = "SessionIdentifierPrefix";
    /**
     * Holds the last array built by getGcmTransId and is returned again when no ids are stored.
     */
    private String gcmTransIds[];
    private int minimumRankingThreshold;
    private int vpnMode;
    private String vpnHostName;
    private boolean allowAppToLaunchVpn;

    {
        minimumRankingThreshold = 0;
    }

    public static synchronized UserPreferences getInstance(Context paContext)
    {
        // Stores the context before the null check, so a null argument replaces the saved context
        // even when an instance already exists.
        context = paContext;
        // Creates the instance only on the first call with a non-null context; a first call with
        // null returns null.
        if(context != null && instance == null)
            instance = new UserPreferences();
        return instance;
    }


    public void setUnverifiedCredentials(String prefix, String username, String domain, String password, boolean savePwd)
    {
        // The unverified password goes to the PasswordPrefs store, and only when password changes
        // are allowed; the other fields use separate "temp_" keys so verified credentials stay
        // untouched until confirmed.
        setUnverifiedPassword(password);
        SharedPreferences.Editor editor = getEditor();
        editor.putString("temp_prefix", prefix);
        editor.putString("temp_username", username);
        editor.putString("temp_domain", domain);
        // The remember-password flag shares the "savepwd" key with setCredentials, so it takes
        // effect before the credentials are verified.
        editor.putBoolean("savepwd", savePwd);
        editor.commit();
    }

    public String getUnverifiedPassword()
    {
        AccountSettings accountSettings = ConfigManager.getInstance(context).getAccounts();
        if(accountSettings.allowModifyPassword())
        {
            String tempPassword = credentialStore.getUnverifiedPassword();
            // Falls back to the plain "temp_passwd" key only when the store returns null.
            if(tempPassword == null)
                tempPassword = prefs.getString("temp_passwd", "");
            return tempPassword;
        } else
        {
            return accountSettings.passwordDefaultValue();
        }
    }

    public void setUnverifiedPassword(String password)
    {
        AccountSettings accountSettings = ConfigManager.getInstance(context).getAccounts();
        // Silently ignored when the config forbids password changes, in which case
        // getUnverifiedPassword returns the configured default.
        if(accountSettings.allowModifyPassword())
            credentialStore.setUnverifiedPassword(password);
    }

    public String getUnverifiedPrefix()
    {
        return prefs.getString("temp_prefix", "");
    }

    public String getUnverifiedUserName()
    {
        return prefs.getString("temp_username", "");
    }

    public String getUnverifieddomain()
    {
        return prefs.getString("temp_domain", "");
    }

    public void setPassword(String password)
    {
        AccountSettings accountSettings = ConfigManager.getInstance(context).getAccounts();
        // Does nothing when the config forbids password changes; the plain "passwd" key is never
        // written here.
        if(accountSettings.allowModifyPassword())
            credentialStore.setPassword(password);
    }

    public void setEmail(String email)
    {
        SharedPreferences.Editor editor = getEditor();
        editor.putString("email", email);
        editor.commit();
    }

    public void storeRegistrationId(String regId, int appVersion)
    {
        SharedPreferences.Editor editor = getEditor();
        editor.putString("registration_id", regId);
        editor.putInt("appVersion", appVersion);
        editor.commit();
    }

    public String getRegistrationId()
    {
        String registrationId = prefs.getString("registration_id", "");
        // A missing or empty id is logged and reported as an empty string.
        if(StringUtil2.isNullOrEmpty(registrationId))
        {
            OmLogger.info("OM.UserPref", new Object[] {
                "Registration not found."
            });
            return "";
        } else
        {
            return registrationId;
        }
    }

    public int getAppVersion()
    {
        // Integer.MIN_VALUE is the default when no version has been stored, so a missing entry
        // does not equal a normal stored app version.
        return prefs.getInt("appVersion", 0x80000000);
    }

    // Transaction ids are stored under consecutive indexed keys, with their count in "transId_size"
    public void storeGcmTransId(String transId)
    {
        SharedPreferences sharedpreferences = context.getSharedPreferences("gcmPreference", Context.MODE_PRIVATE);
        // -1 means the count key is absent; that case and a count of 0 both start writing at index
        // 0.
        int size = sharedpreferences.getInt("transId_size", -1);
        android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
        if(size == -1)
            editor.putString((new StringBuilder("transId_")).append(0).toString(), transId);
        else
            editor.putString((new StringBuilder("transId_")).append(size).toString(), transId);
        // The new id and the incremented count are committed together in one editor.
        editor.putInt("transId_size", size == -1 ? 1 : size + 1);
        editor.commit();
    }

    public void clearGcmTransIdStore()
    {
        SharedPreferences sharedpreferences = context.getSharedPreferences("gcmPreference", Context.MODE_PRIVATE);
        int nSize = sharedpreferences.getInt("transId_size", 0);
        if(nSize > 0)
        {
            for(int index = 0; index < nSize; index++)
                sharedpreferences.edit().remove((new StringBuilder("transId_")).append(index).toString()).commit();

        }
        // Removing the count makes the next storeGcmTransId start again at index 0.
        sharedpreferences.edit().remove("transId_size").commit();
    }

    public String[] getGcmTransId()
    {
        SharedPreferences sharedpreferences = context.getSharedPreferences("gcmPreference", Context.MODE_PRIVATE);
        int nSize = sharedpreferences.getInt("transId_size", -1);
        // When the count is absent or zero the array is not rebuilt, so the caller gets the array
        // from the previous call, or null if none was ever built.
        if(nSize > 0)
        {
            gcmTransIds = new String[nSize];
            for(int index = 0; index < nSize; index++)
                gcmTransIds[index] = sharedpreferences.getString((new StringBuilder("transId_")).append(index).toString(), null);

        }
        return gcmTransIds;
    }

    public boolean getNotificationSnoozeState()
    {
        return prefs.getBoolean("scan_notify_snooze_state", false);
    }

    public void setScanNotificationSnoozeState(boolean state)
    {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("scan_notify_snooze_state", state);
        editor.commit();
    }

    public long getNextNotificationtime()
    {
        return prefs.getLong("next_scan_notify_time", 0L);
    }

    public void setNextNotificationtime(long time)
    {
        SharedPreferences.Editor editor = getEditor();
        editor.putLong("next_scan_notify_time", time);
        editor.commit();
    }

    public String getActivationEmail()
    {
        return prefs.getString("ACTIVATION_EMAIL", "");
    }

    public void setDynamicCredData(String credType, String activationEmail, String acaSecret, String acaCredentials)
    {
        SharedPreferences.Editor editor = getEditor();
        editor.putString("CRED_TYPE", credType);
        editor.putString("ACTIVATION_EMAIL", activationEmail);
        editor.commit();
        // ACA secret and token are stored only when both are non-empty; otherwise any previously
        // stored pair is kept.
        if(!StringUtil2.isNullOrEmpty(acaSecret) && !StringUtil2.isNullOrEmpty(acaCredentials))
        {
            credentialStore.setACASecret(acaSecret);
            credentialStore.setACAUserAuthToken(acaCredentials);
        }
    }

    public CredentialType getCredType()
    {
        // Unknown, missing or empty values all map to MANUAL_ASSIGNED.
        CredentialType credential_type = CredentialType.MANUAL_ASSIGNED;
        String credType = prefs.getString("CRED_TYPE", null);
        if(!StringUtil2.isNullOrEmpty(credType))
            if(credType.equalsIgnoreCase("AutoAssigned"))
                credential_type = CredentialType.AUTO_ASSIGNED;
            else
            if(credType.equalsIgnoreCase("ACAMigrated"))
                credential_type = CredentialType.ACA_MIGRATED;
            else
            if(credType.equals("UserSelected"))
                credential_type = CredentialType.MANUAL_ASSIGNED;
        return credential_type;
    }

    public boolean isAutoAssignedCredentials()
    {
        CredentialType credential_type = getCredType();
        // Migrated ACA credentials are treated the same as auto-assigned ones.
        return credential_type == CredentialType.AUTO_ASSIGNED || credential_type == CredentialType.ACA_MIGRATED;
    }

    public boolean canDoDynamicPasswordAuth()
    {
        boolean canDoDynamicPasswordAuth = isAutoAssignedCredentials();
        if(canDoDynamicPasswordAuth)
        {
            String authToken = getAcaUserAuthToken();
            String acaSecret = getAcaSecret();
            // Dynamic password auth needs an auto-assigned or migrated type plus both a non-empty
            // ACA token and secret.
            if(StringUtil2.isNullOrEmpty(authToken) || StringUtil2.isNullOrEmpty(acaSecret))
                canDoDynamicPasswordAuth = false;
            else
                canDoDynamicPasswordAuth = true;
        }
        return canDoDynamicPasswordAuth;
    }

    public String getAcaSecret()
    {
        return credentialStore.getAcaSecret();
    }

    public String getAcaUserAuthToken()
    {
        return credentialStore.getACAUserAuthToken();
    }

    // ----------- Preferences for Auto connect -----------

    public void setAutoconnect(boolean pref)
    {
        SharedPreferences.Editor editor = getEditor();
        // Only writes 1 or 0; the "unset" value 2 comes from the constructor migration or
        // removeAutoconnectPref.
        editor.putInt("auto_connect_new", pref ? 1 : 0);
        editor.commit();
    }

    public boolean isAutoconnect()
    {
        // Only 1 counts as on; 0 and the unset value 2 both return false.
        return prefs.getInt("auto_connect_new", 2) == 1;
    }

    public boolean autoConnectPrefExists()
    {
        return prefs.getInt("auto_connect_new", 2) != 2;
    }

    public void removeAutoconnectPref()
    {
        SharedPreferences.Editor editor = prefs.edit();
        // Writes 2 instead of removing the key, so the constructor's migration, which runs only
        // when the key is absent, will not re-derive it from the old boolean on a later start.
        editor.putInt("auto_connect_new", 2);
        editor.commit();
    }

    // ------------------------------------------------------

    public boolean isHotspotOfflineDataOn()
    {
        return prefs.getBoolean("hotspot_offline_data_on", false);
    }

    // ----------- Debug mode preferences -----------

    public boolean isUsingWifiA()
    {
        // Defaults to true when nothing has been stored.
        return prefs.getBoolean("using wifi_a.db", true);
    }
    public void setUsingBlacklistDbA(boolean preferred)
    {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("using blnwrk_a.db", preferred);
        editor.commit();
    }

    public boolean isUsingBlacklistDbA()
    {
        // Defaults to true when nothing has been stored.
        return prefs.getBoolean("using blnwrk_a.db", true);
    }

    public boolean isDebugging()
    {
        // Returns the value cached at construction, not the current stored flag.
        return debugging;
    }

    // ------------------------------------------------------

    public long getLaunchTime()
    {
        return prefs.getLong("launch_time", 0L);
    }

    public void setLaunchTime()
    {
        // Zero means never recorded, so only the first call stores the time and later calls keep
        // that original value.
        if(getLaunchTime() == 0L)
        {
            SharedPreferences.Editor editor = getEditor();
            editor.putLong("launch_time", System.currentTimeMillis());
            editor.commit();
        }
    }

    // ----------- Mobile data usage preferences -----------

    public void setMdsUsageLimit(Float mbytes)
    {
        SharedPreferences.Editor editor = getEditor();
        // Stored as a float; a null argument throws when it is unboxed.
        editor.putFloat("mds_usage_limit", mbytes.floatValue());
        editor.commit();
    }

    private float getMdsUsageLimitStored()
    {
        float limit = 4.0F;
        try
        {
            // If the key holds a float, it is returned directly. If it holds an int,
            // SharedPreferences throws ClassCastException and the int is read instead; for
            // example, a stored int 2 becomes 2.0. If both reads fail, the limit stays 4.
            limit = prefs.getFloat("mds_usage_limit", 4F);
        }
        catch(ClassCastException e)
        {
            OmLogger.error("OM.UserPref", e.getMessage());
            try
            {
                limit = prefs.getInt("mds_usage_limit", 4);
            }
            catch(Exception ex)
            {
                OmLogger.error("OM.UserPref", ex.getMessage());
            }
        }
        return limit;
    }

    public float getMdsUsageLimit()
    {
        return getMdsUsageLimitStored();
    }

    public void setMdsUsageUnit(long bytes)
    {
        SharedPreferences.Editor editor = getEditor();
        editor.putLong("mds_usage_unit", bytes);
        editor.commit();
    }

    public long getMdsUsageUnit()
    {
        // The default unit is 2^30 = 1073741824 bytes.
        return prefs.getLong("mds_usage_unit", 0x40000000L);
    }

    public long getMdsUsageLimitBytes()
    {
        // The product is computed in float and truncated to long. With the defaults, 4.0 ×
        // 1073741824 gives 4294967296. Float keeps only 24 significant bits, so large limits with
        // units that are not powers of two can be rounded.
        return (long)(getMdsUsageLimit() * (float)getMdsUsageUnit());
    }

    public void setUsageStartDate(int date)
    {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt("usage_start_date", date);
        editor.commit();
    }

    public int getMdsUsageStartDate()
    {
        // Defaults to 1 when no start date has been stored.
        return prefs.getInt("usage_start_date", 1);
    }//End:public int getMdsUsageStartDate() {

    public boolean isMdsUsageWarningEnabled()
    {
        return prefs.getBoolean("mds_usage_warning", false);
    }//End:public boolean isMdsUsageWarningEnabled() {

    public void setMdsUsageWarningEnabled(boolean enabled)
    {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("mds_usage_warning", enabled);
        editor.commit();
    }//End:public void setMdsUsageWarningEnabled() {
   
    public boolean isAllNotificationsEnabled()
    {
        // Both notification switches below default to enabled.
        return prefs.getBoolean("all_notify_enable_state", true);
    }//End:public boolean isAllNotificationsEnabled() {

    public void setAllNotificationsEnableState(boolean state)
    {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("all_notify_enable_state", state);
        editor.commit();
    }//End:public void setAllNotificationsEnableState() {

    public boolean isImportantNotificationsEnabled()
    {
        return prefs.getBoolean("important_notify_enable_state", true);
    }//End:public boolean isImportantNotificationsEnabled() {

    public void setImportantNotificationsEnableState(boolean state)
    { 
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("important_notify_enable_state", state);
        editor.commit();        
    }//End:public void setImportantNotificationsEnableState() {

    // ------------------------------------------------------
  
    public boolean isISEELKeysValid()
    {
        return prefs.getBoolean("iseel_keys_valid", false);
    }

    public void setISEELKeysValid(boolean isValid)
    {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("iseel_keys_valid", isValid);
        editor.commit();
    }

    // ------------------------------------------------------

    public SharedPreferences.Editor getEditor()
    {
        // Each call returns a new editor, so changes must be committed on that same editor; the
        // setters here use commit, which writes synchronously.
        return prefs.edit();
    }

    public String getSessionIdentifierPrefix()
    {
        return prefs.getString(sessionIdentifierPrefixKey, "");
    }

    public void setSessionIdentifierPrefix(String prefix)
    {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(sessionIdentifierPrefixKey, prefix);
        editor.commit();
    }

    public int getMinimumRankingThreshold()
    {
        return minimumRankingThreshold;
    }

    public int getVpnMode()
    {
        return vpnMode;
    }

    public String getVpnHostName()
    {
        // An empty stored host is filled from the VPN config's default host; this value is cached
        // only in the field and not written back, so "vpn_location" stays empty.
        if(StringUtil2.isNullOrEmpty(vpnHostName))
        {
            VpnConfig config = ConfigManager.getInstance(context).getVpnConfig();
            if(config != null)
                vpnHostName = config.getDefaultHostName();
        }
        return vpnHostName;
    }

    public void setVpnHostName(String name)
    {
        // Lowercased with the English locale so the stored name does not vary with the device
        // language; a null name throws here.
        vpnHostName = name.toLowerCase(Locale.ENGLISH);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("vpn_location", vpnHostName);
        editor.commit();
    }

    public boolean allowAppToLaunchVpn()
    {
        return allowAppToLaunchVpn;
    }

    public void saveAllowAppToLaunchVpn(boolean allow)
    {
        allowAppToLaunchVpn = allow;
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("vpn_app_permission", allow);
        editor.commit();
    }

    public void setVpnMode(int mode)
    {
        // Field and stored value are updated together; the constructor defaults the mode to 1 when
        // nothing is stored.
        vpnMode = mode;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("vpn_mode", vpnMode);
        editor.commit();
    }

    public boolean isVpnEnabled()
    {
        // Defaults to true when nothing has been stored.
        return prefs.getBoolean("vpn_pref", true);
    }

    public boolean isWhatsNewDisplayed()
    {
        return prefs.getBoolean("whats_new_display_launch", false);
    }

    public void setWhatsNewDisplayLaunchPreference(boolean bval)
    {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("whats_new_display_launch", bval);
        editor.commit();
    }

    @Override
    public String toString()
    {
        // The password and PIN are shown only as "empty" or "not empty", and the username goes
        // through AppUtil.getLogFilteredString. Calling getPrefix and getDomain here can clear
        // stored values as a side effect.
        return (new StringBuilder("### UserPref\ngetClientID=")).append(ApplicationPrefs.getInstance(context).getClientID()).append("\ngetPrefix=").append(getPrefix()).append("\ngetUsername=").append(AppUtil.getLogFilteredString(StringUtil2.null2Empty(getUserName()), 2)).append("\ngetDomain=").append(getDomain()).append("\ngetPassword=").append(getPassword().length() <= 0 ? "empty" : "not empty").append("\ngetRememberpwd=").append(getRememberpwd()).append("\ngetprofileID=").append(getProfileID()).append("\ngetPin=").append(StringUtil2.isNullOrEmpty(getPin()) ? "empty" : "not empty").append("\n").toString();
    }

    }//End:public class UserPreferences {
