package com.sollevel.http2;

import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicHeader;

/**
 * Contains relavent information from HTTP response
 */
public class HttpResponse2 implements Serializable {
    private String contentEncoding;
    private int errorCode;
    private long contentLength;
    private String contentType;

    private long lastModified;
    private long date;
    private long expiration;
    private Map<String, List<String>> headerFields;
    private BasicHeader[] apacheHeaders;

    private int requestId;
    /**
     * -1 means no status was received, for example after a connection failure.
     */
    private int responseCode = -1;
    private String responseMessage;
    private String requestDescription;
    private String responseBody;
    private InputStream inputStream;
    private Map<String, List<String>> requestHeaders;

    private Throwable throwable;
    private long timestamp;
    private long elapsedTime;
    private final String url;
    private String proxyHost;

    /**
     * This constructor leaves timestamp at 0. httpMethod must be non-null.
     */
    protected HttpResponse2(int id, HttpClient.HttpMethod httpMethod,
            String requestUrl) {
        this.requestId = id;
        this.requestDescription = httpMethod.toString();
        this.url = requestUrl;
    }

    public HttpResponse2(final String url) {
        this.url = url;
        timestamp = System.currentTimeMillis();
    }

    /**
     * The setters without public are visible only inside com.sollevel.http2.
     */
    void setRequestId(int id) {
        this.requestId = id;
    }

    void setContentLength(long size) {
        this.contentLength = size;
    }

    void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    void setContentEncoding(String enc) {
        this.contentEncoding = enc;
    }

    void setRequestHeaders(final Map<String, List<String>> headers) {
        this.requestHeaders = headers;
    }

    void setApacheHeaders(final BasicHeader[] httpHeaders) {
        this.apacheHeaders = httpHeaders;
    }

    void setErrorCode(final int error) {
        this.errorCode = error;
    }

    void setElapsedTime(long time) {
        this.elapsedTime = time;
    }

    void setContentType(final String c) {
        this.contentType = c;
    }

    void setLastModified(final long time) {
        this.lastModified = time;
    }

    void setDate(final long time) {
        this.date = time;
    }

    void setExpiration(final long time) {
        this.expiration = time;
    }

    void setResponseMessage(final String message) {
        this.responseMessage = message;
    }

    void setProxyHost(final String proxymHost) {
        this.proxyHost = proxymHost;
    }

    void setTimestamp(long time) {
        this.timestamp = time;
    }

    public BasicHeader[] getApacheHeaders() {
        return apacheHeaders;
    }

    public Map<String, List<String>> getHeaderFields() {
        return headerFields;
    }

    /**
     * Return the unique request ID associated with this response
     * 
     * @return request unique request ID
     */
    public int getRequestId() {
        return requestId;
    }

    /**
     * Return response body
     * 
     * @return response body
     */
    public String getResponseBody() {
        return responseBody;
    }

    /**
     * Get the response code. If the response code is between 200-299, then the
     * request was successful. If the response code is between 300-399, then the
     * request needs further user inspection such as following redirects to login
     * into a captive portal. If the response code is <0 or >=400, then the request
     * encountered errors. Redirect codes are all reported as 302.
     * 
     * @return response code
     */
    public int getResponseCode() {
        // 301, 302, 303, 307 and 308 all return 302. The raw code cannot be read through this
        // getter.
        switch(this.responseCode) {
        case HttpURLConnection.HTTP_MOVED_PERM:
        case HttpURLConnection.HTTP_MOVED_TEMP:
        case HttpURLConnection.HTTP_SEE_OTHER: 
        case 307:
        case 308:
            return HttpURLConnection.HTTP_MOVED_TEMP;
        }
        return responseCode;
    }

    /**
     * Get the response message
     * 
     * @return response message
     */
    public String getResponseMessage() {
        return responseMessage;
    }

    /**
     * Get the throwable associated with this response
     * 
     * @return throwable thrown, when there was a failure
     */
    public Throwable getThrowable() {
        return throwable;
    }

    public String getURL() {
        return url;
    }

    /**
     * Was the response successful or there were errors
     * 
     * @return if successful, then true, otherwise false
     */
    public boolean isSuccess() {
        // Success depends only on the throwable. A 404 with no throwable counts as success, so
        // callers must check the code too.
        return throwable == null;
    }

    public void setHeaderFields(Map<String, List<String>> map) {
        this.headerFields = map;
    }

    public void setResponseBody(String data) {
        this.responseBody = data;
    }

    public void setResponseCode(int code) {
        this.responseCode = code;
    }

    public void setThrowable(Throwable e) {
        this.throwable = e;
    }

    public String toString() {
        StringBuilder str = new StringBuilder();

        // The url constructor leaves requestId at 0, so "RequestID : 0" is printed unless the id
        // was set to -1.
        if (getRequestId() != -1) {
            str.append(String.format("RequestID : %s\n", getRequestId()));
        }
        
        if (isSuccess()) {
            str.append(String.format("Response code : %s\n", getResponseCode()));
            str.append(String.format("Response body : %s\n", getResponseBody()));
        } else {
            // throwable is non-null here because isSuccess was false. A null message prints as
            // "null".
            str.append(String.format("Exception : %s\n", getThrowable().getMessage()));
        }

        return str.toString();
    }
}
