/*
 * Reads footprint and action configuration for an SSID from the SQLite file "fhis.sqlite" through
 * a single shared instance. getFhisData picks the fhis_config row with the highest level up to 2,
 * and parseJsonBlob turns its JSON into a FhisData. That FhisData holds a regex-to-action-id map,
 * an action-id-to-FhisAction map and the raw text. getVersion formats the first fhis_version row
 * into a query-style string. Both reads hold this class's static lock.
 */
package com.sollevel.auth.fhis.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import com.sollevel.jsonlog.connection.ConnectionLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FhisDbHelper {
    private FhisOpenHelper dbHelper;
    private static FhisDbHelper instance;

    /**
     * Serializes this class's reads. It is a different object from Fhis2DbHelper.lock.
     */
    public static final Object lock = new Object();

    private FhisDbHelper(Context ctx) {
        dbHelper = new FhisOpenHelper(ctx);

    }

    /**
     * Returns null for a null blob and otherwise delegates to parseJsonBlob.
     */
    private FhisData parseFhisData(String blob) {
        FhisData retData = null;
        if (blob != null) {
            ConnectionLog.d("SMC.FHISDBHelper","blob=", blob);
            retData = parseJsonBlob(blob);
        }

        return retData;
    }

    /**
     * Expects an object with a "footprints" array of {regex, actionid} and an "actions" array of
     * {id, actionType, action} with optional response, method and respregex. On a JSONException it
     * returns the partly filled FhisData instead of null. For example, a missing "footprints" key
     * gives an empty one.
     */
    private FhisData parseJsonBlob(String blob) {
        FhisData retData = new FhisData();
        try {
            JSONObject obj = new JSONObject(blob);
            JSONArray footprints = obj.getJSONArray("footprints");
            if (footprints != null) {
                for (int i = 0; i < footprints.length(); i++) {
                    JSONObject footprint = footprints.getJSONObject(i);
                    if (footprint != null) {
                        // addRegexData keeps the first action id when a regex repeats.
                        retData.addRegexData(footprint.getString("regex"),
                                footprint.getString("actionid"));
                    }
                }
            }
            JSONArray actions = obj.getJSONArray("actions");
            if (actions != null) {
                for (int i = 0; i < actions.length(); i++) {
                    FhisAction action = null;
                    String actionId = null;
                    JSONObject actionData = actions.getJSONObject(i);
                    if (actionData != null) {
                        actionId = actionData.getString("id");
                        String actionType = actionData
                                .getString("actionType");
                        String actionString = actionData.getString("action");
                        FhisActionResponse fhisResponse = null;
                        JSONObject responseData = actionData
                                .optJSONObject("response");
                        if (responseData != null) {
                            String responseType = responseData
                                    .getString("type");
                            String responseRegex= responseData
                                    .getString("regex");
                            // optString returns "" for a missing key, so the checks below test for
                            // empty strings.
                            String responseSuccessActionId = responseData
                                    .optString("success");
                            String responseFailedActionId = responseData
                                    .optString("failure");
                            
                            // A response needs a non-empty success or failure id. Otherwise the
                            // whole parse returns null and drops the footprints already read.
                            // Example: {"type":"a","regex":"b"} alone makes getFhisData return
                            // null.
                            boolean err = true;
                            if ((responseSuccessActionId != null) &&
                                (responseSuccessActionId.length() != 0)) {
                                err = false;
                            }
                            if ((responseFailedActionId != null) &&
                                    (responseFailedActionId.length() != 0)) {
                                err = false;
                            }
                            if (err) {
                                ConnectionLog.e("SMC.FHISDBHelper",
                                        "No actionID for both success and failure! Something is wrong with the FHISDB!");
                                return null;
                            }
                            fhisResponse = new FhisActionResponse(responseType, responseRegex,
                                    responseSuccessActionId, responseFailedActionId);
                        }

                        // A missing method or respregex becomes "".
                        String method = actionData.optString("method");
                        String responseRegex = actionData.optString("respregex");                        
                        action = new FhisAction(actionType, actionString, fhisResponse, method, responseRegex);
                    }
                    // addActionData ignores a null id and keeps the first action when an id
                    // repeats.
                    retData.addActionData(actionId, action);
                }
            }
        } catch (JSONException e) {
            ConnectionLog.e("SMC.FHISDBHelper",
                    "JSONException:  parseFHISJsonBlob(data = ", blob, ")");
        }

        return retData;
    }

    /**
     * Synchronized on the class so that concurrent first calls create only one instance. Later
     * Context arguments are ignored.
     */
    public static synchronized FhisDbHelper getInstance(Context ctx) {
        if (instance == null) {
            instance = new FhisDbHelper(ctx);
        }
        return instance;
    }

    public void close() {
        if (dbHelper != null) {
            dbHelper.close();
        }
    }

    /**
     * Filters rows with ssid = ? AND level <= 2 and sorts them by level descending, so moveToFirst
     * picks the highest allowed level. Example: rows at levels 1, 2 and 3 give the level 2 row. No
     * match, or any exception, returns null.
     */
    public FhisData getFhisData(String ssid) {
        FhisData jsFhis = null;
        Cursor domainsCursor = null;
        synchronized (lock) {
            try {
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables("fhis_config");
                String[] columns = { "config" };
                String where = "ssid" + " = ? AND " + "level" + " <= ?";
                String[] whereArgs = { ssid, String.valueOf(2) };
                String orderBy = "level" + " DESC";
                domainsCursor = qb.query(db, columns, where, whereArgs, null, null, orderBy);
                if (domainsCursor != null) {
                    String retData = null;
                    if (domainsCursor.moveToFirst()) {
                        // fetch what we need
                        retData = domainsCursor.getString(domainsCursor
                                .getColumnIndex("config"));
                        jsFhis = parseFhisData(retData);
                        // The raw text is stored only when parsing produced an object. A null
                        // parse result is returned as null.
                        if (jsFhis != null) {
                            // Keep the raw data only
                            jsFhis.setRawData(retData);
                            ConnectionLog.d("SMC.FHISDBHelper", "jsFhisData=", jsFhis.toString());
                        }
                    }
                    domainsCursor.close();
                }

            } catch (Exception e) {
                ConnectionLog.w("SMC.FHISDBHelper", e.getMessage());
            }
            return jsFhis;
        }
    }

    /**
     * With id 3, delimiter ".V" and version 12 it returns "&fhisv2=3.V12". A missing table or
     * empty table gives "&fhisv2=0.V0".
     */
    public String getVersion() {
        Cursor cursor = null;
        int verNumber = 0;
        int id = 0;
        String delimeter = ".V";

        String sql = "select * from " + "fhis_version";
        synchronized (lock) {
            try {
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                cursor = db.rawQuery(sql, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        id = cursor.getInt(cursor.getColumnIndex("id"));
                        delimeter = cursor.getString(cursor
                                .getColumnIndex("delimiter"));
                        verNumber = cursor.getInt(cursor.getColumnIndex("version"));
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                ConnectionLog.e("SMC.FHISDBHelper", e.getMessage());
            }
        }

        return new StringBuilder().append("&fhisv2=").append(id)
                .append(delimeter).append(verNumber).toString();
    }

    /**
     * Database version 1. onCreate and onUpgrade only log, so the tables must already exist in the
     * file.
     */
    private static class FhisOpenHelper extends SQLiteOpenHelper {

        FhisOpenHelper(Context ctx) {
            super(ctx, "fhis.sqlite", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            ConnectionLog.d("SMC.FHISDBHelper", "onCreate");
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVer, int newVer) {
            ConnectionLog.i("SMC.FHISDBHelper", "onUpgrade");
        }
    }
}
