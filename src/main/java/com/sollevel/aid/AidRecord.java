package com.sollevel.aid;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * The advertising-id record posted to the AID feed. The field names are the record's JSON keys:
 * dv device info, t creation time (ms), id the advertising id, lat limit-ad-tracking, ty record
 * type, ver record version, cid client id.
 */
class AidRecord {

    JsonObject dv;
    long t;
    String id;
    boolean lat;
    String ty;
    String ver;
    String cid;

    /**
     * The record as JSON.
     */
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
