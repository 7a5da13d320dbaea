/*
 * Supplies login details from one of two sources, chosen by the constructor: the stored user
 * preferences or a smart connect credentials object. Every getter uses the smart connect object
 * when one was given and otherwise reads the preference store. getCredentials gathers all four
 * values into one Credentials object.
 */
package com.sollevel.conn;

import android.content.Context;

import com.sollevel.config.ConfigManager;
import com.sollevel.config.UserPreferences;
import com.sollevel.util.StringUtil2;

class CredentialsProvider
{
    private UserPreferences accountStore;
    private com.fendatro.smartconnect.credentials.Credentials smartConnectCredentials;
    private Context context;


    CredentialsProvider(Context ctx)
    {
        context = ctx;
        this.accountStore = UserPreferences.getInstance(ctx);
        this.smartConnectCredentials = null;
    }
    /**
     * With this constructor the preference store is null, so every getter has to take the smart
     * connect branch.
     */
    CredentialsProvider(Context ctx, com.fendatro.smartconnect.credentials.Credentials smcc)
    {
        context = ctx;
        this.accountStore = null;
        this.smartConnectCredentials = smcc;
    }


    String getAuthPrefix()
    {
        if(smartConnectCredentials!=null)
        {
            return this.smartConnectCredentials.getPrefix();
        }
        else
        {
            // fall back to the customer prefix when none is stored
            String prefix = accountStore.getPrefix();
            if (StringUtil2.isNullOrEmpty(prefix))
                prefix = ConfigManager.getInstance(context).getCustomerAuthPrefix();
            return prefix;
        }
    }

    /**
     * When clearIfNotRemembered is true and remember-password is off, the stored copy is erased
     * after reading, but the value already read is still returned for this one use.
     */
    String getPassword(boolean clearIfNotRemembered)
    {
        if(smartConnectCredentials!=null)
            return this.smartConnectCredentials.getPassword();
        else
        {
            String password =  accountStore.getPassword();
            if(!clearIfNotRemembered)
                return password;

            if( !accountStore.getRememberpwd() )
                accountStore.clearPassword();
            return password;
        }
    }

    String getUserName()
    {
        if(smartConnectCredentials!=null)
            return this.smartConnectCredentials.getUserName();
        else
            return this.accountStore.getUserName();
    }

    String getDomain()
    {
        if(smartConnectCredentials!=null)
            return this.smartConnectCredentials.getDomain();
        else
            return this.accountStore.getDomain();
    }

    /**
     * The final argument is true only when the values come from the smart connect object; passing
     * true here may erase the stored password as getPassword does.
     */
    public Credentials getCredentials(boolean clearIfNotRemembered)
    {
        if (smartConnectCredentials != null) {
            return new Credentials(getAuthPrefix(), getUserName(),
                    getPassword(clearIfNotRemembered), getDomain(), true);
        } else {
            return new Credentials(getAuthPrefix(), getUserName(),
                    getPassword(clearIfNotRemembered), getDomain(), false);
        }
    }

    public boolean isAutoConnectEnabled()
    {
        return ConfigManager.getInstance(context).isAutoConnect();
    }
}
