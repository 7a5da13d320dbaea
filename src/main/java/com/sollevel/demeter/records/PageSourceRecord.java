/*
 * Holds the values of a page-source record. They are set through the chained Builder and copied
 * once by the constructor, and getJSONObject turns them into a JSON object.
 */
package com.sollevel.demeter.records;

import com.sollevel.util.OmLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Page seen during an AmIOn check: user agent "ua", redirect type "rt" and the page content
 * "pc" (already compressed and Base64 encoded by the caller).
 */
public class PageSourceRecord extends BaseRecord {

    private String userAgent;
    private int redirectType;
    private String pageContent;

    /**
     * The fields are copied here, so later setter calls on the same builder do not change a record
     * that is already built.
     */
    public PageSourceRecord(Builder builder) {
        super(builder);
        userAgent = builder.userAgent;
        redirectType = builder.redirectType;
        pageContent = builder.pageContent;
    }

    @Override
    public JSONObject getJSONObject() {
        // A put that throws is logged and the partly filled object is still returned, so callers
        // never get null. A null user agent or page content removes that key rather than writing a
        // null value.
        JSONObject json = new JSONObject();
        try {
            json.put("ua", userAgent);
            // When addRedirectType was never called, the value is the int default 0.
            json.put("rt", redirectType);
            json.put("pc", pageContent);
        } catch (JSONException e) {
            OmLogger.e("OM.PageSourceRecord", "JSONException:", e.getMessage());
        }
        return json;
    }

    public static class Builder extends RecordBuilder {
        private String userAgent;
        private int redirectType;
        private String pageContent;

        public Builder addUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public Builder addRedirectType(int redirectType) {
            this.redirectType = redirectType;
            return this;
        }

        public Builder addPageContent(String pageContent) {
            this.pageContent = pageContent;
            return this;
        }

        public PageSourceRecord build() {
            return new PageSourceRecord(this);
        }
    }
}
