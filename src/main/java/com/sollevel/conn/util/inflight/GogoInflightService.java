/*
 * Runs an in-flight portal check as a chain of asynchronous GET requests and reports the results
 * through the inherited status callback. checkInflightStatus sends the service status request.
 * When the reply body says the service is up, the 503 retry counter is reset and the architecture
 * check starts; its reply is reported as NEW or OLD, with up to two repeats while the body
 * contains an Error 503 text. getFlightInformation is separate: its reply is parsed and broadcast
 * as a FlightInfoAvailableEvent rather than sent to the callback. Each request gets its own
 * RequestListener, which routes the reply by request id back into this object's handlers.
 */
package com.sollevel.conn.util.inflight;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Network;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.cytaren.proguard.NonObfuscateable;
import com.sollevel.bus.EventCenter;
import com.sollevel.inflight.AuthServiceConfig;
import com.sollevel.inflight.InflightUrlType;
import com.sollevel.conn.NetworkTransportHelper;
import com.sollevel.events.FlightInfoAvailableEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.http2.HttpClientFactory;
import com.sollevel.http2.HttpResponse2;
import com.sollevel.http2.ResponseListener;
import com.sollevel.util.AppConstants;
import com.sollevel.util.StringUtil2;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

import javax.net.SocketFactory;

import okhttp3.HttpUrl;

class GogoInflightService extends InflightService {

    private final Context appContext;
    /**
     * The config's authMethod string. It is copied into each FlightInfo as its authentication
     * method and is never used as a request address.
     */
    private final String apiUrl;
    /**
     * These endpoint entries come from the config and any of them may be null. A null entry
     * disables or short-cuts its step, as described in the methods that read it.
     */
    private final AuthServiceConfig.Api archCheckApi;
    private final AuthServiceConfig.Api serviceStatusApi;
    private final AuthServiceConfig.Api flightInfoApi;

    /**
     * Counts architecture check requests sent since the last successful service check.
     * handleServiceCheck resets it to 0 and retryArchCheck compares it, so one value spans the
     * whole chain of a check.
     */
    private int retry503Count = 0; //retry attempts for 503 arch check request

    GogoInflightService(AuthServiceConfig authServiceConfig, Context appContext) {
        this.apiUrl = authServiceConfig.authMethod;
        this.serviceStatusApi = authServiceConfig.getApi(InflightUrlType.ServiceStatus);
        this.flightInfoApi = authServiceConfig.getApi(InflightUrlType.FlightInformation);
        this.archCheckApi = authServiceConfig.getApi(InflightUrlType.ArchCheckURL);
        this.appContext = appContext;
    }

    /**
     * Blocks the calling thread for the given number of seconds. Zero or a negative value does
     * nothing, and an interrupt ends the wait early and is only logged.
     */
    private void sleep(int durationSeconds) {
        if (durationSeconds > 0) {
            try {
                ConnectionLog.info("SMC.GogoInflightService", "Sleeping for ", durationSeconds, "s");
                Thread.sleep(1000 * durationSeconds);
            } catch (InterruptedException e) {
                ConnectionLog.error("SMC.GogoInflightService", e.getMessage());
            }
        }
    }

    /**
     * Acts on the JSON body's own statusCode, not the HTTP code. With 200 and a serviceStatus
     * object, a true flag starts the architecture check and a false one reports FAILURE. A 200
     * without the object raises a parse error but still reports SUCCESS, and any other body code
     * reports SUCCESS.
     */
    private void handleServiceCheck(ServiceCheckResponse response) {
        if (response.statusCode == HttpURLConnection.HTTP_OK) {
            if (response.serviceStatus != null) {
                if (response.serviceStatus.serviceStatus) {
                    ConnectionLog.info("SMC.GogoInflightService", "Service check successful! Checking Arch");
                    // Reset before the first architecture request so that each successful service
                    // check gets a fresh budget of three architecture requests.
                    retry503Count = 0;
                    retryArchCheck();
                } else {
                    boolean status = false;
                    ConnectionLog.info("SMC.GogoInflightService",
                            String.format("Service check failed because statusCode = %d and serviceStatus = %s", response.statusCode, status));
                    notifyServiceStatus(ServiceStatus.FAILURE);
                }
            } else {
                notifyParseError();
                notifyServiceStatus(ServiceStatus.SUCCESS);
            }
        } else {
            notifyServiceStatus(ServiceStatus.SUCCESS);
        }
    }

    private void notifyArchitectureStatus(ArchitectureStatus status) {
        if (statusCallback != null) {
            statusCallback.onArchitectureStatus(status);
        }
    }

    /**
     * Passes -1 as the time to the next check, along with the configured interval. With no
     * callback set, the status is dropped.
     */
    private void notifyServiceStatus(ServiceStatus serviceStatus) {
        if (statusCallback != null) {
            statusCallback.onServiceStatus(serviceStatus,
                    -1,
                    getCheckIntervalSeconds());
        }
    }

    /**
     * Returns false without sending when the URL is null, empty or rejected by OkHttp's
     * HttpUrl.parse, which accepts only http and https URLs. True only means the request was
     * queued; its outcome arrives later through RequestListener.
     */
    private boolean fetchFromUrl(String url, String userAgent, int requestId) {
        boolean success = !StringUtil2.isNullOrEmpty(url);
        if (success) {
            HttpUrl validUrl = HttpUrl.parse(url);
            success = validUrl != null;
            if (success) {
                RequestListener listener = new RequestListener(this);
                // The original string is sent; the parsed HttpUrl serves only as a check.
                listener.sendGetRequest(url, userAgent, requestId);
            } else {
                ConnectionLog.error("SMC.GogoInflightService",
                        String.format("Malformed URL! URL = %s", url));
            }
        }
        return success;
    }

    /**
     * Network.getSocketFactory needs API 21, hence the annotation. Returns a factory whose sockets
     * use the network chosen by NetworkTransportHelper, or null when it reports none.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private SocketFactory getTransportSocketFactory() {
        NetworkTransportHelper networkTransportHelper =
                NetworkTransportHelper.getInstance(appContext);
        Network network = networkTransportHelper.getTransportNetwork();
        return network != null ? network.getSocketFactory() : null;
    }

    /**
     * A null or empty body, which the listener passes for any non-200 or failed request, reports
     * OLD. A parsed body with statusMsg success in any case and statusCode 200 reports NEW.
     * Anything else falls through to the 503 test, after a parse error callback if the JSON did
     * not parse or lacked statusMsg.
     */
    private void handleArchCheckResponse(String responseBody) {
        if (!StringUtil2.isNullOrEmpty(responseBody)) {
            StatusResponse archCheckResponse = null;
            try {
                Gson gson = new Gson();
                archCheckResponse = gson.fromJson(responseBody, StatusResponse.class);
            } catch (JsonSyntaxException ex) {
                ConnectionLog.error("SMC.GogoInflightService", ex.getMessage());
            }
            if (archCheckResponse != null) {
                if (archCheckResponse.statusMsg != null) {
                    // For example, {"statusMsg":"SUCCESS","statusCode":200} gives NEW. A success
                    // message with statusCode absent (so 0) falls through without a parse error.
                    if (archCheckResponse.statusMsg.equalsIgnoreCase("success") &&
                            archCheckResponse.statusCode == HttpURLConnection.HTTP_OK) {
                        notifyArchitectureStatus(ArchitectureStatus.NEW);
                        return;
                    }
                } else {
                    notifyParseError();
                }
            } else {
                notifyParseError();
            }
            // Only a 200 reply whose body contains Error 503, in any case, is retried, because an
            // HTTP 503 reaches this method as a null body. After a 4 second wait on the calling
            // thread, retryArchCheck decides whether any budget remains.
            if (responseBody.toLowerCase().contains("Error 503".toLowerCase())) {
                ConnectionLog.error("SMC.GogoInflightService", "Error 503 found");
                sleep(4);
                retryArchCheck();
            } else {
                notifyArchitectureStatus(ArchitectureStatus.OLD);
            }
        } else {
            notifyArchitectureStatus(ArchitectureStatus.OLD);
        }
    }

    private void notifyParseError() {
        if (statusCallback != null) {
            statusCallback.onParseException();
        }
    }

    /**
     * Sends the architecture check while retry503Count is at most 2, then increments it. After the
     * reset this allows three requests: counts 0, 1 and 2 send, and count 3 reports OLD. Without
     * an architecture check entry, it reports service status SUCCESS instead of an architecture
     * status.
     */
    private void retryArchCheck() {
        if (archCheckApi != null) {
            if (retry503Count <= 2) {
                retry503Count++;
                RequestListener listener = new RequestListener(this);
                listener.sendGetRequest(archCheckApi.url, archCheckApi.userAgent, RequestId.ARCH_CHECK_REQUEST);
            } else {
                ConnectionLog.error("SMC.GogoInflightService", "Max 503 retry attempts exceeded");
                notifyArchitectureStatus(ArchitectureStatus.OLD);
            }
        } else {
            notifyServiceStatus(ServiceStatus.SUCCESS);
        }
    }

    /**
     * Uses the service status entry's retryInterval when it is positive, else 300 seconds. For
     * example, 120 gives 120, while 0, a negative value or a missing entry gives 300.
     */
    @Override
    int getCheckIntervalSeconds() {
        int checkInterval = 0;
        if (serviceStatusApi != null) {
            checkInterval = serviceStatusApi.retryInterval;
        }
        if (checkInterval <= 0) {
            checkInterval = 5 * 60;
        }
        return checkInterval;
    }

    /**
     * Accepts the body either wrapped in a Response object or as the bare object. An envelope
     * without Response is parsed again in the bare form, so
     * {"statusCode":200,"serviceStatus":{"serviceStatus":true}} reaches handleServiceCheck on the
     * second parse. Unparsable JSON gives a parse error callback followed by SUCCESS, and an empty
     * body gives SUCCESS alone.
     */
    void handleServiceStatusResponse(String responseBody) {
        if (!StringUtil2.isNullOrEmpty(responseBody)) {
            ServiceCheckEnvelope serviceCheckEnvelope = null;
            try {
                Gson gson = new Gson();
                serviceCheckEnvelope = gson.fromJson(responseBody, ServiceCheckEnvelope.class);
            } catch (JsonSyntaxException ex) {
                ConnectionLog.error("SMC.GogoInflightService", ex.getMessage());
            }
            if (serviceCheckEnvelope != null) {
                if (serviceCheckEnvelope.response != null) {
                    handleServiceCheck(serviceCheckEnvelope.response);
                } else {
                    // Any JSON object parses here, so unrelated content such as {"foo":1} yields
                    // statusCode 0 and ends as SUCCESS in handleServiceCheck, with no parse error.
                    ServiceCheckResponse response = null;
                    try {
                        response = new Gson().fromJson(responseBody, ServiceCheckResponse.class);
                    } catch (JsonSyntaxException ex) {
                        ConnectionLog.error("SMC.GogoInflightService", ex.getMessage());
                    }
                    if (response != null) {
                        handleServiceCheck(response);
                    } else {
                        notifyParseError();
                        notifyServiceStatus(ServiceStatus.SUCCESS);
                    }
                }
            } else {
                notifyParseError();
                notifyServiceStatus(ServiceStatus.SUCCESS);
            }
        } else {
            notifyServiceStatus(ServiceStatus.SUCCESS);
        }
    }

    /**
     * Reports FAILURE at once when there is no service status entry or its URL is empty or
     * malformed. Otherwise the outcome arrives later through the callback once the request
     * completes.
     */
    @Override
    public void checkInflightStatus() {
        boolean successUrl = false;
        if (serviceStatusApi != null) {
            successUrl = fetchFromUrl(serviceStatusApi.url, serviceStatusApi.userAgent,
                    RequestId.SERVICE_STATUS_CHECK_REQUEST);
        }
        if (!successUrl) {
            notifyServiceStatus(ServiceStatus.FAILURE);
        }
    }

    /**
     * Sends the flight info request with the app name as the user agent, not the entry's
     * userAgent. Does nothing when the entry is missing; the result goes out as an event, and
     * failures are only logged.
     */
    @Override
    public void getFlightInformation() {
        if (flightInfoApi != null) {
            RequestListener listener = new RequestListener(this);
            listener.sendGetRequest(
                    flightInfoApi.url,
                    AppConstants.appName,
                    RequestId.FLIGHT_INFO_REQUEST
            );
        }
    }

    /**
     * One listener per request, passed as that request's response callback. It holds the service
     * weakly, so service status and architecture replies are dropped once the referenced service
     * is gone.
     */
    private class RequestListener implements ResponseListener {

        private final WeakReference<GogoInflightService> ownerRef;

        RequestListener(GogoInflightService owner) {
            this.ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void onResponse(HttpResponse2 response) {
            // Unsuccessful replies go to dispatchFailure; successful ones are still checked for
            // HTTP 200 per request type.
            if (response.isSuccess()) {
                dispatchResponse(response);
            } else {
                dispatchFailure(response);
            }
        }

        private void dispatchResponse(HttpResponse2 response) {
            // Request ids not listed here are ignored.
            switch (response.getRequestId()) {
                case RequestId.SERVICE_STATUS_CHECK_REQUEST:
                    if (response.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        forwardServiceStatus(response.getResponseBody());
                    } else {
                        notifyFailure();
                    }
                    break;
                case RequestId.ARCH_CHECK_REQUEST:
                    // A non-200 architecture reply is treated like an empty body, which reports
                    // OLD.
                    if (response.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        forwardArchCheck(response.getResponseBody());
                    } else {
                        forwardArchCheck(null);
                    }
                    break;
                case RequestId.FLIGHT_INFO_REQUEST:
                    ConnectionLog.info("SMC.GogoInflightService", "Flight info received!");
                    // A JSON syntax error is logged and no event is sent. A reply without Response
                    // or flightInfo is also dropped silently, while a missing serviceInfo only
                    // leaves the service value null.
                    try {
                        FlightInfoEnvelope flightInfoEnvelope = new Gson().fromJson(
                                response.getResponseBody(), FlightInfoEnvelope.class
                        );
                        if (flightInfoEnvelope != null &&
                                flightInfoEnvelope.response != null &&
                                flightInfoEnvelope.response.flightInfo != null) {
                            String abpVersion = flightInfoEnvelope.response.flightInfo.abpVersion;
                            String airlineName = flightInfoEnvelope.response.flightInfo.airlineName;
                            String airlineCode = flightInfoEnvelope.response.flightInfo.airlineCode;
                            String airlineCodeIata = flightInfoEnvelope.response.flightInfo.airlineCodeIata;
                            String tailNumber = flightInfoEnvelope.response.flightInfo.tailNumber;
                            String flightNumberInfo = flightInfoEnvelope.response.flightInfo.flightNumberInfo;
                            String service = null;
                            ConnectionLog.infoFiltered(
                                    1,
                                    "SMC.GogoInflightService",
                                    "abpVersion:", abpVersion,
                                    "airlineName:", airlineName,
                                    "airlineCode:", airlineCode,
                                    "airlineCodeIata:", airlineCodeIata,
                                    "tailNumber:", tailNumber,
                                    "flightNumberInfo:", flightNumberInfo
                            );
                            if (flightInfoEnvelope.response.serviceInfo != null) {
                                service = flightInfoEnvelope.response.serviceInfo.service;
                                ConnectionLog.info("SMC.GogoInflightService", "service:", service);
                            }
                            // The config's authMethod string becomes the authentication method of
                            // the broadcast FlightInfo.
                            FlightInfo flightInfo = new FlightInfo(
                                    apiUrl,
                                    airlineName,
                                    airlineCode,
                                    airlineCodeIata,
                                    tailNumber,
                                    abpVersion,
                                    flightNumberInfo,
                                    service
                            );
                            EventCenter.getInstance().broadcast(
                                    new FlightInfoAvailableEvent(flightInfo)
                            );
                        }
                    } catch (JsonSyntaxException ex) {
                        ConnectionLog.error("SMC.GogoInflightService", ex.getMessage());
                    }
                    break;
            }
        }

        /**
         * Logs the throwable first when there is one. Architecture failures then report OLD
         * through a null body, service status failures report FAILURE, and flight info failures
         * produce no callback.
         */
        private void dispatchFailure(HttpResponse2 response) {
            if (response.getThrowable() != null) {
                ConnectionLog.error("SMC.GogoInflightService",
                        response.getThrowable().getMessage());
            }
            switch (response.getRequestId()) {
                case RequestId.ARCH_CHECK_REQUEST:
                    ConnectionLog.error("SMC.GogoInflightService", "InflightTest test failed");
                    forwardArchCheck(null); //assume arch is old
                    break;
                case RequestId.SERVICE_STATUS_CHECK_REQUEST:
                    ConnectionLog.error("SMC.GogoInflightService", "InflightTest test failed");
                    notifyFailure();
                    break;
                case RequestId.FLIGHT_INFO_REQUEST:
                    ConnectionLog.error("SMC.GogoInflightService", "Flight info request failed");
                    break;
            }
        }

        private void notifyFailure() {
            if (ownerRef.get() != null) {
                ownerRef.get().notifyServiceStatus(ServiceStatus.FAILURE);
            }
        }

        private void forwardServiceStatus(String responseBody) {
            if (ownerRef.get() != null) {
                ownerRef.get().handleServiceStatusResponse(responseBody);
            }
        }

        private void forwardArchCheck(String responseBody) {
            if (ownerRef.get() != null) {
                ownerRef.get().handleArchCheckResponse(responseBody);
            }
        }

        /**
         * Builds a fresh client for each request, with the transport network's socket factory,
         * timeouts of 60 and redirects followed, then sends asynchronously with this listener as
         * the callback. The requestId given here is the value the dispatch switches read back to
         * pick a handler.
         */
        private void sendGetRequest(String url, String userAgent, int requestId) {
            HttpClientFactory.getIpassHttpClientBuilder()
                    .setConnectionTimeout(60)
                    .setReadTimeout(60)
                    .setFollowRedirects(true)
                    .setSocketFactory(getTransportSocketFactory())
                    .createIpassHttpClient()
                    .getAsync(requestId, url, userAgent, null, this);
        }

    }

    /**
     * Ids for the switch labels in RequestListener. They must stay distinct compile-time
     * constants, or the switch statements will not compile.
     */
    private static class RequestId {
        private static final int SERVICE_STATUS_CHECK_REQUEST = 10;
        private static final int ARCH_CHECK_REQUEST = 11;
        private static final int FLIGHT_INFO_REQUEST = 12;
    }

    /**
     * Gson model of the flight info reply
     * {"Response":{"serviceInfo":{"service":...},"flightInfo":{...}}}. Fields map by their
     * SerializedName keys, and absent keys leave fields null.
     */
    private static class FlightInfoEnvelope implements NonObfuscateable {

        @SerializedName("Response")
        private FlightInfoResponse response;
    }

    private static class FlightInfoResponse implements NonObfuscateable {

        @SerializedName("serviceInfo")
        private ServiceInfo serviceInfo;

        @SerializedName("flightInfo")
        private FlightInfoDto flightInfo;
    }

    private static class ServiceInfo implements NonObfuscateable {

        @SerializedName("service")
        private String service;
    }

    private static class FlightInfoDto implements NonObfuscateable {

        @SerializedName("abpVersion")
        private String abpVersion;

        @SerializedName("airlineName")
        private String airlineName;

        @SerializedName("airlineCode")
        private String airlineCode;

        @SerializedName("airlineCodeIata")
        private String airlineCodeIata;

        @SerializedName("tailNumber")
        private String tailNumber;

        @SerializedName("flightNumberInfo")
        private String flightNumberInfo;
    }

    /**
     * Wrapped form of the service status reply, tried before the bare ServiceCheckResponse.
     */
    private static class ServiceCheckEnvelope implements NonObfuscateable {
        @SerializedName("Response")
        private ServiceCheckResponse response;
    }

    /**
     * statusCode is a body field. When it is absent it stays 0, and handleServiceCheck reports
     * SUCCESS. A serviceStatus object without its boolean reads as false, which reports FAILURE
     * when statusCode is 200.
     */
    private static class ServiceCheckResponse implements NonObfuscateable {
        @SerializedName("serviceStatus")
        private ServiceStatusFlag serviceStatus;

        @SerializedName("statusCode")
        private int statusCode;
    }

    private static class ServiceStatusFlag implements NonObfuscateable {
        @SerializedName("serviceStatus")
        private boolean serviceStatus;
    }

    /**
     * Architecture check reply. NEW requires statusMsg equal to success ignoring case, and
     * statusCode 200.
     */
    private static class StatusResponse implements NonObfuscateable {

        @SerializedName("statusMsg")
        private String statusMsg;

        @SerializedName("statusCode")
        private int statusCode;

    }

}
