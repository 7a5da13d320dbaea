package com.sollevel.util;

import android.content.Context;

import com.sollevel.config.AccountSettings;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.UserPreferences;
import com.sollevel.conn.Credentials;

/**
 * This class contains credential related utilities.
 */
public class CredentialUtils
{
    // Keeps tracks of credential changes
    private static boolean credentialsChanged = false;
    
    /**
     * Checks if supplied credentials are set.
     * @return true if supplied credentials are set.
     */
    private static boolean hasCredentials(Context ctx, String userName, String password, 
            String domain, String prefix)
    {
        AccountSettings accountSettings = ConfigManager.getInstance(ctx).getAccounts();
        boolean usernameSet = !StringUtil2.isNullOrEmpty(userName);
        boolean passwordSet = !StringUtil2.isNullOrEmpty(password);
        boolean domainSet = !StringUtil2.isNullOrEmpty(domain);
        boolean prefixSet = !StringUtil2.isNullOrEmpty(prefix);
        
        // a domain inside the username only counts when the configuration has no domain
        boolean domainOrPrefix = !accountSettings.isDomainConfigured() && usernameSet ? isDomainPresent(userName) : false;
        return !StringUtil2.isNullOrEmpty(userName) && usernameSet && passwordSet 
                && (domainOrPrefix || domainSet || prefixSet);
    }
    
    /**
     * Gets the authentication format to be used for the current configuration.
     * @param context
     * @return authentication format to be used
     */
    public static String getAuthFormat(Context ctx)
    {
        ConfigManager configManager = ConfigManager.getInstance(ctx);
        return configManager.getAccounts().getAuthFormat();
    }
    
    /**
     * Gets the formatted network access identifier (NAI).
     * @param ctx
     * @return NAI
     */
    public static String getFormattedNai(Context ctx) 
    {
        String nai = "";
        
        UserPreferences userPrefs =  UserPreferences.getInstance(ctx);
        ConfigManager configManager = ConfigManager.getInstance(ctx);
        AccountSettings accounts = configManager.getAccounts();
        
        NaiBuilder builder = new NaiBuilder();
        builder.setAuthFormat(accounts.getAuthFormat());
        
        if (!StringUtil2.isNullOrEmpty(userPrefs.getPrefix())) {
            builder.setCustomerPrefix(userPrefs.getPrefix());
        }
        String userName = userPrefs.getUserName();
        if(!StringUtil2.isNullOrEmpty(userName)) {
            builder.setUserName(userPrefs.getUserName());
        }
        if (!StringUtil2.isNullOrEmpty(userPrefs.getDomain())) {
            builder.setDomain(userPrefs.getDomain());
        }
        if(!StringUtil2.isNullOrEmpty(userName)) {
            nai = builder.naiString(ConfigManager.getInstance(ctx));
        }
        
        if (nai.endsWith("@"))
        {
            StringBuffer buf = new StringBuffer(nai);
            buf.deleteCharAt(buf.length() - 1);
            nai = buf.toString();
        }
        
        return nai;
    }

    /**
     * Get prefix from UserPreferences or account settings
     */
    public static String getPrefix(Context ctx)
    {
        UserPreferences userPrefs =  UserPreferences.getInstance(ctx);
        String userPrefsPrefix = userPrefs.getPrefix();
        if (StringUtil2.isNullOrEmpty(userPrefsPrefix))
        {
            ConfigManager configManager = ConfigManager.getInstance(ctx);
            userPrefsPrefix = configManager.getCustomerAuthPrefix();            
        }
        return userPrefsPrefix;
    }

    /**
     * Gets the formatted network access identifier (NAI) from the unverified credentials.
     * @param ctx
     * @return NAI
     */
    public static String getUnverifiedNai(Context ctx)
    {
        String nai = "";

        UserPreferences userPrefs = UserPreferences.getInstance(ctx);
        ConfigManager configManager = ConfigManager.getInstance(ctx);
        AccountSettings accounts = configManager.getAccounts();
        NaiBuilder builder = new NaiBuilder();
        builder.setAuthFormat(accounts.getAuthFormat());
        if (!StringUtil2.isNullOrEmpty(userPrefs.getUnverifiedPrefix()))
        {
            builder.setCustomerPrefix(userPrefs.getUnverifiedPrefix());
        }
        String userName = userPrefs.getUnverifiedUserName();
        if (!StringUtil2.isNullOrEmpty(userName))
        {
            builder.setUserName(userPrefs.getUnverifiedUserName());
        }
        if (!StringUtil2.isNullOrEmpty(userPrefs.getUnverifieddomain()))
        {
            builder.setDomain(userPrefs.getUnverifieddomain());
        }
        if (!StringUtil2.isNullOrEmpty(userName))
        {
            nai = builder.naiString(ConfigManager.getInstance(ctx));
        }
        if (nai.endsWith("@"))
        {
            StringBuffer buf = new StringBuffer(nai);
            buf.deleteCharAt(buf.length() - 1);
            nai = buf.toString();
        }
        return nai;
    }
    
    public static boolean isDomainConfigured(ConfigManager configManager)
    {
        return configManager.getAccounts().isDomainConfigured();
    }
    /**
     * Checks domain in user preferences. If not set, then checks the customer prefix
     * in user prefs and config
     * @param ctx
     * @return true if domain in user preferences or customer prefix is set
     */
    public static boolean isDomainOrPrefixSet(Context ctx) 
    {
        UserPreferences userPrefs =  UserPreferences.getInstance(ctx);
        return (!(StringUtil2.isNullOrEmpty(userPrefs.getDomain())))
                ||isDomainPresent(getPrefix(ctx)) || !StringUtil2.isNullOrEmpty(getPrefix(ctx));
    }

    public static boolean isDomainPresent(String domain)
    {       
        String[] str = domain.split("@");
        if(str!=null && str.length>1 && str[1].length()>0)
            return true;
        return false;
    }
    
    /**
     * Checks if userprefs credentials are set.
     * @param ctx
     * @return true if credentials are set. 
     */
    public static boolean areCredentialsSet(Context ctx) 
    {
        boolean rval;
        
        UserPreferences userPrefs =  UserPreferences.getInstance(ctx);
        rval = hasCredentials(ctx, userPrefs.getUserName(), userPrefs.getPassword(), userPrefs.getDomain(), userPrefs.getPrefix());
        return rval;
    }
    
    /**
     * Checks if supplied credentials are set.
     * @param ctx
     * @param creds
     * @return true if credentials are set. 
     */
    public static boolean areCredentialsSet(Context ctx, Credentials creds)
    {
        if (creds == null)
            return false;
        return hasCredentials(ctx, creds.getUsername(), creds.getPassword(), creds.getDomain(), creds.getCustomerPrefix());
    }
    
    
    public static void setCredChangedForBanner(boolean credChanged)
    {
        credentialsChanged = credChanged;
    }
    
    public static boolean hasCredentialsChanged()
    {
        return credentialsChanged;
    }
}
