/*
 * Routes each handler message to a callback by its what code: 1 success, 2 error, 3 cancel, 4
 * retry, 5 start, with the response in msg.obj. Success, error and cancel also remove the
 * request's entry from the client's handlers map. Any other code is ignored.
 */
package com.sollevel.http2;

import android.os.Handler;
import android.os.Message;

// Dispatches request messages to the callback methods
public abstract class ResponseHandler extends Handler
{
	// client whose request entries are removed when a request finishes
	protected HttpClient client;
	
	@Override
    public void handleMessage(Message msg)
    {
        // arg1 carries the request id, used only to find the client's map entry for this request.
        int reqId = msg.arg1;
        
        switch (msg.what)
        {
            case 1: // success
            {
            	// A finished request's entry is removed before its callback runs; this is skipped
            	// when no client has been set.
            	if (client != null && client.handlers.containsKey(reqId))
            	{
            		client.handlers.remove(reqId);
            	}
                onSuccess((HttpResponse2) msg.obj);
                break;
            }
            
            case 2: // error
            {
            	if (client != null && client.handlers.containsKey(reqId))
            	{
            		client.handlers.remove(reqId);
            	}
                onError((HttpResponse2) msg.obj);
                break;
            }
            
            case 3: // cancel
            {
            	if (client != null && client.handlers.containsKey(reqId))
            	{
            		client.handlers.remove(reqId);
            	}
                onCancel((HttpResponse2) msg.obj);
                break;
            }
            
            // Retry and start are not final outcomes, so the request keeps its map entry.
            case 4: // retrying
            {
                onRetry((HttpResponse2) msg.obj);
                break;
            }
            
            case 5: // starting
            {
                onStart((HttpResponse2) msg.obj);
                break;
            }
        }
    }
	
	// public handlers for override
    public abstract void onSuccess(HttpResponse2 res);
    public abstract void onError(HttpResponse2 res);
    public void onStart(HttpResponse2 res) {}
    public void onRetry(HttpResponse2 res) {}
    public void onCancel(HttpResponse2 res) {}
}
