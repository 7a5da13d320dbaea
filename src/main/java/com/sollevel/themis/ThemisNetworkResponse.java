/*
 * Holds one network prediction record, and converts lists of these records to and from a JSON
 * array. Each object in the array uses the short keys t, ps, pb, rc, net, b1 and b2.
 * getResponseJsonString serializes through getResponseJsonObject, and parseJson reads the same
 * shape back, so the two directions must keep the same key names.
 */
package com.sollevel.themis;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blob ids and predictions default to -1, so an unset value can be told apart. responseCode
 * defaults to 0, as does a missing "rc" in parseJson.
 */
public class ThemisNetworkResponse {

    public int predictedSuccess = -1;
    public int predictedBytes = -1;
    public int responseCode;
    public long firstBlobId = -1L;
    public long secondBlobId = -1L;
    public String network = "";
    public String timeStamp;

    /**
     * Each record becomes one JSON object. If a put throws JSONException, the loop stops, the
     * error is logged, and the array is returned holding only the records added before the
     * failure.
     */
    public static JSONArray getResponseJsonObject( ArrayList<ThemisNetworkResponse> tnetResps ) {

        JSONArray jarray = new JSONArray();
        try {
            JSONObject jobj;
            for ( ThemisNetworkResponse tr : tnetResps ) {

                jobj = new JSONObject();
                jobj.put( "t", tr.timeStamp );
                jobj.put( "ps", tr.predictedSuccess );
                jobj.put( "pb", tr.predictedBytes );
                jobj.put( "rc", tr.responseCode );
                jobj.put( "net", tr.network );
                jobj.put( "b1", tr.firstBlobId );
                jobj.put( "b2", tr.secondBlobId );
                jarray.put( jobj );
            }
        } catch ( JSONException e ) {
            Log.e( "OM.ThemisNetworksResp", "Exception occurred : ", e );
        }
        return jarray;
    }

    public static String getResponseJsonString( ArrayList<ThemisNetworkResponse> respI ) {

        return getResponseJsonObject( respI ).toString();
    }

    public static List<ThemisNetworkResponse> parseJson( String qoemsgstr ) {

        List<ThemisNetworkResponse> tnetResps = new ArrayList<ThemisNetworkResponse>();
        ThemisNetworkResponse tnetResp;

        try {

            // Parsing stops if the string is not a JSON array or if any element lacks t, pb or ps.
            // The error is logged and only the records parsed before that point are returned, so
            // the list may be empty.
            JSONArray jaNetResps = new JSONArray( qoemsgstr );

            for ( int i = 0; i < jaNetResps.length(); i++ ) {

                JSONObject jsonObject = (JSONObject) jaNetResps.get( i );

                tnetResp = new ThemisNetworkResponse();

                tnetResp.timeStamp = jsonObject.getString( "t" );
                tnetResp.predictedBytes = jsonObject.getInt( "pb" );
                // The keys rc, net, b1 and b2 are optional and fall back to 0, the empty string
                // and -1, the same values as the field defaults.
                tnetResp.responseCode = jsonObject.optInt( "rc", 0 );
                tnetResp.predictedSuccess = jsonObject.getInt( "ps" );
                tnetResp.network = jsonObject.optString( "net", "" );
                tnetResp.firstBlobId = jsonObject.optLong( "b1", -1 );
                tnetResp.secondBlobId = jsonObject.optLong( "b2", -1 );

                tnetResps.add( tnetResp);
            }
        } catch ( JSONException e ) {
            Log.e( "OM.ThemisNetworksResp", "Exception occurred : ", e );
        }
        return tnetResps;
    }

    public void setPredictedSuccess( int predictedSuccess ) {

        this.predictedSuccess = predictedSuccess;
    }

    @Override
    public String toString() {

        // Only the time stamp, success and bytes are printed. For example, ps 1, pb 2048 and a
        // null timeStamp give "t=null,ps=1,pb=2048".
        return String.format( "t=%s,ps=%s,pb=%s", timeStamp, predictedSuccess, predictedBytes );
    }
}
