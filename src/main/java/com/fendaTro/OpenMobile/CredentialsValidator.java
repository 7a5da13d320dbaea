/*
 * Checks a user's credentials against a remote check service and acts on the answer. validate()
 * builds a JSON body from the saved or the unverified credentials and posts it. The HTTP callback
 * turns the reply into a message: 1 means authenticated, 2 means any other status, and 3 means a
 * non-200 reply. CredentialsHandler processes that message by updating UserPreferences, the retry
 * count and the alarm, showing a dialog or notification, and broadcasting OMAuthCheckedEvent.
 * Checks are started by a one-shot alarm a week ahead, by connection status 111 at most every 30
 * minutes once the timer runs, and by account-verify events; provisioning success re-subscribes
 * the listeners. initialize(Context) must run before anything else, because it sets the shared
 * static context, the handler and every listener.
 */
package com.fendaTro.OpenMobile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.fendaTro.OpenMobile.Ui.AccountActivity;
import com.fendaTro.OpenMobile.Ui.NotificationReceiver;
import com.fendaTro.OpenMobile.Ui.notification.Button2;
import com.fendaTro.OpenMobile.Ui.notification.Message2;
import com.fendaTro.OpenMobile.Ui.notification.NotificationBuilder;
import com.fendaTro.OpenMobile.Ui.notification.NotificationCategory;
import com.fendaTro.OpenMobile.Ui.notification.NotificationListener;
import com.fendaTro.OpenMobile.Ui.notification.NotificationType;
import com.fendaTro.OpenMobile.Ui.notification.NotificationsManager;
import com.fendaTro.OpenMobile.Ui.notification.ResponseKey;
import com.fendaTro.OpenMobile.Ui.notification.Title;
import com.fendaTro.OpenMobile.connection.ConnectionUtil2;
import com.lycadigital.lycawifi.R;
import com.sollevel.accumulator.GroupAccumulator;
import com.sollevel.aca.OMAcaStateChangeEvent;
import com.sollevel.bus.EventCenter;
import com.sollevel.bus.EventManager;
import com.sollevel.bus.StatusEvent;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.UserPreferences;
import com.sollevel.events.OMAlarmReceivedEvent;
import com.sollevel.events.OMAuthCheckedEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMVerifyAccountEvent;
import com.sollevel.http.HttpCallback;
import com.sollevel.http.HttpRequest2;
import com.sollevel.http.OMHttpClient;
import com.sollevel.provision.ProvisionManager.ProvisionResult;
import com.sollevel.provision.ProvisionManager.ProvisionState;
import com.sollevel.listener.EventRegistry;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.util.AppConstants;
import com.sollevel.util.CredentialUtils;
import com.sollevel.util.OmLogger;
import com.sollevel.visibility.AppVisibilityHelper;
import com.fendatro.smartconnect.autoconnect.ConnectionManager;
import com.fendatro.smartconnect.autoconnect.Network2;
import com.fendatro.smartconnect.autoconnect.WifiNetwork;

import org.json.JSONException;
import org.json.JSONObject;

public class CredentialsValidator implements EventRegistry.ProvisionCallback
{ 
    private final static String TAG = "OM.CredentialsValidator";   
    /**
     * Static and shared by every instance and inner class; null until initialize() runs, and each
     * preference, config or resource lookup below depends on it.
     */
    private static Context context; 
    /**
     * Time the last check request was sent (not answered). It is loaded from preferences in
     * initialize() and written back in validate(), so it survives a restart.
     */
    private long lastCredVerifiedTime;
    /**
     * Changed only through setCredCheckedTime(); it starts at 0, so the first isRecheckDue() call
     * returns true.
     */
    private long credCheckedTime;
    /**
     * Cast from the context in initialize(), so that context must be an App instance or the cast
     * throws.
     */
    private App app;
    private EventRegistry eventRegistry;
    private AlarmListener alarmListener;
    private ConnectionStatusListener connectionListener;
    private VerifyAccountListener verifyAccountListener;
    
    /**
     * Created in initialize() with the no-argument Handler constructor, so it is bound to the
     * Looper of the thread that calls initialize(); HTTP results are posted back to it.
     */
    private CredentialsHandler handler;
    GroupAccumulator stateListener = null;

    /**
     * Static, so it lives for the process; it stays null until scheduleAlarm() runs, and
     * cancelAlarm() does nothing while it is null.
     */
    private static PendingIntent alarmIntent = null;
    
    /**
     * A new instance is made for each validate() call. It owns its OMHttpClient and passes itself
     * as that client's callback, so httpInterfaceCallback fires when this request finishes.
     */
    private class CredentialsHttpCallback implements HttpCallback
    {
        OMHttpClient httpClient = null;
        
        CredentialsHttpCallback(String app)
        {
            httpClient = new OMHttpClient(this, app);
        }
        
        OMHttpClient getHttpClient()
        {
            return httpClient;
        }

        void sendRequest(String url, int method, String body)
        {
            httpClient.sendHttpRequest(url, method, body);
        }
        
        void setHeader(String header, String value)
        {
            httpClient.setHeader(header, value);
        }
        
        /**
         * Returns "" when the body is null, when it is not valid JSON, or when it has no "status"
         * key (getString throws JSONException), so callers never get null. Example:
         * {"status":"AUTHENTICATED"} gives "AUTHENTICATED".
         */
        private String parseStatus(String jsonString)
        {
            String status = "";
            if (jsonString != null)
            {
                try
                {
                    JSONObject jsonobject = new JSONObject(jsonString);
                
                    status = jsonobject.getString("status"); 
                    
                } catch (JSONException e) {
                    OmLogger.e(TAG, e.getMessage());
                }
            } else {
                OmLogger.e("ServiceHandler", "Couldn't get any data from the url");
            }
            return status;
        }


        /**
         * Maps the reply to a handler message. For example, 200 with status "REJECTED" becomes
         * what=2, and 503 becomes what=3 with an empty status. Every path builds exactly one
         * message.
         */
        @Override
        public void httpInterfaceCallback(HttpRequest2 request)
        {
            Message msg;
            int statusCode = httpClient.getStatusCode();
            OmLogger.i(TAG, "Status code :", statusCode);

            if (statusCode == 200) // success
            {
                // The server app response
                OmLogger.i(TAG, "Successfully sent credentials for auth check and result is ", httpClient.getResponseData());
                
                // Notify the user about credentials check result
                String status = parseStatus(httpClient.getResponseData());
                
                // status is never null here because parseStatus falls back to "".
                if (status.equals("AUTHENTICATED"))
                    msg = Message.obtain(handler, 1, new CheckResult(statusCode, status));
                else
                  msg = Message.obtain(handler, 2, new CheckResult(statusCode, status));
            }
            else // failed
            {
                OmLogger.e(TAG, "Failed to send credentials, ", httpClient.getStatusCode());
                msg = Message.obtain(handler, 3, new CheckResult(statusCode, ""));
            }
                           
            // Queues the result on the handler's Looper, so the preference updates and UI work
            // below run on that thread, not on the HTTP client's thread.
            handler.sendMessage(msg);
        }
    }
    
    /**
     * Carries the HTTP status code and the parsed status string from the callback to the handler,
     * as Message.obj.
     */
    private class CheckResult
    {
        int statusCode;
        String status;
        
        CheckResult(int statusCode, String status)
        {
            this.statusCode = statusCode;
            this.status = status;
        }
    }
    
    private class CredentialsHandler extends Handler
    {
        /**
         * Evaluated when the handler is constructed, so the static context must already be set;
         * initialize() assigns it before creating the handler.
         */
        private UserPreferences credentialStore = UserPreferences.getInstance(context);
        
        CredentialsHandler()
        {
        }
        
        /**
         * Shared end step for messages 1 and 2. It records the result, decides whether to show UI,
         * and always broadcasts OMAuthCheckedEvent with bLateAuthCheck set to true from both
         * callers.
         */
        private void handleAuthResult(int statusCode, String status, boolean bLateAuthCheck)
        {
            boolean bNewlyVerifiedCreds = false;
            // Must be computed before setCredentialsCheckState(true) below, or the first condition
            // would always be false. It is true only for credentials that were already saved but
            // not yet checked.
            if (!credentialStore.areCredentialsChecked() && credentialStore.areCredentialsSaved())
                bNewlyVerifiedCreds = true;
            
            // Credentials checking has been done
            credentialStore.setCredentialsCheckState(true);
            
            // status is null only when msg.obj was not a CheckResult; in that case the previously
            // stored result is kept.
            if(status != null) {
                credentialStore.setAuthCheckResult(status); 
            }
                      
            // Auto-assigned credentials get no UI. Otherwise a foreground app shows a dialog
            // unless the accounts screen is displayed, a background app shows a notification, and
            // a foreground app on the accounts screen shows neither.
            if (UserPreferences.getInstance(context).isAutoAssignedCredentials())
            {
                // There's no user interaction with auto assigned credentials
                OmLogger.i(TAG, "don't show auth check dialog/notification for ACA");
            }
            else
            {            
                // Show an alert to the user for official auth check results.
                if (AppVisibilityHelper.isAppInForeground() && !app.isAccountsDisplayed())
                {
                    // user is in the application display alert dialog
                    showAuthResultDialog(status, statusCode, bNewlyVerifiedCreds);
                }
                else if (!AppVisibilityHelper.isAppInForeground())
                {
                    // bNewlyVerifiedCreds is passed in the bLateAuthCheck slot, so the
                    // notification's "latecheck" extra carries it.
                    showAuthCheckNotification(status, statusCode, bNewlyVerifiedCreds);
                }
            }
            
            // notify any listeners that the check is completed and the result
            OMAuthCheckedEvent authCheckEvent = new OMAuthCheckedEvent(bLateAuthCheck, bNewlyVerifiedCreds);
            // Broadcast on every path through this method, including the auto-assigned case where
            // no UI was shown.
            EventCenter eventCenter = EventCenter.getInstance();
            eventCenter.broadcast(authCheckEvent);           
        }
        
        @Override
        public void handleMessage(Message msg)
        {
            // Defaults used when msg.obj is not a CheckResult.
            int statusCode = -1; 
            String status = null;
            CheckResult checkResult = null;
            
            if (msg.obj instanceof CheckResult)
            {
                checkResult = (CheckResult)msg.obj;
                //  Initialize the status code.            
                statusCode = checkResult.statusCode;
                status = checkResult.status;                
    
            }
            
            switch (msg.what)
            {
            // Authenticated: clears the incorrect flag, restores the retry budget to 3, and
            // promotes the unverified credentials to saved if they were never saved.
            case 1:
                credentialStore.setCredentialsAreIncorrect(false);
                
                // Reset remainingRetry to 3 as the authentication is good.
                int remainingRetry = 3;
                OmLogger.d(TAG, "Authenticated, retry reset to", remainingRetry);
                credentialStore.setCredentialsCheckRemainingRetry(remainingRetry);
                
                // Save the credentials once validated successfully
                if (!credentialStore.areCredentialsSaved())
                    saveCredentials();
                
                handleAuthResult(statusCode, status, true);
                break;
            
            // Any non-authenticated status from a 200 reply. Example: a stored count of 3 drops to
            // 2, then 1, then 0, and the alarm is cancelled at 0. Once at 0, later results cancel
            // again without decrementing. The incorrect flag is not changed here.
            case 2:
                // Count down the remaining retries and stop the alarm when none are left
                remainingRetry = credentialStore.getCredentialsCheckRemainingRetry();   
                if (remainingRetry > 0)
                {
                    remainingRetry--;
                    OmLogger.d(TAG, "remainingRetry=", remainingRetry);
                    credentialStore.setCredentialsCheckRemainingRetry(remainingRetry);
                    if (remainingRetry == 0)
                    {
                        cancelAlarm();
                    }                    
                }
                else
                {
                    OmLogger.d(TAG, "else remainingRetry=", remainingRetry);
                    cancelAlarm();
                }

                // Handle the unauthenticated result and inform results
                handleAuthResult(statusCode, status, true);                
                break;
                
            // Non-200 reply: handleAuthResult is skipped, so no dialog or notification is shown,
            // the checked state and retry count stay as they were, and the event is broadcast with
            // both flags false. Example stored text: "Client Error Code:500".
            case 3:
                // Authcheck error
                // Handle the error condition.
                String errormsg = "Client Error Code:" + statusCode;
                
                // Save the error message                
                credentialStore.setAuthCheckResult(errormsg);
                
                // Set the relevant flag indicating  the auth check status   
                credentialStore.setCredentialsAreIncorrect(false);
                                
                // Save the credentials if not saved yet
                if (!credentialStore.areCredentialsSaved())
                    saveCredentials();                               
                
                // Broadcast the error.
                OMAuthCheckedEvent event = new OMAuthCheckedEvent(false, false); 
                EventCenter eventCenter = EventCenter.getInstance();
                eventCenter.broadcast(event);
                break;            
            default:
            }

            // Lets the base Handler run its own processing after the switch.
            super.handleMessage(msg);
        }
    }
    
    /**
     * Text and category depend on the result. 200 with "AUTHENTICATED" gives the positive text in
     * the General category; 200 with anything else gives the negative text, and a non-200 code
     * gives the unresolved text, both in the Important category.
     */
    private void showAuthCheckNotification(String status, int statusCode, boolean bLateAuthCheck)
    {
        String text = "";
        NotificationCategory category = NotificationCategory.Important; 

        // Identify status and update the text.
        // Then Display the notification
        if (statusCode == 200)
        {
            if (status.equals("AUTHENTICATED"))
            {
                text = String.format(context.getString(R.string.check_credentials_positive),
                        context.getString(com.bramevel.ui.R.string.entity_name));
                category = NotificationCategory.General;
            }
            else
                text = context.getString(R.string.check_credentials_negative);
        }
        else
        {
            text = context.getString(R.string.check_credentials_unresolved);
        }
        
        // The same id serves as the PendingIntent request code, the status bar notification id and
        // the response key suffix ("AuthCheckAlertAlert6"), so a newer result replaces the earlier
        // notification.
        int id = 6;

        // The intent carries the status, the flag and the response code as extras for the activity
        // that opens when the notification is tapped.
        Intent i = new Intent(context, AccountActivity.class);
        i.putExtra("message", status);
        i.putExtra("latecheck", bLateAuthCheck);
        i.putExtra("responseCode", statusCode);

        // FLAG_UPDATE_CURRENT makes an existing PendingIntent with request code 6 take the new
        // extras instead of keeping stale ones.
        PendingIntent notificationIntent = PendingIntent.getActivity(
                context, 
                id,
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("OM", 0)
                        .putExtra("com.fendaTro.OpenMobile.EXTRA_SUPPRESS_SPLASH", true)
                        .putExtra("com.fendaTro.OpenMobile.NOTIFICATION_LAUNCH",  true), 
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        String title = String.format(
                context.getString(R.string.ipass_credentials_checked), 
                context.getResources().getString(com.bramevel.ui.R.string.entity_name));
        
        ResponseKey responseKey = new ResponseKey("AuthCheckAlertAlert" + Integer.toString(id));
        NotificationBuilder builder = new NotificationBuilder(responseKey, NotificationType.RichStatusBarNotification);
        builder.addMessage(new Message2(text))
            .setTitle(new Title(title))
            .setCancelable(true)
            .setStatusBarNotificationId(id)
            .setContentIntent(notificationIntent)
            .setNotificationCategory(category);
        NotificationsManager.getInstance().postNotification(builder, null);
    }
    
    /**
     * Posts a one-button OK dialog whose dismissal listener does nothing.
     */
    private void showDialog(String title, String msg)
    {
        NotificationBuilder notificationBuilder = new NotificationBuilder(new ResponseKey("ID"), NotificationType.Dialog);
        notificationBuilder.addMessage(new Message2(msg))
            .addButton(new Button2(Button2.ResponseType.Accept, R.string.Ok));
        NotificationsManager.getInstance().postNotification(notificationBuilder, new NotificationListener(){
            @Override
            public void onNotificationDismissed(Button2 button) 
            { 
                
            }});
    }
    
    /**
     * A Cancel button is added only when bSaveCreds is true. Pressing Cancel (Reject) promotes the
     * unverified credentials to saved, while OK leaves them unsaved. Example: a first failure
     * shows OK and Cancel, and a retry failure shows OK only.
     */
    private void showDialogWithCancel(String title, String msg, final boolean bSaveCreds)
    {
        NotificationBuilder notificationBuilder = new NotificationBuilder(new ResponseKey("ID"), NotificationType.Dialog);
        notificationBuilder.addMessage(new Message2(msg))
            .addButton(new Button2(Button2.ResponseType.Accept, R.string.Ok));

        if (bSaveCreds)
            notificationBuilder.addButton(new Button2(Button2.ResponseType.Reject, com.bramevel.ui.R.string.Cancel));
        
        NotificationsManager.getInstance().postNotification(notificationBuilder, new NotificationListener(){
            @Override
            public void onNotificationDismissed(Button2 button)
            {
                switch(button.getType())
                {
                case Reject:
                    saveCredentials();
                    break;
                    
                default:
                    break;
                }
            }});
    }
    
    /**
     * Unsubscribes before subscribing, so calling this from both initialize() and the provisioning
     * callback leaves a single subscription.
     */
    private void resubscribeVerifyAccount()
    {
        EventCenter.getInstance().unsubscribe(verifyAccountListener);
        EventCenter.getInstance().subscribe(OMVerifyAccountEvent.class, verifyAccountListener);
    }
    
    /**
     * jsonStatus must not be null. bLateAuthCheck here receives the newly-verified flag from
     * handleAuthResult, which picks the "late negative" wording.
     */
    private void showAuthResultDialog(String jsonStatus, int statusCode, boolean bLateAuthCheck)
    {
        // The user is in the application and we can display an alert dialog
        if (jsonStatus.equals("AUTHENTICATED"))
        {
            showDialog("", String.format(context.getString(R.string.check_credentials_positive), context.getString(com.bramevel.ui.R.string.entity_name)));
        }
        else if (bLateAuthCheck)
        {
            // This is a retry 
            showDialogWithCancel("", context.getString(R.string.check_credentials_late_negative) ,false);
        }
        else
        {
            // First authentication failure
            showDialogWithCancel("", context.getString(R.string.check_credentials_negative) ,true);
        }      
    }

    /**
     * Schedule an alarm to check credential. A pending intent for the alarm to
     * be delivered to the broadcast receiver
     */
    private void scheduleAlarm()
    {
        // Request code 0, flags 0 and a fixed action give the same PendingIntent each time, so the
        // cancel() before set() removes any earlier alarm. Each call therefore leaves one pending
        // alarm whose deadline moves to 7 days after the current elapsed time since boot. The
        // WAKEUP type lets it fire while the device sleeps.
        OmLogger.d(TAG, "scheduling an alarm");
        Intent alarmRecvIntent = new Intent(context, NotificationReceiver.class);
        alarmRecvIntent.setAction("com.fendaTro.OpenMobile.Util.validating");

        alarmIntent = PendingIntent
                .getBroadcast(context, 0, alarmRecvIntent, 0);
        AlarmManager mgr = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        mgr.cancel(alarmIntent);

        // One-shot alarm a week from now
        mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
                + AlarmManager.INTERVAL_DAY * 7, alarmIntent);
    }

    /**
     * Cancels through the static PendingIntent, so it only cancels something after scheduleAlarm()
     * has run at least once in this process.
     */
    private void cancelAlarm()
    {
        AlarmManager mgr = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        if (alarmIntent != null)
        {
            OmLogger.d(TAG, "cancel an alarm");
            mgr.cancel(alarmIntent);
        }
    }
    
    /**
     * Unregisters first so repeated registration from initialize() and the provisioning callback
     * cannot add the listener twice.
     */
    private void registerConnectionListener()
    {
        unregisterConnectionListener();
        ConnectionUtil2.registerConnectionProgressListener(connectionListener);
    }
    
    /**
     * Example: with credCheckedTime still 0 it is due at once; after setCredCheckedTime(T) it is
     * due again only once more than 1,800,000 ms (30 minutes) have passed since T.
     */
    private boolean isRecheckDue()
    {
        // 30 minutes
        boolean isDue = (System.currentTimeMillis() - credCheckedTime) > 1800000;
        
        return isDue;
    }
    
    private void unregisterConnectionListener()
    {
        ConnectionUtil2.unregisterConnectionProgressListener(connectionListener);
    }
    /**
     * Created lazily on the first getInstance() call; initialize(Context) must still be called on
     * it before use.
     */
    private static CredentialsValidator instance = null;
    
    public static final CredentialsValidator getInstance()
    {
        if (instance == null)
            instance = new CredentialsValidator();    
        
        return instance;
    }
    
    /**
     * Construct Json request that contains a credential to be verified from
     * server.
     */
    private String buildCredentialsJson(String targetClass,
            String targetPlatform, String prodName, String prodVersion,
            String username, String password)
    {
        String json = "";
        // With org.json a null value makes put drop that key, so a missing password or NAI
        // produces a body without that field rather than a JSON null.
        JSONObject jsonDataObject = new JSONObject();
        try
        {
            jsonDataObject.put("username", username);
            jsonDataObject.put("password", password);
            jsonDataObject.put("targetclass", targetClass);
            jsonDataObject.put("targetplatform", targetPlatform);
            jsonDataObject.put("prodname", prodName);
            jsonDataObject.put("prodversion", prodVersion);
        } catch (JSONException e)
        {
            OmLogger.e(TAG, e.getMessage());
        }

        json = jsonDataObject.toString();
        return json;
    }  
    
    /**
     * Sends the current NAI and password to the credentials check server.
     * The result is handled by the credentials handler.
     */
    public void validate()
    {                     
        // With dynamic password auth no request is sent and no alarm is scheduled.
        if (UserPreferences.getInstance(context).canDoDynamicPasswordAuth())
        {
            OmLogger.i(TAG, "no credential check validation required: client can do dynamic password authentication");
            return;
        }
        
        OmLogger.i(TAG, "checking user credentials");
        // schedule an alarm before the credential check to ensure an alarm has been scheduled  
        scheduleAlarm();

        // try to authenticate the Nai
        String nai;
        String password;
        
        // Use saved or non-saved credentials
        if (UserPreferences.getInstance(context).areCredentialsSaved())
        {
            // Saved credentials use the formatted NAI; otherwise the unverified values stored by
            // VerifyAccountListener are used. That is why VerifyAccountListener stores them before
            // calling validate().
            nai = CredentialUtils.getFormattedNai(context);
            password = UserPreferences.getInstance(context).getPassword();            
        } else {
            nai = CredentialUtils.getUnverifiedNai(context);
            password = UserPreferences.getInstance(context).getUnverifiedPassword();
        }

        // A fresh callback and client are made for each request, while all of them post to the one
        // shared handler.
        CredentialsHttpCallback httpcallback = new CredentialsHttpCallback(AppConstants.appName);
        String mDynamicPwdServerUrl = ConfigManager.getInstance(context)
                .getCredentialsCheckURL();
        // The value for targetplatform is hard coded
        String jsonMsg = buildCredentialsJson(
                context.getString(R.string.target_class), "Android",
                context.getString(com.bramevel.ui.R.string.entity_name),
                context.getString(R.string.ipass_internal_version_number),
                nai, password);

        httpcallback.getHttpClient().setContentType("application/json");
        httpcallback.setHeader("X-OM-ACA-Key", "YOUR_ACA_KEY");
        // The request completes asynchronously; the outcome comes back only through
        // httpInterfaceCallback and the handler.
        httpcallback.sendRequest(mDynamicPwdServerUrl, 1, jsonMsg);

        // Stamped when the request is sent, not when the answer arrives.
        // isAllowCredCheckIntervalElapsed() measures from this time.
        lastCredVerifiedTime = System.currentTimeMillis();
        UserPreferences.getInstance(context).setCredVerifiedTime(lastCredVerifiedTime);
    }
    
    /**
     * Runs when the alarm event arrives. If the feature is disabled, it tears down the connection,
     * alarm and verify-account listeners, but not the ACA listener or the alarm itself. Offline,
     * it only marks the credentials unchecked so that the next status 111 check can validate them.
     */
    private class AlarmListener extends EventSubscriber<OMAlarmReceivedEvent>
    {
        @Override
        public void onEvent(OMAlarmReceivedEvent event)
        {
            if (!ConfigManager.getInstance(context).isCheckCredEnabled())
            {
                unregisterConnectionListener();
                EventCenter eventCenter = EventCenter.getInstance();
                eventCenter.unsubscribe(alarmListener);
                eventCenter.unsubscribe(verifyAccountListener);
                return;
            }
            
            OmLogger.d(TAG, "received alarm received event");
            if (ConnectionUtil2.isMobileConnected() || ConnectionUtil2.isWiFiConnected())
            {
                validate();
            }
            else  // no connection
            {
                // mark the credentials as not checked
                UserPreferences.getInstance(context).setCredentialsCheckState(false);
            }
        }
    }
    
    /**
     * Same unsubscribe-then-subscribe pattern as resubscribeVerifyAccount, to avoid duplicate
     * alarm subscribers.
     */
    private void resubscribeAlarm()
    {
        EventCenter eventCenter = EventCenter.getInstance();

        // unsubscribe first
        eventCenter.unsubscribe(alarmListener);
        // register 
        eventCenter.subscribe(OMAlarmReceivedEvent.class, alarmListener);        
    }
    
    /**
     * Reacts to connection progress codes 111 and 122 and ignores the rest, first tearing down
     * listeners when the feature is disabled.
     */
    private class ConnectionStatusListener implements ConnectionManager.ConnectionStatusListener
    {
        @Override
        public void onConnectionStatusChanged(int statusCode, int extraStatus, Network2 network, int trialCount, int nwCount, Object extraData)
        {
            if (!ConfigManager.getInstance(context).isCheckCredEnabled())
            {
                unregisterConnectionListener();
                EventCenter eventCenter = EventCenter.getInstance();
                eventCenter.unsubscribe(alarmListener);
                eventCenter.unsubscribe(verifyAccountListener);
                return;
            }
            
            switch (statusCode)
            {
            case 111:
                
                 // Each status 111 reschedules the alarm, pushing its deadline a week ahead. When
                 // the 30-minute recheck is due, it validates only if the credentials are still
                 // unchecked, then resets the timer either way. Example: at T+31 minutes with
                 // checked credentials, no request is sent but the timer moves to now.
                 if (ConfigManager.getInstance(context).isCheckCredEnabled() && !UserPreferences.getInstance(context).canDoDynamicPasswordAuth())
                 {
                     // Ensure we have an alarm setup while we establish a connection
                     scheduleAlarm();
                
                     if (isRecheckDue())
                     {
                         if (!UserPreferences.getInstance(context).areCredentialsChecked()) 
                             validate();

                         // Reset the time
                         setCredCheckedTime(System.currentTimeMillis());
                     }                                              
                 }     
     
                break;
            // Only a WifiNetwork whose access type is "GI" marks the credentials as correct and
            // checked, without sending any request; a null or non-Wi-Fi network returns early.
            case 122:
                if ((network == null) || !(network instanceof WifiNetwork))
                    return;
                
                WifiNetwork wifiNetwork = (WifiNetwork)network; 
                if (wifiNetwork.getAccessType().equals("GI"))
                {
                    UserPreferences.getInstance(context).setCredentialsAreIncorrect(false); // Good by default
                    UserPreferences.getInstance(context).setCredentialsCheckState(true);    // Credentials are checked
                }
                break;
            default:
            }
        }

    }   
    
    /**
     * Acts only on a completed provisioning with SUCCESS, re-applying the enabled or disabled
     * setting from the possibly updated config to the three listeners.
     */
    @Override
    public void onProvisionCallback(OMProvisionEvent event)
    {
        ProvisionState state = event.getOperationState();
        ProvisionResult result = event.getResult();
        if (state == ProvisionState.PROVISION_COMPLETED)
        {
            switch (result)
            {
            case SUCCESS:
                if (ConfigManager.getInstance(context).isCheckCredEnabled())
                {
                    OmLogger.i(TAG, "credentials check function is enabled");
                    
                    resubscribeAlarm();
                    registerConnectionListener();
                    resubscribeVerifyAccount();

                }
                else
                {
                    EventCenter.getInstance().unsubscribe(alarmListener);
                    unregisterConnectionListener();
                    EventCenter.getInstance().unsubscribe(verifyAccountListener);
                }
                break;
            default: // do nothing

            }
        }
    }
    /**
     * Order matters: the context must be set before the handler is built, because the handler's
     * field initializer reads it. The listeners must exist before the resubscribe calls, which
     * pass them to the event center. register(this) routes provisioning events to
     * onProvisionCallback.
     */
    public void initialize(Context ctx) 
    {
        OmLogger.i(TAG, "initializing CredentialsValidator");
        
        context = ctx;
        app = (App)CredentialsValidator.context;
        eventRegistry = new EventRegistry();
        handler = new CredentialsHandler(); 
        lastCredVerifiedTime = UserPreferences.getInstance(context).getCredVerifiedTime();
        
        eventRegistry.register(this);
        
        alarmListener = new AlarmListener();
        connectionListener = new ConnectionStatusListener();
        verifyAccountListener = new VerifyAccountListener(); 
        
        resubscribeAlarm();
        registerConnectionListener();
        resubscribeVerifyAccount();
        
        // listen for ACA state changes
        EventSubscriber<OMAcaStateChangeEvent> acaStateListener = new AcaStateListener();
        // Subscribed once per initialize() call; nothing in this class unsubscribes it, including
        // the disabled-feature teardowns.
        EventCenter.getInstance().subscribe(OMAcaStateChangeEvent.class, acaStateListener);
    }
    
    /**
     * True once more than 600,000 ms (10 minutes) have passed since the last request was sent.
     * Example: with no stored time (0), it is true.
     */
    public boolean isAllowCredCheckIntervalElapsed()
    {
        boolean bElapsed = false;
        
        bElapsed = (System.currentTimeMillis() - lastCredVerifiedTime) > 600000; // 10 min    
        
        return bElapsed;
    }
    
    /**
     * Promotes the unverified credentials and the remember-password choice to the saved set.
     */
    public void saveCredentials()
    {
        UserPreferences prefs = UserPreferences.getInstance(context);
        saveCredentials(prefs.getUnverifiedPrefix(),
                prefs.getUnverifiedUserName(), prefs.getUnverifieddomain(),
                prefs.getUnverifiedPassword(), prefs.getRememberpwd());
    }
    
    /**
     * Marks the credentials saved, stores them and the password, then dispatches a StatusEvent
     * with code 4 so other parts can refresh.
     */
    public void saveCredentials(String prefix, String username, String domain, String password, boolean savePassword)
    {
                        
        // Credentials have been saved
        UserPreferences.getInstance(context).setCredentialSavedState(true);        
        
        // Save out the unverified credentials      
        UserPreferences.getInstance(context).setCredentials(prefix, username, domain, savePassword);
        UserPreferences.getInstance(context).setPassword(password);                
        
        EventManager.getInstance().dispatchEvent(new StatusEvent(), 4);      
        
    }
    
    /**
     * Handles account verification requests when the check feature is enabled. Online, it clears
     * the saved flag and validates; offline, it saves the entered credentials at once and marks
     * them unchecked, so a later alarm or connection event checks them.
     */
    private class VerifyAccountListener extends EventSubscriber<OMVerifyAccountEvent>
    {
        private void storeUnverifiedCredentials(OMVerifyAccountEvent event)
        {
            UserPreferences.getInstance(context).setUnverifiedCredentials(event.getPrefix(), 
                                                                          event.getUserName(), 
                                                                          event.getDomain(), 
                                                                          event.getPassword(), 
                                                                          event.getRememberPassword());
        }
        
        @Override
        public void onEvent(OMVerifyAccountEvent event)
        {
            if (!ConfigManager.getInstance(context).isCheckCredEnabled())
            {
                unregisterConnectionListener();
                EventCenter eventCenter = EventCenter.getInstance();
                eventCenter.unsubscribe(alarmListener);
                eventCenter.unsubscribe(verifyAccountListener);
                return;
            }
            
            OmLogger.d(TAG, "receiving OMVerifyAccountEvent");
            // Stored first because validate() reads the unverified values when nothing is saved,
            // and a later saveCredentials() promotes these same values.
            storeUnverifiedCredentials(event);
            if (ConnectionUtil2.isMobileConnected() || ConnectionUtil2.isWiFiConnected())
            {
                // Set credentials as not yet saved
                UserPreferences.getInstance(context).setCredentialSavedState(false);
                validate();
            }
            else  // no connection
            {
                // Otherwise - set credentials as saved
                UserPreferences.getInstance(context).setCredentialsCheckState(false);
                saveCredentials(event.getPrefix(), event.getUserName(), event.getDomain(), event.getPassword(), event.getRememberPassword());
                UserPreferences.getInstance(context).setCredentialSavedState(true);
            }
        }
    }
    
    /**
     * Only when the feature is enabled: it cancels the alarm after an ACA success or reissue if
     * dynamic password auth is possible, and reschedules it after a revert to manual credentials.
     * Other states change nothing.
     */
    private class AcaStateListener extends EventSubscriber<OMAcaStateChangeEvent>
    {   
        @Override
        public void onEvent(OMAcaStateChangeEvent event)
        {           
            if (event == null || !ConfigManager.getInstance(context).isCheckCredEnabled())
                return;
            
            OmLogger.i(TAG, "ACAStateChangeReceiver: auth check is enabled");
            
            OMAcaStateChangeEvent.AcaState stateType = event.getAcaState();
            OmLogger.i(TAG, "received OMAcaStateChangeEvent AcaStateType = ", stateType);
            
           if (UserPreferences.getInstance(context).canDoDynamicPasswordAuth()
                   && (stateType == OMAcaStateChangeEvent.AcaState.aca_success || stateType == OMAcaStateChangeEvent.AcaState.aca_reissue_success))
            {
                // ACA credentials were renewed and the client can do dynamic
                // password authentication, so the auth check alarm is not needed.
            
                OmLogger.i(TAG, "Client can do dynamic password canceling auth check Alarm ");
                cancelAlarm();
            }
           else if (stateType == OMAcaStateChangeEvent.AcaState.reverted_to_manual_assigned) 
           {
                //  As the policy has reverted to manually assigned credentials now, we need to re-schedule the Alarm
                //  to perform periodic auth check.
               
                scheduleAlarm();
                OmLogger.i(TAG, "Reverted aca credentials, scheduling auth check alarm");
           }

        }        
    }
    
    /**
     * Sets the start of the 30-minute window used by isRecheckDue(); the status 111 path calls it
     * after each due recheck.
     */
    public void setCredCheckedTime(long mcredCheckedTime)
    {
        this.credCheckedTime = mcredCheckedTime;
    }
}
