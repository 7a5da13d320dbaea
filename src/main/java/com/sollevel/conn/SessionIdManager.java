/*
 * Builds and caches the session identifier for a connection attempt from the client id, a dialer
 * counter kept in default shared preferences, and the auth record's password mode. The constructor
 * builds a first id with no auth record and registers a local broadcast receiver that rebuilds the
 * id when a client id arrives. Before authentication, callers use refreshSessionIdForAuth, which
 * may first advance the stored counter, or refreshSessionId, which reuses the current counter. The
 * context and the registered flag are static, so all instances share them.
 */
package com.sollevel.conn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sollevel.auth.AuthRecord;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.UserPreferences;
import com.sollevel.config.WifiNetworkRecord;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.util.CounterEncoder;
import com.sollevel.util.StringUtil2;

/**
 * Manages the Session Id for a connection attempt
 */
class SessionIdManager
{
    private String sessionId;
    private String clientId;
    private String dialerCounterEncoded;
    private static final String TAG = "OM.SessionIdMgr";

    /**
     * Overwritten by each constructor call; the receiver, preference and config lookups all use
     * the latest value.
     */
    private static Context appContext;
    private static final String DIALER_COUNTER = "dialerCounter";

    /**
     * Static so the receiver is registered at most once across instances; a later instance does
     * not register its own receiver.
     */
    private static boolean registered = false;

    SessionIdManager(Context context)
    {
        appContext = context;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        sessionId = buildSessionId(appContext, prefs, null);
        registerClientIdReceiver();
    }

    /**
     * Computes a session id from the client id, the dialer counter and the auth record.
     *
     * @return session id
     */
    private String buildSessionId(Context c, SharedPreferences prefs, AuthRecord authRecord)
    {
        // Also refreshes the clientId and dialerCounterEncoded fields that the append helpers
        // below read, so these two lines must run first.
        clientId = ApplicationPrefs.getInstance(c).getClientID();
        dialerCounterEncoded = encodedDialerCounter(prefs);
        String sid = "0U" + clientId + dialerCounterEncoded;

        StringBuilder sb = new StringBuilder();
        // The first match wins: dynamic password mode, then ISEEL, then a record with network USID
        // disabled. With a null record all three return false and the default applies. For
        // example, client id C1 and encoded counter E give 0UC1E by default, or 0QC1E in the
        // non-network USID case.
        if (this.appendDynPwdSessionId(authRecord, sb))
            sid = sb.toString();
        else if (this.appendIseelSessionId(c, authRecord, sb))
            sid = sb.toString();
        else if (this.appendNonNetworkUsidSessionId(authRecord, sb))
            sid = sb.toString();

        return sid;
    }


    /**
     * Increment the counter
     */
    private void incrementDialerCounter(SharedPreferences prefs)
    {
        // A missing key counts as 0, so the first increment stores 1; commit writes synchronously
        // before the next read.
        long counter = prefs.getLong(DIALER_COUNTER, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(DIALER_COUNTER, counter+1);
        editor.commit();
    }

    /**
     * ISEEL authentication source
     * @return true if it adds to StringBuilder, false if otherwise
     */
    private boolean appendIseelSessionId(Context c, AuthRecord authRecord, StringBuilder sb)
    {
        if (authRecord != null && authRecord.canDoISEELAuth(c))
        {
            sb.append( ConfigManager.getInstance(c).getISEELKeyVersion()
                    + ConfigManager.getInstance(c).getISEELAlgorithm()
                    + clientId
                    + dialerCounterEncoded );
            return true;
        }
        else
            return false;
    }

    /**
     * Non network USID
     * @return true if it adds to the StringBuilder, false otherwise
     */
    private boolean appendNonNetworkUsidSessionId(AuthRecord authRecord, StringBuilder sb)
    {
        if ( authRecord != null && !authRecord.getNetworkUSIDEnabled())
        {
            sb.append("0Q" + clientId + dialerCounterEncoded);
            return true;
        }
        return false;
    }

    /**
     * Encoded dialer counter
     */
    private String encodedDialerCounter(SharedPreferences prefs)
    {
        long counter = prefs.getLong(DIALER_COUNTER, 0L);
        // The counter is only read here, not advanced, so repeated builds without an increment
        // give the same suffix.
        return CounterEncoder.getEncodedCounter(counter, 3);
    }

    private String generateSessionIdFromState(AuthRecord authRecord)
    {
        SharedPreferences dialerPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        int state = ApplicationPrefs.getInstance(appContext).getAppActivatedState();
        // The counter advances only for activated states 2 and 3; otherwise the new id reuses the
        // current counter value.
        if (state==2 || state==3)
            incrementDialerCounter(dialerPrefs);

        return buildSessionId(appContext, dialerPrefs, authRecord);
    }

    /**
     * DYNPWD
     * @return true if it adds to the StringBuilder, false otherwise
     */
    private boolean appendDynPwdSessionId(AuthRecord authRecord, StringBuilder sb)
    {

        boolean nwPasswordModeIsDynPwd = (authRecord != null) &&
                                            (authRecord.getNwPasswordMode() == WifiNetworkRecord.PasswordMode.DynPwd);
        if (nwPasswordModeIsDynPwd)
        {
            // A non-empty stored prefix replaces the default 0D prefix.
            if (!StringUtil2.isNullOrEmpty(UserPreferences.getInstance(appContext).getSessionIdentifierPrefix()))
            {
                sb.append(UserPreferences.getInstance(appContext).getSessionIdentifierPrefix() + clientId + dialerCounterEncoded);
            }
            else
            {
                sb.append("0D" + clientId + dialerCounterEncoded);
            }
            return true;
        }
        else
            return false;
    }

    String getSessionId()
    {
        return sessionId;
    }

    /**
     * Unlike refreshSessionIdForAuth, this never advances the counter, and it reads the client id
     * and ISEEL settings through c rather than the stored context.
     */
    synchronized String refreshSessionId(Context c, AuthRecord authRecord)
    {
        SharedPreferences dialerPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        sessionId = buildSessionId(c, dialerPrefs, authRecord);
        return sessionId;
    }

    synchronized String refreshSessionIdForAuth(AuthRecord authRecord)
    {
        sessionId = generateSessionIdFromState(authRecord);
        ConnectionLog.i(TAG, new Object[]{"SessionId: ", sessionId});
        return sessionId;
    }

    String getClientId()
    {
        return clientId;
    }

    String getDialerCounter()
    {
        return dialerCounterEncoded;
    }

    void registerClientIdReceiver()
    {
        if (!registered)
        {
            ConnectionLog.i(TAG, new Object[]{"registering for client id intent"});
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.fendaTro.OpenMobile.ClientIDReceived");
            LocalBroadcastManager.getInstance(appContext).registerReceiver(clientIdReceiver, filter);
            registered = true;
        }
    }

    /**
     * The flag is reset even when nothing was registered, so a later registerClientIdReceiver call
     * registers again.
     */
    void unregisterClientIdReceiver()
    {
        if (registered)
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(clientIdReceiver);
        registered = false;
    }

    private BroadcastReceiver clientIdReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

            String action = intent.getAction();
            if (action == null)
                ConnectionLog.i(TAG, new Object[]{"no action specified in the intent"});
            else
            {
                ConnectionLog.i(TAG, new Object[]{"Received intent " + action});
                if (action.equals("com.fendaTro.OpenMobile.ClientIDReceived"))
                {
                    // On a new client id, ConnectionManager.registerDS runs first, and then the
                    // cached session id is rebuilt with the new client id.
                    ConnectionManager.getInstance(appContext).registerDS();
                    updateClientId();
                }
            }
        }
    };

    public void updateClientId()
    {
        SharedPreferences dialerPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        // Passing null as the auth record always gives the default 0U form, even if an earlier
        // refresh produced a different prefix.
        sessionId = buildSessionId(appContext, dialerPrefs, null);
        ConnectionLog.i(TAG, new Object[]{"Updated client id..."});
    }

}
