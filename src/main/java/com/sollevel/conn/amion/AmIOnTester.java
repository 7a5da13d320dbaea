package com.sollevel.conn.amion;

import android.content.Context;

import com.sollevel.config.ConfigManager;
import com.sollevel.http2.HttpClientFactory;
import com.sollevel.http2.HttpResponse2;
import com.sollevel.http2.ResponseListener;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.util.AmIOnEntry;

import java.util.Iterator;
import java.util.List;

/**
 * One-off internet check ("Am I on?"): fetches the configured AmIOn URLs one after another, each
 * with its user agent and without following redirects. A 200 answer whose body holds the entry's
 * expected text means CONNECTED; any other answer means a captive portal or gateway is in the way
 * (WALLED_GARDEN); when no URL answers at all the result is NOT_CONNECTED. The registered
 * callback gets the result together with the tag the test was started with.
 */
public class AmIOnTester
{
    private static final String TAG = "OM.AmIOnTester";
    private static final int DEFAULT_TIMEOUT_SECS = 20;

    public enum AmIOnState
    {
        CONNECTED, WALLED_GARDEN, NOT_CONNECTED
    }

    public interface AmIOnCallback
    {
        void onTestAmIOnCallback(AmIOnState state, int tag);
    }

    private volatile AmIOnCallback callback;

    public void registerCallback(AmIOnCallback callback)
    {
        this.callback = callback;
    }

    /**
     * A test still running when the callback is dropped reports to nobody.
     */
    public void unregistercallback()
    {
        this.callback = null;
    }

    public void testConnection(Context context, int tag)
    {
        testConnection(context, tag, DEFAULT_TIMEOUT_SECS);
    }

    public void testConnection(Context context, int tag, int timeoutSecs)
    {
        List<AmIOnEntry> entries = ConfigManager.getInstance(context).getAmIOnList();
        new EntryTest(entries.iterator(), tag, timeoutSecs).next();
    }

    private void report(AmIOnState state, int tag)
    {
        ConnectionLog.info(TAG, "AmIOn result: ", state, " tag: ", tag);
        AmIOnCallback cb = callback;
        if (cb != null) {
            cb.onTestAmIOnCallback(state, tag);
        }
    }

    /**
     * Tests the entries in turn until one gives an answer.
     */
    private class EntryTest implements ResponseListener
    {
        private final Iterator<AmIOnEntry> entries;
        private final int tag;
        private final int timeoutSecs;
        private AmIOnEntry current;

        EntryTest(Iterator<AmIOnEntry> entries, int tag, int timeoutSecs)
        {
            this.entries = entries;
            this.tag = tag;
            this.timeoutSecs = timeoutSecs;
        }

        void next()
        {
            if (!entries.hasNext()) {
                report(AmIOnState.NOT_CONNECTED, tag);
                return;
            }
            current = entries.next();
            ConnectionLog.info(TAG, "testing ", current.getUrl());
            HttpClientFactory.getIpassHttpClientBuilder()
                    .setConnectionTimeout(timeoutSecs)
                    .setReadTimeout(timeoutSecs)
                    .setFollowRedirects(false)
                    .setCloseConnectionPool(true)
                    .createUnsafeIpassHttpClient()
                    .getAsync(current.getUrl(), current.getUserAgent(), this);
        }

        @Override
        public void onResponse(HttpResponse2 res)
        {
            if (res == null || !res.isSuccess()) {
                ConnectionLog.info(TAG, "no answer from ", current.getUrl());
                next();
            } else {
                String body = res.getResponseBody();
                String expected = current.getResponse();
                boolean online = res.getResponseCode() == 200 && body != null && expected != null
                        && body.contains(expected);
                report(online ? AmIOnState.CONNECTED : AmIOnState.WALLED_GARDEN, tag);
            }
        }
    }
}
