package com.sollevel.http2;

import com.sollevel.http.OMHttpClient;

/**
 * Creates different types of http clients 
 *
 */
public final class HttpClientFactory {

    /**
     * Get IpassHttpClientBuilder object
     * @return IpassHttpClientBuilder
     */
    public static IpassHttpClient.IpassHttpClientBuilder getIpassHttpClientBuilder() {
        // Each call returns a new builder holding the default settings.
        return new IpassHttpClient.IpassHttpClientBuilder();
    }

    /**
     * Each call creates a new client; nothing is cached.
     */
    public OMHttpClient getApacheInstance(String userAgent) {
        return new OMHttpClient(null, userAgent);
    }
    
     public OMHttpClient getApacheInstance(String userAgent, String[] certificates) {
        return new OMHttpClient(null, userAgent, certificates);
    }
     /**
     * Get an instance of HttpClient
     * @return
     */
    public HttpClient getURLConnectionInstance() {
        return new HttpClient();
    }
}
