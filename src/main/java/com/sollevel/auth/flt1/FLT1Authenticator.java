/*
 * Runs an FLT1 device activation. login checks the request on the caller's thread and reports
 * 26003 right away when it is unusable. Otherwise it starts a named thread that runs activate and
 * broadcasts the single code that activate returns. activate makes blocking HTTP calls: an
 * optional state check, the credential POST, then up to CHECK_POLLS state checks. The poll loop
 * runs only while the running flag is set, so initialize must come before login; without it, a
 * login that has a check API ends in 26002. Credentials and the accumulator must be set before
 * login, because the worker thread reads them.
 */
package com.sollevel.auth.flt1;

import android.content.Context;

import com.sollevel.accumulator.GroupAccumulator;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.auth.AuthController;
import com.sollevel.auth.AuthResult;
import com.sollevel.bus.EventCenter;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.http2.HttpClient;
import com.sollevel.http2.HttpClientFactory;
import com.sollevel.http2.HttpHeaders;
import com.sollevel.http2.HttpResponse2;
import com.sollevel.http2.IpassHttpClient;
import com.sollevel.inflight.AuthServiceConfig;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.util.NamedThread;
import com.sollevel.util.StringUtil2;

import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * In-flight device activation (FLT1) at the airline's auth service:
 * <ol>
 * <li>with an activation-state API, GET it: {"activated":true} means the device is already active (26000);</li>
 * <li>POST the credentials (form fields username, password) to the activate-device API; a 200 reply with
 * {"status":"activated"} activates the device, "rejected" or HTTP 401/403 refuses the credentials
 * (26001, or 26005 for a dynamic password), no reply is 26004;</li>
 * <li>with an activation-state API, poll it until the device shows as active (26050) or the polls run out
 * (26002); without one the activation reply decides (26050).</li>
 * </ol>
 * The result goes to the connection manager as an FLT1AuthNotification.
 */
public class FLT1Authenticator implements AuthController
{
    private static final String TAG = "FLT1Authenticator";
    /**
     * At most five state checks follow a successful activation. Each check is followed by a sleep,
     * so with the default 2 s interval a login can wait about 10 s.
     */
    private static final int CHECK_POLLS = 5;

    private final Context context;
    private GroupAccumulator accumulator;
    private String userName;
    private String password;
    /**
     * Decides between 26005 and 26001 when the credentials are refused.
     */
    private boolean dynPassword;
    /**
     * Used as both the connect and the read timeout of the activation POST only. The state checks
     * use a separate client.
     */
    private int timeoutSeconds = 30;
    /**
     * volatile because initialize and uninitialize write the flag on other threads while the
     * worker thread reads it between polls.
     */
    private volatile boolean running;

    public FLT1Authenticator(Context context)
    {
        this.context = context;
    }

    @Override
    public void login(AuthResult authResult)
    {
        // A null request also fails here, and the 26003 is sent on the caller's thread.
        if (!(authResult instanceof FLT1LoginRequest))
        {
            ConnectionLog.e(TAG, "invalid FLT1 login request");
            notifyConnectionManager(26003);
            return;
        }
        final FLT1LoginRequest request = (FLT1LoginRequest) authResult;
        if (request.getActivateApi() == null || StringUtil2.isNullOrEmpty(request.getActivateApi().url))
        {
            notifyConnectionManager(26003);
            return;
        }
        // A new thread is started for each login, so the blocking HTTP calls never run on the
        // caller's thread.
        new NamedThread(new Runnable()
        {
            @Override
            public void run()
            {
                notifyConnectionManager(activate(request.getActivateApi(), request.getCheckApi()));
            }
        }, TAG).start();
    }

    /**
     * Runs synchronously and returns the result code without sending it; login's thread sends the
     * code.
     */
    int activate(AuthServiceConfig.Api activateApi, AuthServiceConfig.Api checkApi)
    {
        // A check API without a URL counts as absent, which means no pre-check and no polling.
        boolean canCheck = checkApi != null && !StringUtil2.isNullOrEmpty(checkApi.url);
        // A device that is already active skips the POST entirely.
        if (canCheck && isActivated(checkApi))
            return 26000;

        // Null credentials are sent as empty values. For example, user "a b" with no password
        // gives "username=a+b&password=". The one-argument encode uses the platform's default
        // charset.
        String body = "username=" + URLEncoder.encode(StringUtil2.null2Empty(userName))
                + "&password=" + URLEncoder.encode(StringUtil2.null2Empty(password));
        IpassHttpClient client = HttpClientFactory.getIpassHttpClientBuilder()
                .setConnectionTimeout(timeoutSeconds).setReadTimeout(timeoutSeconds).createIpassHttpClient();
        HttpResponse2 reply = client.postSync(0, activateApi.url, body, "application/x-www-form-urlencoded",
                activateApi.userAgent, null);
        int status = reply.getResponseCode();
        // Both values are recorded only when an accumulator is set.
        addLeaf("ActivateURL", activateApi.url);
        addLeaf("ActivateHttpCode", String.valueOf(status));
        // 401 or 403 counts as a refusal whatever the body says; with 200, only a body status of
        // "rejected" counts.
        if (status == 401 || status == 403 || (status == 200 && "rejected".equals(jsonString(reply, "status"))))
            return dynPassword ? 26005 : 26001;
        // Any other reply fails. For example, 500, or 200 with {"status":"pending"}, gives 26004.
        if (status != 200 || !"activated".equals(jsonString(reply, "status")))
            return 26004;
        // Without a check API, the "activated" reply alone decides.
        if (!canCheck)
            return 26050;

        // Worked example: a retryInterval of 3 gives 3000 ms, and 0 or a negative value gives the
        // 2000 ms default.
        long interval = (checkApi.retryInterval > 0 ? checkApi.retryInterval : 2) * 1000L;
        // The running flag is tested before every poll, so uninitialize stops the loop at the next
        // check.
        for (int i = 0; i < CHECK_POLLS && running; i++)
        {
            if (isActivated(checkApi))
                return 26050;
            try
            {
                Thread.sleep(interval);
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag and stops polling, which ends in 26002.
                Thread.currentThread().interrupt();
                break;
            }
        }
        // Reached when the polls run out, when uninitialize stopped the loop, or on an interrupt.
        return 26002;
    }

    private boolean isActivated(AuthServiceConfig.Api checkApi)
    {
        // Sends a plain GET whose only header is the user agent; a null user agent is sent as an
        // empty value.
        HttpClient client = new HttpClientFactory().getURLConnectionInstance();
        HttpHeaders headers = new HttpHeaders();
        headers.addHeader("user-agent", StringUtil2.null2Empty(checkApi.userAgent));
        HttpResponse2 reply = client.get(checkApi.url, headers);
        // A missing reply or any status other than 200 counts as not activated.
        if (reply == null || reply.getResponseCode() != 200)
            return false;
        try
        {
            // Only a JSON body whose "activated" field is true counts. A missing key gives false.
            return new JSONObject(reply.getResponseBody()).optBoolean("activated", false);
        }
        catch (Exception e)
        {
            ConnectionLog.e(TAG, "activation state unreadable: " + e.getMessage());
            return false;
        }
    }

    private static String jsonString(HttpResponse2 reply, String name)
    {
        try
        {
            // A body that is not a JSON object, or that lacks the key, gives null, so neither
            // status comparison in activate matches.
            return new JSONObject(reply.getResponseBody()).optString(name, null);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private void addLeaf(String name, String value)
    {
        // Without an accumulator the leaf is dropped.
        if (accumulator != null)
            accumulator.addLeafAccumulator(new LeafAccumulator(name, value));
    }

    private void notifyConnectionManager(int code)
    {
        ConnectionLog.i(TAG, new Object[] {"FLT1 result: ", code});
        // The code goes out inside an FLT1AuthNotification wrapped in an OMAuthenticatorEvent.
        EventCenter.getInstance().broadcast(new OMAuthenticatorEvent(new FLT1AuthNotification(code)));
    }

    @Override
    public void setUserCreds(String userName, String password, boolean dynPassword)
    {
        this.userName = userName;
        this.password = password;
        // These values are read later on the worker thread, when the POST body is built.
        this.dynPassword = dynPassword;
    }

    /** An activated device stays activated for the flight; there is nothing to log off. */
    @Override
    public void logoff(String reason)
    {
        ConnectionLog.i(TAG, new Object[] {"no FLT1 logoff: ", reason});
    }

    @Override
    public void setAccumulator(GroupAccumulator accumulator)
    {
        // This group takes precedence: it replaces any group taken from
        // setConnectionFlowAccumulator.
        this.accumulator = accumulator;
    }

    @Override
    public void setConnectionFlowAccumulator(GroupAccumulator accumulator)
    {
        // The connection-flow group is used only when no authentication group has been set yet.
        if (this.accumulator == null)
            this.accumulator = accumulator;
    }

    @Override
    public void initialize()
    {
        // Allows the poll loop in activate to run.
        running = true;
    }

    @Override
    public void uninitialize()
    {
        // Stops any poll loop in progress at its next check.
        running = false;
    }

    @Override
    public void setSessionId(String sessionId)
    {
        // The session id is recorded as a leaf only when an accumulator is set.
        addLeaf("sessionId", sessionId);
    }

    @Override
    public void setAllowedInSecureLogin(boolean allow)
    {
        ConnectionLog.i(TAG, new Object[] {"insecure login allowed: ", allow});
    }

    @Override
    public void setAuthRetryEnabled(boolean authRetryEnabled)
    {
        ConnectionLog.i(TAG, new Object[] {"auth retry: ", authRetryEnabled});
    }

    @Override
    public void setAuthTimeout(int timeoutSeconds)
    {
        // A zero or negative value keeps the previous timeout, which starts at 30 seconds.
        if (timeoutSeconds > 0)
            this.timeoutSeconds = timeoutSeconds;
    }

    @Override
    public void setTLSProtocols(String[] tlsVersionNames)
    {
        // Only logs; the names passed in are not used.
        ConnectionLog.i(TAG, new Object[] {"TLS protocols are the platform's"});
    }
}
