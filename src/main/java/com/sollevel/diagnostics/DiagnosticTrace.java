/*
 * Collects diagnostic steps as named JSON objects in a list with the newest entry at the front,
 * then serializes them into one compact string. Link, IP, AmION and PostAuthAmION records each add
 * a new entry per call, while the Auth and Error entries are created once and then updated in
 * place. toString keeps the newest entry per name under a Trace object, compresses the JSON text
 * with ZipUtil and Base64-encodes it without line breaks. It returns an empty string when the
 * encoded result is 4000 characters or more. addAuthInfo must run before addLoginPoll, since login
 * poll items are appended to the array it creates. JSON failures are logged, never thrown.
 */
package com.sollevel.diagnostics;

import android.util.Base64;
import android.util.Pair;

import com.sollevel.util.OmLogger;
import com.sollevel.util.ZipUtil;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DiagnosticTrace
{
    /**
     * Pairs of entry name and payload; every add uses addFirst, so iteration runs from newest to
     * oldest.
     */
    private LinkedList<Pair<String, JSONObject>> entries;
    private final String tag;

    private final String pKey = "P";
    private final String dirKey = "Dir";
    private final String uaKey = "UA";
    private final String disKey = "Dis";
    private final String authKey = "Auth";
    private final String urlKey = "URL";
    private final String respKey = "Resp";
    private final String authCodeKey = "A";
    private final String loginKey = "Login";
    private final String loginPollKey = "LoginPoll";    
    private final String postAuthAmionKey = "PostAuthAmION";
    private final String amionKey = "AmION";
    private final String apMacKey = "apmac";
    private final String ssidKey = "SSID"; 
    private final String statKey = "Stat"; 
    private final String proxyKey = "Proxy";
    private final String ipKey = "IP"; 
    private final String nicKey = "NIC";
    private final String dnsKey = "DNS";
    private final String dhcpKey = "DHCP"; 
    private final String gwKey = "GW";
    private final String linkKey = "Link";
    private final String sigKey = "Sig"; 
    private final String secKey = "Sec";

    DiagnosticTrace()
    {
        tag = getClass().getSimpleName();
        entries = new LinkedList<Pair<String, JSONObject>>();
    }
    
    /**
     * Walks the whole list and keeps overwriting the result, so it returns the last match in list
     * order, which is the earliest added entry with that name, or null when none exists.
     */
    private JSONObject findEntry(String key)
    {
        JSONObject ret = null;
        for (Pair<String, JSONObject> entry : entries)
        {
            if (key.compareTo(entry.first) == 0)
                ret = entry.second;
        }
        return ret;
    }

    private void addAuthRecord(boolean isAmion, String url, String userAgent, String responseCode, int httpStatus, boolean chinaProxy)
    {
        String key;
        if (isAmion)
           key = amionKey;
        else
           key = postAuthAmionKey;
        
        JSONObject obj = new JSONObject();
        // The entry is listed before its fields are filled, so it stays in the trace even if a put
        // fails partway.
        entries.addFirst(new Pair<String, JSONObject>(key, obj));

        try{
            obj.put(urlKey, url);
            obj.put(uaKey, userAgent);
            obj.put(respKey, responseCode);
            obj.put(statKey, httpStatus);
            obj.put(proxyKey, chinaProxy);
        }catch(JSONException ex){
            OmLogger.e(tag, ex.getMessage());
        }
    }

    /**
     * Appends an object of the form {A: {URL, Resp}} to the named array inside the Auth entry.
     * Without an Auth entry nothing happens, and a missing array makes getJSONArray throw, which
     * is only logged.
     */
    private void addAuthItem(String arrayName, String url, String respCode)
    {
        JSONObject authItem = findEntry(authKey);
        if (authItem != null) {
            try {
                JSONObject req = new JSONObject();
                req.put(urlKey, url);
                req.put(respKey, respCode);
                
                JSONObject entry = new JSONObject();
                entry.put(authCodeKey, req);

                JSONArray ja = authItem.getJSONArray(arrayName);
                ja.put(entry);
            } catch (JSONException ex) {
                OmLogger.e(tag, ex.getMessage());
            }
        }
    }

    void addLinkInfo (String ssid, int signalStrength, String securityMode, String apMacAddress)
    {
        JSONObject msg = new JSONObject();        
        try {
            msg.put(ssidKey, ssid);
            msg.put(ssidKey, ssid);
            msg.put(sigKey, signalStrength);
            msg.put(secKey, securityMode);
            msg.put(apMacKey, apMacAddress);
            // Added only after all puts succeed, unlike addAuthRecord, so a failed put leaves no
            // Link entry.
            entries.addFirst(new Pair<String, JSONObject>(linkKey, msg));

        } catch (JSONException ex) {
            OmLogger.e(tag, ex.getMessage());
        }
    }

    void addLoginPoll(String loginPollUrl, String code)
    {
        addAuthItem(loginPollKey, loginPollUrl, code);
    }

    void addAuthInfo(String pUrl, String directoryId, String userAgent)
    {
        JSONObject authItem = findEntry(authKey);
        // Calling again reuses the same Auth object but replaces both arrays with empty ones, so
        // login polls recorded before the second call are dropped.
        if (authItem == null) {
            authItem = new JSONObject();
            entries.addFirst(new Pair<String, JSONObject>(authKey, authItem));
        }
        try {
            authItem.put(pKey, pUrl);
            authItem.put(dirKey, directoryId);
            authItem.put(uaKey, userAgent);
            authItem.put(disKey, new JSONArray());
            authItem.put(loginPollKey, new JSONArray());
        } catch (JSONException ex) {
            OmLogger.e(tag, ex.getMessage());
        }
    }

    void addPostAuthAmion(String url, String userAgent, String responseCode, int httpStatus, boolean chinaProxy)
    {
        addAuthRecord(false, url, userAgent, responseCode, httpStatus, chinaProxy);
    }

    void addIpInfo (String nic, String dns, String dhcp, String gw)
    {
        JSONObject ipInfo = new JSONObject();
        try {
            ipInfo.put(nicKey, nic);
            ipInfo.put(dnsKey, dns);
            ipInfo.put(dhcpKey, dhcp);
            ipInfo.put(gwKey, gw);
            entries.addFirst(new Pair<String, JSONObject>(ipKey, ipInfo));
        } catch (JSONException ex) {
            OmLogger.e(tag, ex.getMessage());
        }
    }

    boolean hasError () { return findEntry("Error") != null; }

    public void addErrorTrace(String errCode, String details)
    {
        OmLogger.i("SQMDiag", "Adding errror trace" + errCode + " Det: " + details);
        // Only one Error entry ever exists; a later call overwrites its Code and Details.
        JSONObject ja = findEntry("Error");
        if (ja == null) {
            ja = new JSONObject();
            entries.addFirst(new Pair<String, JSONObject>("Error", ja));
        }
        try {
            ja.put("Code", errCode);
            ja.put("Details", details);
        } catch (JSONException ex) {
            OmLogger.e(tag, ex.getMessage());
        }
    }

    void clearTraces()
    {
        OmLogger.i("SQMDiag", "Diagnostic traces cleared.");
        entries.clear();
    }

    void addAmion(String url, String userAgent, String responseCode, int httpStatus, boolean chinaProxy)
    {
        addAuthRecord(true, url, userAgent, responseCode, httpStatus, chinaProxy);
    }

    @Override
    public String toString()
    {
        if (hasError()) {
            OmLogger.i("SQMDiag", "has error");
        }
        JSONObject allObj = new JSONObject();
        try{
            JSONObject traceObj = new JSONObject();
            allObj.put("Trace", traceObj);
            
            // isNull is true for an absent name, so only the first entry per name is kept; since
            // entries are added to the front, that is the newest. Example: Link added for ssid A
            // and then for ssid B gives the list [B, A], and Trace.Link holds B.
            for (Pair<String, JSONObject> entry : entries)
            {
                //Add first occurence of each and ignore later duplicates
                if (traceObj.isNull(entry.first)) {
                    traceObj.put(entry.first, entry.second);                               
                }
            }
        }catch(JSONException ex){
            OmLogger.e(tag, ex.getMessage());
            return "";
        }

        byte[] compressedBytes = ZipUtil.compress(allObj.toString());
        // Base64 without wrapping yields a single line; a result of 3999 characters is returned as
        // is, while 4000 or more is replaced by an empty string below.
        String traces = Base64.encodeToString(compressedBytes, Base64.NO_WRAP);

        //Discard the diagnosis stack if the encoded blob is 4000 characters or more.
        if (traces.length() >= 4000) {
            OmLogger.i(tag, "Discarding Diagnostis stack as the length of blob is greater than 4000 bytes.");
            traces = "";
        }

        return traces;
    }
}
