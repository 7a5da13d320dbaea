package com.sollevel.http2;

// Callback for a completed HTTP response
public interface ResponseListener
{
    /**
     * Called once with the finished response.
     */
    public void onResponse( HttpResponse2 res );
}
