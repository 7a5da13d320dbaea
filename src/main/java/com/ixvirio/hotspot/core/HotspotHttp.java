/*
 * Static entry point for HTTP work: requests are logged and then passed to one shared
 * IHotspotHttp, created lazily and chosen by the Android API level. Fetch and form post share one
 * transaction call and differ only in the close flag and whether a body is passed. Any exception
 * during a request is logged and turned into a null result. Separate helpers pull numeric fields
 * out of an alive-check response body, and httpInitCookies installs a process-wide cookie store.
 */
package com.ixvirio.hotspot.core;

import android.os.Build;
import android.util.Log;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HotspotHttp {
    private static final String TAG = "HotspotHttp";
    /**
     * Created on first use by getHttpManager() and then shared by every static method here.
     */
    private static IHotspotHttp httpManager = null;

    public static void addAliveCheckHeader(String name, String value) {
        Hotspot.hotspotLog(TAG, "addAliveCheckHeader name= " + name + " value=" + value);
        getHttpManager().addAliveCheckHeader(name, value);
    }

    public static void clearAliveCheckHeaders() {
        getHttpManager().clearAliveCheckHeaders();
    }

    /**
     * Returns the digits after the first "a=", e.g. "x=1&a=42" gives 42, or -1 when absent. A
     * digit run too long for a long makes parseLong throw NumberFormatException, which is not
     * caught here.
     */
    public static long getAliveAttempt(String body) {
        Pattern pattern = Pattern.compile("a=(\\d+)");
        Matcher matcher = pattern.matcher(body);
        long result = -1;
        if (matcher.find()) {
            result = Long.parseLong(matcher.group(1));
        }
        return result;
    }

    /**
     * Only a run of digits is captured, returned as a string; null when "b=" followed by a digit
     * is absent.
     */
    public static String getAliveBssid(String body) {
        Pattern pattern = Pattern.compile("b=(\\d+)");
        Matcher matcher = pattern.matcher(body);
        String bssid = null;
        if (matcher.find()) {
            bssid = matcher.group(1);
        }
        return bssid;
    }

    public static String getAliveSsid(String body) {
        Pattern pattern = Pattern.compile("s=(\\d+)");
        Matcher matcher = pattern.matcher(body);
        String ssid = null;
        if (matcher.find()) {
            ssid = matcher.group(1);
        }
        return ssid;
    }

    /**
     * Same scheme as getAliveAttempt, keyed on "unique=": -1 when absent.
     */
    public static long getAliveTimestamp(String body) {
        Pattern pattern = Pattern.compile("unique=(\\d+)");
        Matcher matcher = pattern.matcher(body);
        long result = -1;
        if (matcher.find()) {
            result = Long.parseLong(matcher.group(1));
        }
        return result;
    }

    private static IHotspotHttp getHttpManager() {
        if (httpManager == null) {
            // API 19 and above get the auto-closeable variant; older releases get the plain one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
               httpManager = new HotspotHttpAutoCloseableUrl();
            } else {
               httpManager = new HotspotHttpUrl();
            }
        }
        return httpManager;
    }

    /**
     * headerKeys must be non-null and headerValues at least as long, since the loop indexes both;
     * a violation throws inside the try, so it is logged and null is returned.
     */
    public static String[] httpFetchUrl(String url, boolean followRedirect,
            boolean closeConnection, boolean ignoreCert, String[] headerKeys,
            String[] headerValues) {
        String[] result = null;
        try {
            Hotspot.hotspotLog(TAG, Log.INFO, "httpFetchUrl url: " + url);
            Hotspot.hotspotLog(TAG, Log.INFO, "httpFetchUrl redir: " + followRedirect);
            Hotspot.hotspotLog(TAG, Log.INFO, "httpFetchUrl ignore: " + ignoreCert);
            for (int i = 0; i < headerKeys.length; i++) {
                Hotspot.hotspotLog(TAG, Log.INFO, "httpFetchUrl " + headerKeys[i] + "="
                        + headerValues[i]);
            }
            // A null body marks this as a fetch rather than a form post.
            result = getHttpManager().httpTransaction(url, followRedirect, closeConnection,
                    ignoreCert, headerKeys, headerValues, null);
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "httpFetchUrl failed: " + e);
            Hotspot.hotspotLogStackTrace(TAG, e);
        }
        return result;
    }

    public static void httpInitCookies() {
        Hotspot.hotspotLog(TAG, Log.INFO, "Setting up cookie support");
        CookieManager manager = new CookieManager();
        // Keeps cookies only from the server that set them. setDefault applies to all URL
        // connections in the process, so this must run before requests whose cookies should be
        // kept.
        manager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        CookieHandler.setDefault(manager);
    }

    public static String[] httpPostForm(String url, String params, boolean followRedirect,
            boolean ignoreCert, String[] headerKeys, String[] headerValues) {
        String[] result = null;
        try {
            Hotspot.hotspotLog(TAG, Log.INFO, "httpPostForm url: " + url);
            Hotspot.hotspotLog(TAG, Log.INFO, "httpPostForm data: " + params);
            Hotspot.hotspotLog(TAG, Log.INFO, "httpPostForm redir: " + followRedirect);
            Hotspot.hotspotLog(TAG, Log.INFO, "httpPostForm ignore: " + ignoreCert);
            for (int i = 0; i < headerKeys.length; i++) {
                Hotspot.hotspotLog(TAG, Log.INFO, "httpPostForm " + headerKeys[i] + "="
                        + headerValues[i]);
            }
            // Posts always ask for the connection to be closed, and params is passed as the
            // request body.
            result = getHttpManager().httpTransaction(url, followRedirect, true, ignoreCert,
                    headerKeys, headerValues, params);
        } catch (Exception ex) {
            Hotspot.hotspotLog(TAG, "httpPostForm failed: " + ex);
            Hotspot.hotspotLogStackTrace(TAG, ex);
        }
        return result;
    }
}
