/*
 * A state machine that runs one captive-network login at a time by launching a chain of web-page
 * activities and reporting a single status code. login() posts a LoginEvent, which moves the
 * machine from IdleState to LoginState. LoginState starts one activity per configured FHISConfig
 * in list order and waits on the EventCenter bus for FHIS2WebViewStatusEvent results. After every
 * config has failed, it runs one probe, which is a launch with a null config. The first success,
 * the last failure, an invalid payload or the state timeout posts a LoginDoneEvent. That event
 * returns the machine to idle, and onEvent broadcasts the code as an OMAuthenticatorEvent.
 */
package com.sollevel.auth.fhis2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sollevel.AppResources;
import com.sollevel.accumulator.GroupAccumulator;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.auth.AuthController;
import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.AuthResult;
import com.sollevel.bus.EventCenter;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineData;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.DateUtil;
import com.sollevel.util.StringUtil2;

import java.util.Iterator;
import java.util.List;

public class FHIS2Authenticator extends StateMachine implements AuthController {

    private LoginState loginState;

    private IdleState idleState;

    private FHIS2Authenticator.ExitState exitState;

    /**
     * Group handed in through setAccumulator and attached to every LoginEvent. It is null until
     * setAccumulator is called.
     */
    private GroupAccumulator accumulator;

    private GroupAccumulator connectionFlowAccumulator;

    public FHIS2Authenticator(Context context) {
        super(context, "FHIS2Authenticator", "FHIS2Authenticator");
    }

    @Override
    protected void createStates() {
        // initializeTransitionTable reads these three fields, so they must be assigned before it
        // runs.
        loginState = new FHIS2Authenticator.LoginState(this);
        idleState = new FHIS2Authenticator.IdleState(this);
        exitState = new FHIS2Authenticator.ExitState(this);
    }

    @Override
    public com.sollevel.statemachine.State getFinalState() {
        return exitState;
    }

    @Override
    public com.sollevel.statemachine.State getInitialState() {
        return idleState;
    }

    @Override
    public String getOwnerName() {
        return "FHIS2Authenticator";
    }

    @Override
    public void initialize() {
        // Starting the machine puts it in the state returned by getInitialState, which is
        // IdleState.
        super.start();
    }

    @Override
    protected void initializeTransitionTable() {
        // Only these two moves exist. A LoginEvent that arrives while a login is already running
        // has no transition out of LoginState.
        addTransition(LoginEvent.class, idleState, loginState);
        addTransition(LoginDoneEvent.class, loginState, idleState);
        // If LoginState lasts longer than this limit, its onTimeout reports failure with code
        // 27102.
        setStateTimeout(loginState, 300);
    }

    @Override
    public void login(AuthResult authResult) {
        // Any other result type is only logged. No event is posted, so the machine stays idle.
        if (authResult != null && authResult instanceof FHISAuthResult) {
            ConnectionLog.info("FHIS2Authenticator", "******** FHIS2Authenticator LOGIN ********");

            FHISAuthResult ar = (FHISAuthResult)authResult;
            // The result's label becomes the payload's ssid. The order of the configs list is the
            // order in which they are tried.
            LoginEvent loginEvent = new LoginEvent(ar.label, ar.configs);
            loginEvent.setAccumulator(accumulator);

            super.postEvent(loginEvent);
        } else {
            ConnectionLog.error("FHIS2Authenticator", "Cannot perform login. Login info not of proper type");
        }
    }

    @Override
    public void logoff(String reason) {}

    /**
     * Every subscriber of OMAuthenticatorEvent on the EventCenter bus receives the notification.
     */
    public void notifyConnectionManager(AuthNotification notification) {
        OMAuthenticatorEvent event = new OMAuthenticatorEvent(notification);
        EventCenter.getInstance().broadcast(event);
    }

    @Override
    protected boolean onEvent(StateMachineEvent event) {
        // Both event types count as handled. A LoginDoneEvent without a StatusPayload is consumed
        // without any notification.
        boolean handled = false;

        if (event instanceof LoginEvent) {
            handled = true;
        } else if (event instanceof LoginDoneEvent) {
            if (event.getPayload() instanceof StatusPayload) {
                StatusPayload payload = (StatusPayload)event.getPayload();
                notifyConnectionManager(new FHIS2AuthNotification(payload.statusCode));
            }
            handled = true;
        }

        return handled;
    }

    @Override
    public void setAccumulator(GroupAccumulator accumulator) {
        this.accumulator = accumulator;
    }

    @Override
    public void setAllowedInSecureLogin(boolean allow) {}

    @Override
    public void setAuthRetryEnabled(boolean enable) {}

    @Override
    public void setAuthTimeout(int timeout) {}

    @Override
    public void setConnectionFlowAccumulator(GroupAccumulator accumulator) {
        this.connectionFlowAccumulator = accumulator;
    }

    @Override
    public void setSessionId(String sid) {}

    @Override
    public void setTLSProtocols(String[] supportedProtocols) {}

    @Override
    public void setUserCreds(String username, String password, boolean retry) {}

    @Override
    public void uninitialize() {
        ConnectionLog.info("FHIS2Authenticator", "Shutting the Authenticator down..");
        context.sendBroadcast(new Intent("abort_fhis2"));
        super.shutdown();
    }

    /**
     * Returned by getFinalState. It has no behaviour of its own, and no transition shown here
     * leads into it.
     */
    private static class ExitState extends com.sollevel.statemachine.State {

        public ExitState(StateMachine stateMachine) {
            super("ExitState", stateMachine);
        }
    }

    private static class IdleState extends com.sollevel.statemachine.State {

        public IdleState(StateMachine stateMachine) {
            super("IdleState", stateMachine);
        }
    }

    /**
     * The status code carried here is what onEvent forwards in an FHIS2AuthNotification.
     */
    private static class LoginDoneEvent extends StateMachineEvent {
        LoginDoneEvent(int statusCode) {
            super("LoginDoneEvent");
            this.payload = new StatusPayload(statusCode);
        }
    }

    private static class StatusPayload extends StateMachineData {
        private final int statusCode;
        StatusPayload(int code) {
            statusCode = code;
        }
    }

    private static class LoginEvent extends StateMachineEvent {

        LoginEvent(String ssid, List<FHISConfig> actions) {
            super("LoginEvent");
            this.payload = new LoginPayload(ssid, actions);
        }
    }

    private static class LoginPayload extends StateMachineData {

        private final String ssid;

        private final List<FHISConfig> configs;

        public LoginPayload(String ssid, List<FHISConfig> configs) {
            this.ssid = ssid;
            this.configs = configs;
        }
    }

    /**
     * Result of one launched page activity: the code to report, the page data to record, and
     * whether the login got through. LoginState's listener uses it to choose the next step.
     */
    static class FHIS2WebViewStatusEvent extends OMEvent {
        private final int statusCode;

        private final FHISPageResult result;

        private final boolean success;

        FHIS2WebViewStatusEvent(int sqmCode, FHISPageResult pageResult, boolean result) {
            this.statusCode = sqmCode;
            this.result = pageResult;
            this.success = result;
        }
    }

    /**
     * Because this nested class is static, the accumulator, appContext, getPayload and postEvent
     * used here come from the State base class, not from the authenticator's fields. The machine
     * reuses one instance for every login, so onEnter clears the fields left over from the
     * previous run.
     */
    private static class LoginState extends com.sollevel.statemachine.State {

        private FHISConfig currentConfig;
        /**
         * Ensures the probe runs at most once per login, whether it runs first because the config
         * list is empty or last after every config has failed.
         */
        private boolean probeStarted;
        /**
         * Iterator over the configs not yet launched. Each launch advances it by one.
         */
        private Iterator<FHISConfig> pendingActions;
        private String ssid;
        private WebViewStatusListener webViewListener;

        LoginState(StateMachine stateMachine) {
            super("FHIS2LoginState", stateMachine);
            // The listener is created once, so the same object that is subscribed in onEnter is
            // the one that onExit unsubscribes.
            webViewListener = new WebViewStatusListener();
            probeStarted = false;
        }

        private void launchConfig(FHISConfig config) {
            currentConfig = config;

            Bundle data = new Bundle();
            data.putParcelable("config", config);
            data.putString("ssid", ssid);
            data.putString("initialUrl", appContext.getString(AppResources.StringRes.am_i_on_url));

            // A null config means the probe. Example: configs [A, B] launch the action activity
            // twice, then the probe activity once.
            Class actionClass = (config == null) ? FHIS2ProbeActivity.class : FHIS2ActionActivity.class;
            Intent removeFhis = new Intent(appContext, actionClass);
            removeFhis.putExtras(data);
            // NEW_TASK lets the activity start from a context that is not an Activity. CLEAR_TOP
            // removes any activities stacked above an existing instance of the target.
            removeFhis.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(removeFhis);
        }

        private void recordAttempt(FHISPageResult result, int sqmCode) {
            // Get-or-create, so all attempts in one accumulator share a single FhisLoginInfo
            // group.
            GroupAccumulator fhisLoginInfo = accumulator.getAccumulator("FhisLoginInfo");
            if (fhisLoginInfo == null) {
                fhisLoginInfo = new GroupAccumulator("FhisLoginInfo");
                accumulator.addAccumulator(fhisLoginInfo);
            }

            // A fresh group for every result, so three results produce three "attempts" groups.
            GroupAccumulator loginAttemptAccum = new GroupAccumulator("attempts");
            fhisLoginInfo.addAccumulator(loginAttemptAccum);

            // The probe has no config, so it records blobID "0". Config 42 records "42".
            long configId = (currentConfig == null) ? 0 : currentConfig.configId;
            String blobIdStr = (configId == 0) ? "0" : Long.toString(configId);
            LeafAccumulator blobIdAccum = new LeafAccumulator("blobID", blobIdStr);
            loginAttemptAccum.addLeafAccumulator(blobIdAccum);

            String action = result.executedActions;
            if (!StringUtil2.isNullOrEmpty(action)) {
                LeafAccumulator actionAccum = new LeafAccumulator("blob", action);
                loginAttemptAccum.addLeafAccumulator(actionAccum);
            }

            LeafAccumulator statusAccum = new LeafAccumulator("errorCode", String.valueOf(sqmCode));
            loginAttemptAccum.addLeafAccumulator(statusAccum);

            // Pages and forms attach to FhisLoginInfo, not to this attempt, so they pile up across
            // all attempts of the login.
            addPagesAndForms(result, fhisLoginInfo);
        }

        private void addPagesAndForms(FHISPageResult result, GroupAccumulator fhisLoginInfo) {
            for (String page : result.htmlByPage.values()) {
                LeafAccumulator pageAccum = new LeafAccumulator("pages", page);
                fhisLoginInfo.addLeafAccumulator(pageAccum);
            }

            for (String form : result.forms) {
                LeafAccumulator formAccum = new LeafAccumulator("forms", form);
                fhisLoginInfo.addLeafAccumulator(formAccum);
            }
        }

        private void recordConnectionStatus(String connStatus, int sqmCode) {

            ConnectionLog.info("FHIS2LoginState", "SQM_CODE: ", sqmCode);

            // The same code is also written under sqmFhisErrorCode below, so both keys always hold
            // the same value.
            LeafAccumulator statusCodeAccum = new LeafAccumulator("connectionStatusCode", String.valueOf(sqmCode));
            accumulator.addLeafAccumulator(statusCodeAccum);

            LeafAccumulator connectionStatusAccum = new LeafAccumulator("connectionStatus", connStatus);
            accumulator.addLeafAccumulator(connectionStatusAccum);

            // The end time is recorded twice: once as formatted text and once as epoch
            // milliseconds.
            LeafAccumulator endTimeAccum = new LeafAccumulator("ConnectionEndTime", DateUtil.getCurrentTime());
            accumulator.addLeafAccumulator(endTimeAccum);

            LeafAccumulator endTimeMillisAccum =
                    new LeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis()));
            accumulator.addLeafAccumulator(endTimeMillisAccum);

            LeafAccumulator fhisErrorAccum = new LeafAccumulator("sqmFhisErrorCode", Integer.toString(sqmCode));
            accumulator.addLeafAccumulator(fhisErrorAccum);
        }

        private void finishWithResult(boolean success, int sqmCode) {

            // Every exit from LoginState goes through here, so the connection summary is written
            // exactly once before the done event.
            recordConnectionStatus(success ? "1" : "0", sqmCode);

            LoginDoneEvent doneEvent = new LoginDoneEvent(sqmCode);
            doneEvent.setAccumulator(accumulator);
            // Posting the done event drives the move back to IdleState and the broadcast in
            // onEvent.
            super.postEvent(doneEvent);
        }

        @Override
        public void onEnter() {
            super.onEnter();

            currentConfig = null;
            ssid = null;
            probeStarted = false;
            pendingActions = null;

            // The subscription is made before any activity launches, so a quick result cannot be
            // missed. onExit removes it even on the invalid-payload path.
            EventCenter.getInstance().subscribe(FHIS2WebViewStatusEvent.class, webViewListener);

            if (getPayload() instanceof LoginPayload) {
                LoginPayload payload = (LoginPayload) getPayload();
                ssid = payload.ssid;
                pendingActions = payload.configs.iterator();

                // Added once per login entry, before anything is launched.
                LeafAccumulator fhisLoginInfo = new LeafAccumulator("v2", "v2");
                accumulator.addLeafAccumulator(fhisLoginInfo);

                if (pendingActions.hasNext()) {
                    ConnectionLog.info("FHIS2LoginState", "Actions present. Executing actions!");
                    launchConfig(pendingActions.next());
                } else {
                    ConnectionLog.info("FHIS2LoginState", "No actions present. Executing probe!");
                    probeStarted = true;
                    launchConfig(null);     // no action means probe
                }
            } else {
                ConnectionLog.error("FHIS2LoginState", "Invalid payload!");
                // An invalid payload finishes at once with code 27001, which sends the machine
                // straight back to idle.
                finishWithResult(false, 27001);
            }
        }

        @Override
        public void onExit() {
            // Status events that arrive after the state is left no longer reach the listener.
            EventCenter.getInstance().unsubscribe(webViewListener);
        }

        @Override
        public void onTimeout() {
            finishWithResult(false, 27102);
        }

        private class WebViewStatusListener extends EventSubscriber<FHIS2WebViewStatusEvent> {

            @Override
            public void onEvent(FHIS2WebViewStatusEvent result) {
                ConnectionLog.info("FHIS2LoginState", String.format("Received result : %s with %d status code",
                        result.success, result.statusCode));

                recordAttempt(result.result, result.statusCode);

                if (!result.success) {
                    if (pendingActions.hasNext()) {
                        ConnectionLog.info("FHIS2LoginState", "Executing next actions");
                        launchConfig(pendingActions.next());
                    } else if (!probeStarted) {
                        ConnectionLog.info("FHIS2LoginState", "Configured actions failed. Executing probe");
                        probeStarted = true;
                        launchConfig(null);
                    } else {
                        finishWithResult(false, result.statusCode);
                    }
                } else {
                    finishWithResult(true, result.statusCode);
                }

            }
        }
    }
}
