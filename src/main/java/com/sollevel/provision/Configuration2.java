package com.sollevel.provision;

import com.sollevel.config.AccountSettings;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.UserPreferences;
import com.sollevel.provision.ProvisionManager.ProvisionResult;
import com.sollevel.util.OmLogger;

/**
 * Parameters for client configuration.
 * A set of NULL values indicates the configuration has not been set. e.g. accountPrefix not set (null) is different
 * to account prefix = empty string. When parameters are not set, it indicates a configuration has not been set.
 * password can be null, or a string whose length <= 64 characters
 * username can be null, or a string whose length <= 100 characters
 * e.g. "password":null, do not set password.
 * "password" : "",  set password to empty
 */
public class Configuration2
{
    /**
     * null means not set and keeps the stored value; "" means set to empty.
     */
    String accountPrefix = null;
    String username = null;
    String domain = null;
    String password = null;
    private final int maxUsernameLength = 100;
    private final int maxPasswordLength = 64;
    boolean autoConnect;
    boolean autoConnectEnabled;
    
    /**
     * Creates a configuration; null values are treated as not set.
     */
    public Configuration2(String accountPrefix, String username, String domain, String password, boolean autoConnect,
            boolean autoConnectEnabled)
    {
        this.accountPrefix = accountPrefix;
        this.username = username;
        this.domain = domain;
        this.password = password;
        this.autoConnect = autoConnect;
        this.autoConnectEnabled = autoConnectEnabled;
    }

    private boolean validatePassword(ConfigManager cm)
    {
        // An empty or null password passes without the length or cache check.
        if (hasPassword() && (password.length() > 0))
        {
            // 64 characters pass; 65 are rejected.
            if(password.length() > maxPasswordLength)
            {
                OmLogger.error("OM.Configuration",
                        String.format("INCOMPATIBLE_PASSWORD - specified password is >= %d characters", maxPasswordLength)); 
                return false;
            }

            // A non-empty password is rejected when the cached password may not be edited.
            if (!cm.getAccounts().allowEditCache())
            {
                OmLogger.error("OM.Configuration",
                        String.format("INCOMPATIBLE_PASSWORD - not allowed to save"));
                return false;
            }
        }
        return true;
    }

    private boolean validateUsername()
    {
        // 100 characters pass; 101 are rejected. A null username always passes.
        if (hasUsername() && (username.length() > maxUsernameLength))
        {
            OmLogger.error("OM.Configuration",
                    String.format("INCOMPATIBLE_USERNAME - username is >= %d characters", maxUsernameLength)); 
            return false;
        }
        
        return true;
    }

    private boolean validatePrefix(ConfigManager cm, String prefixName)
    {
        AccountSettings accountSettings = cm.getAccounts();
        if (!accountSettings.allowModifyPrefix())
        {
            // Only a prefix the caller supplied is compared, case-insensitively. A stored prefix
            // taken from preferences is never rejected.
            if ((prefixName.length() > 0) && hasPrefix())
            {
                if (accountSettings.getPrefix().compareToIgnoreCase(prefixName) != 0)
                {
                    OmLogger.error("OM.Configuration",
                            "INCOMPATIBLE_PREFIX - prefix specified is not allowed");
                    return false;
                }
            }
        }
        
        return true;
    }

    private boolean validateDomain(ConfigManager cm, String domainName)
    {
        AccountSettings accountSettings = cm.getAccounts();
        boolean match = false;
        if (!accountSettings.allowModifyDomain())
        {
            if (domainName.length() > 0)
            {
                // With several allowed domains, the supplied one must match any of them. With a
                // single domain, it must equal that one.
                if (accountSettings.getDomainList().size() > 1)
                {
                    // client can specify domain
                    for (String d : accountSettings.getDomainList())
                    {
                        if (d.compareToIgnoreCase(domainName) == 0)
                        {
                            match = true;
                        }
                    }
                    if (hasDomain() && !match)
                    {
                        OmLogger.error("OM.Configuration",
                                "INCOMPATIBLE_DOMAIN - domain specified is not allowed");
                        return false;
                    }
                }
                else
                {
                    // client should not specify domain
                    if (hasDomain() && accountSettings.getDomainList().get(0).compareToIgnoreCase(domainName) != 0)
                    {
                        OmLogger.error("OM.Configuration",
                                "INCOMPATIBLE_PREFIX - domain specified is not allowed");
                        return false;
                    }
                }
            }
        }
        return true;
    }
    
    /**
     * call to resolve partial credentials for logging into an account. Values that were not set
     * are taken from the existing user preferences.
     * 
     * @param cm ConfigManager
     * @param up UserPreferences
     * @return the result of the validation
     */
    ProvisionResult resolveCredentials(ConfigManager cm, UserPreferences up)
    {
        // Username and password are checked on caller values before merging; domain and prefix are
        // checked after merging.
        if (!validateUsername())
        {
            return ProvisionResult.INCOMPATIBLE_USERNAME;
        }

        if (!validatePassword(cm))
        {
            return ProvisionResult.INCOMPATIBLE_PASSWORD;
        }

        // if a value was not set for a particular property, then use existing settings.
        String usernameValue, passwordValue, domainValue, prefixValue;
        AccountSettings accountSettings = cm.getAccounts();
        usernameValue = !hasUsername() ? up.getUserName() : username;
        // An unset password falls back to the stored one only when cache editing is allowed;
        // otherwise it becomes "".
        passwordValue = !hasPassword() ? (accountSettings.allowEditCache() ? up.getPassword() : "") : password;
        prefixValue = !hasPrefix() ? up.getPrefix() : accountPrefix;
        domainValue = !hasDomain() ? up.getDomain() : domain;

        if (!validateDomain(cm, domainValue))
        {
            return ProvisionResult.INCOMPATIBLE_DOMAIN;
        }

        if (!validatePrefix(cm, prefixValue))
        {
            return ProvisionResult.INCOMPATIBLE_PREFIX;
        }

        // no problems were found, accept new credentials
        up.setPassword(passwordValue);
        up.setCredentials(prefixValue, usernameValue, domainValue, accountSettings.allowEditCache());
        // autoConnect means apply autoConnectEnabled. It is ignored when the config hides
        // auto-connect.
        if (autoConnect && cm.showAutoConnect())
        {
            up.setAutoconnect(autoConnectEnabled);
        }

        return ProvisionResult.SUCCESS;
    }

    private boolean hasUsername()
    {
        return username != null;
    }

    private boolean hasPassword()
    {
        return password != null;
    }

    private boolean hasPrefix()
    {
        return accountPrefix != null;
    }

    private boolean hasDomain()
    {
        return domain != null;
    }

    boolean hasAnyCredential()
    {
        // A set autoConnect flag counts as a credential even with all strings null.
        return (accountPrefix != null || username != null || domain != null || password != null || autoConnect);
    }

    @Override
    public String toString()
    {
        // The password prints as "*" and the prefix is omitted. Autoconnect is blank when not
        // requested.
        return String.format("username=%s domain=%s password=%s autoconnect=%s", username, domain, password == null ? "null"
                : "*", autoConnect ? autoConnectEnabled : ""); 
    }


}
