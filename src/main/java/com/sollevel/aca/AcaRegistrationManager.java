/*
 * Runs periodic device registration checks against a configured server and applies the returned
 * status to the SDK and to stored device state. A connection-progress subscriber feeds
 * onConnectionEvent. That method filters on network type, activation state and a one-time skip,
 * then asks shouldPerformRegistrationCheck before calling doRegistrationCheck. The HTTP reply
 * comes back through httpInterfaceCallback, which stamps the check time and passes the body to
 * applyRegistrationStatus; that method suspends, resumes or deactivates and then notifies the
 * registered handler. Check timing is shared through ApplicationPrefs: a 24-hour interval
 * normally, and a Fibonacci-hour backoff while the device status is 3.
 */
package com.sollevel.aca;

import android.content.Context;

import com.fendatro.smartconnect.SmartConnectSdk;
import com.fendatro.smartconnect.SmcException;
import com.sollevel.AppResources.StringRes;
import com.sollevel.activation.NetworkType;
import com.sollevel.bus.EventCenter;
import com.sollevel.conn.mds.MdsNetworkInfo;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.UserPreferences;
import com.sollevel.events.OMAcaSuspendedEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMForceCollectLogsEvent;
import com.sollevel.events.OMRequestAcaReissueEvent;
import com.sollevel.events.wifi.ACADeviceRegistrationChangedEvent;
import com.sollevel.http.HttpCallback;
import com.sollevel.http.HttpRequest2;
import com.sollevel.http.OMHttpClient;
import com.sollevel.jsonlog.OmJsonLog;
import com.sollevel.notification.NotificationHandler;
import com.sollevel.provision.ProvisionManager;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.util.AppConstants;
import com.sollevel.util.AppUtil;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.StringUtil2;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Calendar;

/**
 * This class is responsible for invoking the Registration Check APIs.
 *
 * A Registration Check is done when a Wi-Fi or non-roaming MDS network is connected to.
 * This is triggered via an OMConnectionProgressEvent CONNECTED event.
 */
public class AcaRegistrationManager implements HttpCallback {
    /**
     * Single shared instance, created lazily by getInstance; its constructor is where the
     * connection-event subscriber is registered.
     */
    private static AcaRegistrationManager instance = null;
    /**
     * Read from string resources on every doRegistrationCheck and sent as the X-OM-ACA-Key request
     * header.
     */
    private static String acaKeyValue;

    /**
     * Receives every status change from applyRegistrationStatus; while it is null, changes are
     * only logged.
     */
    private NotificationHandler callback;
    /**
     * Built with this object as its callback, so replies to requests it sends arrive in
     * httpInterfaceCallback.
     */
    private OMHttpClient httpClient = null;
    private ApplicationPrefs storage;
    private Context context;
    // number of initial connection events for which the registration check is skipped
    private int skipRegistrationsRemaining = 1;
    /**
     * Passed unchanged to ProvisionManager.deactivate whenever a response leads to deactivation;
     * it is false until setSelectiveDelete is called.
     */
    private boolean selectiveDelete;

    private AcaRegistrationManager(Context context) {
        OmJsonLog.ActivationLog.i("OM.AcaRegistrationManager", new Object[]{String.format("AcaRegistrationManager instance %d", hashCode())});
        this.context = context;
        this.httpClient = new OMHttpClient(this, AppConstants.appName);
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, new ConnectionProgressSubscriber());
        storage = ApplicationPrefs.getInstance(context);
        OmJsonLog.ActivationLog.i("OM.AcaRegistrationManager", new Object[]{"Initialized AcaRegistrationManager"});
    }

    /**
     * Forwards connection-progress events to onConnectionEvent and drops null events.
     */
    private class ConnectionProgressSubscriber extends EventSubscriber<OMConnectionProgressEvent> {
        @Override
        public void onEvent(OMConnectionProgressEvent event) {
            if (event != null) {
                onConnectionEvent(event);
            }
        }
    }

    /**
     * deviceStatus is the 0 to 3 code from getMappedDeviceStatusCode; hasResumed reports whether
     * the SDK was just resumed or, for SUSPENDED, whether suspend succeeded.
     */
    private void notifyRegistrationStatusChange(int deviceStatus, boolean hasResumed) {
        if (callback != null) {
            callback.handleDeviceRegistrationStatusChange(deviceStatus, hasResumed);
        } else {
            OmJsonLog.ActivationLog.e("OM.AcaRegistrationManager", "launchAcaSuspendedActivity : Callback is null!");
        }
    }

    /**
     * Masks the user@domain value inside the URL before logging it; any failure while masking is
     * logged and swallowed, so the request still goes out.
     */
    private void logRegistrationCheckUrl(String url) {
        try {
            UserPreferences userPreferences = UserPreferences.getInstance(this.context);
            String userName = AppUtil.obfuscateParam(url, userPreferences.getUserName() + '@' + userPreferences.getDomain(), 2, true);
            OmJsonLog.ActivationLog.i(2, "OM.AcaRegistrationManager", new Object[]{"doRegistrationCheck url: " + userName});
        } catch (Exception e) {
            OmJsonLog.ActivationLog.e("OM.AcaRegistrationManager", e.getMessage());
        }
    }

    /**
     * The timestamp is saved before the status is applied, so even an unrecognized body restarts
     * the 24-hour window. A null or empty body changes nothing, so the next connection may retry.
     */
    private void handleRegistrationStatus(String responseData) {
        if (!StringUtil2.isNullOrEmpty(responseData)) {
            long now = System.currentTimeMillis();
            OmJsonLog.ActivationLog.i("OM.AcaRegistrationManager", new Object[]{"Registration status:", responseData, ", saving current timestamp: ", String.valueOf(now)});
            storage.saveCfcRegCheckTS(now);
            applyRegistrationStatus(responseData, false);
            EventCenter.getInstance().broadcast(new ACADeviceRegistrationChangedEvent(responseData));
        }
    }

    /**
     * True if any of user name, domain or secured device id is null or empty; these are the values
     * getRegistrationCheckUrl encodes into the request.
     */
    private boolean hasMissingCredentials() {
        UserPreferences userPreferences = UserPreferences.getInstance(context);
        String userName = userPreferences.getUserName();
        String domain = userPreferences.getDomain();
        String deviceId = DeviceInfo.getSecuredDeviceId(context);
        OmJsonLog.ActivationLog.i("OM.AcaRegistrationManager", new Object[]{"userName empty: ", StringUtil2.isNullOrEmpty(userName), " domain empty: ", StringUtil2.isNullOrEmpty(domain),
                " deviceId empty: ", StringUtil2.isNullOrEmpty(deviceId)});
        return (StringUtil2.isNullOrEmpty(userName) || StringUtil2.isNullOrEmpty(domain) || StringUtil2.isNullOrEmpty(deviceId));
    }

    /**
     * Only devices with auto-assigned credentials take part in registration checks.
     */
    private boolean isAutoAssigned() {
        UserPreferences userPreferences = UserPreferences.getInstance(context);
        return userPreferences.isAutoAssignedCredentials();
    }

    /**
     * Example: a last check at 10:00 yesterday and now 09:59 gives 86,340,000 ms elapsed, which is
     * below 86,400,000, so no check is due. The timestamp is written only by
     * handleRegistrationStatus, after a 200 response with a body.
     */
    private boolean isRegistrationCheckDue() {
        long lastCheck = ApplicationPrefs.getInstance(context).getCfcRegCheckTs();
        long now = System.currentTimeMillis();
        OmJsonLog.ActivationLog.i("OM.AcaRegistrationManager", new Object[]{"Current timestamp:", String.valueOf(now), " Last check timestamp:", String.valueOf(lastCheck)});
        // check if it is at least 24 h between registration checks
        if ((now - lastCheck) < 86400000L) {
            return false;
        }
        OmJsonLog.ActivationLog.i("OM.AcaRegistrationManager", new Object[]{"Need to do registration check"});
        return true;
    }

    /**
     * Used while the device is suspended. On a new calendar day the backoff index is reset and a
     * check is due at once. Otherwise the wait after the last check is fibonacci(index) hours, and
     * the index advances on each due check.
     */
    private boolean isBackoffCheckDue() {
        long lastCheck = ApplicationPrefs.getInstance(context).getCfcRegCheckTs();
        long now = System.currentTimeMillis();
        Calendar lastCheckCal = Calendar.getInstance();
        lastCheckCal.setTimeInMillis(lastCheck);
        Calendar nowCal = Calendar.getInstance();
        // daysBetween compares year, then month, then day, so a last check on 31 Jan followed by
        // now on 1 Feb yields 1 and counts as a new day.
        if (daysBetween(nowCal, lastCheckCal) > 0) {
            storage.resetAcaSuspendIndex();
        } else {
            OmJsonLog.ActivationLog.i("OM.AcaRegistrationManager", new Object[]{"Current timestamp:", String.valueOf(now), " Last check timestamp:", String.valueOf(lastCheck)});
            int offset = storage.getAcaSuspendBackOffIndex();
            // An index of 7 or above stops checks for the rest of the day, which makes
            // fibonacci(6) = 8 hours the longest wait.
            if (offset > 6) {
                return false;
            }
            // check if it is time to check ACA suspended status
            if ((now - lastCheck) < fibonacci(offset) * 60 * 60 * 1000) {
                return false;
            }
            OmJsonLog.ActivationLog.i("OM.AcaRegistrationManager", new Object[]{"Need to do registration check"});
            // Advanced before the request is sent, so a request that later fails still counts
            // toward the backoff.
            storage.setAcaSuspendBackOffIndex(++offset);
        }
        return true;
    }

    /**
     * The first caller's context is kept; contexts passed on later calls are ignored.
     */
    public static AcaRegistrationManager getInstance(Context context) {
        if (instance == null) {
            instance = new AcaRegistrationManager(context);
        }
        return instance;
    }

    /**
     * Matches case-sensitively: REGISTERED gives 1, UN_REGISTERED 2, SUSPENDED 3, and anything
     * else, including UNKNOWN and DEVICE_NOT_FOUND, gives 0. A null status throws
     * NullPointerException from the string switch.
     */
    public static int getMappedDeviceStatusCode(String status) {
        int statusCode = 0;
        switch (status) {
            case "REGISTERED":
                statusCode = 1;
                break;
            case "UN_REGISTERED":
                statusCode = 2;
                break;
            case "SUSPENDED":
                statusCode = 3;
                break;
        }

        return statusCode;
    }

    /**
     * compute nth Fibonacci number
     */
    int fibonacci(int n) {
        // Plain double recursion: fibonacci(0) = 0, fibonacci(1) = 1 and fibonacci(6) = 8. Any n
        // of 1 or less, negatives included, is returned as is.
        return n > 1 ? fibonacci(n - 1) + fibonacci(n - 2) : n;
    }

    /**
     * compares the dates of date1 and date2 by year, then month, then day of month
     * @return positive if date1 is on a later day than date2, negative if earlier, 0 on the same day
     */
    int daysBetween(Calendar date1, Calendar date2) {
        // Not a count of days: a differing year or month alone decides the result, so 3 Mar
        // against 28 Feb gives 1.
        int diff;
        if (date1.get(Calendar.YEAR) != date2.get(Calendar.YEAR)) {
            diff = date1.get(Calendar.YEAR) - date2.get(Calendar.YEAR);
        } else if (date1.get(Calendar.MONTH) != date2.get(Calendar.MONTH)) {
            diff = date1.get(Calendar.MONTH) - date2.get(Calendar.MONTH);
        } else {
            diff = date1.get(Calendar.DAY_OF_MONTH) - date2.get(Calendar.DAY_OF_MONTH);
        }

        return diff;
    }

    /**
     * Invokes appropriate actions depending on the device status code received from response
     *
     * @param response represents the code in the response
     * @param initialProv false when called with a registration check response
     */
    void applyRegistrationStatus(String response, boolean initialProv) {
        boolean resume = false;

        // The response is uppercased, so "registered" matches REGISTERED. Any other code changes
        // no state but still reaches the handler with code 0 and resume false. A null response
        // throws here.
        switch (response.toUpperCase()) {
            case "REGISTERED":
                // A registered device restarts its suspend backoff from the beginning.
                storage.resetAcaSuspendIndex();
                // Read before it is overwritten, so a transition out of suspended (3) can be
                // detected.
                int deviceStatus = storage.getDeviceStatus();
                storage.setDeviceStatus(1);
                if (deviceStatus == 3) {
                    OmJsonLog.ActivationLog.i("OM.AcaRegistrationManager", new Object[]{"Resuming SDK as device is registered"});
                    try {
                        // un-suspend the SDK
                        SmartConnectSdk.resume();
                        resume = true;
                        // After a resume, a missing user name, domain, token or secret triggers a
                        // reissue request.
                        if (AcaUtil.areACACredEmpty(context)) {
                            OmJsonLog.ActivationLog.i("OM.AcaRegistrationManager", new Object[]{"Credentials are empty.Sending Aca reissue event"});
                            EventCenter.getInstance().broadcast(new OMRequestAcaReissueEvent());
                        }
                        resume = true;
                    } catch (SmcException e) {
                        OmJsonLog.ActivationLog.e("OM.AcaRegistrationManager", e.getMessage());
                        // while the SDK stays suspended, keep the suspended state so a later
                        // REGISTERED response retries the resume
                        if (storage.getAppActivatedState() == 3) {
                            storage.setDeviceStatus(3);
                        }
                    }
                }
                if (initialProv) {
                    // A REGISTERED or SUSPENDED answer during initial provisioning zeroes the
                    // reissue attempt timestamp, whereas UNKNOWN stamps the current time.
                    storage.saveACAReissueAttemptTS(0);
                }
                break;

            case "SUSPENDED":
                boolean suspend = false;
                int state = storage.getDeviceStatus();
                // Suspends only on the transition, so repeated SUSPENDED answers do not call the
                // SDK again. Status becomes 3 even if suspend throws, and the suspended event is
                // broadcast every time.
                if (state != 3) {
                    OmJsonLog.ActivationLog.i("OM.AcaRegistrationManager", new Object[]{"Suspending SDK as device is suspended"});
                    try {
                        // suspend the SDK
                        SmartConnectSdk.suspend();
                        suspend = true;
                    } catch (SmcException e) {
                        OmJsonLog.ActivationLog.e("OM.AcaRegistrationManager", e.getMessage());
                    }

                    storage.setDeviceStatus(3);
                }
                EventCenter.getInstance().broadcast(new OMAcaSuspendedEvent());
                if (initialProv) {
                    storage.saveACAReissueAttemptTS(0);
                }
                // Here the handler's flag reports whether suspend succeeded; it stays false when
                // the device was already suspended.
                resume = suspend;
                break;

            case "UN_REGISTERED":
                OmJsonLog.ActivationLog.i("OM.AcaRegistrationManager", new Object[]{"Deactivating SDK as device is unregistered"});
                // Logs are requested before deactivation, and the status is stored as 2 only after
                // deactivate returns.
                EventCenter.getInstance().broadcast(new OMForceCollectLogsEvent(null, "activation", "DEVICE_UNREGISTERED"));
                ProvisionManager.getInstance(context).deactivate(selectiveDelete);
                storage.setDeviceStatus(2);
                break;

            case "UNKNOWN":
                OmJsonLog.ActivationLog.i("OM.AcaRegistrationManager", new Object[]{"Device Status is unknown"});
                if (initialProv) {
                    OmJsonLog.ActivationLog.i("OM.AcaRegistrationManager", new Object[]{"Saving aca reissue attempt time stamp"});
                    OmJsonLog.ActivationLog.collectLog("REISSUE");
                    storage.saveACAReissueAttemptTS(System.currentTimeMillis());
                }
                break;

            case "DEVICE_NOT_FOUND":
                // In a regular check the stored credentials are verified: REJECTED deactivates,
                // AUTHENTICATED marks the device registered, and any other result leaves the
                // status as it is.
                if (!initialProv) {
                    storage.resetAcaSuspendIndex();
                    String qop = AcaCredentialCheck.getInstance(context).performAcaCredentialCheck();
                    if (qop.equals("REJECTED")) {
                        OmJsonLog.ActivationLog.i("OM.AcaRegistrationManager", new Object[]{"Deactivating SDK as Credentials are rejected"});
                        EventCenter.getInstance().broadcast(new OMForceCollectLogsEvent(null, "activation", "DEVICE_NOT_FOUND"));
                        ProvisionManager.getInstance(context).deactivate(selectiveDelete);
                        storage.setDeviceStatus(2);
                    } else if (qop.equals("AUTHENTICATED")) {
                        storage.setDeviceStatus(1);
                    }
                } else {
                    // During initial provisioning, DEVICE_NOT_FOUND deactivates without a
                    // credential check.
                    storage.saveACAReissueAttemptTS(0);
                    OmJsonLog.ActivationLog.i("OM.AcaRegistrationManager", new Object[]{"Deactivating SDK as DEVICE_NOT_FOUND in aca reissue"});
                    EventCenter.getInstance().broadcast(new OMForceCollectLogsEvent(null, "activation", "DEVICE_NOT_FOUND"));
                    ProvisionManager.getInstance(context).deactivate(selectiveDelete);
                    storage.setDeviceStatus(2);
                }

                break;
        }

        // the callback is always notified, whatever the status code
        notifyRegistrationStatusChange(getMappedDeviceStatusCode(response.toUpperCase()), resume);
    }

    /**
     * Chooses the timing rule by stored device status. Because isBackoffCheckDue may reset or
     * advance the backoff index, calling this can change stored state even when it returns false.
     */
    boolean shouldPerformRegistrationCheck() {
        boolean shouldCheck = false;
        int deviceStatus = storage.getDeviceStatus();
        if (deviceStatus == 3) {
            shouldCheck = isBackoffCheckDue();
        } else {
            shouldCheck = isRegistrationCheckDue();
        }

        return shouldCheck;
    }

    /**
     * Synchronized with httpInterfaceCallback on this object. A request is sent only if the
     * activated state is 2 or the device is suspended, credentials are auto-assigned, and user
     * name, domain and device id are all present.
     */
    public synchronized void doRegistrationCheck() {
        // check necessary application status for doing Registration Check
        boolean validStatusCheck = ((storage.getAppActivatedState() == 2) ||
                                    (storage.getDeviceStatus() == 3));
        // check necessary user information for doing Registration Check
        boolean validAutoAssignCheck = (validStatusCheck && isAutoAssigned() && !hasMissingCredentials());

        if (!validStatusCheck || !validAutoAssignCheck) {
            OmJsonLog.ActivationLog.i("OM.AcaRegistrationManager", new Object[]{"Un-activated or non-CFC client - skipped registration check"});
            return;
        }

        OmJsonLog.ActivationLog.i("OM.AcaRegistrationManager", new Object[]{"Performing aca Registration Check"});
        OmJsonLog.ActivationLog.incrementCounter();
        String url;
        try {
            url = getRegistrationCheckUrl();
            logRegistrationCheckUrl(url);
        } catch (UnsupportedEncodingException ex) {
            OmJsonLog.ActivationLog.e("OM.AcaRegistrationManager", "error formatting URL parameters");
            return;
        }

        // URL, body and response logging are turned off on the shared client, because the URL
        // carries the user name; the masked URL was already logged above.
        httpClient.setLogResponseData(false);
        httpClient.setLogUrl(false);
        httpClient.setLogPostData(false);
        acaKeyValue = context.getResources().getString(StringRes.aca_key_value);
        httpClient.setHeader("X-OM-ACA-Key", acaKeyValue);
        // The reply is delivered to httpInterfaceCallback, which reads the status and body from
        // this same client.
        httpClient.sendHttpRequest(url, 0, null);
    }

    /**
     * Example: user "a b" and domain "x.com" give username=a+b%40x.com, because URLEncoder encodes
     * a space as + and @ as %40.
     */
    protected String getRegistrationCheckUrl() throws UnsupportedEncodingException {
        UserPreferences userPreferences = UserPreferences.getInstance(context);
        String params = String.format("?guid=%s&username=%s",
                URLEncoder.encode(DeviceInfo.getSecuredDeviceId(context), "UTF-8"),
                URLEncoder.encode(userPreferences.getUserName() + '@'
                        + userPreferences.getDomain(), "UTF-8"));
        return ConfigManager.getInstance(context).getCfcRegistrationCheckURL() + params;
    }

    @Override
    public void httpInterfaceCallback(HttpRequest2 httpRequest) {
        synchronized (this) {
            int statusCode = httpClient.getStatusCode();
            switch (statusCode) {
                case HttpURLConnection.HTTP_OK:
                    OmJsonLog.ActivationLog.i("OM.AcaRegistrationManager", new Object[]{"processing authorization resposne stream"});
                    handleRegistrationStatus(httpClient.getResponseData());
                    break;

                default:
                    OmJsonLog.ActivationLog.e("OM.AcaRegistrationManager", "http error code " + statusCode);
                    return;
            }
        }
    }

    public void onConnectionEvent(OMConnectionProgressEvent event) {
        // Only CONNECTED events on Wi-Fi or on non-roaming MDS are acted on. For MDS events the
        // cast requires the network to be an MdsNetworkInfo.
        switch (event.getStatus()) {
            case CONNECTED:
                if (event.getNetworkType() == NetworkType.WIFI ||
                    (event.getNetworkType() == NetworkType.MDS && !((MdsNetworkInfo)event.getNetwork()).isRoaming())) {
                    // Same status gate as doRegistrationCheck; the credential-presence test is
                    // left to doRegistrationCheck itself.
                    boolean valid = (ApplicationPrefs.getInstance(context).getAppActivatedState() == 2);
                    valid = valid || (storage.getDeviceStatus() == 3);
                    valid = valid && isAutoAssigned();
                    if (valid) {
                        // The first qualifying connection is skipped unless the device is
                        // suspended. A suspended device does not use up the skip, so the skip may
                        // still apply after it is registered again.
                        if ((skipRegistrationsRemaining > 0) && (storage.getDeviceStatus() != 3)) {
                            OmJsonLog.ActivationLog.i("OM.AcaRegistrationManager", new Object[]{"skipping first registration to avoid profile update collision"});
                            skipRegistrationsRemaining--;
                        } else {
                            if (shouldPerformRegistrationCheck()) {
                                OmJsonLog.ActivationLog.incrementCounter();
                                doRegistrationCheck();
                            }
                        }
                    }
                } else {
                    OmJsonLog.ActivationLog.i("OM.AcaRegistrationManager", new Object[]{"connected to network type other than Wi-Fi"});
                }

            default:
                // do nothing
        }
    }

    /**
     * Replaces any earlier handler; passing null turns notifications into log entries.
     */
    public void registerCallback(final NotificationHandler cb) {
        callback = cb;
    }

    public void setSelectiveDelete(boolean selectiveDelete) {
        this.selectiveDelete = selectiveDelete;
    }
}
