/*
 * Builds an advertising-id record string, posts it asynchronously to a feed URL, and keeps a copy
 * in application preferences when a post fails. submit builds the record with create, stores it in
 * pendingRecord and hands it to postRecord. The HTTP client reports the result to onResponse on
 * this object, which queues either the save or the clear runnable on a main-looper Handler, so
 * preference writes and the reset of pendingRecord run on the main thread. When create yields
 * null, submit instead posts the record previously saved in preferences.
 */
package com.sollevel.aid;

import android.content.Context;
import android.os.Handler;

import com.google.gson.JsonObject;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.http2.HttpClientFactory;
import com.sollevel.http2.HttpResponse2;
import com.sollevel.http2.ResponseListener;
import com.sollevel.util.OmLogger;

/* this class creates an advertising id record and posts it to the feed url */
public class AidRecordCreator implements ResponseListener
{
    private Context context;
    private String pendingRecord;
    private String feedUrl;
    /**
     * Bound to the main looper in the constructor; both runnables below are posted through it
     * rather than run on the callback thread.
     */
    Handler handler;

    public AidRecordCreator(Context ctx, String url) {
        context = ctx;
        feedUrl = url;
        handler = new Handler(context.getMainLooper());
    }

    private void savePendingRecord()
    {
        // The runnable reads pendingRecord when it runs, not when it is posted, so a submit that
        // happens in between causes the newer record to be saved.
        handler.post(savePendingRecord);
    }

    private void postRecord(String pendingRecord)
    {
        OmLogger.info("iPass.AidRecordCreator", "postAdIDRecord called");
        // Passing this as the listener routes the outcome to onResponse, which decides whether the
        // record is cleared or kept for a later retry.
        HttpClientFactory.getIpassHttpClientBuilder().setConnectionTimeout(20).setReadTimeout(20).setFollowRedirects(true).createUnsafeIpassHttpClient()
                .postAsync(1, feedUrl, pendingRecord, "application/json; charset=utf-8", "iPassConnect", null, this);
    }

    private void clearPendingRecord()
    {
        handler.post(clearPending);
    }

    /**
     * Fills a fresh AidRecord with the given id, limit-ad-tracking flag, client id and device
     * JSON, plus the current time in milliseconds, type "adid" and version "1.0", and returns its
     * toString form as the body to post.
     */
    protected String create(String id, boolean lat, String cid, JsonObject dv)
    {
        AidRecord record = new AidRecord();

        record.dv = dv;
        record.t = System.currentTimeMillis();
        record.id = id;
        record.lat = lat;
        record.ty = "adid";
        record.ver = "1.0";
        record.cid = cid;

        return record.toString();
    }

    @Override
    public void onResponse(HttpResponse2 httpResponse2) {
        if( httpResponse2.isSuccess() )
        {
            OmLogger.info("iPass.AidRecordCreator", "Successfully posted ad ID record", httpResponse2.getResponseBody());
            clearPendingRecord();
        }
        else
        {
            OmLogger.error("iPass.AidRecordCreator", "failed to send ad ID record");
            savePendingRecord();
        }
    }

    /* submit record to server */
    public void submit(String id, boolean lat, String cid, JsonObject dv)
    {
        OmLogger.debug("iPass.AidRecordCreator", "submit called");

        if( feedUrl != null )
        {
            pendingRecord = create(id, lat, cid, dv);
            if( pendingRecord != null)
            {
                postRecord(pendingRecord);
            }
            else
            {
                // Fallback path when create returns null: retry the record stored by an earlier
                // failed post, or log that nothing is available.
                String savedRecord = ApplicationPrefs.getInstance(context).getPendingAdIdRecord();
                if( savedRecord != null )
                {
                    postRecord(savedRecord);
                }
                else {
                    OmLogger.verbose("iPass.AidRecordCreator", "record not available to submit");
                }
            }
        }
        else
            OmLogger.error("iPass.AidRecordCreator", "feed url not available");
    }

    private Runnable savePendingRecord = new Runnable()
    {
        @Override
        public void run()
        {
            ApplicationPrefs.getInstance(context).savePendingAidRecord(pendingRecord);
        }
    };

    private Runnable clearPending = new Runnable()
    {
        @Override
        public void run()
        {
            // Runs only after a successful post; it removes the stored copy and drops the
            // in-memory record so neither is resent.
            ApplicationPrefs.getInstance(context).clearAidRecord();
            pendingRecord = null;
        }
    };


}
