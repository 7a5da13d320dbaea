/*
 * Turns a captive-portal response into usable data: a redirect target, or the message parsed from
 * the page. getRedirectURL tries the Location header first and then falls back to a meta-refresh
 * tag, found through getMetaRefreshUrl, findMetaTags and getUrl. getGISInfo, getCGInfo and
 * getGCInfo each build a new parser per call and return its message or null, so no parse state
 * carries over between calls.
 */
package com.sollevel.auth.gis.message;

import com.sollevel.http2.HttpResponse2;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.util.StringUtil2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GisUtil
{
    private String logTag = "OM.GisUtil";

    public GisUtil(String tag)
    {
        logTag = tag;
    }

    /**
     * Searches a lowercased copy so that "<META" and "<meta" both match, but cuts each element
     * from the original string so the URL keeps its case. An element runs from "<meta" to the next
     * '>', and a "<meta" with no later '>' is skipped.
     */
    ArrayList<String> findMetaTags(String str)
    {
        ArrayList<String> tags = new ArrayList<String>();
        String lowerStr = str.toLowerCase();
        int start = 0;
        while ((start = lowerStr.indexOf("<meta", start)) != -1)
        {
            int end = lowerStr.indexOf(">", start);
            if (end != -1)
            {
                String element = str.substring(start, end + 1);
                ConnectionLog.info(logTag, "element: " + element);
                tags.add(element);
            }
            start++;
        }
        return tags;
    }

    public String extractWISPrTags(String captivePortalHTML)
    {
        if (StringUtil2.isNullOrEmpty(captivePortalHTML) == true)
        {
            return "";
        }

        GISMessageParser gisMessageParser = new GISMessageParser();
        return gisMessageParser.extractWISPrParams(captivePortalHTML);
    }

    /**
     * The PreLogin parser runs only for null or empty input, or when the page contains
     * "<PreLogin>" or "<PreLoginStatusReply>". Any other page, or a failed parse, gives null.
     */
    public PreLoginMessage getCGInfo(String captivePortalHTML)
    {
        PreLoginMessage preLoginMessage = null;
        if (StringUtil2.isNullOrEmpty(captivePortalHTML) == true ||
                captivePortalHTML.contains("<PreLogin>") || captivePortalHTML.contains("<PreLoginStatusReply>"))
        {
            PreLoginParser parser = new PreLoginParser();
            if (parser.parse(captivePortalHTML) == true)
            {
                preLoginMessage = parser.GetCGMessage();
            }
        }
        return preLoginMessage;
    }

    /**
     * A missing captcha reply is only logged; the page is parsed anyway, and null comes back when
     * parsing fails.
     */
    public CaptchaMessage getGCInfo(String captivePortalHTML)
    {
        CaptchaMessage gcMessage = null;

        CaptchaMessageParser gcMessageParser = new CaptchaMessageParser();

        if (gcMessageParser.isCaptchaAvailable(captivePortalHTML) == false)
        {
            ConnectionLog.error(logTag, "Captcha reply tags not present!");
        }

        if (gcMessageParser.parse(captivePortalHTML) == true)
        {
            gcMessage = gcMessageParser.getGCMessage();
        }
        return gcMessage;
    }

    /**
     * Returns null whenever parse reports false, for example when no complete gateway block
     * exists.
     */
    public GisMessage getGISInfo(String captivePortalHTML)
    {
        GISMessageParser gisMessageParser = new GISMessageParser();
        if (gisMessageParser.parse(captivePortalHTML) == true)
        {
            return gisMessageParser.getGISMessage();
        }
        return null;
    }

    /**
     * Header names are compared ignoring case. If none of them is "location" in any case, the
     * lookup of the literal key finds nothing and null is returned. With several values, all are
     * logged and the first is used.
     */
    public String getLocationRedirectURL(HttpResponse2 response)
    {
        String redirectionUrl = null;
        Map<String, List<String>> headerFields = response.getHeaderFields();

        // avoid case sensitive problem by searching for location in a case
        // insensitive way.
        String key = "location";
        Set<String> keys = headerFields.keySet();
        for (String aKey : keys)
        {
            if (aKey.compareToIgnoreCase("location") == 0)
            {
                key = aKey;
                break;
            }
        }

        List<String> values = headerFields.get(key);
        if (values != null && values.size() != 0)
        {
            for (String s : values)
            {
                ConnectionLog.logDiagInfoEx(logTag, "redirect URL: ", s);
            }

            redirectionUrl = values.get(0);

            if (redirectionUrl != null)
            {
                ConnectionLog.logDiagInfoEx(logTag, "found location redirect URL: ", redirectionUrl);
            }
        }

        return redirectionUrl;
    }

    /**
     * Returns the URL of the first meta tag that getUrl accepts, or null for a null body or when
     * no tag qualifies.
     */
    public String getMetaRefreshUrl(String htmlBody)
    {
        if (htmlBody != null)
        {
            ArrayList<String> tags = findMetaTags(htmlBody);
            for (String tag : tags)
            {
                String url = getUrl(tag);
                if (url != null)
                {
                    return url;
                }
            }
        }
        return null;
    }

    public String getMetarefreshURL(String htmlPage)
    {
        String redirectionURL = getMetaRefreshUrl(htmlPage);

        if (redirectionURL != null)
        {
            ConnectionLog.logDiagInfoEx(logTag, "found metarefresh URL: ", redirectionURL);
        }

        return redirectionURL;
    }

    public String getRedirectURL(HttpResponse2 response)
    {
        // check if redirection url is present in location header
        String redirectionUrl = getLocationRedirectURL(response);
        // An empty Location value is handled like a missing one, and the result may still be null
        // or empty.
        if (StringUtil2.isNullOrEmpty(redirectionUrl) == true)
        {
            ConnectionLog.logDiagInfoEx(logTag, "Location redirect url not found, checking for metarefresh Url");
            // Try to get metarefresh Url from html page
            redirectionUrl = getMetarefreshURL(response.getResponseBody());
        }
        if (StringUtil2.isNullOrEmpty(redirectionUrl) == true)
        {
            ConnectionLog.logDiagInfoEx(logTag, "Metarefresh Url not found");
        }
        return redirectionUrl;
    }


    public String getUrl(String tag)
    {
        String metaRefreshUrl = null;
        String lowerTag = tag.toLowerCase();
        if (lowerTag.contains("http-equiv") && lowerTag.contains("refresh") && lowerTag.contains("content"))
        {
            int urlPos = lowerTag.indexOf("url=");
            if (urlPos != -1)
            {
                int quotePos = lowerTag.indexOf("\"", urlPos);
                if (quotePos == -1)
                {
                    quotePos = lowerTag.indexOf(">", urlPos);
                }
                if (quotePos != -1)
                {
                    metaRefreshUrl = tag.substring(urlPos + 4, quotePos);
                    ConnectionLog.info(logTag, "found meta refresh url:" + metaRefreshUrl);
                }
            }
        }
        return metaRefreshUrl;
    }
}
