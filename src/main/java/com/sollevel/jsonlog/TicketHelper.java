/*
 * Turns a log submission into a JSON report, posts it to a ticket service, and converts the HTTP
 * status and body into a TicketResponse. sendTicket builds the body through buildReportJson, then
 * buildIssueJson, then either buildConnectionJson or activationToJson depending on the flow. It
 * then sends the body as a POST through a new TicketHttpClient created for that call.
 * TicketHttpClient.sendHttpRequest reads the status code, lets parseResponse decode the bodies of
 * 200, 201, 400, 401 and 404, and returns a status-only response for any other code.
 * ConnectionInfo and ActivationMetaDataInfo carry connection/auth and activation metadata and
 * convert them to and from JSON.
 */
package com.sollevel.jsonlog;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.cytaren.proguard.NonObfuscateable;
import com.sollevel.http.HttpCallback;
import com.sollevel.http.HttpRequest2;
import com.sollevel.http.OMHttpClient;
import com.sollevel.util.AppConstants;
import com.sollevel.util.AppUtil;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketHelper {
    /**
     * Read only by buildConnectionJson, which passes it to AppUtil.getAppId.
     */
    private Context context;

    TicketHelper(Context context) {
        this.context = context;
    }

    /**
     * Parsed response of a ticket request.
     */
    static class TicketResponse {
        /**
         * Holds the HTTP status code, except for 400/401/404 bodies, where it is the "status"
         * value parsed from the body and can differ from the HTTP code.
         */
        public int status;
        String ticketId;
        /**
         * Set only from a 201 body, along with scheme, fileSize, expires, contentType and method;
         * these stay null or 0 otherwise.
         */
        String logCollectorUrl;
        long fileSize;
        String scheme;
        long expires;
         public String contentType;
        public String method;

        public String timeStamp;
        public String errorCode;
        public String message;
        /**
         * Set only from a 200 body; 0 for every other response.
         */
        long dncs;
        private String formatField(String key, String value) {
            // Formats one field as "key : value", for example ("status", "201") gives "status :
            // 201"; the value goes through StringUtil2.null2Empty first.
            return String.format("%s : %s", key, StringUtil2.null2Empty(value));
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();

            // Produces "Response[status : ..., ticketId : ..., ... , dncs : ...]" with all twelve
            // fields in declaration order, separated by ", ".
            sb.append("Response[");
            sb.append(formatField("status", String.valueOf(status)));
            sb.append(", ");
            sb.append(formatField("ticketId", StringUtil2.null2Empty(ticketId)));
            sb.append(", ");
            sb.append(formatField("logCollectorUrl", StringUtil2.null2Empty(logCollectorUrl)));
            sb.append(", ");
            sb.append(formatField("fileSize", String.valueOf(fileSize)));
            sb.append(", ");
            sb.append(formatField("scheme", StringUtil2.null2Empty(scheme)));
            sb.append(", ");
            sb.append(formatField("expires", String.valueOf(expires)));
            sb.append(", ");
            sb.append(formatField("contentType", StringUtil2.null2Empty(contentType)));
            sb.append(", ");
            sb.append(formatField("method", StringUtil2.null2Empty(method)));
            sb.append(", ");
            sb.append(formatField("timeStamp", StringUtil2.null2Empty(timeStamp)));
            sb.append(", ");
            sb.append(formatField("errorCode", StringUtil2.null2Empty(errorCode)));
            sb.append(", ");
            sb.append(formatField("message", StringUtil2.null2Empty(message)));
            sb.append(", ");
            sb.append(formatField("dncs", String.valueOf(dncs)));
            sb.append("]");

            return sb.toString();
        }
    }

    /**
     * Wraps an OMHttpClient to send ticket requests and parse their responses.
     */
    private class TicketHttpClient implements HttpCallback {

        /**
         * Assigned in the constructor, so it is non-null for the life of the wrapper.
         */
        OMHttpClient httpClient = null;

        public TicketHttpClient(String directory) {
            // Registers this wrapper as the callback, but httpInterfaceCallback ignores it.
            // sendHttpRequest reads the status and body straight after the send call instead.
            httpClient = new OMHttpClient(this, directory);
        }

        /**
         * @return OMHttpClient instance
         */
        public OMHttpClient getHttpClient() {
            return httpClient;
        }

        @Override
        public void httpInterfaceCallback(HttpRequest2 xmlHttpRequest) {
            // Nothing to do
        }

        /**
         * Sends an HTTP request to the server and parses the response.
         *
         * @param commandURL The URL that the request should be sent to.
         * @param type       The type of the request.
         * @param postData   Data to be sent in an HTTP post request.
         * @return the parsed response, or null if none is available
         */
        public TicketResponse sendHttpRequest(String commandURL, int type, String postData, boolean newConn) {

            // The boolean result is used only for the log line, so a false return still falls
            // through to reading the status code; the value 20 is forwarded as is.
            if (httpClient.sendHttpRequest(commandURL, type, postData, newConn, 20)) {
                OmLogger.i("sendHttpRequest return value=", true);
            }

            TicketResponse ticketResponse = null;
            // With newConn false, nothing is read and null is returned; sendTicket always passes
            // true.
            if (newConn) {
                int statusCode = httpClient.getStatusCode();
                switch (statusCode) {
                    // 200 and 201 carry success bodies and 400, 401 and 404 carry error bodies. A
                    // JSONException while parsing is logged and leaves the result null.
                    case 200:
                    case 201:
                    case 400:
                    case 401:
                    case 404:
                    {// statuses whose response body is parsed
                        try {
                            ticketResponse = parseResponse(httpClient.getResponseData(), statusCode);
                        } catch (JSONException je) {
                            OmLogger.e("SMC.TicketHelper", je.getMessage());
                        }
                        break;
                    }
                    default: {
                        // Any other code, for example 500, yields a response whose status is 500
                        // and whose other fields keep their defaults.
                        ticketResponse = createStatusResponse(statusCode);
                        break;
                    }
                }
            }

            return ticketResponse;
        }
    }

    /**
     * To create a response with only status code.
     */
    private TicketResponse createStatusResponse(int statusCode) {
        // Only status is set; strings stay null and longs stay 0, which toString prints as empty
        // values and zeros.
        TicketResponse ticketResponse = new TicketResponse();
        ticketResponse.status = statusCode;
        return ticketResponse;
    }

    /**
     * To parse HTTP response.
     */
    private TicketResponse parseResponse(String response, int statusCode) throws JSONException {
        TicketResponse ticketResponse = null;
        // A null body gives a null result even for a parsed status, so callers of sendHttpRequest
        // can get null for a 200 or 201.
        if (response != null) {
            // 201 means a ticket was created. Every key read below is required: a missing one
            // makes getString/getJSONObject throw JSONException, and sendHttpRequest then returns
            // null.
            if (statusCode == 201) {
                ticketResponse = new TicketResponse();
                JSONObject data = new JSONObject(response);

                String ticketId = data.getString("ticketId");
                String timeStamp = data.getString("createdAt");

                ticketResponse.ticketId = ticketId;
                ticketResponse.timeStamp = timeStamp;

                // The expected layout is fileUpload {scheme, url, maxFileSize, expires, config
                // {method, headers {content-type}}}; url becomes logCollectorUrl and maxFileSize
                // becomes fileSize.
                JSONObject fileUpload = data.getJSONObject("fileUpload");
                String scheme = fileUpload.getString("scheme");
                String logUrl = fileUpload.getString("url");
                long fileSize = fileUpload.getLong("maxFileSize");
                long expires = fileUpload.getLong("expires");


                ticketResponse.status=statusCode;
                ticketResponse.scheme=scheme;
                ticketResponse.logCollectorUrl=logUrl;
                ticketResponse.fileSize=fileSize;
                ticketResponse.expires=expires;

                JSONObject config = fileUpload.getJSONObject("config");
                String method = config.getString("method");

                JSONObject headers = config.getJSONObject("headers");
                String contentType = headers.getString("content-type");

                ticketResponse.contentType = contentType;
                ticketResponse.method = method;

            } else if (statusCode == 200) {
                // A 200 body is expected to hold only a numeric "dncs"; getLong throws if it is
                // missing.
                ticketResponse = new TicketResponse();
                JSONObject data = new JSONObject(response);
                ticketResponse.dncs=(data.getLong("dncs"));
                ticketResponse.status=statusCode;

            } else {
                // This branch handles 400, 401 and 404, and needs errorCode, message, timestamp
                // and status in the body. Status is read as a string and converted with
                // Integer.parseInt, so a body "status": "401" gives 401.
                ticketResponse = new TicketResponse();
                JSONObject data = new JSONObject(response);

                String errorCode = data.getString("errorCode");
                String errorMessage = data.getString("message");
                String timeStamp = data.getString("timestamp");
                String status= data.getString("status");
                ticketResponse.errorCode= errorCode;
                ticketResponse.message = errorMessage;
                ticketResponse.timeStamp = timeStamp;
                ticketResponse.status=Integer.parseInt(status);
            }
        }

        return ticketResponse;
    }

    /**
     * Holds a connection attempt and its per-method auth entries. parseJson and toJson2 use the
     * same keys, including "Sessionid" at the top level and "sessionId" inside each auth entry.
     */
    public static class ConnectionInfo {
        String type;
        String sessionId;
        public int connectionStatusCode;
        String method;
        /**
         * Starts empty and is never reassigned, so toJson2 and buildConnectionJson iterate it
         * without a null check.
         */
        List<AuthInfo> authEntries = new ArrayList<>();


        static class AuthInfo {
            public String method;
            public int connectionStatusCode;
            public String sessionId;
        }

        /**
         * Keys are handled in whatever order the object yields them, and unknown keys are skipped.
         * A JSONException is logged and the object is returned with the fields read before the
         * failure.
         */
        public static ConnectionInfo parseJson(String jsonString) {
            ConnectionInfo connectionInfo = new ConnectionInfo();
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                Iterator<?> keys = jsonObject.keys();

                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    switch (key) {
                        case "type":
                            connectionInfo.type = jsonObject.getString(key);
                            break;
                        case "Sessionid":
                            connectionInfo.sessionId = jsonObject.getString(key);
                            break;
                        case "connectionStatusCode":
                            // A value of 0, whether parsed or left unset, is dropped again by
                            // toJson2 and buildConnectionJson.
                            connectionInfo.connectionStatusCode = jsonObject.getInt(key);
                            break;
                        case "method":
                            connectionInfo.method = jsonObject.getString(key);
                            break;
                        // Only the "types" array inside "auth" is read, and any other auth keys
                        // are ignored. Each element must hold method, connectionStatusCode and
                        // sessionId.
                        case "auth":
                            JSONObject authObject = jsonObject.getJSONObject(key);
                            Iterator<?> authKeys = authObject.keys();
                            while (authKeys.hasNext()) {
                                String authKey = (String) authKeys.next();
                                switch (authKey) {
                                    case "types":
                                        JSONArray jsonArray = authObject.getJSONArray("types");
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject typesObject = (JSONObject) jsonArray.get(i);
                                            AuthInfo authInfo = new AuthInfo();
                                            authInfo.method = typesObject.getString("method");
                                            authInfo.connectionStatusCode = typesObject.getInt("connectionStatusCode");
                                            authInfo.sessionId = typesObject.getString("sessionId");
                                            connectionInfo.authEntries.add(authInfo);
                                        }
                                        break;
                                }

                            }
                            break;
                    }
                }
            } catch (JSONException e) {
                OmLogger.e("JsonMetaInfo", e.getMessage());
            }
            return connectionInfo;

        }


        /**
         * Writes the layout parseJson reads. JSONObject.put with a null value leaves the key out,
         * so null type, Sessionid or method are simply absent, and a status code of 0 is omitted.
         */
        JSONObject toJson2() {

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("type", type);
                jsonObject.put("Sessionid", sessionId);
                if (connectionStatusCode != 0) {
                    jsonObject.put("connectionStatusCode", connectionStatusCode);
                }
                jsonObject.put("method", method);

                JSONObject authObject = new JSONObject();
                JSONArray typesArray = new JSONArray();
                for (AuthInfo authInfo : authEntries) {
                    JSONObject typesObject = new JSONObject();
                    typesObject.put("method", authInfo.method);
                    typesObject.put("connectionStatusCode", authInfo.connectionStatusCode);
                    typesObject.put("sessionId", authInfo.sessionId);
                    typesArray.put(typesObject);
                }
                // authObject only ever receives "types", so both checks hold exactly when
                // authEntries is non-empty; with no entries, "auth" is left out.
                if (typesArray.length() > 0)
                    authObject.put("types", typesArray);
                if (authObject.length() > 0)
                    jsonObject.put("auth", authObject);

            } catch (JSONException e) {
                OmLogger.e("JsonMetaInfo", e.getMessage());
            }
            return jsonObject;
        }


    }

    /**
     * Converted with Gson, and each SerializedName matches its field name. parseJson returns null
     * for null input, and Gson leaves fields missing from the JSON as null.
     */
    public static class ActivationMetaDataInfo implements NonObfuscateable {
        @SerializedName("transactionId")
        private String transactionId;
        @SerializedName("timestamp")
        private String timestamp;
        @SerializedName("appId")
        private String appId;
        @SerializedName("activationRequestType")
        private String activationRequestType;
        @SerializedName("jsessionId")
        private String jsessionId;
        @SerializedName("reason")
        private String reason;

        ActivationMetaDataInfo(String transactionId, String timestamp, String appId, String activationRequestType, String jsessionId, String reason) {
            this.transactionId = transactionId;
            this.timestamp = timestamp;
            this.appId = appId;
            this.activationRequestType = activationRequestType;
            this.jsessionId = jsessionId;
            this.reason = reason;
        }

        public static ActivationMetaDataInfo parseJson(String string) {
            if (string == null) {
                return null;
            }
            Gson gson = new Gson();
            return gson.fromJson(string, ActivationMetaDataInfo.class);
        }

        public String toJsonString() {
            Gson gson = new Gson();
            return gson.toJson(this);
        }
    }

    /**
     * Information about a user's logs and any metadata.
     */
    public static class LogSubmission implements Comparable<LogSubmission> {
        /**
         * The fields from installId through email go to the top level of the report built by
         * buildReportJson.
         */
        public String installId;
        public String platform;
        public String clientVersion;
        public String productName;
        public String version;
        public String companyId;
        public String profileId;
        public String dialerId;
        public String osVersion;
        public String timeZone;
        public String nai;
        public String email;

        /**
         * transactionId, ssid, bssid and createdAt go into the report's connection object.
         * ticketId, zipFileName, uploadId, uploadAttempts, lastUploadAttempt and errorType are not
         * written to the report; toString prints all of them except uploadId.
         */
        public String transactionId;
        public String ticketId;
        public String zipFileName;
        public String flow;
        public String ssid;
        public String bssid;
        public String uploadId;
        public int uploadAttempts = 0;
        public String createdAt;

        /* Time of the last upload attempt. */
        public long lastUploadAttempt;

        /* log dump information </br>. */
        public String logDumpVersion;
        public long logDumpSize;

        public int errorType;

        public ConnectionInfo authInfo;
        public ActivationMetaDataInfo activationInfo;

        /**
         * Used only by toString, to mask nai through AppUtil.
         */
        private Context context;

        public LogSubmission(Context context) {
            this.context = context;
        }

        private String formatField(String key, String value) {
            return String.format("%s : %s", key, StringUtil2.null2Empty(value));
        }

        @Override
        public int compareTo(LogSubmission o) {
            // Orders by createdAt as a string comparison, so the result is chronological only if
            // the timestamps share a sortable fixed-width format.
            return createdAt.compareTo(o.createdAt);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();

            // Output starts with the flow name, for example "connection[transactionId : ...,
            // ...]".
            sb.append(flow);
            sb.append("[");
            sb.append(formatField("transactionId", transactionId));
            sb.append(", ");
            sb.append(formatField("zipFileName", zipFileName));
            sb.append(", ");
            sb.append(formatField("ticketId", ticketId));
            sb.append(", ");
            sb.append(formatField("ssid", ssid));
            sb.append(", ");
            sb.append(formatField("bssid", bssid));
            sb.append(", ");
            sb.append(formatField("createdAt", createdAt));
            sb.append(", ");
            sb.append(formatField("timeZone", timeZone));
            sb.append(", ");
            sb.append(formatField("uploadAttempts", String.valueOf(uploadAttempts)));
            sb.append(", ");
            sb.append(formatField("lastUploadAttempt", String.valueOf(lastUploadAttempt)));
            sb.append(", ");
            // nai and email are masked through AppUtil helpers before being printed, while
            // buildReportJson sends the raw values.
            sb.append(formatField("nai", AppUtil.obfuscateUsername(nai, 2, false, context)));
            sb.append(", ");
            sb.append(formatField("email", AppUtil.getLogFilteredString(email, 2)));
            sb.append(", ");
            sb.append(formatField("errorType", String.valueOf(errorType)));
            sb.append(", ");
            // Without authInfo the value is ", ", so the text reads "authInfoList : , ".
            sb.append(formatField("authInfoList", authInfo != null ? authInfo.toJson2().toString() : ", "));

            sb.append("]");

            return sb.toString();
        }
    }

    /**
     * Synchronized on this helper, so concurrent calls on one instance run one at a time. It
     * builds the report, logs the masked submission, posts it with a new client, and returns the
     * parsed TicketResponse or null.
     */
    synchronized TicketResponse sendTicket(TicketHelper.LogSubmission logSubmission, String url) {
        JSONObject dataJsonObject = null;
        try {
            // A JSONException from building the report is logged here and does not stop the
            // method.
            dataJsonObject = buildReportJson(logSubmission);
            OmLogger.i("SMC.TicketHelper", new Object[]{"Send data to get ticket id : ", logSubmission.toString()});
        } catch (JSONException e) {
            OmLogger.e("SMC.TicketHelper", e.getMessage());
        }

        // Each call gets its own client, created with AppConstants.appName as its directory
        // argument, so headers set below apply only to this request.
        TicketHelper.TicketHttpClient ticketHttpClient = new TicketHelper.TicketHttpClient(AppConstants.appName);

        ticketHttpClient.getHttpClient().setHeader("x-api-key", "YOUR_X_API_KEY");
        ticketHttpClient.getHttpClient().setContentType("application/json");
        // Post and response logging are turned off on the client; the submission is logged once
        // above, with nai and email masked.
        ticketHttpClient.getHttpClient().setLogPostData(false);
        ticketHttpClient.getHttpClient().setLogResponseData(false);

                // Request type 1 is used with newConn true, so the status code is always read and
                // mapped to a response.
                return ticketHttpClient.sendHttpRequest(url, 1, dataJsonObject.toString(), true);
    }




    /**
     * A null activationInfo yields an empty object, so an activation flow always gets an
     * "activation" key. Otherwise Gson's JSON text is parsed back into a JSONObject.
     */
    private JSONObject activationToJson(ActivationMetaDataInfo activationInfo) throws JSONException {
        JSONObject activationInfoJSONObject;
        if (activationInfo != null) {
            activationInfoJSONObject = new JSONObject(activationInfo.toJsonString());
        } else {
            activationInfoJSONObject = new JSONObject();
        }
        return activationInfoJSONObject;
    }

    /**
     * Build JSON string from {@code LogSubmission}.
     */

    private JSONObject buildReportJson(LogSubmission data) throws  JSONException{

        // The report holds the device and user fields at the top level, "logDump" {size, version}
        // and "issue". The timeZone field is written under the lowercase key "timezone", and null
        // values are left out by put.
        JSONObject reportJson = new JSONObject();
        reportJson.put("installId", data.installId);
        reportJson.put("platform", data.platform);
        reportJson.put("clientVersion", data.clientVersion);
        reportJson.put("productName", data.productName);
        reportJson.put("version", data.version);

        reportJson.put("companyId",data.companyId);
        reportJson.put("profileId", data.profileId);
        reportJson.put("dialerId", data.dialerId);
        reportJson.put("osVersion", data.osVersion);
        reportJson.put("timezone", data.timeZone);
        reportJson.put("nai", data.nai);
        reportJson.put("email", data.email);

        JSONObject logDumpJson = new JSONObject();
        logDumpJson.put("size", data.logDumpSize);
        logDumpJson.put("version", data.logDumpVersion);
        reportJson.put("logDump", logDumpJson);

        JSONObject issueJson = buildIssueJson(data);
        reportJson.put("issue", issueJson);

        return reportJson;
    }

    /**
     *  A utility method for {@code#buildReportJson(LogSubmission)}.
     */
    private JSONObject buildIssueJson(LogSubmission data) throws JSONException {
        JSONObject issueJson = new JSONObject();
        issueJson.put("flow", data.flow);
        // flow is compared ignoring case, so "Connection" also gets a connection object. Any other
        // non-empty flow produces an issue object with only "flow".
        if(!StringUtil2.isNullOrEmpty(data.flow)) {
            if(data.flow.equalsIgnoreCase("connection")) {
                JSONObject connectionJson = buildConnectionJson(data);
                issueJson.put("connection", connectionJson);
            }
            else if(data.flow.equalsIgnoreCase("activation")) {
                JSONObject activationJson = activationToJson(data.activationInfo);
                issueJson.put("activation", activationJson);
            }
        }
        return issueJson;
    }


    /**
     * A utility method for {@code #buildIssueJson(LogSubmission)}.
     */
    private JSONObject buildConnectionJson(LogSubmission data) throws JSONException {
        JSONObject connectionJson = new JSONObject();
        // appId comes from the helper's Context, not from the submission.
        connectionJson.put("appId", AppUtil.getAppId(context));
        connectionJson.put("transactionId", data.transactionId);
        connectionJson.put("ssid", data.ssid);
        connectionJson.put("bssid", data.bssid);
        // The connection "timestamp" is the submission's createdAt.
        connectionJson.put("timestamp", data.createdAt);
        // Without authInfo, only the appId and transaction fields are written. Otherwise the
        // ConnectionInfo layout of toJson2 is inlined here, with "auth" written only when there is
        // at least one entry.
        if(data.authInfo != null) {
            connectionJson.put("type", data.authInfo.type);
            connectionJson.put("Sessionid", data.authInfo.sessionId);
            if(data.authInfo.connectionStatusCode != 0) {
                connectionJson.put("connectionStatusCode", data.authInfo.connectionStatusCode);
            }
            connectionJson.put("method", data.authInfo.method);

            if (data.authInfo.authEntries.size() > 0) {
                JSONArray authEntriesArray = new JSONArray();
                for (ConnectionInfo.AuthInfo info : data.authInfo.authEntries) {
                    JSONObject authEntryJson = new JSONObject();
                    authEntryJson.put("method", info.method);
                    authEntryJson.put("connectionStatusCode", info.connectionStatusCode);
                    authEntryJson.put("sessionId", info.sessionId);

                    authEntriesArray.put(authEntryJson);
                }
                JSONObject authJson = new JSONObject();
                authJson.put("types", authEntriesArray);
                connectionJson.put("auth", authJson);
            }
        }
        return connectionJson;
    }

}
