package com.sollevel.util;

/**
 * One AmIOn (internet reachability) check: the URL fetched, the substring its response must
 * contain when the device is online, and the user agent sent with the request.
 */
public class AmIOnEntry {

    private final String url;
    private final String response;
    private final String userAgent;

    public AmIOnEntry(String url, String response, String userAgent) {
        this.url = url;
        this.response = response;
        this.userAgent = userAgent;
    }

    public String getUrl() {
        return url;
    }

    public String getResponse() {
        return response;
    }

    public String getUserAgent() {
        return userAgent;
    }

    @Override
    public String toString() {
        return "AmIOnEntry[url=" + url + ", response=" + response + ", userAgent=" + userAgent + "]";
    }
}
