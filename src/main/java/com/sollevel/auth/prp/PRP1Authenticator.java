/*
 * Drives a PRP login for a Wi-Fi network as a state machine. login posts a lookup event that moves
 * Idle to Lookup. Lookup picks one configuration entry in this order: by an airline code fetched
 * over HTTP, by regexes matched in PRP1LoginActivity, or by the first wildcard entry, and then
 * posts a login event that moves to Login. Login adds the stored credentials and SSID to the
 * payload, launches PRP1LoginActivity, and listens on EventCenter for its display and status
 * events; a display event moves on to WebviewDisplay, the one state given a timeout here. Results
 * come back as a PRPLoginDoneEvent, whose status code is broadcast as an OMAuthenticatorEvent. The
 * states are static nested classes, so they share data only through event payloads, the
 * accumulator set on each event, and the credentials the outer class adds when it handles
 * PRPLoginEvent.
 */
package com.sollevel.auth.prp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sollevel.AppResources;
import com.sollevel.accumulator.GroupAccumulator;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.auth.AuthController;
import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.AuthResult;
import com.sollevel.auth.fhis2.FHISConfig;
import com.sollevel.auth.fhis2.FHISPageResult;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.WifiNetworkRecord;
import com.sollevel.inflight.AuthServiceConfig;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.http2.HttpClientFactory;
import com.sollevel.http2.HttpResponse2;
import com.sollevel.http2.ResponseListener;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineData;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.DateUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PRP1Authenticator extends StateMachine implements AuthController {

    /**
     * Kept from setUserCreds and login. They reach LoginState only when handleLogin copies them
     * into a PRPLoginEvent payload, because the static state classes cannot read these fields.
     */
    private String username;
    private String password;
    private String ssid;
    /**
     * Set by setAccumulator and attached to the lookup event in login; it stays null if
     * setAccumulator was not called first.
     */
    private GroupAccumulator accumulator;
    /**
     * One instance of each state, built in createStates. initializeTransitionTable and the initial
     * and final state getters use these fields, so they must be set before any of those run.
     */
    private IdleState idleState;
    private ExitState exitState;
    private LookupState lookupState;
    private LoginState loginState;
    private WebviewDisplayState webviewDisplayState;

    public PRP1Authenticator(Context context) {
        super(context, "PRP1Authenticator", "PRP1Authenticator");
    }

    @Override
    public void initialize() {
        super.start();
    }

    @Override
    public void setUserCreds(String username, String password, boolean autoReconnect) {
        this.username = username;
        this.password = password;
    }

    @Override
    public void setAuthTimeout(int timeout) {

    }

    @Override
    public void setSessionId(String sessionid) {

    }

    @Override
    public void setConnectionFlowAccumulator(GroupAccumulator connectionFlowAccumulator) {
    }

    @Override
    public void setAccumulator(GroupAccumulator accumulator) {
        this.accumulator = accumulator;
    }

    @Override
    public void setTLSProtocols(String[] tlsProtocols) {
    }

    @Override
    public void login(AuthResult authInfo) {
        // Only PRPLoginInfo carries the candidate entries and API target the lookup needs. Any
        // other result, or null, is logged and no event is posted.
        if (authInfo != null && authInfo instanceof PRPLoginInfo) {
            PRPLoginInfo loginInfo = (PRPLoginInfo) authInfo;
            // The SSID is not part of the lookup payload; handleLogin reads it from this field
            // once the login event is handled.
            ssid = loginInfo.ssid;
            // loginInfo.config is the API target. When it or its url is null, LookupState skips
            // the airline-code request and goes straight to regex lookup.
            PRPLookupEvent event = new PRPLookupEvent(loginInfo.entries, loginInfo.config);
            event.setAccumulator(accumulator);
            super.postEvent(event);
        } else {
            ConnectionLog.error(getOwnerName(), "Cannot perform login. Login info not of proper type");
        }
    }

    @Override
    public void logoff(String username) {
    }

    @Override
    public void uninitialize() {
        ConnectionLog.info(getOwnerName(), "Shutting down..");
        context.sendBroadcast(new Intent("abort_fhis2"));
        super.shutdown();
    }

    @Override
    public void setAuthRetryEnabled(boolean autoReconnect) {
    }

    @Override
    public void setAllowedInSecureLogin(boolean allow) {
    }

    @Override
    protected void createStates() {
        idleState = new IdleState(this);
        exitState = new ExitState(this);
        lookupState = new LookupState(this);
        loginState = new LoginState(this);
        webviewDisplayState = new WebviewDisplayState(this);
    }

    @Override
    protected void initializeTransitionTable() {
        // The chain is Idle to Lookup on a lookup event, Lookup to Login on a login event, and
        // Login to WebviewDisplay on a display event. PRPLoginDoneEvent has no transition here;
        // onEvent handles it.
        addTransition(PRPLookupEvent.class, idleState, lookupState);
        addTransition(PRPLoginEvent.class, lookupState, loginState);
        addTransition(PRPWebviewDisplayEvent.class, loginState, webviewDisplayState);
        // Only the display state is timed. If no status event arrives within 300 units of the
        // machine's timer, WebviewDisplayState.onTimeout reports failure 28012.
        setStateTimeout(webviewDisplayState, 300);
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
        return "PRP1Authenticator";
    }

    @Override
    protected boolean onEvent(StateMachineEvent event) {
        // Starts true, so events not matched below, such as PRPLookupEvent, are also reported as
        // processed.
        boolean eventProcessed = true;
        if (event instanceof PRPLoginEvent) {
            eventProcessed = handleLogin((PRPLoginEvent) event);
        } else if (event instanceof PRPLoginDoneEvent) {
            eventProcessed = handleLoginDone((PRPLoginDoneEvent) event);
        }

        return eventProcessed;
    }


    /**
     * Handle the PRPLogin event.
     *
     * @param event PRPLoginEvent instance.
     * @return true if the event was handled, false otherwise.
     */
    private boolean handleLogin(PRPLoginEvent event) {
        // This is the same payload that LoginState.launchLoginActivity reads, so this handler must
        // run before that read. LookupState built the event without access to the credentials, and
        // setting them here is how the activity gets them.
        LoginPayload payload = (LoginPayload) event.getPayload();
        payload.username = username;
        payload.ssid = ssid;
        payload.password = password;
        return true;
    }

    /**
     * Handle the PRPLoginDone event.
     *
     * @param event PRPLoginDoneEvent instance.
     * @return true if the event was handled, false otherwise.
     */
    private boolean handleLoginDone(PRPLoginDoneEvent event) {
        LoginDonePayload payload = (LoginDonePayload) event.getPayload();
        // Only the status code is forwarded, for example 28051 for a connected login or 28001 when
        // no entry applied.
        PRPAuthNotification notification = new PRPAuthNotification(payload.statusCode);
        notifyConnectionManager(notification);
        return true;
    }

    /**
     * Sends a connection status update to ConnectionManager
     *
     * @param authNotification contains auth status information.
     */
    public void notifyConnectionManager(AuthNotification authNotification) {
        OMAuthenticatorEvent authenticatorEvent = new OMAuthenticatorEvent(authNotification);
        // Delivered through the shared EventCenter rather than returned, so any subscriber to
        // OMAuthenticatorEvent receives it.
        EventCenter.getInstance().broadcast(authenticatorEvent);
    }

    /**
     * A state with no behaviour of its own. The machine stays here until login posts a
     * PRPLookupEvent.
     */
    private static class IdleState extends com.sollevel.statemachine.State {
        public IdleState(StateMachine controller) {
            super("IdleState", controller);
        }
    }

    /**
     * The plain final state returned by getFinalState.
     */
    private static class ExitState extends com.sollevel.statemachine.State {
        public ExitState(StateMachine controller) {
            super("ExitState", controller);
        }
    }

    /**
     * Launches PRP1LoginActivity for the chosen configuration. Its first display event becomes the
     * move to WebviewDisplayState, and a status event that arrives first ends the login from this
     * state.
     */
    private static class LoginState extends WebviewState
    {
        /**
         * Taken from the payload on each entry and cleared by reset.
         */
        private FHISConfig config;

        LoginState(StateMachine owner) {
            super("PRPLoginState", owner);
        }

        @Override
        public void onEnter() {
            // reset runs first so that subscribers and config left from an earlier entry are
            // dropped. super.onEnter then subscribes again, and the activity is launched only
            // after that, so its first display or status event already has a listener.
            this.reset();
            super.onEnter();
            launchLoginActivity();
        }

        @Override
        public void reset() {
            super.reset();
            config = null;
        }

        @Override
        void onWebviewDisplay(WebviewDisplayEvent event) {
            ConnectionLog.info("PRPLoginState", "Received display event : ", event.displayCode);
            // Reposted as a machine event so the transition table moves Login to WebviewDisplay;
            // the display code is carried in the new payload.
            PRPWebviewDisplayEvent postevent = new PRPWebviewDisplayEvent(event.displayCode);
            postevent.setAccumulator(super.accumulator);
            super.postEvent(postevent);
        }

        @Override
        void onWebviewStatus(WebviewStatusEvent event) {
            ConnectionLog.info("PRPLoginState", String.format("Received result : %s with %d status code", event.success, event.statusCode));
            // A success is recorded as 1 and a failure as 0, together with the code, before the
            // done event is posted.
            recordConnectionStatus(event.success ? "1" : "0", event.statusCode);
            postLoginDone(event.success, event.statusCode);
        }

        private void launchLoginActivity() {
            // The payload of the PRPLoginEvent that entered this state, with the credentials and
            // SSID added by handleLogin.
            LoginPayload payload = (LoginPayload) getPayload();
            this.config = payload.config;

            Bundle bundle = new Bundle();
            // Action login sends every page through the base processing in
            // PRP1LoginActivity.processPage instead of the regex scan that lookup uses.
            bundle.putParcelable("config", config);
            bundle.putString("ssid", payload.ssid);
            bundle.putString("un", payload.username);
            bundle.putString("pwd", payload.password);
            bundle.putString("action", "login");
            bundle.putString("initialUrl", appContext.getString(AppResources.StringRes.am_i_on_url));

            Intent loginIntent = new Intent(appContext, PRP1LoginActivity.class);
            loginIntent.putExtras(bundle);

            // newTask is true only after a regex lookup, which has already opened
            // PRP1LoginActivity. That activity is brought forward instead of a new one being
            // stacked (NEW_TASK too: this is the application context).
            if (payload.newTask) {
                loginIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }

            appContext.startActivity(loginIntent);
        }
    }

    /**
     * Chooses one PRP entry from the payload's candidates, trying the airline code, then regexes,
     * then a wildcard. It ends by posting either a login event or a failed done event.
     */
    private static class LookupState extends com.sollevel.statemachine.State {

        /**
         * Non-null only while a regex lookup is waiting for its result.
         */
        private LookupResultSubscriber lookupSubscriber;

        LookupState(StateMachine owner) {
            super("PRPLookupState", owner);
        }

        @Override
        public void onEnter() {
            super.onEnter();

            // Drops any subscriber left from an earlier visit before a new lookup can subscribe.
            unsubscribeLookupResult();

            LookupPayload payload = (LookupPayload) getPayload();
            List<WifiNetworkRecord.PrpAuthConfig> entries = payload.candidates;

            // Without a target URL the airline-code request cannot be made, so regexes are tried
            // directly.
            if (payload.target == null || payload.target.url == null) {
                lookupByRegex(entries);
            } else {
                // The request is made only if at least one entry has uid type airline_code. The
                // rest of the method is skipped because the answer arrives asynchronously through
                // AirlineCodeCallback.
                for (WifiNetworkRecord.PrpAuthConfig entry : entries) {
                    if (entry.getUidType().equals("airline_code")) {
                        new AirlineCodeCallback(this).fetchAirlineCode(payload.target.url, payload.target.userAgent);
                        return;
                    }
                }

                lookupByRegex(entries);
            }
        }

        @Override
        public void onExit() {
            super.onExit();

            // Unsubscribing on exit means a LookupResultEvent that arrives after the state is left
            // is not handled here.
            unsubscribeLookupResult();
        }

        private void startLogin(WifiNetworkRecord.PrpAuthConfig entry, boolean newTask) {
            // The entry's blob is parsed as a PRP FHIS configuration with id -1. newTask tells
            // LoginState whether PRP1LoginActivity is already open from a regex lookup.
            FHISConfig config = FHISConfig.parseJson(-1L, entry.getBlob(), FHISConfig.IdentifierType.PRP);
            PRPLoginEvent event = new PRPLoginEvent(config, newTask);
            event.setAccumulator(super.accumulator);
            super.postEvent(event);
        }

        private void handleAirlineCode(String airlineCode) {
            List<WifiNetworkRecord.PrpAuthConfig> entries = ((LookupPayload) getPayload()).candidates;
            for (WifiNetworkRecord.PrpAuthConfig entry : entries) {
                // A null code, from a failed request or an unparsable reply, matches nothing. For
                // example, with airline_code entries whose uids are AB and CD, a code of CD logs
                // in with the CD entry and newTask false, while a code of EF falls through to
                // regex lookup.
                if (entry.getUidType().equals("airline_code") && airlineCode != null) {
                    if (entry.getUid().equals(airlineCode)) {
                        startLogin(entry, false);
                        return;
                    }
                }
            }

            lookupByRegex(entries);
        }

        private void lookupByRegex(List<WifiNetworkRecord.PrpAuthConfig> entries) {
            // The uids of regex entries are the patterns PRP1LoginActivity tries against the first
            // page, in list order.
            ArrayList<String> regexes = new ArrayList<>();
            for (WifiNetworkRecord.PrpAuthConfig entry : entries) {
                if (entry.getUidType().equals("regex")) {
                    regexes.add(entry.getUid());
                }
            }

            if (regexes.size() > 0) {
                // Subscribed before the activity starts so that its LookupResultEvent is not
                // missed.
                subscribeLookupResult();

                Bundle bundle = new Bundle();
                bundle.putString("action", "lookup");
                bundle.putString("initialUrl", appContext.getString(AppResources.StringRes.am_i_on_url));
                bundle.putStringArrayList("regexes", regexes);

                Intent lookupIntent = new Intent(appContext, PRP1LoginActivity.class);
                lookupIntent.putExtras(bundle);
                lookupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                appContext.startActivity(lookupIntent);
            } else {
                // With no regex entry there is no page to scan. The wildcard fallback runs with
                // newTask false because no activity was opened.
                loginWithWildcard(entries, false);
            }
        }

        private void loginWithWildcard(List<WifiNetworkRecord.PrpAuthConfig> entries, boolean newTask) {
            // The first wildcard entry wins. If there is none, the login fails with 28001, the
            // code the login page reports for a failure.
            for (WifiNetworkRecord.PrpAuthConfig entry : entries) {
                if (entry.isWildcard()) {
                    startLogin(entry, newTask);
                    return;
                }
            }

            ConnectionLog.info("PRPLookupState", "No valid PRP configuration present. Failing");
            // onEvent turns this done event into a failure notification; the machine never reaches
            // LoginState on this path.
            PRPLoginDoneEvent event = new PRPLoginDoneEvent(false, 28001);
            event.setAccumulator(super.accumulator);
            super.postEvent(event);
        }

        private void unsubscribeLookupResult() {
            // With no subscriber held, this only clears the field.
            if (lookupSubscriber != null) {
                EventCenter.getInstance().unsubscribe(lookupSubscriber);
            }

            lookupSubscriber = null;
        }

        private void subscribeLookupResult() {
            // Unsubscribing first keeps at most one lookup subscriber registered by this state.
            unsubscribeLookupResult();
            lookupSubscriber = new LookupResultSubscriber();
            EventCenter.getInstance().subscribe(LookupResultEvent.class, lookupSubscriber);
        }

        /**
         * An inner class, so it can read the current lookup payload and call startLogin and
         * loginWithWildcard on this state.
         */
        private class LookupResultSubscriber extends EventSubscriber<LookupResultEvent> {
            @Override
            public void onEvent(LookupResultEvent event) {
                List<WifiNetworkRecord.PrpAuthConfig> entries = ((LookupPayload) getPayload()).candidates;

                WifiNetworkRecord.PrpAuthConfig entry = null;
                // This field holds the regex text that matched, which is why it is compared with
                // regex uids. Null means no pattern matched, and the wildcard entry is used.
                if (event.airlineCode != null) {
                    for (WifiNetworkRecord.PrpAuthConfig candidate : entries) {
                        if (candidate.getUidType().equals("regex") && candidate.getUid().equals(event.airlineCode))
                        {
                            entry = candidate.clone();
                            break;
                        }
                    }
                }

                if (entry != null) {
                    // Both outcomes pass newTask true, because the lookup already opened
                    // PRP1LoginActivity.
                    startLogin(entry, true);
                } else {
                    loginWithWildcard(entries, true);
                }
            }
        }

        /**
         * Handles the airline-code HTTP reply. It reaches the state through a weak reference and
         * skips the hand-off if that reference has been cleared.
         */
        private class AirlineCodeCallback implements ResponseListener {

            private final WeakReference<LookupState> callbackRef;

            private AirlineCodeCallback(LookupState lookupState) {
                this.callbackRef = new WeakReference<LookupState>(lookupState);
            }

            private void fetchAirlineCode(String url, String userAgent) {
                // An asynchronous GET with 60 for both the connection and read timeouts, following
                // redirects; onResponse is the only way this branch of the lookup continues.
                HttpClientFactory.getIpassHttpClientBuilder()
                        .setConnectionTimeout(60)
                        .setReadTimeout(60)
                        .setFollowRedirects(true)
                        .createIpassHttpClient()
                        .getAsync(url, userAgent, null, this);
            }

            @Override
            public void onResponse(HttpResponse2 httpResponse2) {
                // Expects a body shaped like {"Response":{"flightInfo":{"airlineCode":...}}}. A
                // missing key throws JSONException, which is logged.
                if (httpResponse2.isSuccess()) {
                    String response = httpResponse2.getResponseBody();
                    if (response != null) {
                        try {
                            JSONObject json = new JSONObject(response);
                            String airlineCode = json.getJSONObject("Response").getJSONObject("flightInfo").getString("airlineCode");

                            if (callbackRef.get() != null) {
                                callbackRef.get().handleAirlineCode(airlineCode);
                                // Returning here prevents the null hand-off below from also
                                // running after a successful one.
                                return;
                            }
                        } catch (JSONException jse) {
                            ConnectionLog.error("PRPLookupState", jse.getMessage());
                        }
                    }
                }

                // A non-success status, a null body or bad JSON all end here and hand off null,
                // which sends the lookup on to regexes.
                if (callbackRef.get() != null)
                    callbackRef.get().handleAirlineCode(null);
            }
        }
    }

    /**
     * After the login page's first display event, waits for the final status. Further display
     * events are only logged.
     */
    private static class WebviewDisplayState extends WebviewState
    {
        WebviewDisplayState(StateMachine owner) {
            super("PRPWebviewDisplayState", owner);
        }

        @Override
        public void onEnter() {
            super.onEnter();
        }

        @Override
        void onWebviewDisplay(WebviewDisplayEvent event) {
            ConnectionLog.info("PRPWebviewDisplayState", "received display event");
        }

        @Override
        void onWebviewStatus(WebviewStatusEvent event) {
            ConnectionLog.info("PRPWebviewDisplayState", String.format("Received result : %s with %d status code", event.success, event.statusCode));
            recordConnectionStatus(event.success ? "1" : "0", event.statusCode);
            postLoginDone(event.success, event.statusCode);
        }

        @Override
        public void onTimeout() {
            // Recorded as status 0 with code 28012 and reported as a failed done event, the same
            // way a failed status event would be.
            super.onTimeout();
            recordConnectionStatus("0", 28012);
            PRPLoginDoneEvent event = new PRPLoginDoneEvent(false, 28012);
            event.setAccumulator(super.accumulator);
            super.postEvent(event);
        }
    }

    /**
     * Shared base for the two states that listen to PRP1LoginActivity. It subscribes to display
     * and status events on entry, unsubscribes on exit, and forwards each event to the subclass
     * hook.
     */
    private static abstract class WebviewState extends com.sollevel.statemachine.State {

        /**
         * Each is non-null only while subscribed.
         */
        private WebviewStatusSubscriber statusSubscriber;
        private WebviewDisplaySubscriber displaySubscriber;

        WebviewState(String name, StateMachine owner) {
            super(name, owner);
        }

        abstract void onWebviewDisplay(WebviewDisplayEvent event);

        abstract void onWebviewStatus(WebviewStatusEvent event);

        @Override
        public void onEnter() {
            super.onEnter();

            subscribeWebviewDisplay();
            subscribeWebviewStatus();
        }

        @Override
        public void onExit() {
            super.onExit();

            unsubscribeWebviewStatus();
            unsubscribeDisplay();
        }

        /**
         * Unlike onExit, this does not call super, so only the subscriptions are dropped.
         */
        public void reset() {

            unsubscribeWebviewStatus();
            unsubscribeDisplay();

            statusSubscriber = null;
            displaySubscriber = null;
        }

        void postLoginDone(boolean success, int statusCode) {
            PRPLoginDoneEvent event = new PRPLoginDoneEvent(success, statusCode);
            // accumulator is the one inherited from State.
            event.setAccumulator(accumulator);
            super.postEvent(event);
        }

        /**
         * Writes five leaves. The code appears twice, as connectionStatusCode and
         * sqmFhisErrorCode, alongside the status (1 or 0) and the end time, both formatted and in
         * epoch milliseconds. For example, a timeout records 28012 with status 0.
         */
        void recordConnectionStatus(String status, int sqmCode) {
            ConnectionLog.info(ownerName, "SQM_CODE: ", sqmCode);
            accumulator.addLeafAccumulator(new LeafAccumulator("connectionStatusCode", String.valueOf(sqmCode)));
            accumulator.addLeafAccumulator(new LeafAccumulator("connectionStatus", status));
            accumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTime", DateUtil.getCurrentTime()));
            accumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));
            accumulator.addLeafAccumulator(new LeafAccumulator("sqmFhisErrorCode", Integer.toString(sqmCode)));

        }

        void subscribeWebviewDisplay()
        {
            // Unsubscribing first means re-entering a state never leaves two subscribers
            // delivering the same event.
            unsubscribeDisplay();
            displaySubscriber = new WebviewDisplaySubscriber();
            EventCenter.getInstance().subscribe(WebviewDisplayEvent.class, displaySubscriber);
        }

        void subscribeWebviewStatus()
        {
            unsubscribeWebviewStatus();
            statusSubscriber = new WebviewStatusSubscriber();
            EventCenter.getInstance().subscribe(WebviewStatusEvent.class, statusSubscriber);
        }

        void unsubscribeWebviewStatus() {
            if (statusSubscriber != null) {
                EventCenter.getInstance().unsubscribe(statusSubscriber);
            }

            statusSubscriber = null;
        }

        void unsubscribeDisplay() {
            if (displaySubscriber != null) {
                EventCenter.getInstance().unsubscribe(displaySubscriber);
            }

            displaySubscriber = null;
        }


        /**
         * Inner classes, so each event reaches the abstract hook of the state that subscribed.
         */
        private class WebviewDisplaySubscriber extends EventSubscriber<WebviewDisplayEvent> {
            @Override
            public void onEvent(WebviewDisplayEvent event) {
                onWebviewDisplay(event);
            }
        }

        private class WebviewStatusSubscriber extends EventSubscriber<WebviewStatusEvent>
        {
            @Override
            public void onEvent(WebviewStatusEvent event) {
                onWebviewStatus(event);
            }
        }

    }

    /**
     * LookupState fixes config and newTask; username, password and ssid start null and are filled
     * in by handleLogin.
     */
    private static class LoginPayload extends StateMachineData {
        private final FHISConfig config;
        private String username;
        private String password;
        private String ssid;
        private final boolean newTask;

        private LoginPayload(FHISConfig config, boolean newTask)
        {
            this.config = config;
            this.newTask = newTask;
        }
    }

    private static class LoginDonePayload extends StateMachineData {
        private final int statusCode;
        private final boolean success;

        private LoginDonePayload(boolean success, int statusCode)
        {
            this.statusCode = statusCode;
            this.success = success;
        }
    }

    /**
     * candidates is the list from PRPLoginInfo. target may be null, which forces regex lookup.
     */
    private static class LookupPayload extends StateMachineData {
        private final List<WifiNetworkRecord.PrpAuthConfig> candidates;
        private final AuthServiceConfig.Api target;

        private LookupPayload(List<WifiNetworkRecord.PrpAuthConfig> candidates, AuthServiceConfig.Api target)
        {
            this.candidates = candidates;
            this.target = target;
        }
    }

    private static class WebviewDisplayPayload extends StateMachineData {
        private final int displayCode;

        private WebviewDisplayPayload(int displayCode)
        {
            this.displayCode = displayCode;
        }
    }

    /**
     * Its constructor is private; LookupState.startLogin posts it.
     */
    private static class PRPLoginEvent extends StateMachineEvent {
        private PRPLoginEvent(FHISConfig config, boolean newTask) {
            super("PRPLoginEvent");
            payload = new LoginPayload(config, newTask);
        }
    }

    /**
     * Posted when a status event arrives in either webview state, when the display state times
     * out, or when no entry applies.
     */
    private static class PRPLoginDoneEvent extends StateMachineEvent {
        PRPLoginDoneEvent(boolean success, int statusCode) {
            super("PRPLoginDoneEvent");
            payload = new LoginDonePayload(success, statusCode);
        }
    }

    private static class PRPLookupEvent extends StateMachineEvent {
        PRPLookupEvent(List<WifiNetworkRecord.PrpAuthConfig> candidates, AuthServiceConfig.Api target) {
            super("PRPLookupEvent");
            payload = new LookupPayload(candidates, target);
        }
    }

    private static class PRPWebviewDisplayEvent extends StateMachineEvent {
        PRPWebviewDisplayEvent(int displayCode) {
            super("PRPWebviewDisplayEvent");
            payload = new WebviewDisplayPayload(displayCode);
        }
    }

    /**
     * Package-private so PRP1LoginActivity can broadcast it. LoginState copies the display code
     * into a PRPWebviewDisplayEvent.
     */
    static class WebviewDisplayEvent extends OMEvent {
        private final int displayCode;

        WebviewDisplayEvent(int displayCode) {
            this.displayCode = displayCode;
        }
    }

    /**
     * Broadcast by PRP1LoginActivity.broadcastStatusEvent; the states read success and statusCode.
     */
    static class WebviewStatusEvent extends OMEvent {
        private final boolean success;
        private final int statusCode;
        private final FHISPageResult result;

        WebviewStatusEvent(boolean success, int statusCode, FHISPageResult result) {
            this.success = success;
            this.statusCode = statusCode;
            this.result = result;
        }
    }

    /**
     * airlineCode carries the regex that matched in PRP1LoginActivity.evaluateScript, or null.
     */
    static class LookupResultEvent extends OMEvent {
        private final String airlineCode;

        LookupResultEvent(String airlineCode) {
            this.airlineCode = airlineCode;
        }
    }
}
