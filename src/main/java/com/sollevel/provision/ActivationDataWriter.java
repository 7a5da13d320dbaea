package com.sollevel.provision;

import android.content.Context;

import com.sollevel.auth.ixvirio.IxviRioRegistrar;
import com.sollevel.config.ActivationResponse;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.UserPreferences;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

/**
 * <b>Title:</b> ActivationDataWriter<br>
 * <b>Description:</b> 
 * Responsible for writing activation field to the shared prefs file.<br>
 *
 */
public class ActivationDataWriter
{
    private Context context = null;
    
    private final String  tag = "ActivationDataWriter";
    
    public ActivationDataWriter(Context context)
    {
        this.context = context;
    }
    
    /**
     * Takes the activation response field and writes to the shared preferences file
     * @param activationResponse the activation response to save
     */
    public void save(ActivationResponse activationResponse)
    {
        // A null response writes nothing.
        if(activationResponse != null)
        {
            UserPreferences userPrefs = UserPreferences.getInstance(context);
            String password = activationResponse.getPassword();

            String username = activationResponse.getUsername();
            String accountPrefix = activationResponse.getPrefix();
            String domain = activationResponse.getDomain();
            String credType = activationResponse.getCredType();
            String actEmail = activationResponse.getActivationEmail();
            String secret = activationResponse.getSecret();
            String authToken = activationResponse.getAuthToken();

            // Credentials and the session prefix are written on every save, even when the response
            // fields are null.
            userPrefs.setCredentials(accountPrefix,username,domain,true);
            userPrefs.setSessionIdentifierPrefix(activationResponse.getSessionIdentifierPrefix());
            
            //save password string to user prefs as new password.
            if(password != null)
            {
                // A response without a password keeps the stored password.
                userPrefs.setPassword(password);
            }
            // The match is case-insensitive. Dynamic data is stored before account settings are
            // disabled and accounts are recreated.
            if(!StringUtil2.isNullOrEmpty(credType) && credType.equalsIgnoreCase("AutoAssigned"))
            {
                userPrefs.setDynamicCredData(credType, actEmail, secret,authToken);
                //disable account settings for CFC enabled client
                ApplicationPrefs.getInstance(context).enableAccountSettings(false);
                ConfigManager.getInstance(context).createAccounts();
                OmLogger.info(tag, "Received AutoAssigned credentials, (CFC enabled client)");
            }
            //store clientid in app prefs
            String dialerId = activationResponse.getDialerId();
            // An empty dialer id keeps the existing client ID.
            if (!StringUtil2.isNullOrEmpty(dialerId))
            {  
                ApplicationPrefs.setClientID(context, dialerId);
            }

            //dsRegisterResponse
            String dsStatus = activationResponse.getDSResponseCode();
            String dsMsg = activationResponse.getDSResponseMsg();
            String dsResult = activationResponse.getDSResponseStatus();

            OmLogger.info(tag, "dsRegisterResponse: Status=", dsResult, " Msg=", dsMsg, " ,Code=", dsStatus);

            // A missing code or status counts as failed registration.
            if (StringUtil2.isNullOrEmpty(dsStatus) || StringUtil2.isNullOrEmpty(dsResult))
            {
                //consider this as a failure in registration to Ixvirio
                new IxviRioRegistrar(context).setDSRegistered(false);
            }
            else
            {
                // Registration is set only for status "OK" (any case) with code "0". Any other
                // complete answer leaves the registered flag unchanged.
                if ((dsResult.compareToIgnoreCase("OK") == 0) &&
                        (dsStatus.compareToIgnoreCase("0") == 0))
                {
                    // Set if ixvirio's register response with ok
                    new IxviRioRegistrar(context).setDSRegistered(true);
                }
            }

        }
    }
}
