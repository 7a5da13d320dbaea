package com.sollevel.conn.result;

import com.sollevel.http2.HttpResponse2;

/**
 * The answer of one AmIOn request: the URL asked, the text the configuration expects in the page
 * (configResponse) and the HTTP response received. A login starts from it.
 */
public class AmIOnResponse
{
    private final String url;
    private final String configResponse;
    private final HttpResponse2 httpResponse;

    public AmIOnResponse(String url, String configResponse, HttpResponse2 httpResponse)
    {
        this.url = url;
        this.configResponse = configResponse;
        this.httpResponse = httpResponse;
    }

    public String getUrl()
    {
        return url;
    }

    public String getConfigResponse()
    {
        return configResponse;
    }

    public HttpResponse2 getHttpResponse()
    {
        return httpResponse;
    }
}
