/*
 * Keeps a JSON object of pending OAA sessions, keyed by session id, and a separate JSON object of
 * start times keyed by dialer counter. Both are handled purely as strings: each method parses the
 * text it is given, changes a fresh JSONObject and returns new JSON text, so the caller must store
 * the result. A session entry is built from SessionData through Gson and can hold an auth request
 * block, a session stop request block, or both. Removing one block keeps the entry while the other
 * remains. Usernames are hex-encoded when written and decoded when read back.
 */
package com.sollevel.oaa.storage;

import android.util.Log;

import com.google.gson.Gson;
import com.sollevel.oaa.data.AuthRequestParams;
import com.sollevel.oaa.data.SessionData;
import com.sollevel.oaa.data.SessionStopRequestParams;
import com.sollevel.util.StringUtil2;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and updates the JSON session records stored for OAA, keyed by session id
 */
public class SessionJsonParser {
    /**
     * Created lazily and shared; the class holds no per-call state, so calls on the shared
     * instance do not affect each other.
     */
    private static SessionJsonParser instance;
    /**
     * Upper bound on session entries: trimming happens only when the count goes above this, so 50
     * entries are kept but a 51st triggers a removal.
     */
    private final int maxRecordCount = 50;

    private SessionJsonParser() {
    }

    /**
     * Treats null or "" as an empty object so a first write has something to add to; any other
     * text must be valid JSON, or the JSONException goes to the caller's catch.
     */
    private JSONObject parseJsonOrEmpty(String jsonString) throws JSONException {
        JSONObject jsonObject = null;
        if (jsonString == null || jsonString.isEmpty()) {
            jsonObject = new JSONObject();
        } else {
            jsonObject = new JSONObject(jsonString);
        }
        return jsonObject;
    }

    /**
     * Synchronized so two threads calling this for the first time at once cannot create two
     * instances.
     */
    public static synchronized SessionJsonParser getInstance() {
        if (instance == null) {
            instance = new SessionJsonParser();
        }

        return instance;
    }

    /**
     * Adds or replaces the auth request block for a session and returns the whole updated JSON, or
     * null if the stored text is not valid JSON. The username on the passed-in requestParams is
     * replaced by its hex form, so the caller's object changes too. dialerId and dialerCounter are
     * used only when the session is new.
     */
    public String addAuthRequestParams(String storageValues,
                                       String sessionId, AuthRequestParams requestParams,
                                       String dialerId, String dialerCounter) {
        String updatedJson = null;
        try {
            // The username is stored hex-encoded
            requestParams.setUsername(StringUtil2.asciiToHex(requestParams.getUsername()));
            Gson gson = new Gson();
            JSONObject json = parseJsonOrEmpty(storageValues);
            // Existing session: only its auth block is overwritten; the id, dialer fields and
            // creation time stay as first stored, so the age used for trimming comes from the
            // first write.
            if (json.has(sessionId)) {
                JSONObject sessionJson = json.getJSONObject(sessionId);
                JSONObject params = new JSONObject(gson.toJson(requestParams));
                sessionJson.put("authrequestparams", params);
            } else {
                // New session: the creation time in milliseconds set here is what the record
                // trimming later compares to pick the oldest entry.
                SessionData sessionData = new SessionData();
                sessionData.setSessionId(sessionId);
                sessionData.setDialerId(dialerId);
                sessionData.setDialerCounter(dialerCounter);
                sessionData.setTimeCreatedInMs(System.currentTimeMillis());
                sessionData.setAuthRequestParams(requestParams);
                JSONObject params = new JSONObject(gson.toJson(sessionData));
                json.put(sessionId, params);
            }

            updatedJson = json.toString();
        } catch (JSONException e) {
            Log.e("SMC.OAAJsonParser", "Failed to add Auth Request Params : " + e.getMessage());
        }
        return updatedJson;
    }

    /**
     * Same flow as addAuthRequestParams for the session stop block: it hex-encodes the caller's
     * username, overwrites the block on an existing session or creates a full entry for a new one,
     * and returns null on a JSON error.
     */
    public String addSessionStopRequestParams(String storageValues,
                                              String sessionId, SessionStopRequestParams sessionStopRequestParams,
                                              String dialerId, String dialerCounter) {
        String updatedJson = null;
        try {

            sessionStopRequestParams.setUsername(StringUtil2.asciiToHex(sessionStopRequestParams.getUsername()));
            Gson gson = new Gson();
            JSONObject json = parseJsonOrEmpty(storageValues);
            if (json.has(sessionId)) {
                JSONObject sessionJson = json.getJSONObject(sessionId);
                JSONObject params = new JSONObject(gson.toJson(sessionStopRequestParams));
                sessionJson.put("sessionstoprequestparams", params);
            } else {
                SessionData sessionData = new SessionData();
                sessionData.setSessionId(sessionId);
                sessionData.setDialerId(dialerId);
                sessionData.setDialerCounter(dialerCounter);
                sessionData.setTimeCreatedInMs(System.currentTimeMillis());
                sessionData.setSessionStopRequestParams(sessionStopRequestParams);
                String sessionDataJson = gson.toJson(sessionData);
                JSONObject params = new JSONObject(sessionDataJson);
                json.put(sessionId, params);
            }

            updatedJson = json.toString();
        } catch (JSONException e) {
            Log.e("SMC.OAAJsonParser", "Failed to add Session Stop Request Params : " + e.getMessage());
        }
        return updatedJson;
    }

    /**
     * Removes the old entries from preference value if the record size is above predefined size
     */
    public String checkRecordSizeAndUpdate(String storageValues) {
        // Null means nothing was removed or parsing failed, so callers save only a non-null
        // result. Unlike most methods here, null or empty input is not mapped to an empty object
        // and ends in the catch.
        String updatedJson = null;
        try {
            JSONObject json = new JSONObject(storageValues);
            // At most one entry is removed per call: 52 entries become 51, still above the limit
            // until a later call trims again.
            if (json.length() > maxRecordCount) {
                String oldSessionId = null;
                // Starting from the current time means only entries created before now can be
                // chosen; an entry without the creation-time key is never removed.
                long oldTime = System.currentTimeMillis();
                Iterator<String> iter = json.keys();
                while (iter.hasNext()) {
                    String sessionId = iter.next();
                    JSONObject sessionJson = json.getJSONObject(sessionId);
                    if (sessionJson.has("timecreatedinms")) {
                        long sessionCreatedTime = sessionJson.getLong("timecreatedinms");
                        if (sessionCreatedTime < oldTime) {
                            oldTime = sessionCreatedTime;
                            oldSessionId = sessionId;
                        }
                    }
                }

                // If no entry had a usable creation time, nothing is removed and null is returned
                // even though the limit is exceeded.
                if (oldSessionId != null) {
                    json.remove(oldSessionId);
                    updatedJson = json.toString();
                    Log.i("SMC.OAAJsonParser", "Removed old session from preference : " + oldSessionId);
                }
            }
        } catch (Exception e) {
            Log.e("SMC.OAAJsonParser", "Failed to remove old session from json : " + e.getMessage());
        }

        return updatedJson;
    }

    /**
     * Null or empty input gives an iterator with no keys, while invalid JSON gives null, so
     * callers must check for null before iterating.
     */
    public Iterator<String> getPendingSessionIds(String storageValues) {
        Iterator<String> sessionIds = null;
        try {
            JSONObject json = parseJsonOrEmpty(storageValues);
            sessionIds = json.keys();
        } catch (JSONException e) {
            Log.e("SMC.OAAJsonParser", "Failed to get session ids : " + e.getMessage());
        }
        return sessionIds;
    }

    /**
     * Returns null when the session is absent or anything fails, including a failed hex decode,
     * since every exception is caught.
     */
    public SessionData getSessionData(String storageValues, String sessionId) {
        SessionData sessionData = null;
        try {
            JSONObject json = parseJsonOrEmpty(storageValues);
            if (json.has(sessionId)) {
                JSONObject sessionJson = json.getJSONObject(sessionId);
                sessionData = new Gson().fromJson(sessionJson.toString(), SessionData.class);
                // Usernames are stored hex-encoded
                if (sessionData.getAuthRequestParams() != null) {
                    String username = StringUtil2.hexToAscii(sessionData.getAuthRequestParams().getUsername());
                    sessionData.getAuthRequestParams().setUsername(username);
                }
                if (sessionData.getSessionStopRequestParams() != null) {
                    String username = StringUtil2.hexToAscii(sessionData.getSessionStopRequestParams().getUsername());
                    sessionData.getSessionStopRequestParams().setUsername(username);
                }
            }
        } catch (Exception e) {
            Log.e("SMC.OAAJsonParser", "Failed to get session data : " + e.getMessage());
        }

        return sessionData;
    }

    /**
     * Reads from the start-time object, where each dialer counter maps to a long; -1 means the key
     * is missing or the input is null or not valid JSON.
     */
    public long getStartTime(String storageValues, String dialerCounter) {
        long startTime = -1;
        try {
            JSONObject json = new JSONObject(storageValues);
            if (json.has(dialerCounter)) {
                startTime = json.getLong(dialerCounter);
            }
        } catch (Exception e) {
            Log.e("SMC.OAAJsonParser", "Failed to get start time : " + e.getMessage());
            e.printStackTrace();
        }
        return startTime;
    }

    /**
     * True only when the session exists and still carries an auth block; a session holding just
     * the stop block gives false.
     */
    public boolean hasSessionAuthRecord(String storageValues, String sessionId) {
        boolean hasRecord = false;
        try {
            JSONObject json = parseJsonOrEmpty(storageValues);
            if (json.has(sessionId)) {
                JSONObject sessionJson = json.getJSONObject(sessionId);
                hasRecord = sessionJson.has("authrequestparams");
            }
        } catch (Exception e) {
            Log.e("SMC.OAAJsonParser", "Failed check session record : " + e.getMessage());
        }

        return hasRecord;
    }

    /**
     * Drops only the auth block while the session's stop block is still pending, otherwise deletes
     * the whole session. Returns null when the session id is absent, so null does not always mean
     * a parse error.
     */
    public String removeAuthRequestParams(String storageValues, String sessionId) {
        String updatedJson = null;
        try {
            JSONObject json = parseJsonOrEmpty(storageValues);
            if (json.has(sessionId)) {
                JSONObject sessionJson = json.getJSONObject(sessionId);
                if (sessionJson.has("sessionstoprequestparams")) {
                    sessionJson.remove("authrequestparams");
                } else {
                    json.remove(sessionId);
                }
                updatedJson = json.toString();
            }
        } catch (JSONException e) {
            Log.e("SMC.OAAJsonParser", "Failed to remove Auth Request Params : " + e.getMessage());
        }

        return updatedJson;
    }

    /**
     * Mirror of removeAuthRequestParams: the session survives only while its auth block remains,
     * and an unknown session id gives null.
     */
    public String removeSessionStopRequestParams(String storageValues, String sessionId) {
        String updatedJson = null;
        try {
            JSONObject json = parseJsonOrEmpty(storageValues);
            if (json.has(sessionId)) {
                JSONObject sessionJson = json.getJSONObject(sessionId);
                if (sessionJson.has("authrequestparams")) {
                    sessionJson.remove("sessionstoprequestparams");
                } else {
                    json.remove(sessionId);
                }
                updatedJson = json.toString();
            }
        } catch (JSONException e) {
            Log.e("SMC.OAAJsonParser", "Failed to remove Session Stop Request Params : " + e.getMessage());
        }

        return updatedJson;
    }

    /**
     * Puts or overwrites the start time for one dialer counter. On failure, such as null or
     * non-JSON input, the input string is returned unchanged rather than null, so the result alone
     * does not show whether the write happened.
     */
    public String addStartTime(String storageValues, String dialerCounter, long startTime) {
        String updatedJson = storageValues;
        try {
            JSONObject json = new JSONObject(storageValues);
            json.put(dialerCounter, startTime);
            updatedJson = json.toString();
        } catch (Exception e) {
            Log.e("SMC.OAAJsonParser", "Failed to add start time : " + e.getMessage());
        }
        return updatedJson;
    }

    /**
     * Removing a counter that is not present still re-serializes and returns the JSON; a parse
     * failure returns the original string unchanged.
     */
    public String removeStartTime(String storageValues, String dialerCounter) {
        String updatedJson = storageValues;
        try {
            JSONObject json = new JSONObject(storageValues);
            if (json.has(dialerCounter)) {
                json.remove(dialerCounter);
            }
            updatedJson = json.toString();
        } catch (Exception e) {
            Log.e("SMC.OAAJsonParser", "Failed to get start time : " + e.getMessage());
        }
        return updatedJson;
    }
}
