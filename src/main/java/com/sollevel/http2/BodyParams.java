package com.sollevel.http2;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameters of an HttpClient request: name/value pairs sent in the query string (GET) or as a form body (POST),
 * and, when any are given, multipart parts that make the POST a multipart/form-data body instead.
 */
public class BodyParams
{
    /** name to value, in insertion order */
    public final Map<String, String> urlParams = new LinkedHashMap<String, String>();
    /** part name to value (a String, or a File sent as a file part) */
    public final Map<String, Object> multipartParams = new LinkedHashMap<String, Object>();

    /**
     * @return the URL parameters as name=value pairs joined with '&', names and values UTF-8 URL-encoded
     */
    public String getParamString()
    {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> param : urlParams.entrySet())
        {
            if (sb.length() > 0)
                sb.append('&');
            sb.append(encode(param.getKey()));
            if (param.getValue() != null)
                sb.append('=').append(encode(param.getValue()));
        }
        return sb.toString();
    }

    public boolean hasMultipartParams()
    {
        return !multipartParams.isEmpty();
    }

    /**
     * @return the multipart body of the URL parameters and the multipart parts
     */
    public Multipart getMultipart()
    {
        Multipart multipart = new Multipart();
        for (Map.Entry<String, String> param : urlParams.entrySet())
            multipart.addPart(param.getKey(), param.getValue());
        for (Map.Entry<String, Object> part : multipartParams.entrySet())
            multipart.addPart(part.getKey(), part.getValue());
        return multipart;
    }

    private static String encode(String s)
    {
        try
        {
            return URLEncoder.encode(s, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            return s;
        }
    }
}
