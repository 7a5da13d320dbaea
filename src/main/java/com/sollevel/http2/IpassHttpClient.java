package com.sollevel.http2;

import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * OkHttp client to talk to the gateway
 * 
 * Two methods of communication are supported
 * 1. Blocking - Call postSync() and get response from this method
 * 2. Async - Call <post/get>Async() with a listener to get response 
 *      on the listener
 */
public class IpassHttpClient {
    /**
     * Rebuilt from clientBuilder on every request. evictConnections uses the most recent one.
     */
    private OkHttpClient client;
    private final OkHttpClient.Builder clientBuilder;
    /**
     * Listener of the most recent async call. Each pending request keeps the listener it was
     * sent with.
     */
    private ResponseListener listener;
    private final SocketFactory socketFactory;
    private final boolean followRedirects;
    private final String[] certificates;
    private final boolean useSocketFactory;
    private final int connectTimeout;
    private final int readTimeout;
    private final boolean logRequest;
    private final boolean logResponse;
    private final boolean closeConnectionPool;
    
    /**
     * When valid is false, errorResult holds the failure and the builder must not be sent.
     */
    private static class RequestSetup {
        // Okhttp request builder
        Request.Builder builder;
        // Error result if any while building the request
        HttpResponse2 errorResult;
        // Is request valid
        boolean valid;
        
        private RequestSetup(Request.Builder builder, HttpResponse2 errorResult, 
                boolean valid) {
            this.builder = builder;
            this.errorResult = errorResult;
            this.valid = valid;
        }
    }
    
    /**
     * Builder class for http2 client
     */
    public static class IpassHttpClientBuilder {
        private boolean followRedirects = false;
        private SocketFactory socketFactory = null;
        private String[] certificates;
        /**
         * Seconds; the constructor applies them with TimeUnit.SECONDS. For example, 20 gives a
         * 20-second limit.
         */
        private int connectTimeout = 20;
        private int readTimeout = 20;
        
        private boolean logRequest = true;
        private boolean logResponse = true;
        private boolean closeConnectionPool = false;
        
        /**
         * Create a new IpassHttpClient object
         * @return
         */
        public IpassHttpClient createIpassHttpClient() {
            return new IpassHttpClient(socketFactory, 
                    followRedirects, certificates, 
                    true, connectTimeout, readTimeout,
                    logRequest, logResponse, closeConnectionPool);
        }
        
        /**
         * Create an insecure IpassHttpClient
         * @return
         */
        public IpassHttpClient createUnsafeIpassHttpClient() {
            // Passes false for useSocketFactory, so the base builder comes from createBuilder with
            // the certificates instead of newBuilderWithSocketFactory.
            return new IpassHttpClient(socketFactory, 
                    followRedirects, certificates, 
                    false, connectTimeout, readTimeout,
                    logRequest, logResponse, closeConnectionPool);
        }
        
        /**
         * Set if you would like to close all connections before submitting
         * a new request
         * @param close
         * @return
         */
        public IpassHttpClientBuilder setCloseConnectionPool(boolean close) {
            // Eviction runs on each request before the call is made.
            this.closeConnectionPool = close;
            return this;
        }
        
        /**
         * Set the connect timeout on the http connection
         * @param timeout
         * @return
         */
        public IpassHttpClientBuilder setConnectionTimeout(int timeout) {
            this.connectTimeout = timeout;
            return this;
        }
        
        /**
         * Set the follow redirects flag on the http connection
         * @param followRedirects
         * @return
         */
        public IpassHttpClientBuilder setFollowRedirects(boolean followRedirects) {
            this.followRedirects = followRedirects;
            return this;
        }
        
        /**
         * Set the log request flag
         * @param logRequest
         * @return
         */
        public IpassHttpClientBuilder setLogRequest(boolean logRequest) {
            this.logRequest =  logRequest;
            return this;
        }

        /**
         * Set the log response flag
         * @param logResponse
         * @return
         */
        public IpassHttpClientBuilder setLogResponse(boolean logResponse) {
            this.logResponse =  logResponse;
            return this;
        }
        
        /**
         * Set the read timeout for the http connection
         * @param timeout
         * @return
         */
        public IpassHttpClientBuilder setReadTimeout(int timeout) {
            this.readTimeout = timeout;
            return this;
        }
        
        /**
         * Set the socket factory to use when connecting to the server
         * @param factory
         * @return
         */
        public IpassHttpClientBuilder setSocketFactory(SocketFactory factory) {
            this.socketFactory = factory;
            return this;
        }
    }
    
    /**
     * Private constructor
     * @param factory
     * @param followRedirects
     * @param certificates
     * @param useSocketFactory
     * @param connectTimeout
     * @param readTimeout
     * @param logRequest
     * @param logResponse
     * @param closeConnectionPool
     */
    private IpassHttpClient(SocketFactory factory,
            boolean followRedirects, String[] certificates, 
            boolean useSocketFactory,
            int connectTimeout, int readTimeout,
            boolean logRequest, boolean logResponse, 
            boolean closeConnectionPool) {
        
        this.socketFactory = factory;
        this.followRedirects = followRedirects;
        this.certificates = certificates;
        this.useSocketFactory = useSocketFactory;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.logRequest = logRequest;
        this.logResponse = logResponse;
        this.closeConnectionPool = closeConnectionPool;
        
        if (useSocketFactory) {
            clientBuilder = OkHttpUtil.getInstance()
                    .newBuilderWithSocketFactory(socketFactory);
        } else {
            clientBuilder = OkHttpUtil.getInstance()
                    .createBuilder(null, socketFactory, certificates);
        }
        
        // Applied after the base builder is created, so these values override any timeouts or
        // redirect setting the base builder had.
        clientBuilder
                .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                .readTimeout(readTimeout, TimeUnit.SECONDS)
                .followRedirects(followRedirects);
    }
    
    /**
     * Internal class to receive async responses
     */
    private static class OkHttpCallback implements Callback {

        /**
         * owner.listener is captured at enqueue time, so a later request does not receive this
         * result. OkHttp invokes these callbacks on its dispatcher threads, not the caller's thread.
         */
        private IpassHttpClient owner;
        private final ResponseListener listener;
        
        public OkHttpCallback(IpassHttpClient owner) {
            this.owner = owner;
            this.listener = owner != null ? owner.listener : null;
        }
        
        @Override
        public void onFailure(Call call, IOException e) {
            HttpResponse2 result; 
            
            if (owner != null && listener != null) {
                result = owner.buildResponse(call.request().url().toString(), 
                        call, null, e);
                listener.onResponse(result);
            }
        }

        @Override
        public void onResponse(Call call, Response response) {
            HttpResponse2 result; 
            
            if (owner != null && listener != null) {
                result = owner.buildResponse(call.request().url().toString(), 
                        call, response, null);
                listener.onResponse(result);
            }
        }
    }
    
    /**
     * Get the request tag
     * @param call
     * @return
     */
    private int getRequestTag(Call call) {
        Object tag = call.request().tag();
        
        // A request without an Integer tag gives -1, matching the "no tag" value used by
        // buildRequest.
        return (tag != null && tag instanceof Integer) ? (Integer)tag : -1;
    }
    
    /**
     * Create a HttpResponse2 when exceptions occur
     * @param url
     * @param e
     * @return
     */
    private HttpResponse2 errorResponse(String url, Exception e) {
        // Only the message is kept; the original exception type and stack trace are lost.
        // requestId stays 0 and the response code stays -1.
        HttpResponse2 errorResult = new HttpResponse2(url);
        
        errorResult.setThrowable(new Throwable(e.getMessage()));
        return errorResult;
    }
    
    /**
     * Convenience method to build a response object consistent for all results
     * @param url
     * @param call
     * @param response
     * @param ex
     * @return
     */
    private HttpResponse2 buildResponse(String url, Call call, 
            Response response, Exception ex) {
        HttpResponse2 result = new HttpResponse2(url);
        
        result.setRequestId(getRequestTag(call));
        
        if (response != null) {
            result.setResponseCode(response.code());
            
            Headers responseHeaders = response.headers();
            
            if (responseHeaders != null) {
                result.setHeaderFields(responseHeaders.toMultimap());
            }
            
            // Reads and closes the body. If reading fails, the body is null but no throwable is
            // set.
            result.setResponseBody(readBody(response));
        }
        
        if (ex != null) {
            result.setThrowable(new Throwable(ex.getMessage()));
        }

        logResponseDetails(result);
        return result;
    }
    
    /**
     * Convenience method to build the network request
     * Any exception encountered while building the request is considered
     * an error and cannot be corrected
     * @param url
     * @param userAgent
     * @param headers
     * @param requestBuilder
     * @return RequestSetup
     */
    private RequestSetup buildRequest(int requestTag, String url, String userAgent, 
            HttpHeaders headers, Request.Builder requestBuilder) {
        HttpResponse2 errorResult = null;
        boolean valid = true;
        
        try {
            requestBuilder.url(url);
            
            // -1 means untagged and is not stored as a tag.
            if (requestTag != -1) {
                requestBuilder.tag(requestTag);
            }
            
            Headers.Builder headerBuilder = new Headers.Builder();
            
            // User-Agent is added first. A User-Agent in headers is appended as an extra value and
            // does not replace it.
            if (!StringUtil2.isNullOrEmpty(userAgent)) {
                headerBuilder.add("User-Agent", userAgent);
            }
            
            if (headers != null) {
                Map<String, List<String>> headerFields = headers.getHeaders();
                
                for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
                    for (String value : entry.getValue()) {
                        headerBuilder.add(entry.getKey(), value);
                    }
                }
            }
            
            requestBuilder.headers(headerBuilder.build());
                        
        } catch (IllegalArgumentException ex) {
            valid = false;
            errorResult = errorResponse(url, ex);
            errorResult.setRequestId(requestTag);
            
            OmLogger.error("SMC.iPassHttpClient", ex.getMessage());
        }
        
        return new RequestSetup(requestBuilder, errorResult, valid);
    }
    
    /**
     * Read response body safely
     * @param response
     * @return
     */
    private String readBody(Response response) {
        // Loads the whole body into memory. A read error is logged and returns null.
        ResponseBody body = response.body();
        
        if (body != null) {
            try {
                return body.string();
            }  catch (IOException ex) {
                OmLogger.error("SMC.iPassHttpClient", ex.getMessage());
            }
        }
        
        return null;
    }
    
    /**
     * Evict connections to start clean
     */
    private void evictConnections() {
        // evictAll closes only idle pooled connections; connections in use stay open. Failures
        // here are logged and do not stop the request.
        try {
            ConnectionPool pool = client.connectionPool();
            
            if (pool != null) {
                OmLogger.info("SMC.iPassHttpClient", "connection count:", 
                        pool.connectionCount());
            
                pool.evictAll();
            
                OmLogger.info("SMC.iPassHttpClient", 
                        "after evict, connection count:", 
                        pool.connectionCount());
            }
        } catch (Exception e) {
            OmLogger.error("SMC.iPassHttpClient", "Exception:", e.getMessage());
        }
    }
    
    /**
     * Log details of the response received
     * @param result
     */
    private void logResponseDetails(HttpResponse2 result) {
        OmLogger.info("SMC.iPassHttpClient", 
                String.format("%s received response for %s", 
                        result.isSuccess() ? "Successful" : "Failure", 
                        result.getURL()));
        
        if (logResponse) {
            OmLogger.info("SMC.iPassHttpClient", 
                    String.format("Response : %s", result.toString()));
        }
    }
    
    /**
     * Send an async request using ok client
     * 
     * @param request
     */
    private void enqueueRequest(Request request) {
        // Evicting before newCall keeps the request from reusing an idle pooled connection.
        // Clients built from the same builder share its pool.
        logRequestDetails(request);
        
        client = clientBuilder.build();
        
        if (closeConnectionPool) {
            evictConnections();
        }
        
        client.newCall(request).enqueue(new OkHttpCallback(this));
    }
    
    /**
     * Convenience method to log details of the request
     * @param request
     */
    private void logRequestDetails(Request request) {
        if (logRequest) {
            OmLogger.info("SMC.iPassHttpClient", 
                    String.format("Request : %s", request.toString()));
        }
    }
    
    /**
     * Execute a synchronous request 
     * @param request
     */
    private HttpResponse2 executeRequest(Request request) {
        // Blocks the calling thread, so on Android it must not run on the main thread. An
        // IOException becomes a response with code -1 and a throwable.
        Response response = null;
        IOException ioException = null;
        Call call = null;
        
        client = clientBuilder.build();
        
        if (closeConnectionPool) {
            evictConnections();
        }
        
        try {
            logRequestDetails(request);
            
            call = client.newCall(request);
            response = call.execute();
        } catch (IOException ex) {
            ioException = ex;
            OmLogger.error("SMC.iPassHttpClient", ex.getMessage());
        }
        
        return buildResponse(request.url().toString(), call, response, ioException);
    }
    
    /**
     * Perform a http get async request with request tag
     * @param requestTag
     * @param url
     * @param callback
     * @param userAgent
     */
    public void getAsync(int requestTag, String url, String userAgent,  
            ResponseListener callback) {
        getAsync(requestTag, url, userAgent, null, callback);
    }
    
    /**
     * Perform a http get async request with request tag and headers
     * @param requestTag
     * @param url
     * @param callback
     * @param headers
     */
    public void getAsync(int requestTag, String url, String userAgent, 
            HttpHeaders headers, ResponseListener callback) {
        RequestSetup setup;
        
        // With a null callback nothing is sent and nothing is reported; the call only logs.
        if (callback == null) {
            OmLogger.error("SMC.iPassHttpClient", 
                    "Callback cannot be null for async requests");
        } else {
            // A build failure is reported to this callback synchronously.
            this.listener = callback;
            Request.Builder requestBuilder = new Request.Builder();
            setup = buildRequest(requestTag, url, userAgent, headers, 
                    requestBuilder);
            if (setup.valid) {
                requestBuilder.get();

                // Exceptions from building or enqueueing are only logged, and the callback is not
                // called.
                try {
                    enqueueRequest(requestBuilder.build());
                } catch (Exception e) {
                    OmLogger.error("SMC.iPassHttpClient", e.getMessage());
                }
            } else {
                callback.onResponse(setup.errorResult);
            }
        }
    }
    
    
    /**
     * Perform a http get async request
     * 
     * @param url
     * @param userAgent
     * @param callback
     */
    public void getAsync(String url, String userAgent, ResponseListener callback) {
        getAsync(url, userAgent, null, callback);
    }
    
    /**
     * Perform a http get async request with headers
     * @param url
     * @param userAgent
     * @param headers
     * @param callback
     */
    public void getAsync(String url, String userAgent, HttpHeaders headers,
            ResponseListener callback) {
        // -1 sends the request untagged.
        getAsync(-1, url, userAgent, headers, callback);
    }
    
    /**
     * Post an async request with various parameters such as requestTag, url, 
     * body, mediatype, userAgent, headers and listener
     * 
     * @param requestTag
     * @param url
     * @param body
     * @param mediaType
     * @param userAgent
     * @param headers
     * @param callback
     */
    public void postAsync(int requestTag, String url,
            String body, String mediaType, String userAgent, 
            HttpHeaders headers, ResponseListener callback) {
        RequestSetup setup;
        
        if (callback == null) {
            OmLogger.error("SMC.iPassHttpClient", 
                    "Callback cannot be null for async requests");
        } else {
            this.listener = callback;
            
            Request.Builder requestBuilder = new Request.Builder();
            setup = buildRequest(requestTag, url, userAgent, headers, 
                    requestBuilder);
            if (setup.valid) {
                // If MediaType.parse returns null, OkHttp encodes the body as UTF-8 and adds no
                // Content-Type from the body.
                requestBuilder.post(RequestBody.create(MediaType.parse(mediaType), body));

                try {
                    enqueueRequest(requestBuilder.build());
                } catch (Exception e) {
                    OmLogger.error("SMC.iPassHttpClient", e.getMessage());
                }
            } else {
                callback.onResponse(setup.errorResult);
            }
        }
    }
    
    /**
     * Post a request synchronously and block till we receive a response
     * @param tag
     * @param url
     * @param body
     * @param mediaType
     * @param userAgent
     * @param headers
     * @return HttpResponse2
     */
    public HttpResponse2 postSync(int tag, String url, String body,
            String mediaType, String userAgent, HttpHeaders headers) {
        // Never null. HTTP error statuses come back with isSuccess true, so callers must check
        // getResponseCode.
        HttpResponse2 result;
        RequestSetup setup;
        Request.Builder requestBuilder = new Request.Builder();
        
        setup = buildRequest(tag, url, userAgent, headers, 
                requestBuilder);
        
        if (setup.valid) {
            requestBuilder.post(RequestBody.create(MediaType.parse(mediaType), body));

            try {
                Request request = requestBuilder.build();
                
                result = executeRequest(request);
            } catch (Exception e) {
                OmLogger.error("SMC.iPassHttpClient", e.getMessage());
                
                // The exception is converted into a result instead of being thrown, so the code
                // stays -1.
                result = errorResponse(url, e);
            }
        } else {
            result = setup.errorResult;
        }
        
        return result;
    }
}
