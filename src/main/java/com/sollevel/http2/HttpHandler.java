/*
 * Turns the state of an OMHttpClient, when this handler is one, into an HttpResponse2 and posts it
 * as an Android Message to a ResponseHandler. getHttpResponse reads the mapped status code, body
 * and error text from the client. It adds headers on success or an exception on failure.
 * onResponsehandler uses the same code range to pick message type 1 or 2. The handler field is
 * cleared after the first delivery, so setHandler must be called again before another result can
 * be posted; the timeout and redirect fields are only stored here.
 */
package com.sollevel.http2;

import android.os.Message;

import com.sollevel.http.HttpRequest2;
import com.sollevel.http.OMHttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class HttpHandler {
    
    /* 
     * Protected Members
     */
    protected Header[] headers;
    protected ResponseHandler handler;
    protected boolean followRedirects = false;
    protected int connectTimeout = 20000;
    protected int readTimeout = 20000;
    
    /**
     * Posts the result with what set to msgType and arg1 set to -1, then drops the handler
     * reference, so a second call for the same registration posts nothing.
     */
    private void deliver(int msgType, HttpResponse2 result) {
        if (handler != null) {
            Message message = handler.obtainMessage();

            message.what = msgType;
            message.arg1 = -1;
            message.obj = result;
            
            handler.sendMessage(message);
            handler = null;
        }
    }
       
    private void applyResponse(int responseCode, String responseData, 
                               HttpResponse2 response) {
        if (response != null) {
            response.setResponseCode(responseCode);
            response.setResponseBody(responseData);
        }
    }
    
    /**
     * Builds a new map with one single-element list per header name; when two headers share a
     * name, the later one replaces the earlier list. The map is passed to setHeaderFields on every
     * non-null header, so the last call leaves the full map; a null or all-null array leaves the
     * response's header map untouched.
     */
    private void applyHeaders(Header[] headers, HttpResponse2 response) {
        if (headers != null) {
            Map<String, List<String>> map = new HashMap<String, List<String>>();
            for (int i = 0; i < headers.length; i++) {
                Header header = headers[i];
                if (header != null) {
                    String name = header.getName();
                    String value = header.getValue();

                    List<String> list = new ArrayList<String>();
                    list.add(value);
                    map.put(name, list);

                    response.setHeaderFields(map);
                }
            }
        }
    }
    
    /**
     * Returns null unless this object is an OMHttpClient. Codes below 0 or at least 400 count as
     * failures: 404 gets the body and an Exception carrying the client's exception message but no
     * headers, while 200 or 302 gets the body plus the headers field.
     */
    public HttpResponse2 getHttpResponse(HttpRequest2 request) {
        HttpResponse2 response = null;

        if (this instanceof OMHttpClient) {
            OMHttpClient client = (OMHttpClient) this;
            int responseCode = client.getMappedStatusCode();
            String responseData = client.getResponseData();

            response = new HttpResponse2(request.getRequestUrl());
            if ((responseCode < 0) || (responseCode >= 400)) {
                applyResponse(responseCode, responseData, response);
                response.setThrowable(new Exception(client.getExceptionMessage()));
            } else {
                applyResponse(responseCode, responseData, response);
                applyHeaders(headers, response);
            }

            // When the client follows HTML redirects, its target URI is stored on the response
            // through setProxyHost.
            if (client.isFollowHtmlRedirect()) {
                response.setProxyHost(client.getTargetUri());
            }
        }

        return response;
    }
    
    /**
     * Synchronized so two concurrent calls cannot both pass the null check and deliver through the
     * same handler before deliver clears it.
     */
    protected void onResponsehandler(HttpRequest2 request) {
        synchronized (this) {
            if (handler != null) {
                if (this instanceof OMHttpClient) {
                    HttpResponse2 result = getHttpResponse(request);
                    int responseCode = result.getResponseCode();

                    // message 2 = failure, 1 = success
                    if ((responseCode < 0) || (responseCode >= 400)) {
                        deliver(2, result);
                    } else {
                        deliver(1, result);
                    }
                }
            }
        }
    }
    
    public void setConnectTimeout(int timeout) {
        this.connectTimeout = timeout;
    }
    
    public void setFollowHttpRedirects(boolean followRedirects) {
        this.followRedirects = followRedirects;
    }
    
    /**
     * A null argument is ignored, so passing null cannot clear a handler that is still waiting for
     * a result.
     */
    protected void setHandler(ResponseHandler handler) {
        if (handler != null) {
            this.handler = handler;
        }
    }
    
    public void setReadTimeout(int timeout) {
        this.readTimeout = timeout;
    }
}
