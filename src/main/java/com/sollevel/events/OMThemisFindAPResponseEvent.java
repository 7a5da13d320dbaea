/*
 * Carries the result of one Themis access-point lookup to its listeners: the entries asked about,
 * the answers, the response code and four request timings. The constructor sets all fields once.
 * The lists are kept by reference, so later changes to them show through the getters.
 */
package com.sollevel.events;

import com.sollevel.themis.NetworkEntry;
import com.sollevel.themis.ThemisApResponse;
import java.util.ArrayList;

/**
 * Themis answers for access points: the requested networks, the answers (null when the
 * request failed), the response code (-1 when none) and the timings of the request.
 */
public class OMThemisFindAPResponseEvent extends OMEvent {

    private final ArrayList<NetworkEntry> networkRequestList;
    private final ArrayList<ThemisApResponse> scanListResponse;
    private final int responseCode;
    private final long dnsQueryTime;
    private final long requestDuration;
    private final long connectTime;
    private final long responseTime;

    public OMThemisFindAPResponseEvent(ArrayList<NetworkEntry> networkRequestList, ArrayList<ThemisApResponse> scanListResponse, int responseCode, long dnsQueryTime, long requestDuration, long connectTime, long responseTime) {
        this.networkRequestList = networkRequestList;
        this.scanListResponse = scanListResponse;
        this.responseCode = responseCode;
        this.dnsQueryTime = dnsQueryTime;
        this.requestDuration = requestDuration;
        this.connectTime = connectTime;
        this.responseTime = responseTime;
    }

    public ArrayList<NetworkEntry> getNetworkRequestList() {
        return networkRequestList;
    }

    /**
     * Callers must check for null before iterating, because a failed request and an empty answer
     * are different cases.
     */
    public ArrayList<ThemisApResponse> getScanListResponse() {
        return scanListResponse;
    }

    /**
     * Compare with -1 before treating the value as a real code.
     */
    public int getResponseCode() {
        return responseCode;
    }
}
