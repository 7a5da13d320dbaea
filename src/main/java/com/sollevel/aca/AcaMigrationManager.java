/*
 * Runs credential migration and reissue requests against a JSON web service and acts on the
 * answers. Event-bus listeners for connection progress, provisioning, reissue requests and entered
 * email addresses decide when a request is due and post a start event to a small state machine.
 * Entering its in-progress state builds the JSON body, records the request in acaData and sends it
 * over HTTP. The HTTP callback dispatches on the "result" field to update stored credentials, UI
 * state and timestamps, broadcasts events, drives the registered NotificationHandler, and then
 * posts a done event that returns the machine to idle.
 */
package com.sollevel.aca;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.sollevel.AppResources;
import com.sollevel.activation.AuthMethod;
import com.sollevel.activation.CredentialType;
import com.sollevel.activation.NetworkType;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.AcaPreference;
import com.sollevel.config.AccountSettings;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.UserPreferences;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.events.OMAcaMigrationResponseEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMForceCollectLogsEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMRequestAcaReissueEvent;
import com.sollevel.http.HttpCallback;
import com.sollevel.http.HttpRequest2;
import com.sollevel.http.OMHttpClient;
import com.sollevel.jsonlog.activation.ActivationLog;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.notification.NotificationHandler;
import com.sollevel.provision.ProvisionManager;
import com.sollevel.sqm.AcaMigrationListenerRegistry;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineData;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.AppConstants;
import com.sollevel.util.AppUtil;
import com.sollevel.util.DateUtil;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.EncryptionUtil;
import com.sollevel.util.StringUtil2;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implements aca web service API. It only supports JSON format.
 */
public class AcaMigrationManager
{
    private static final String TAG = "OM.AcaMigrationManager";

    /**
     * Persisted through AcaPreference as an ordinal and read back by indexing values(), so
     * reordering or inserting constants changes the meaning of values already stored on the
     * device.
     */
    public enum AcaUiState {NONE, EMAIL_VERIFICATION_START, EMAIL_VERIFIED,
            ENTER_ACTIVATION_CODE, ACTIVATION_CODE_ENTERED, SUCCEEDED, DEACTIVATED,
            RS_USER_TRY_AFTER_AUTH_SUCCESS}
    /**
     * Reported to listeners in OMAcaMigrationResponseEvent. It is kept in lastSendEmailResponse
     * only for SendEmail and RsUserRetry requests, as recordAndSendResponse filters on those two
     * types.
     */
    public enum AcaMigrationResponse {INIT, HTTPINTERFACE_ERRORS, INVALID_EMAIL_COMPANY_NOT_FOUND,
            VALID_EMAIL_FAVORITE_PROFILE_NOT_FOUND, EMAIL_SENT, RS_USER_RETRY_FAILED, }

    // Delay before retrying aca status when received "AuthorizedRetryLater"
    private static final int AUTHORIZED_RETRY_LATER_INTERVAL = 180 * 1000;

    // Maximum number of times to retry to get aca status if received "AuthorizedRetryLater" from server.
    private static final int AUTHORIZED_RETRY_LATER_MAX_COUNT = 3;

    /**
     * Created lazily by getInstance. The constructor also starts the state machine and subscribes
     * the listeners, so creating the instance has side effects.
     */
    private static AcaMigrationManager instance = null;

    /**
     * Static and set by the constructor. The nested listener, state and HTTP classes all read
     * preferences and resources through it.
     */
    private static Context appContext;
    /**
     * Counts consecutive AuthorizedRetryLater replies that led to a delayed retry. Every other
     * result branch resets it to 0, except ValidEmail_FavoriteProfileNotFound, which leaves it
     * unchanged.
     */
    private int retryCount = 0;
    /**
     * Stays null until the first SendEmail or RsUserRetry response, or HTTP error for one of those
     * types, passes through recordAndSendResponse.
     */
    private AcaMigrationResponse lastSendEmailResponse = null;
    /**
     * Set by registerCallback and null until then. The launch and intent helpers log an error and
     * do nothing when it is missing, and the intent helpers then return null.
     */
    private NotificationHandler callback;

    /**
     * Each listener is kept so that calling its subscribe method again can unsubscribe the
     * previous instance first.
     */
    private ProvisionEventListener provisionListener;
    private EmailAddressListener emailListener;
    private ReissueEventListener reissueListener;
    private ConnectionProgressListener connectionListener;

    AcaStateMachine stateMachine;

    /**
     * Replaced with a fresh payload by each request builder just before a request is sent. Its
     * request half describes what was sent; its response half is filled in by sendRecordingEvent
     * when the reply arrives. The same object also travels in the OMAcaStateChangeEvent
     * broadcasts.
     */
    AcaMigrationPayload acaData;

    /**
     * Carries the request type, and the email address for SendEmail, into the state machine. When
     * no address is given it stays "".
     */
    class AcaRequestPayload extends StateMachineData
    {
        private AcaRequestType requestType;
        private String emailAddress = "";

        public AcaRequestPayload(AcaRequestType requestType)
        {
            this.requestType = requestType;
        }

        public AcaRequestPayload(AcaRequestType requestType, String emailAddress)
        {
            this.requestType = requestType;
            this.emailAddress = emailAddress;
        }

        public String getEmailAddress()
        {
            return emailAddress;
        }

        public AcaRequestType getRequestType()
        {
            return requestType;
        }
    }

    /**
     * Moves the machine from idle to in-progress. RequestInProgressState.onEnter reads its payload
     * to decide which request to send.
     */
    class AcaRequestStartEvent extends StateMachineEvent
    {
        public AcaRequestStartEvent(AcaRequestType requestType)
        {
            super("AcaRequestStartEvent");
            this.payload = new AcaRequestPayload(requestType);
        }

        public AcaRequestStartEvent(AcaRequestType requestType, String emailAddress)
        {
            super("AcaRequestStartEvent");
            this.payload = new AcaRequestPayload(requestType, emailAddress);
        }
    }

    /**
     * Moves the machine from in-progress back to idle so the next start event can be taken.
     */
    class AcaRequestDoneEvent extends StateMachineEvent
    {
        public AcaRequestDoneEvent()
        {
            super("AcaRequestDoneEvent");
        }
    }

    /**
     * Posted by the HTTP callback after every reply, successful or not, and by the in-progress
     * state's timeout.
     */
    public void sendAcaRequestDoneEvent()
    {
        AcaRequestDoneEvent event = new AcaRequestDoneEvent();
        stateMachine.postEvent(event);
    }

    /**
     * Posts the start event immediately. The address is only read when requestType is SendEmail.
     */
    public void sendAcaRequestStartEvent(AcaRequestType requestType, String emailAddress)
    {
        AcaRequestStartEvent event = new AcaRequestStartEvent(requestType, emailAddress);
        stateMachine.postEvent(event);
    }

    /**
     * Used by the AuthorizedRetryLater branch, which passes AUTHORIZED_RETRY_LATER_INTERVAL (180 *
     * 1000 = 180000) as the delay. The payload carries no email address.
     */
    public void sendStartAcaRequestDelayedEvent(AcaRequestType requestType, int delay)
    {
        AcaRequestStartEvent event = new AcaRequestStartEvent(requestType);
        stateMachine.postEvent(event, delay);
    }

    /**
     * Only two transitions exist, idle to in-progress on a start event and in-progress to idle on
     * a done event, so one request is handled at a time. What happens to a start event posted
     * while a request is in progress depends on the base StateMachine.
     */
    private class AcaStateMachine extends StateMachine
    {
        IdleState idleState;
        RequestInProgressState requestInProgressState;
        ExitState exitState;

        @Override
        protected void createStates()
        {
            this.idleState = new IdleState(this);
            this.exitState = new ExitState(this);
            this.requestInProgressState = new RequestInProgressState(this);
        }

        @Override
        public String getOwnerName()
        {
            return null;
        }

        @Override
        public com.sollevel.statemachine.State getFinalState()
        {
            return this.exitState;
        }

        @Override
        public com.sollevel.statemachine.State getInitialState()
        {
            return this.idleState;
        }

        /**
         * The timeout on the in-progress state makes onTimeout post a done event, so a request
         * whose reply never arrives still returns the machine to idle.
         */
        @Override
        protected void initializeTransitionTable()
        {
            addTransition(AcaRequestStartEvent.class, this.idleState, this.requestInProgressState);
            addTransition(AcaRequestDoneEvent.class, this.requestInProgressState, this.idleState);
            this.setStateTimeout(this.requestInProgressState, 60);
        }

        /**
         * Starts the machine as soon as it is constructed, so the manager can post events right
         * after building it.
         */
        public AcaStateMachine(Context context, String name, String ownerName)
        {
            super(context, name, ownerName);
            super.start();
        }

        /**
         * Returns true for the start and done event classes and false for any other event class.
         */
        @Override
        protected boolean onEvent(StateMachineEvent smEvent)
        {
            boolean status = false;
            Class eventClass = smEvent.getClass();

            if (eventClass.equals(AcaRequestStartEvent.class))
                status = createHandler();

            else if (eventClass.equals(AcaRequestDoneEvent.class))
                status = quitLooper();

            return (status);
        }

        private boolean createHandler()
        {
            return true;
        }

        private boolean quitLooper()
        {
            return true;
        }

        //---------------------------------------------------------------------------------------
        // State Definitions.
        //---------------------------------------------------------------------------------------

        // Initial state, waiting for a request.
        class IdleState extends com.sollevel.statemachine.State
        {
            public IdleState(StateMachine machine)
            {
                super("IdleState", machine);
            }

            @Override
            public void onEnter()
            {
                super.onEnter();
                ActivationLog.i(ownerName, "IdleState.onEnter()");
            }
        }

        /**
         * On entry it sends the request named by the payload. The reply arrives later in
         * HttpRequestHandler.httpInterfaceCallback, which posts the done event that leaves this
         * state.
         */
        class RequestInProgressState extends com.sollevel.statemachine.State
        {
            public RequestInProgressState(StateMachine machine)
            {
                super("AcaRequestInProgressState", machine);
            }

            @Override
            public void onEnter()
            {
                super.onEnter();

                ActivationLog.i(ownerName, "AcaRequestInProgressState.onEnter()");

                // Execute the payload operation.
                StateMachineData data = this.getPayload();
                // A missing payload, or one of another type, sends nothing. The machine then stays
                // here until the state timeout posts a done event.
                if (data != null && data instanceof AcaRequestPayload)
                {
                    AcaRequestPayload aca = (AcaRequestPayload) data;
                    ActivationLog.incrementCounter();
                    switch (aca.getRequestType())
                    {
                        // These two types share one URL and body builder. They are told apart only
                        // by the request id, the type's ordinal, which the callback later compares
                        // against.
                        case AcaCredRequest:
                        case RsUserRetry:
                            AcaRequestType requestType =  aca.getRequestType();
                            ActivationLog.i(ownerName, "aca: Sending ACARequestType = ",
                                    requestType);
                            createRequest(requestType, null);
                            break;
                        // The address comes from the payload that EmailAddressListener filled in.
                        case SendEmail:
                            String emailId =  aca.getEmailAddress();
                            ActivationLog.i(2, ownerName,
                                    "aca: Sending email request with EmailId: ", emailId);
                            createRequest(AcaRequestType.SendEmail, emailId);
                            break;
                        // A reissue uses a separate URL but the same body builder.
                        // buildAcaRequestData adds the stored activation email for this type.
                        case AcaCredReissueRequest:
                            ActivationLog.i(ownerName, "aca: Sending aca cred reissue request..");
                            createRequest(AcaRequestType.AcaCredReissueRequest, null);
                            break;
                        default:
                            ActivationLog.i(ownerName, "Unkown request type");
                            break;
                    }
                }
            }

            @Override
            public void onExit()
            {
                super.onExit();
            }

            /**
             * Posting the done event here frees the machine for the next request when no reply
             * arrived in time.
             */
            @Override
            public void onTimeout()
            {
                super.onTimeout();
                sendAcaRequestDoneEvent();
            }

            /**
             * Picks the URL and JSON body for the type and sends them, with the type's ordinal as
             * the request id. The callback dispatches on that ordinal, so the comparisons against
             * AcaRequestType ordinals elsewhere in the manager depend on it.
             */
            private void createRequest(AcaRequestType reqType, String emailAddress)
            {
                try
                {
                    String data = "";
                    String requestUrl = "";
                    // The ordinal comes back as request.getRequestId() in httpInterfaceCallback.
                    int msgId = reqType.ordinal();
                    switch(reqType)
                    {
                        case AcaCredRequest:
                        case RsUserRetry:
                            requestUrl = ConfigManager.getInstance(appContext).getACAMigrationURL();
                            data = buildAcaRequestData(reqType);
                            break;
                        case SendEmail:
                            data = buildSendEmailPostData(emailAddress);
                            requestUrl = ConfigManager.getInstance(appContext).getACAMigrationURL();
                            break;
                        case AcaCredReissueRequest:
                            data = buildAcaRequestData(AcaRequestType.AcaCredReissueRequest);
                            requestUrl = ConfigManager.getInstance(appContext).getAcaReissueURL();
                            break;
                    }
                    // A new handler, and with it a new OMHttpClient, is made for each request. The
                    // callback reads the status code and response from that same client.
                    HttpRequestHandler httpRequest = new HttpRequestHandler(
                                                            AppConstants.appName, appContext);
                    httpRequest.sendHttpRequest(requestUrl,
                            1, msgId, data);
                }
                catch(Exception ex)
                {
                    // Errors of the send-email request are not handled here.
                    if (reqType == AcaRequestType.SendEmail)
                        throw ex;
                    // For types other than SendEmail the failure is only logged. No done event is
                    // posted, so the machine leaves this state when the state timeout fires.
                    ActivationLog.e(ownerName, ex.getMessage());
                }
            }
        }

        class ExitState extends com.sollevel.statemachine.State
        {
            public ExitState(StateMachine machine)
            {
                super("ExitState", machine);
            }
        }
    }

    // Handles the http request.
    private class HttpRequestHandler implements HttpCallback
    {
        /**
         * The header value is read from a string resource in the constructor and sent with every
         * request this handler makes.
         */
        private final String headerName = "X-OM-ACA-Key";
        private final String headerValue;
        OMHttpClient httpRequest = null;

        /**
         * Sets up the client with the key header and a JSON content type. It also turns off the
         * client's own logging of request and response bodies, because the manager logs and
         * records them itself.
         */
        public HttpRequestHandler(String name, Context context)
        {
            headerValue = context.getResources().getString(AppResources.StringRes.aca_key_value);
            httpRequest = new OMHttpClient(this, name);
            httpRequest.setHeader(headerName, headerValue);
            httpRequest.setContentType("application/json");
            // We are logging this ourself.
            httpRequest.setLogResponseData(false);
            httpRequest.setLogPostData(false);
        }

        /**
         * A 200 status goes to handleServerResponse, which parses the body. Any other status,
         * including the negative codes that handleHttpError maps, goes to the error path. Either
         * way the done event is posted last.
         */
        @Override
        public void httpInterfaceCallback(HttpRequest2 request)
        {
            int result = httpRequest.getStatusCode();
            int requestType = request.getRequestId();

            switch (result)
            {
                case 200:
                    ActivationLog.i(TAG, "processing ACA migration response stream");
                    handleServerResponse(httpRequest.getResponseData(), requestType);
                    break;

                default:
                    // Failed reissues are counted in preferences. With stored counts 0, 1 and 2
                    // the count is raised, to 1, 2 and 3. Once it reads 3 or more, the next
                    // failure clears the unique Bssid list instead. This method never resets the
                    // counter.
                    if (requestType == AcaRequestType.AcaCredReissueRequest.ordinal())
                    {
                        ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(appContext);
                        int reissueRetryCount = appPrefs.getAcaReissueRetryCount();
                        if(reissueRetryCount < 3)
                        {
                            appPrefs.setAcaReissueRetryCount();
                        }
                        else
                        {
                            // Retry limit reached, clear the unique Bssid list.
                            appPrefs.clearUniqueBssidList();
                        }
                    }
                    handleHttpError(result, httpRequest.getResponseData(), requestType);
                    break;
            }
            // Posted after both paths so the machine is idle again before the next trigger.
            sendAcaRequestDoneEvent();
        }

        /**
         * The client's argument order differs from this method's: the data comes before the
         * request id.
         */
        public void sendHttpRequest(String requestUrl, int method, int requestId, String data)
        {
            ActivationLog.i(TAG, "aca: sending request to requestUrl=", requestUrl);
            httpRequest.sendHttpRequest(requestUrl, method, data, requestId);
        }
    }

    /**
     * Runs once, from getInstance. The listeners are subscribed after the state machine exists,
     * because their handlers post events to it.
     */
    private AcaMigrationManager(Context context)
    {
        appContext = context;
        stateMachine = new AcaStateMachine(context, "OM.AcaMigrationStateMachine",
                "OM.AcaMigrationManager");
        subscribeConnectionEvents();
        subscribeReissueEvents();
        subscribeEmailAddressEvents();
        subscribeProvisionEvents();
        AcaMigrationListenerRegistry.registerAcaMigrationListener(context);
    }

    /**
     * Replaces any earlier callback. Responses that arrive before a callback is registered cannot
     * launch screens or build intents.
     */
    public void registerCallback(NotificationHandler callback)
    {
        this.callback = callback;
    }

    /**
     * Synchronized lazy creation. Only the context passed on the first call is kept; contexts
     * passed later are ignored.
     */
    public static synchronized AcaMigrationManager getInstance(Context context)
    {
        if (instance == null)
            instance = new AcaMigrationManager(context);

        return instance;
    }

    /**
     * Unsubscribing the previous listener first keeps repeated calls from delivering each event
     * twice.
     */
    void subscribeEmailAddressEvents()
    {
        if (emailListener != null)
            EventCenter.getInstance().unsubscribe(emailListener);

        emailListener = new EmailAddressListener();
        EventCenter.getInstance().subscribe(OMAcaEmailAddressProvidedEvent.class, emailListener);
    }

    void subscribeReissueEvents()
    {
        if (reissueListener != null)
            EventCenter.getInstance().unsubscribe(reissueListener);

        reissueListener = new ReissueEventListener();
        EventCenter.getInstance().subscribe(OMRequestAcaReissueEvent.class, reissueListener);
    }

    void subscribeConnectionEvents()
    {
        if (connectionListener != null)
            EventCenter.getInstance().unsubscribe(connectionListener);

        connectionListener = new ConnectionProgressListener();
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, connectionListener);
    }

    private void subscribeProvisionEvents()
    {
        if (provisionListener != null)
            EventCenter.getInstance().unsubscribe(provisionListener);

        provisionListener = new ProvisionEventListener();
        EventCenter.getInstance().subscribe(OMProvisionEvent.class, provisionListener);
    }

    /**
     * Null until a SendEmail or RsUserRetry response has been recorded.
     */
    public AcaMigrationResponse getLastAcaSendEmailResponse()
    {
        return lastSendEmailResponse;
    }

    // Launches the activity that fits the stored ACA UI state and returns the resulting state.
    public AcaUiState launchAcaUI()
    {
        // Stays NONE for the stored states the switch does not handle.
        AcaUiState state = AcaUiState.NONE;

        ProvisionManager provMgr = ProvisionManager.getInstance(appContext);

        ProvisionManager.ProvisionStatus status = provMgr.getLastProvisionStatus();
        // Counts as activation in progress when the last provision status is either configuration
        // in progress or provision in progress.
        boolean isActivationInProgress = status == ProvisionManager.ProvisionStatus.STATUS_CONFIGURATION_IN_PROGRESS
                || status == ProvisionManager.ProvisionStatus.STATUS_PROVISION_IN_PROGRESS;

        // The stored int must be a valid AcaUiState ordinal, since it indexes values() directly.
        AcaUiState acaUIState = AcaUiState.values()[AcaPreference.getAcaUIState(appContext)];
        ArrayList<String> domainList = AcaPreference.getAcaDomainList(appContext);
        switch (acaUIState)
        {
            case EMAIL_VERIFICATION_START:
                launchEmailVerificationStartActivity(domainList);
                state = AcaUiState.EMAIL_VERIFICATION_START;
                break;

            // While activation is running, no screen is launched and ACTIVATION_CODE_ENTERED is
            // returned. For example, a stored EMAIL_VERIFIED with STATUS_PROVISION_IN_PROGRESS
            // returns ACTIVATION_CODE_ENTERED.
            case EMAIL_VERIFIED:
                if (isActivationInProgress)
                {
                    ActivationLog.i(TAG, "Activation is in progress..");
                    state = AcaUiState.ACTIVATION_CODE_ENTERED;
                }
                else
                {
                    launchAcaEmailVerifiedActivity(domainList);
                    state = AcaUiState.EMAIL_VERIFIED;
                }
                break;

            // This state never launches an activity. It only reports ENTER_ACTIVATION_CODE, or
            // ACTIVATION_CODE_ENTERED while activation is running.
            case ENTER_ACTIVATION_CODE:
                if (isActivationInProgress)
                {
                    ActivationLog.i(TAG, "Activation is in progress..");
                    state = AcaUiState.ACTIVATION_CODE_ENTERED;
                }
                else
                    state = AcaUiState.ENTER_ACTIVATION_CODE;
                break;

            case DEACTIVATED:
                launchAcaDeactivatedActivity();
                state = AcaUiState.DEACTIVATED;
                break;

            case SUCCEEDED:
                launchAcaSucceededActivity();
                state = AcaUiState.SUCCEEDED;
                break;

            // NONE, ACTIVATION_CODE_ENTERED and RS_USER_TRY_AFTER_AUTH_SUCCESS land here, and the
            // method returns NONE.
            default:
                break;
        }

        ActivationLog.i(TAG, "launchAcaUI: returning:", state);
        return state;
    }

    //-----------------------------------------------------------------------------
    // Private methods
    //-----------------------------------------------------------------------------

    private synchronized void checkMigrationNeeded(boolean isAuthorized)
    {
        // Checked in priority order, and each request is gated by 24 hours since its own attempt
        // timestamp. Because each test combines both conditions with &&, a migration that is
        // required but was attempted an hour ago falls through to the reissue test. The reissue
        // test only applies when isAuthorized is true, which is the case for CONNECTED events and
        // not for provision events.
        if (isAcaMigrationRequired()
                && hasDayElapsed(ApplicationPrefs.getInstance(appContext).getACAMigrationAttemptTS()))
            postAcaRequestStartEvent(AcaRequestType.AcaCredRequest);

        else if (isAuthorized && isCredReissueRequired()
                && hasDayElapsed(ApplicationPrefs.getInstance(appContext).getACAReissueAttemptTS()))
            postAcaRequestStartEvent(AcaRequestType.AcaCredReissueRequest);

        else
        {
            // Reached when neither request is due. This also covers a request that was required
            // but is still inside its 24-hour wait.
            ConfigManager config = ConfigManager.getInstance(appContext);
            boolean isAcaEnabled = config.isACAEnaledInAccounts();
            boolean isAcaCredAvailable = UserPreferences.getInstance(appContext).getCredType() ==
                                                            CredentialType.ACA_MIGRATED;

            // Only ACA_MIGRATED credentials are reverted. AUTO_ASSIGNED credentials are kept even
            // when ACA is disabled in accounts.
            if (!isAcaEnabled && isAcaCredAvailable)
            {
                ActivationLog.i(TAG,
                        "ACA is disabled in accounts, and ACAMigrated credentials are available..");
                revertToNonAcaCredentials(config);
            }
        }
    }

    /**
     * Compares wall-clock milliseconds against 86400000 ms, which is 24 hours. A timestamp of 0,
     * the value the response handlers store to reset it, always counts as elapsed. A timestamp
     * from one hour ago gives a difference of 3600000 and returns false. A timestamp in the future
     * gives a negative difference and also returns false.
     */
    private boolean hasDayElapsed(long timestamp)
    {
        boolean status = true;
        long currentTS = System.currentTimeMillis();
        ActivationLog.i(TAG, "Current timestamp:", String.valueOf(currentTS),
                " Last check timestamp:", String.valueOf(timestamp));
        if ((currentTS - timestamp) >= 86400000L)
        {
            // The log line is skipped for a reset timestamp of 0.
            if (timestamp > 0)
                ActivationLog.i(TAG, "24 hrs have elapsed");
        }
        else
        {
            ActivationLog.i(TAG, "24 hrs have not elapsed");
            status = false;
        }

        return status;
    }

    /**
     * Returns true only when ACA is enabled in accounts and the stored credential type is neither
     * ACA_MIGRATED nor AUTO_ASSIGNED. The initial true is overwritten on every path.
     */
    private boolean isAcaMigrationRequired()
    {
        boolean isMigrationNeeded = true;

        ConfigManager config = ConfigManager.getInstance(appContext);
        boolean isAcaEnabled = config.isACAEnaledInAccounts();

        UserPreferences userPref = UserPreferences.getInstance(appContext);
        CredentialType credType = userPref.getCredType();
        boolean isAcaCredAvailable = credType == CredentialType.ACA_MIGRATED
                || credType == CredentialType.AUTO_ASSIGNED;

        if (isAcaEnabled)
        {
            // If aca is enabled in accounts, but there are no creds available, then migration is needed.
            if (!isAcaCredAvailable)
            {
                // ACA is enabled, but creds are not present, start of ACA migration process
                ActivationLog.i(TAG, "ACA is enabled in accounts, but ACA credentials are not available..initiating ACA migration process");
                isMigrationNeeded = true;
            }
            else
            {
                ActivationLog.i(TAG, "Already migrated to ACA");
                isMigrationNeeded = false;
            }
        }
        else
            isMigrationNeeded = false;

        return isMigrationNeeded;
    }

    /**
     * Returns true only for auto-assigned credentials that either lack a required field, as judged
     * by isAcaCredEmpty, or were rejected by the credentials check.
     */
    private boolean isCredReissueRequired()
    {
        boolean status = true;

        UserPreferences userPref = UserPreferences.getInstance(appContext);
        boolean isAutoAssigned = userPref.isAutoAssignedCredentials();

        // Only auto assigned credentials are re-issued.
        if (isAutoAssigned)
        {
            if (isAcaCredEmpty())
            {
                ActivationLog.i(TAG, "aca:isACACredEmpty() returned true, need to start reissue request");
                status = true;
            }
            else if (isAuthCheckRejected())
            {
                ActivationLog.i(TAG, "aca:CredentailsCheck rejected the creds, need to start reissue request");
                status = true;
            }
            else
            {
                status = false;
            }
        }
        else
            status = false;

        return status;
    }

    /**
     * A case-sensitive comparison with "REJECTED". getAuthCheckResult must not return null, since
     * equals is called on its result.
     */
    private boolean isAuthCheckRejected()
    {
        boolean rc = false;
        UserPreferences userPref = UserPreferences.getInstance(appContext);

        if (userPref.getAuthCheckResult().equals("REJECTED"))
            rc = true;

        return rc;
    }

    /**
     * Returns true when the username or domain is missing. Otherwise it returns true when either
     * the user auth token or the value from getAcaSecret is missing; that value is held in a local
     * named emailId.
     */
    private boolean isAcaCredEmpty()
    {
        boolean status = false;

        UserPreferences userPref = UserPreferences.getInstance(appContext);
        String userName = userPref.getUserName();
        String domain = userPref.getDomain();

        //validate username and domain
        if (StringUtil2.isNullOrEmpty(userName) || StringUtil2.isNullOrEmpty(domain))
        {
            status = true;
        }
        else
        {
            //check for User Auth Token and Secret
            String accessToken = userPref.getAcaUserAuthToken();
            String emailId = userPref.getAcaSecret();
            if (StringUtil2.isNullOrEmpty(accessToken) ||
                    StringUtil2.isNullOrEmpty(emailId))
            {
                ActivationLog.i(TAG, "isACACredEmpty: dynamic password param/s missing, re-issue required..");
                status = true;
            }
        }
        return status;
    }

    /**
     * CONNECTED starts the migration or reissue check for an activated client (stored activated
     * state 2) that is not waiting in the RS user state. LOGIN_SUCCESS on Wi-Fi with GIS access
     * sends a credential request, but only while in that RS user state.
     */
    private class ConnectionProgressListener extends
            EventSubscriber<OMConnectionProgressEvent>
    {
        @Override
        public void onEvent(OMConnectionProgressEvent event)
        {
            if (event == null)
                return;

            // RS_USER_TRY_AFTER_AUTH_SUCCESS is set by handleRoamServerUser. While it is stored,
            // CONNECTED events do not run checkMigrationNeeded.
            boolean isAcaUserLogin =
                    AcaPreference.getAcaUIState(appContext) == AcaUiState.RS_USER_TRY_AFTER_AUTH_SUCCESS
                            .ordinal();
            boolean isActivated = ApplicationPrefs.getInstance(appContext)
                    .getAppActivatedState() == 2;

            switch (event.getStatus())
            {
                case CONNECTED:
                {
                    if (isActivated && !isAcaUserLogin)
                        checkMigrationNeeded(true);
                    break;
                }
                case LOGIN_SUCCESS:
                {
                    // The cast to WifiNetwork relies on the network type having been checked as
                    // WIFI first.
                    if (isAcaUserLogin && event.getNetworkType().equals(NetworkType.WIFI))
                    {
                        ActivationLog.d(TAG, "logged in successfully");

                        WifiNetwork wifiNetwork = (WifiNetwork) event.getNetwork();

                        if (wifiNetwork.getAccessType().equals(AuthMethod.GIS))
                        {
                            // Sent as AcaCredRequest, not RsUserRetry, and without passing through
                            // checkMigrationNeeded, so the 24-hour gate does not apply.
                            sendAcaRequestStartEvent(AcaRequestType.AcaCredRequest, null);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * A reissue is requested only while the client is online. An offline request is logged and
     * dropped, not saved for later. This path skips the 24-hour gate used by checkMigrationNeeded.
     */
    private class ReissueEventListener extends EventSubscriber<OMRequestAcaReissueEvent>
    {
        @Override
        public void onEvent(OMRequestAcaReissueEvent event)
        {
            ActivationLog.i(TAG, "received aca cred reissue required");
            if (ConnectionManager.getInstance(appContext).isOnline())
            {
                ActivationLog.i(TAG, "Client is online sending re-issue request");
                postAcaRequestStartEvent(AcaRequestType.AcaCredReissueRequest);
            }
            else
                ActivationLog.i(TAG, "Client is offline not sending re-issue request");
        }
    }

    /**
     * Forwards the entered address straight to a SendEmail request, with no migration or timestamp
     * checks.
     */
    private class EmailAddressListener
            extends EventSubscriber<OMAcaEmailAddressProvidedEvent>
    {
        @Override
        public void onEvent(OMAcaEmailAddressProvidedEvent event)
        {
            String emailAddress = event.getEmailAddress();
            sendAcaRequestStartEvent(AcaRequestType.SendEmail, emailAddress);
        }
    }

    /**
     * After a successful provision that was not reported at startup, the stored UI state is reset
     * to NONE. If the client is activated (state 2), the check runs with isAuthorized false, so
     * only migration or revert can follow, never a reissue.
     */
    private class ProvisionEventListener extends EventSubscriber<OMProvisionEvent>
    {
        @Override
        public void onEvent(OMProvisionEvent event)
        {
            boolean isActivated = ApplicationPrefs.getInstance(appContext).getAppActivatedState()
                    == 2;

            if (!event.isStartUp() && isProvisionSuccess(event.getOperationState(), event.getResult()))
            {
                AcaPreference.setAcaUIState(appContext, AcaUiState.NONE.ordinal());
                ActivationLog.i(TAG, "Received provision completed with success..");

                if (isActivated)
                    checkMigrationNeeded(false);
            }
        }
    }

    private boolean isProvisionSuccess(ProvisionManager.ProvisionState state,
            ProvisionManager.ProvisionResult result)
    {
        // Requires both the completed state and the SUCCESS result.
        return (state == ProvisionManager.ProvisionState.PROVISION_COMPLETED
                && result == ProvisionManager.ProvisionResult.SUCCESS);
    }

    /**
     * Posts an immediate start event with no email address. It behaves like
     * sendAcaRequestStartEvent with a null address.
     */
    private void postAcaRequestStartEvent(AcaRequestType requestType)
    {
        AcaRequestStartEvent event = new AcaRequestStartEvent(requestType);
        stateMachine.postEvent(event);
    }

    /**
     * Gathers device, product and account details. It replaces acaData with a fresh payload whose
     * request record keeps only whether a password exists, and returns the JSON body, which
     * carries the password itself. Manufacturer and model are XML-escaped before being placed in
     * the JSON.
     */
    private String buildAcaRequestData(AcaRequestType requestType)
    {
        String language = Locale.getDefault().toString();
        String platform = "Android";
        String targetClass = appContext.getString(AppResources.StringRes.target_class);
        String productname = appContext.getString(AppResources.StringRes.entity_name);
        String productversion = appContext.getString(AppResources.StringRes.ipass_internal_version_number);
        String guid = DeviceInfo.getSecuredDeviceId(appContext);
        String manufacturer = StringUtil2.XmlEscape(Build.MANUFACTURER);
        String model = StringUtil2.XmlEscape(Build.MODEL);
        ActivationLog.i(TAG, "manufacturer:", manufacturer, "model:", model);
        ConfigManager configMgr = ConfigManager.getInstance(appContext);

        String profileId = configMgr.getProfileID();
        String customerId = configMgr.getCompanyID();

        String username = buildUserNai();
        UserPreferences userPref = UserPreferences.getInstance(appContext);
        String password = userPref.getPassword();

        String dialerId = ApplicationPrefs.getInstance(appContext).getClientID();
        String emailAddress = "";
        // Only a reissue sends the stored activation email. For other types it stays "", and
        // buildPostData then leaves the emailaddress key out.
        if (requestType == AcaRequestType.AcaCredReissueRequest)
            emailAddress = userPref.getActivationEmail();

        // acaData is replaced here so that the recording sent after the reply pairs this request
        // with its response.
        acaData = new AcaMigrationPayload();
        fillRequestData(acaData.request, language, platform, targetClass, productname,
                productversion, guid, manufacturer, model, username,
                !StringUtil2.isNullOrEmpty(password), profileId, customerId, emailAddress,
                dialerId, requestType);

        return buildPostData(language, platform, targetClass, productname, productversion, guid,
                manufacturer, model, username, password, profileId, customerId, emailAddress,
                dialerId);
    }

    /**
     * Copies the values into the recording. The password appears only as "true" or "false", and
     * the timestamp is taken in GMT when this method runs.
     */
    private void fillRequestData(AcaMigrationPayload.AcaMigrationRequest request, String language,
            String platform, String targetClass, String productname, String productversion, String guid,
            String manufacturer, String model, String username, boolean hasPassword,
            String profileId, String customerId, String emailAddress, String dialerId,
            AcaRequestType requestType)
    {
        request.setLang(language);
        request.setTargetplatform(platform);
        request.setTargetclass(targetClass);
        request.setProductname(productname);
        request.setProductversion(productversion);
        request.setGuid(guid);
        request.setManufacturer(manufacturer);
        request.setModel(model);
        request.setUsername(username);
        request.setPasswordpresent(String.valueOf(hasPassword));
        request.setProfileid(profileId);
        request.setCustomerid(customerId);

        request.setTimestamp(DateUtil.getGMTTimeStamp("yyyy-MM-dd HH:mm:ss.SSSZ"));

        request.setEmailaddress(emailAddress);
        request.setRequestType(requestType);
        request.setDialerid(dialerId);
    }

    /**
     * Stamps the response record in GMT at the time the reply is handled, separately from the
     * request timestamp.
     */
    private void fillResponseData(AcaMigrationPayload.AcaMigrationResponse response, String httpResponseCode,
            String error, String acaMigrationResponseCode, String username)
    {
        response.setHttpResponseCode(httpResponseCode);
        response.setError(error);
        response.setAcaMigarationResponseCode(acaMigrationResponseCode);
        response.setUsername(username);
        response.setTimestamp(DateUtil.getGMTTimeStamp("yyyy-MM-dd HH:mm:ss.SSSZ"));
    }

    /**
     * Builds the SendEmail body. The profile id comes from AcaPreference, where
     * saveProfileIdIfNeeded stored it on the emailRequired reply, and not from the current
     * configuration. The username, password and customer id go only into the acaData recording;
     * the posted JSON holds product, device, profile and email fields.
     */
    private String buildSendEmailPostData(String emailAddress)
    {
        String key = EncryptionUtil.getPublicKey();
        String language = Locale.getDefault().toString();
        String platform = "Android";
        String targetClass = appContext.getString(AppResources.StringRes.target_class);
        String productname = appContext.getString(AppResources.StringRes.entity_name);
        String productversion = appContext.getString(AppResources.StringRes.ipass_internal_version_number);
        String guid = DeviceInfo.getSecuredDeviceId(appContext);

        String manufacturer = StringUtil2.XmlEscape(Build.MANUFACTURER);
        String model = StringUtil2.XmlEscape(Build.MODEL);
        ActivationLog.i(TAG, "manufacturer:", manufacturer, "model:", model);
        ConfigManager configMgr = ConfigManager.getInstance(appContext);

        String profileId = AcaPreference.getProfileId(appContext);
        String customer = configMgr.getCompanyID();

        String username = buildUserNai();
        UserPreferences userPref = UserPreferences.getInstance(appContext);
        String password = userPref.getPassword();

        acaData = new AcaMigrationPayload();
        fillRequestData(acaData.request, language, platform, targetClass, productname,
                productversion, guid, manufacturer, model, username,
                !StringUtil2.isNullOrEmpty(password), profileId, customer, emailAddress, "",
                AcaRequestType.SendEmail);
        // The recording's dialer id is "" for this request type.
        return buildEmailIdPostData(language, platform, targetClass, productname, productversion,
                key, guid, manufacturer, model, emailAddress, profileId);
    }

    /**
     * The keys here are the wire names the service reads, so they must not be renamed. dialerid
     * and emailaddress are added only when non-empty. Any JSONException is logged and "" is
     * returned as the body.
     */
    private static String buildPostData(String language, String platform, String targetClass,
            String productname, String productversion, String guid, String manufacturer,
            String model, String username, String password, String profileId, String customer,
            String emailAddress, String dialerId)
    {
        JSONObject json = new JSONObject();
        String postData = "";

        try
        {
            json.put("username", username);
            json.put("password", password);
            json.put("targetclass", targetClass);
            json.put("targetplatform", platform);
            json.put("prodname", productname);
            json.put("prodversion", productversion);
            json.put("lang", language);
            json.put("guid", guid);
            json.put("profile", profileId);
            json.put("customer", customer);
            json.put("manufacturer", manufacturer);
            json.put("model", model);
            if (!StringUtil2.isNullOrEmpty(dialerId))
                json.put("dialerid", dialerId);
            if (!StringUtil2.isNullOrEmpty(emailAddress))
                json.put("emailaddress", emailAddress);
            postData = json.toString();
        }
        catch (JSONException e)
        {
            ActivationLog.e(TAG, "getPostData: ", e.getMessage());
        }
        return postData;
    }

    /**
     * Sends no username, password, customer or dialer id, only product, device, profile and the
     * entered email address. It returns "" if building the JSON fails.
     */
    private static String buildEmailIdPostData(String lang, String platform, String targetclass,
            String productname, String productversion, String key, String guId,
            String manufacturer, String model, String emailAddress, String profileId)
    {
        JSONObject json = new JSONObject();
        String postData = "";

        try
        {
            json.put("targetclass", targetclass);
            json.put("targetplatform", platform);
            json.put("prodname", productname);
            json.put("prodversion", productversion);
            json.put("profile", profileId);
            json.put("lang", lang);
            json.put("guid", guId);
            json.put("manufacturer", manufacturer);
            json.put("model", model);
            json.put("emailaddress", emailAddress);

            postData = json.toString();
        }
        catch (JSONException e)
        {
            ActivationLog.e(TAG, "getEmailIdPostData: ", e.getMessage());
        }
        return postData;
    }

    /**
     * Formats prefix + username + "@" + domain. With prefix "p", username "u" and domain "d" the
     * result is "pu@d". An empty domain gives "pu@", and the trailing "@" is removed to give "pu".
     * An empty username yields "".
     */
    private String buildUserNai()
    {
        String userNai = "";
        String format = "%s%s@%s";
        UserPreferences userPref = UserPreferences.getInstance(appContext);
        String prefix = userPref.getPrefix();
        String username = userPref.getUserName();
        String domain = userPref.getDomain();

        if (!StringUtil2.isNullOrEmpty(username))
            userNai = String.format(format, prefix, username, domain);

        // Remove the trailing @ when there is no domain
        if (userNai.endsWith("@"))
        {
            StringBuffer buf = new StringBuffer(userNai);
            buf.deleteCharAt(buf.length() - 1);
            userNai = buf.toString();
        }

        ActivationLog.i(TAG, "userNAI: ",
                AppUtil.obfuscateParam(userNai, username, 2, true));

        return userNai;
    }

    /**
     * Every reply is recorded first, then dispatched on the "result" value, compared
     * case-insensitively. Most branches reset retryCount and set the migration attempt timestamp
     * to 0, so the next check is not held back. ServiceNotEnabled, ServerError and
     * AuthorizedRetryLater instead store the current time, which starts a 24-hour wait. A ""
     * result from unparseable JSON falls into the final branch.
     */
    private void handleServerResponse(String responseData, int requestType)
    {
        try
        {
            String result = parseResultCode(responseData);
            sendRecordingEvent(String.valueOf(200), "", result, responseData);
            boolean isNotificationNeeded = false;

            ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(appContext);

            ActivationLog.i(TAG, "server response result", result);

            if (result.equalsIgnoreCase("Success"))
            {
                retryCount = 0;
                // A timestamp of 0 makes hasDayElapsed true on the next check.
                appPrefs.saveACAMigrationAttemptTS(0); // reset the previous timestamp

                String status = parseStatus(responseData);
                handleSuccessResponse(responseData, requestType);
                // Applied after handleSuccessResponse has stored the credentials carried in the
                // same reply.
                AcaRegistrationManager.getInstance(appContext).applyRegistrationStatus(status, true);
                isNotificationNeeded = true;
            }
            else if (result.equalsIgnoreCase("emailRequired"))
            {
                retryCount = 0;
                appPrefs.saveACAMigrationAttemptTS(0); // reset the previous timestamp
                ArrayList<String> domainList =  parseDomainList(responseData);
                AcaPreference.setAcaDomainList(appContext, domainList);
                // Must run before the UI state is set to EMAIL_VERIFICATION_START below.
                // saveProfileIdIfNeeded saves the profile id only when that state is not yet
                // stored, so reversing the order would mean it is never saved.
                saveProfileIdIfNeeded(domainList); //saves the profile id required for email address
                AcaPreference.setAcaUIState(appContext,
                        AcaUiState.EMAIL_VERIFICATION_START.ordinal());
                recordAndSendResponse(requestType, AcaMigrationResponse.INIT);
                // The domain list is read back from preferences rather than taken from the local
                // list. With no callback the intent is null, and deactivateClient passes that on.
                deactivateClient(getEmailRequiredIntent(
                        AcaPreference.getAcaDomainList(appContext)),
                        OMAcaStateChangeEvent.AcaState.aca_deactivated);
                isNotificationNeeded = true;
            }
            else if (result.equalsIgnoreCase("InvalidEmail_CompanyNotFound"))
            {
                retryCount = 0;
                appPrefs.saveACAMigrationAttemptTS(0); // reset the previous timestamp
                recordAndSendResponse(requestType, AcaMigrationResponse.INVALID_EMAIL_COMPANY_NOT_FOUND);
                ActivationLog.collectLog("ACA_MIGRATION");
                isNotificationNeeded = true;
            }
            else if (result.equalsIgnoreCase("ValidEmail_FavoriteProfileNotFound"))
            {
                // The only branch that changes neither retryCount nor the attempt timestamp.
                ActivationLog.i(TAG, "valid email address but favorite profile not found");
                recordAndSendResponse(requestType,
                        AcaMigrationResponse.VALID_EMAIL_FAVORITE_PROFILE_NOT_FOUND);
                ActivationLog.collectLog("ACA_MIGRATION");
                isNotificationNeeded = true;
            }
            else if (result.equalsIgnoreCase("EmailSent"))
            {
                retryCount = 0;
                appPrefs.saveACAMigrationAttemptTS(0); // reset the previous timestamp
                // launchAcaUI later reads this state to show the email-verified screen.
                AcaPreference.setAcaUIState(appContext, AcaUiState.EMAIL_VERIFIED.ordinal());
                recordAndSendResponse(requestType, AcaMigrationResponse.EMAIL_SENT);
                deactivateClient(getEmailVerifiedScreenIntent(
                        AcaPreference.getAcaDomainList(appContext)),
                        OMAcaStateChangeEvent.AcaState.aca_deactivated);
                isNotificationNeeded = true;
            }
            else if (result.equalsIgnoreCase("Deactivate_UserSuspended"))
            {
                retryCount = 0;
                appPrefs.saveACAMigrationAttemptTS(0);  // reset the previous timestamp
                AcaPreference.setAcaUIState(appContext, AcaUiState.DEACTIVATED.ordinal());
                EventCenter.getInstance().broadcast(new OMForceCollectLogsEvent(null,
                        "activation", "ACA_DEACTIVATE_USER_SUSPENDED"));
                // Any stored activated state other than 0 deactivates through the callback's
                // intent; a client already deactivated only gets the callback.
                if(appPrefs.getAppActivatedState() != 0)
                {
                    handleUserSuspendedActivated();
                }
                else
                {
                    handleUserSuspendedDeactivated();
                }
                isNotificationNeeded = true;

            }
            else if (result.equalsIgnoreCase("ServiceNotEnabled") || result.equalsIgnoreCase("ServerError"))
            {
                retryCount = 0;
                //Received Service Not Enabled or Server Error, setting last retry check time stamp
                //to sync up with ACA in 24 hrs
                ActivationLog.i(TAG, "Received ", result, ", will retry after 24 hours");
                // The current time makes hasDayElapsed return false for the next 24 hours, so
                // checkMigrationNeeded sends no migration request during that time.
                appPrefs.saveACAMigrationAttemptTS(System.currentTimeMillis());
            }
            else if (result.equalsIgnoreCase("AuthorizedRetryLater"))
            {
                // The delayed retry posts its start event straight to the machine, so this fresh
                // timestamp does not block it. It only holds off checkMigrationNeeded.
                appPrefs.saveACAMigrationAttemptTS(System.currentTimeMillis());
                boolean isConnected = ConnectionManager.getInstance(appContext).isWifiConnected()
                        || ConnectionManager.getInstance(appContext).isMdsConnected();
                // A retry needs Wi-Fi or Mds to be connected. Counts 0, 1 and 2 each schedule a
                // retry and rise to 1, 2 and 3. A fourth AuthorizedRetryLater reply arrives with
                // the count at 3, so no retry is scheduled and the count resets to 0.
                if (retryCount < AUTHORIZED_RETRY_LATER_MAX_COUNT && isConnected)
                {
                    // The retry is always a credential request, whatever type the reply answered.
                    sendStartAcaRequestDelayedEvent(AcaRequestType.AcaCredRequest,
                            AUTHORIZED_RETRY_LATER_INTERVAL);
                    retryCount++;
                    ActivationLog.i(TAG, "Received ", result, "retrying re-attempt #",
                            retryCount);
                }
                else
                {
                    retryCount = 0;
                    ActivationLog.i(TAG, "Received ", result, "reached maximum number of re-tries, isConnected=",
                            isConnected);
                }
            }
            else if (result.equalsIgnoreCase("NoAction"))
            {
                retryCount = 0;
                ActivationLog.i(TAG, "Received NoAction, nothing to do..");
            }
            else if (result.equalsIgnoreCase("RS_AuthorizationFailed_Retry"))
            {
                retryCount = 0;
                // Flags are set according to whether the failing request was itself an RS user
                // retry.
                handleRoamServerUser(requestType);
                isNotificationNeeded = true;
            }
            else
            {
                retryCount = 0;
                appPrefs.saveACAMigrationAttemptTS(0); // reset the previous timestamp
                ActivationLog.i(TAG, "unknown response code", result);
                isNotificationNeeded = true;
            }

            // Let the callback update its notifications
            if (isNotificationNeeded)
                notifyCallbackNotifications();
        }
        catch (Exception ex)
        {
            // Errors here are only logged. httpInterfaceCallback still posts the done event
            // afterwards, because the exception does not leave this method.
            ActivationLog.e(TAG, ex.getMessage());

        }
    }

    /**
     * Maps the client's negative codes to connection error strings and keeps real HTTP codes as
     * digits. -3 becomes tcpErr "timeout", -1 becomes "connectionerror", and 503 becomes httpErr
     * "503" with tcpErr "". Attempt timestamps and retryCount are left unchanged.
     */
    private void handleHttpError(int httpErrorCode, String responseData, int requestType)
    {
        String httpErr = "";
        String tcpErr = "";

        if (httpErrorCode == -3)
            tcpErr = "timeout";
        else if(httpErrorCode == -1)
            tcpErr = "connectionerror";
        else
            httpErr = String.valueOf(httpErrorCode);

        ActivationLog.e(TAG, "http error code " + httpErrorCode);
        ActivationLog.i(TAG, "Response: ", responseData);

        // Only SendEmail and RsUserRetry requests broadcast HTTPINTERFACE_ERRORS;
        // recordAndSendResponse ignores the other types.
        recordAndSendResponse(requestType, AcaMigrationResponse.HTTPINTERFACE_ERRORS);
        // The acaData this records into is the one the failed request's builder created.
        sendRecordingEvent(httpErr, tcpErr, "", "");
    }

    /**
     * When an RS user retry fails again, RS_USER_RETRY_FAILED is reported. Any other failing
     * request moves the UI to RS_USER_TRY_AFTER_AUTH_SUCCESS and calls the callback. While that
     * state is stored, later failures of this kind do nothing, so the callback runs once per entry
     * into the state.
     */
    private void handleRoamServerUser(int requestType)
    {
        ActivationLog.i(TAG, "handleRoamServerUser");
        if (requestType == AcaRequestType.RsUserRetry.ordinal())
        {
            ActivationLog.collectLog("ACA_MIGRATION");
            sendAcaSendEmailResponseEvent(AcaMigrationResponse.RS_USER_RETRY_FAILED);
        }
        else
        {
            if (AcaPreference.getAcaUIState(appContext)
                    != AcaUiState.RS_USER_TRY_AFTER_AUTH_SUCCESS.ordinal())
            {
                ActivationLog.collectLog("ACA_MIGRATION");
                AcaPreference.setAcaUIState(appContext,
                        AcaUiState.RS_USER_TRY_AFTER_AUTH_SUCCESS.ordinal());
                if (callback != null)
                    callback.handleRoamServerUser();
                else
                    ActivationLog.e(TAG, "getAcaEmaVerifiedScreenIntent : Callback is null!");
            }
        }
    }

    /**
     * Only SendEmail and RsUserRetry responses are kept and broadcast. Other request types pass
     * through silently.
     */
    private void recordAndSendResponse(int requestType, AcaMigrationResponse response)
    {
        if (requestType == AcaRequestType.SendEmail.ordinal()
                || requestType == AcaRequestType.RsUserRetry.ordinal())
        {
            ActivationLog.i(TAG, "lastAcaSendEmailResponse=", response);
            lastSendEmailResponse = response;
            sendAcaSendEmailResponseEvent(lastSendEmailResponse);
        }
    }

    /**
     * For an activated client (stored state not 0), the state change is broadcast, the
     * deactivation flags are saved together with the client base version when that version is
     * non-zero, and provisioning is deactivated with the given intent, which may be null. A client
     * already deactivated only gets the email-verified screen, for whichever result called this.
     */
    private void deactivateClient(Intent intent, OMAcaStateChangeEvent.AcaState acaState)
    {
        ProvisionManager manager;
        ApplicationPrefs applicationPrefs = ApplicationPrefs.getInstance(appContext);
        if (applicationPrefs.getAppActivatedState() != 0)
        {
            OMAcaStateChangeEvent acaStateChangeEvent = new OMAcaStateChangeEvent(acaState,
                    acaData, CredentialType.ACA_MIGRATED);
            EventCenter.getInstance().broadcast(acaStateChangeEvent);
            int clientBaseVersion = applicationPrefs.getClientBaseVersion();
            if(clientBaseVersion != 0)
            {
                AcaPreference.saveClientBaseVersion(appContext,clientBaseVersion);
                AcaPreference.setAcaDeactivated(appContext, true);
                ActivationLog.i(TAG, "Setting aca deactivated true, clientBaseVersion: ",
                        clientBaseVersion);
                AcaPreference.setAcaDeactivationStateAndVersion(appContext, true, clientBaseVersion);
            }
            manager = ProvisionManager.getInstance(appContext);
            manager.deactivate(false, true, intent);
        }
        else
        {
            launchAcaEmailVerifiedActivity(AcaPreference.getAcaDomainList(appContext));
            ActivationLog.i(TAG, "Client is already deactivated");
        }
    }

    /**
     * Every caller passes a non-null response, and the debug log reads its name.
     */
    private void sendAcaSendEmailResponseEvent(AcaMigrationResponse response)
    {
        OMAcaMigrationResponseEvent event = new OMAcaMigrationResponseEvent(response);
        EventCenter.getInstance().broadcast(event);
        ActivationLog.d(TAG, "sendAcaSendEmailResponseEvent:", event.getAcaMigrationResponse().name());
    }

    /**
     * Returns "" for invalid JSON or a missing "result" key. A "result" that is not a string fails
     * the cast with an exception that this method does not catch; handleServerResponse catches and
     * logs it.
     */
    private String parseResultCode(String result) {
        String rc;
        try
        {
            JSONObject jsonObj = new JSONObject(result);
            rc= (String) jsonObj.get("result");
        }
        catch (JSONException e) {
            ActivationLog.e(TAG, e.getMessage());
            rc = "";
        }

        return rc;
    }

    /**
     * Copies the profile id from the current configuration only when the stored UI state is not
     * already EMAIL_VERIFICATION_START. That is the first emailRequired reply, since
     * handleServerResponse sets the state right after calling this.
     */
    private void saveProfileIdIfNeeded(ArrayList<String> emailDomainList)
    {
        if(AcaUiState.EMAIL_VERIFICATION_START.ordinal() ==
                AcaPreference.getAcaUIState(appContext))
        {
            ActivationLog.i(TAG, "Already set EMAIL_VERIFICATION_START, not launching AcaEmailVerificationStartActivity..");
        }
        else
        {
            String profileId  = ConfigManager.getInstance(appContext).getProfileID();
            AcaPreference.setProfileId(appContext, profileId);
            ActivationLog.collectLog("ACA_MIGRATION");
        }
    }

    /**
     * Called at the end of handleServerResponse when the branch taken set isNotificationNeeded.
     */
    private void notifyCallbackNotifications()
    {
        callback.handleNotifications();
    }

    private void launchAcaDeactivatedActivity()
    {
        if (callback != null)
            callback.launchAcaDeactivatedActivity();
        else
            ActivationLog.e(TAG, "launchAcaDeactivatedActivity : Callback is null!");
    }

    private void launchAcaSucceededActivity()
    {
        if (callback != null)
            callback.launchAcaSucceededActivity();
        else
            ActivationLog.e(TAG, "launchAcaSucceededActivity : Callback is null!");

    }

    private void launchAcaEmailVerifiedActivity(ArrayList<String> domainList)
    {
        if (callback != null)
            callback.launchAcaEmailVerifiedActivity(domainList);
        else
            ActivationLog.e(TAG, "launchAcaEmailVerifiedActivity : Callback is null!");
    }

    /**
     * Returns null when no callback is registered.
     */
    private Intent getEmailVerifiedScreenIntent(ArrayList<String> domainList)
    {
        Intent intent = null;
        if (callback != null)
            intent = callback.makeAcaEmaVerifiedScreenIntent(domainList);
        else
            ActivationLog.e(TAG, "getAcaEmaVerifiedScreenIntent : Callback is null!");
        return intent;
    }

    private void launchEmailVerificationStartActivity(ArrayList<String> domainList)
    {
        if (callback != null)
            callback.launchEmailVerificationStartActivity(domainList);
        else
            ActivationLog.e(TAG, "launchEmailVerificationStartActivity : Callback is null!");
    }


    /**
     * Returns null when no callback is registered.
     */
    private Intent getEmailRequiredIntent(ArrayList<String> domainList)
    {
        Intent intent = null;
        if (callback != null)
            intent = callback.makeAcaEmailRequiredIntent(domainList);
        else
            ActivationLog.e(TAG, "makeAcaEmailRequiredIntent : Callback is null!");
        return intent;
    }

    /**
     * The intent comes from the callback, or is null without one. Deactivation runs in both cases,
     * with the user-suspended state in the broadcast.
     */
    private void handleUserSuspendedActivated()
    {
        Intent usewLoginIntent = null;
        if (callback != null)
            usewLoginIntent = callback.handleUserSuspendedInActivated();
        else
            ActivationLog.e(TAG, "handleUserSuspendedInActivated : Callback is null!");
        deactivateClient(usewLoginIntent, OMAcaStateChangeEvent.AcaState.aca_user_suspended_deactivated);
    }

    private void handleUserSuspendedDeactivated()
    {
        if (callback != null)
            callback.handleUserSuspendedInDeactivated();
        else
            ActivationLog.e(TAG, "handleUserSuspendedInDeactivated : Callback is null!");
    }


    /**
     * Reads emaildetails.domainlist in order. On any JSON error the entries added so far are
     * returned, or an empty list if parsing failed at the start.
     */
    private ArrayList<String> parseDomainList(String result)
    {
        ArrayList<String> domainList = new ArrayList<String>();

        try
        {
            JSONObject jsonObj = new JSONObject(result);
            JSONObject emailDetails = jsonObj.getJSONObject("emaildetails");
            JSONArray arry = emailDetails.getJSONArray("domainlist");

            int numOfelements = arry.length();
            for(int index = 0; index < numOfelements; index++)
            {
                domainList.add(arry.getString(index));
            }
        }
        catch (JSONException e)
        {
            ActivationLog.e(TAG, "getDomainList", e.getMessage());

        }
        return domainList;
    }

    /**
     * Returns "" when the body has no "status" key or is not valid JSON.
     */
    private String parseStatus(String result)
    {
        String status = "";
        try
        {
            JSONObject jsonObj = new JSONObject(result);
            status = (String) jsonObj.get("status");
        }
        catch (JSONException e)
        {
            ActivationLog.e(TAG, e.getMessage());
        }
        return status;
    }

    /**
     * Reads each field of the "credentials" object, keeping "" when a field is absent or null, and
     * null for the password. Nothing is stored unless credtype is ACAMigrated or AutoAssigned in
     * any case. All failures are logged, not thrown, so handleServerResponse still applies the
     * registration status afterwards.
     */
    private synchronized void handleSuccessResponse(String resultData,  int requestType)
    {
        String identifier = "";
        String username = "";
        String domain = "";
        String password = null;
        String credtype = "";
        String activationemail = "";
        String secret = "";
        String authtoken = "";
        String sessionIdentifierPrefix = "";
        String dialerId = "";
        JSONObject jsonObj;
        try
        {
            jsonObj = new JSONObject(resultData);
            if (!jsonObj.isNull("credentials"))
            {
                JSONObject json = jsonObj.getJSONObject("credentials");

                if (!json.isNull("prefix"))
                    identifier = json.getString("prefix");
                else
                    ActivationLog.i(TAG, "handleSuccessResponse: prefix value is null");

                if (!json.isNull("username"))
                    username = json.getString("username");
                else
                    ActivationLog.i(TAG, "handleSuccessResponse: username value is null");

                if (!json.isNull("domain"))
                    domain = json.getString("domain");
                else
                    ActivationLog.i(TAG, "handleSuccessResponse: domain value is null");

                if (!json.isNull("password"))
                    password = json.getString("password");
                else
                    ActivationLog.i(TAG, "handleSuccessResponse: password value is null");

                if (!json.isNull("credtype"))
                    credtype = json.getString("credtype");
                else
                    ActivationLog.i(TAG, "handleSuccessResponse: credtype value is null");

                if (!json.isNull("activationemail"))
                    activationemail = json.getString("activationemail");
                else
                    ActivationLog.i(TAG, "handleSuccessResponse: activationemail value is null");

                if (!json.isNull("secret"))
                    secret = json.getString("secret");
                else
                    ActivationLog.i(TAG, "handleSuccessResponse: secret value is null");

                if (!json.isNull("authtoken"))
                    authtoken = json.getString("authtoken");
                else
                    ActivationLog.i(TAG, "handleSuccessResponse: authtoken value is null");

                if (!json.isNull("sessionIdentifierPrefix"))
                {
                    sessionIdentifierPrefix = json.getString("sessionIdentifierPrefix");
                }
                else
                    ActivationLog.i(TAG, "handleSuccessResponse: " +
                            "sessionIdentifierPrefix value is null");
            }

            if (!jsonObj.isNull("dialerId"))
                dialerId = jsonObj.getString("dialerId");
            else
                ActivationLog.i(TAG, "handleSuccessResponse: dialerId value is null");

            // A reply without a credentials object leaves credtype "", so only the warning is
            // logged and nothing is stored.
            if (!StringUtil2.isNullOrEmpty(credtype) &&
                    (credtype.equalsIgnoreCase("ACAMigrated") ||
                    credtype.equalsIgnoreCase("AutoAssigned")))
            {
                // The current non-ACA credentials are saved here, before setCredentials overwrites
                // them below. revertToNonAcaCredentials restores them later, so moving this call
                // after the overwrite would save the new credentials instead.
                if (AcaRequestType.AcaCredRequest.ordinal() == requestType ||
                        AcaRequestType.RsUserRetry.ordinal() == requestType)
                {
                    ActivationLog.i(TAG, "aca migration request succeeded..");
                    // Save the non-aca creds, to be used if we need to revert to these creds..
                    storeNonAcaCredentials();
                    AcaPreference.setAcaUIState(appContext, AcaUiState.SUCCEEDED.ordinal());
                    notifyAcaSucceeded();
                }
                ActivationLog.i(2, TAG, "Received aca creds- prefix:", identifier,
                        " username:", AppUtil.addEncDelimiter(username),
                        " domain:", domain);

                // Store the received credentials. First, set the user
                // name and Domain.
                UserPreferences userPref = UserPreferences.getInstance(appContext);
                userPref.setSessionIdentifierPrefix(sessionIdentifierPrefix);
                // Set before the password and dynamic data that follow.
                userPref.setCredentials(identifier, username, domain, true);

                // Then set the password.
                if (password != null)
                    userPref.setPassword(password);

                //set the Dynamic Parameters
                boolean isAcaCredReissue = AcaRequestType.AcaCredReissueRequest.ordinal() ==
                        requestType;

                // On a reissue, keep the credential type that is already stored
                if(isAcaCredReissue)
                {
                    //Converting the CredentialType into credentialTypeName
                    CredentialType currentCredentialType = userPref.getCredType();
                    // On a reissue the type already stored wins over the server's. If the stored
                    // type is neither ACA_MIGRATED nor AUTO_ASSIGNED, the server's value is kept.
                    if(currentCredentialType == CredentialType.ACA_MIGRATED)
                        credtype = "ACAMigrated";
                    else if(currentCredentialType == CredentialType.AUTO_ASSIGNED)
                        credtype = "AutoAssigned";
                }
                // These are the token and secret that isAcaCredEmpty checks on later reissue
                // decisions.
                userPref.setDynamicCredData(credtype, activationemail, secret, authtoken);

                // Disable the account settings and rebuild the accounts
                ApplicationPrefs.getInstance(appContext).enableAccountSettings(false);
                ConfigManager config = ConfigManager.getInstance(appContext);
                // Rebuilt after account settings are disabled, so the accounts reflect the
                // credentials just stored.
                config.createAccounts();

                ActivationLog.i(TAG, "Migrated to or received AutoAssigned credentials.");

                // Applies to every successful request type, subject to the checks in saveDialerId.
                saveDialerId(dialerId);
                if (isAcaCredReissue)
                {
                    ActivationLog.i(TAG, "aca cred reissue request succeeded..");
                    EventCenter.getInstance().broadcast(new OMAcaStateChangeEvent
                            (OMAcaStateChangeEvent.AcaState.aca_reissue_success, acaData,
                            CredentialType.ACA_MIGRATED));
                    // Resetting the result to UNRESOLVED means isAuthCheckRejected no longer
                    // reports the old rejection, so no further reissue is triggered by it.
                    if (config.isCheckCredEnabled())
                        userPref.setAuthCheckResult("UNRESOLVED");
                }
            }
            else
            {
                ActivationLog.w(TAG, "Invalid credentials type: ", credtype);
            }
        }
        catch (Exception ex)
        {
            ActivationLog.e(TAG, ex.getMessage());
        }
    }

    /**
     * Must run before the new credentials are written, because it copies whatever UserPreferences
     * holds at that moment.
     */
    private void storeNonAcaCredentials()
    {
        ActivationLog.i(TAG, "Storing non-aca credentials..");
        UserPreferences userPref = UserPreferences.getInstance(appContext);
        AcaPreference.saveNonAcaCredentials(appContext, userPref.getPrefix(), userPref.getUserName()
                , userPref.getDomain(), userPref.getPassword());
    }

    /**
     * Broadcasts success with the current acaData, then tells the callback if one is registered.
     */
    private void notifyAcaSucceeded()
    {
        EventCenter.getInstance().broadcast(new OMAcaStateChangeEvent(
                OMAcaStateChangeEvent.AcaState.aca_success, acaData, CredentialType.ACA_MIGRATED));
        if (callback != null)
            callback.handleAcaSucceeded();
        else
            ActivationLog.e(TAG, "handleAcaSucceeded : Callback is null!");
    }

    /**
     * Saves the server's dialer id only when it is non-empty, not "-1", and different from the
     * stored client id. For example, "-1" or the same id as now leaves preferences untouched.
     */
    private void saveDialerId(String dialerId)
    {
        String oldDialerId = ApplicationPrefs.getInstance(appContext).getClientID();

        if (!StringUtil2.isNullOrEmpty(dialerId) && !dialerId.equals("-1") &&
                !dialerId.equals(oldDialerId))
        {
            ApplicationPrefs.setClientID(appContext, dialerId);
            ActivationLog.i(TAG, "DialerId=", dialerId, " saved during aca migration success");
        }
    }

    /**
     * Clears the dynamic data, re-enables account settings and rebuilds the accounts. It then
     * restores the saved non-ACA prefix, username and domain, reading the edit flag from the
     * rebuilt accounts, and restores the password with null mapped to "". Finally it clears the
     * ACA preferences and broadcasts the revert to manually assigned credentials.
     */
    private void revertToNonAcaCredentials(ConfigManager config)
    {
        ActivationLog.i(TAG, "Restoring non-aca creds");
        UserPreferences userPref = UserPreferences.getInstance(appContext);
        // Restore non-aca credentials
        userPref.setDynamicCredData("", "", "", "");

        ApplicationPrefs.getInstance(appContext).enableAccountSettings(true);
        config.createAccounts();

        AccountSettings accountSettings = config.getAccounts();

        // The accounts are read after createAccounts, so allowEditCache reflects the settings
        // re-enabled just above.
        userPref.setCredentials(AcaPreference.getNonAcaPrefix(appContext),
                AcaPreference.getNonAcaUserName(appContext),
                AcaPreference.getNonAcaDomain(appContext),
                accountSettings.allowEditCache());

        String pwd = AcaPreference.getNonAcaPwd(appContext);
        pwd = pwd == null? "" : pwd;
        userPref.setPassword(pwd);
        AcaPreference.clearPref(appContext);
        OMAcaStateChangeEvent acaStateChangeEvent = new OMAcaStateChangeEvent(
                OMAcaStateChangeEvent.AcaState.reverted_to_manual_assigned, acaData,
                CredentialType.MANUAL_ASSIGNED);
        EventCenter.getInstance().broadcast(acaStateChangeEvent);
    }

    private void sendRecordingEvent(String httpResponseCode, String error,
            String acaMigarationResponseCode, String responseData)
    {
        // The credential identity is extracted only for an exact, case-sensitive "Success".
        // handleServerResponse matches results case-insensitively, so "success" is handled as a
        // success but recorded with an empty username.
        String username = acaMigarationResponseCode.equals("Success") ? extractCredFromResponse(responseData) : "";
        // acaData was set by the request builder before this request was sent.
        fillResponseData(acaData.response, httpResponseCode, error, acaMigarationResponseCode,
                username);

        OMAcaMigrationRecordingEvent event = new OMAcaMigrationRecordingEvent(acaData);
        EventCenter.getInstance().broadcast(event);
    }

    /**
     * Builds the same prefix + username + "@" + domain form as buildUserNai, from the reply. It
     * returns "" when credentials are null or no username is present, and drops a trailing "@"
     * left by an empty domain. Parse errors are logged, and whatever fields were read are still
     * used.
     */
    private String extractCredFromResponse(String resultData)
    {
        String identifier = "";
        String username = "";
        String domain = "";
        String cred = "";
        try
        {
            JSONObject jsonObj = new JSONObject(resultData);
            if (jsonObj.isNull("credentials"))
            {
                ActivationLog.i(TAG, "null credentials");
                return cred;
            }

            JSONObject json = jsonObj.getJSONObject("credentials");

            if (!json.isNull("prefix"))
                identifier = json.getString("prefix");
            else
                ActivationLog.i(TAG, "handleSuccessResponse: prefix value is null");

            if (!json.isNull("username"))
                username = json.getString("username");
            else
                ActivationLog.i(TAG, "handleSuccessResponse: username value is null");

            if (!json.isNull("domain"))
                domain = json.getString("domain");
            else
                ActivationLog.i(TAG, "handleSuccessResponse: domain value is null");

        }
        catch (Exception ex)
        {
            ActivationLog.e(TAG, ex.getMessage());
        }

        String format = "%s%s@%s";
        if (!StringUtil2.isNullOrEmpty(username))
            cred = String.format(format, identifier, username, domain);

        // Remove the trailing @ when there is no domain

        if (cred.endsWith("@"))
        {
            StringBuffer buf = new StringBuffer(cred);
            buf.deleteCharAt(buf.length() - 1);
            cred = buf.toString();
        }

        ActivationLog.i(TAG, "Cred from JSON response :",
                AppUtil.addEncDelimiter(AppUtil.obfuscateParam(cred, username, 2, false)));
        return cred;
    }
}
