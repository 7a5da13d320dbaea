/*
 * Runs hotspot login, logout and terms acceptance through the IxviRioHelper singleton and reports
 * outcomes from its local broadcasts. The outgoing calls return at once, and results come back
 * later through the receiver. For a login status, the receiver records the login sequence and
 * end-of-connection metrics in the accumulator, then wraps the result in a DSAuthNotification sent
 * as an OMAuthenticatorEvent. Metrics are written only after setAccumulator has supplied a
 * non-null accumulator; without one they are skipped and notifications still go out.
 */
package com.sollevel.auth.ixvirio;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.cytaren.ds.OMDSHotspot;
import com.sollevel.accumulator.GroupAccumulator;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.AuthResult;
import com.sollevel.bus.EventCenter;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.util.DateUtil;

/**
 * Turns IxviRioHelper status broadcasts into EventCenter events. The receiver registered in
 * the constructor is removed only by uninitialize, so each instance needs uninitialize to stop
 * receiving.
 */
public class DSAuthenticator implements ServiceConnection, Authenticator {
    private static String TAG = "DSAuthenticator";
    /**
     * Set once in the constructor; login, logoff, terms acceptance and location updates all go
     * through it.
     */
    private IxviRioHelper controller;
    /**
     * Null until setAccumulator is called; each record method checks for null and skips.
     */
    private GroupAccumulator accumulator;
    /**
     * Kept so uninitialize can reach the same LocalBroadcastManager the constructor registered
     * with.
     */
    private Context context;

    /**
     * Held in a field because unregistering needs the same instance that was registered.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String iPassAction = intent.getAction();
                ConnectionLog.i(TAG, "onReceive: ", intent.getAction());
                // A terms-needed result only sends a notification carrying the terms message, with
                // no metrics or location update; any other result records the sequence, then
                // metrics and the notification.
                if (iPassAction.equals("com.fendaTro.intent.DSLoginStatus")) {
                    int result = intent.getIntExtra("results", 0);
                    ConnectionLog.i(TAG, "EXTRA_LOGIN_RESULT: " + result);
                    if (result == OMDSHotspot.DS_CONNECT_NEED_TC_ACCEPT) {
                        String tcMessage = intent.getStringExtra("tcmessage");
                        ConnectionLog.i(TAG, "EXTRA_TC_MESSAGE: " + tcMessage);
                        notifyFailure(result, tcMessage);
                    } else {
                        handleSequence(intent);
                        notifyConnectionManager(result);
                    }
                } else if (iPassAction.equals("com.fendaTro.intent.DSLogoutStatus")) {
                    // The result extra is only logged; the notification always carries
                    // DS_LOGOUT_OK.
                    int result = intent.getIntExtra("results", 0);
                    ConnectionLog.i(TAG, "EXTRA_LOGOUT_RESULT: " + result);
                    notifyResult(OMDSHotspot.DS_LOGOUT_OK);

                // record the sequence when a login starts
                } else if (iPassAction.equals("com.fendaTro.intent.DS.login_started")) {
                    handleSequence(intent);
                }
            }
        }

        private void handleSequence(Intent intent) {
            // A missing extra defaults to -1, and any value of 0 or less records nothing.
            long sequence = intent.getLongExtra("sequence", -1);
            ConnectionLog.i(TAG, "EXTRA_HOTSPOTLOGIN_SEQUENCE: " + sequence);

            if (sequence > 0) {
                String result = String.valueOf(sequence);
                recordSequence(result);
            }
        }
    };

    public DSAuthenticator(Context context) {
        this.context = context;
        controller = IxviRioHelper.getInstance(context);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fendaTro.intent.DSLoginStatus");
        filter.addAction("com.fendaTro.intent.DSLogoutStatus");
        filter.addAction("com.fendaTro.intent.DS.login_started");
        // Registered from construction, so broadcasts are handled even before initialize is
        // called.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    /**
     * The flow accumulator is ignored; metrics go only to the one given to setAccumulator.
     */
    @Override
    public void setConnectionFlowAccumulator(GroupAccumulator flowAccumulator) {
    }

    @Override
    public void setAccumulator(GroupAccumulator accumulator) {
        this.accumulator = accumulator;
    }

    // maps a IxviRio login result to an SQM status code
    private int toStatusCode(int result) {
        int statusCode;
        // Unlisted results fall to 18001; for example, DS_CONNECT_LOGIN_FAILED gives 18100 and
        // DS_CONNECT_REG_PENDING gives 18254.
        switch (result) {
            case OMDSHotspot.DS_CONNECT_OK:
            case OMDSHotspot.DS_CONNECT_OK_NOTICE:
                statusCode = 18050;
                break;
            case OMDSHotspot.DS_CONNECT_OK_NO_LOGIN:
            case OMDSHotspot.DS_CONNECT_OK_NO_LOGIN_NOTICE:
                ConnectionLog.i(TAG, "User login to network externally");
                statusCode = 18052;
                break;
            case OMDSHotspot.DS_CONNECT_LOGIN_FAILED:
                statusCode = 18100;
                break;
            case OMDSHotspot.DS_CONNECT_REG_PENDING:
                statusCode = 18254;
                break;
            default:
                statusCode = 18001;
        }

        return statusCode;
    }

    private boolean isExternalLogin(int result) {
        // Returns true for all four OK results, including plain DS_CONNECT_OK; failed, pending and
        // unknown results give false, recorded later as "0".
        boolean value = false;
        switch (result) {
            case OMDSHotspot.DS_CONNECT_OK:
            case OMDSHotspot.DS_CONNECT_OK_NOTICE:
            case OMDSHotspot.DS_CONNECT_OK_NO_LOGIN:
            case OMDSHotspot.DS_CONNECT_OK_NO_LOGIN_NOTICE:
                value = true;
                break;
            default:
                break;
        }
        return value;
    }

    private void recordSequence(String result) {
        if (accumulator != null && result != null) {
            accumulator.addLeafAccumulator(new LeafAccumulator(
                            "dsLoginSequence", result));
        }
    }

    private void notifyResult(int result) {
        // Sends the result without a terms message; notifyFailure is the variant that adds one.
        DSAuthNotification callback = new DSAuthNotification(result);
        notifyConnectionManager(callback);
    }

    private void notifyFailure(int result, String tcMessage) {
        // The terms message comes straight from the intent extra, so it is null when the sender
        // did not include it.
        DSAuthNotification callback = new DSAuthNotification(result, tcMessage);
        notifyConnectionManager(callback);
    }

    private void recordConnectionEnd(int statusCode, String externalLogin) {
        // The status code, external flag and end time, both formatted and in epoch millis, are
        // written together or not at all.
        if (accumulator != null) {
            accumulator.addLeafAccumulator(new LeafAccumulator("connectionStatusCode", String.valueOf(statusCode)));
            ConnectionLog.i(TAG, "SQM_CODE: ", statusCode);
            accumulator.addLeafAccumulator(new LeafAccumulator("connectionStatus", externalLogin));
            accumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTime", DateUtil.getCurrentTime()));
            accumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTimeMillis", String.valueOf(System.currentTimeMillis())));
        }
    }

    /**
     * Credentials and the other empty setters are ignored because IxviRioHelper.startLogin
     * takes no arguments.
     */
    @Override
    public void setUserCreds(String username, String pd, boolean rememberMe) {

    }

    @Override
    public void setTLSProtocols(String[] TLSProtocols) {
    }

    @Override
    public void setSessionId(String sessionId) {
    }

    @Override
    public void setNetworkTCAcceptance() {
        // Log lines around the controller call show in the connection log whether the call
        // returned.
        ConnectionLog.i(TAG, "DS NetworkTC Acceptance entry");
        controller.acceptTermsConditions();
        ConnectionLog.i(TAG, "DS NetworkTC Acceptance exit");
    }

    @Override
    public void setAuthRetryEnabled(boolean retry) {
    }

    @Override
    public void setAuthTimeout(int timeout) {
    }

    @Override
    public void setAllowedInSecureLogin(boolean allowed) {
    }

    @Override
    public void initialize() {
        // Only logs; all setup, including receiver registration, happens in the constructor.
        ConnectionLog.i(TAG, "initialized DSAuthenticator");
    }

    @Override
    public void logoff(String reason) {
        ConnectionLog.i(TAG, "DS logout entry");
        controller.logout();
        ConnectionLog.i(TAG, "DS logout exit");
    }

    @Override
    public void login(AuthResult results) {
        // The results argument is not filled in; the login outcome arrives later as a
        // DSLoginStatus broadcast handled by the receiver.
        ConnectionLog.i(TAG, "DS login entry");
        controller.startLogin();
        ConnectionLog.i(TAG, "DS login exit");
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Both service callbacks only log and keep no binder.
        ConnectionLog.i(TAG, "service connected");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        ConnectionLog.i(TAG, "service disconnected");
    }

    @Override
    public void uninitialize() {
        // After this call, no status broadcasts reach this instance, so later logins report no
        // results through it.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        ConnectionLog.i(TAG, "uninitialized DSAuthenticator");
    }

    protected void notifyConnectionManager(int result) {
        // Example: DS_CONNECT_OK_NO_LOGIN gives "1" and 18052, so there is no location update;
        // DS_CONNECT_OK gives "1" and 18050, which triggers one.
        String externalLogin = isExternalLogin(result)? "1" : "0";
        int statusCode = toStatusCode(result);
        if (statusCode == 18050) {
            // Runs before the metrics are recorded and before the notification is sent.
            controller.updateLocation();
        }
        recordConnectionEnd(statusCode, externalLogin);
        DSAuthNotification callback = new DSAuthNotification(result);
        notifyConnectionManager(callback);
    }

    public void notifyConnectionManager(AuthNotification notification) {
        // Every notification path ends here, and each notification is wrapped in an event
        // broadcast on the EventCenter singleton.
        OMAuthenticatorEvent event = new OMAuthenticatorEvent(notification);
        EventCenter.getInstance().broadcast(event);
    }

}
