/*
 * Holds the identity of one cell: country, network and area codes and a cell id for GSM-style
 * cells, or base station, network and system ids for CDMA-style cells. fromJson reads string
 * fields into ints. toJsonObject writes them back as strings, with 0 written as an empty string.
 * The constructor builds a colon-joined unique id from all seven values.
 */
package com.sollevel.themis.cellular;

import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import org.json.JSONException;
import org.json.JSONObject;

public class CellularNetwork {
    private final int mobileCountryCode ;
    private final int mobileNetworkCode;
    private final int locationAreaCode;
    private final int cellId;
    //UMTS/CDMA
    private final int baseStationId;
    private final int networkId;
    private final int systemId;
    /**
     * Computed once in the constructor; because every field is final, it always matches them.
     */
    private final String uniqueId;
    
    
    CellularNetwork( int mcc , int mnc , int lac, int ci, int bid,int nid,int sid ){
        cellId = ci ;
        mobileNetworkCode = mnc;
        mobileCountryCode = mcc;
        locationAreaCode = lac;
        networkId = nid ;
        systemId = sid;
        baseStationId = bid;

        uniqueId = buildUniqueId();
    }
    /**
     * A missing key, an empty value or non-numeric text all yield 0, with the exception logged at
     * info level. For example, "mn":"05" parses to 5.
     */
    private static int parseIntField( JSONObject json , String fieldName  ){
        int value = 0;
        try {
            String jsonValue = json.getString( fieldName );
            if(!StringUtil2.isNullOrEmpty( jsonValue)){
                value =  Integer.parseInt(jsonValue ); 
            }
        } catch (Exception e) {
            OmLogger.i(logTag,"Exception while reading json object " ,e.getMessage()) ;
        }
        return value  ;
    }
    static CellularNetwork fromJson(JSONObject json ){

        int mcc  =  parseIntField(json, "mc");
        int mnc = parseIntField(json, "mn");
        int lac =parseIntField(json, "lac");
        int ci = parseIntField(json, "ci");
        int sid = parseIntField(json, "sid");
        int nid = parseIntField(json, "nid");
        int bid = parseIntField(json, "bid");

        return new CellularNetwork( mcc , mnc , lac , ci ,  bid, nid, sid );
    }

    private String buildUniqueId(){
       // The order is mcc, mnc, lac, ci, sid, nid, bid, which differs from the constructor's
       // argument order. For example, a GSM cell with 310, 260, 1234 and 5678 gives
       // "310:260:1234:5678:0:0:0".
       String uid = String.format("%d:%d:%d:%d:%d:%d:%d",
               mobileCountryCode,mobileNetworkCode,locationAreaCode,cellId,systemId,networkId,baseStationId);
       return uid ;
    }

    public int getBaseStationId() {
        return baseStationId;
    }

    public int getCellId() {
        return cellId;
    }

    public int getLocationAreaCode() {
        return locationAreaCode;
    }

    public int getMobileCountryCode() {
        return mobileCountryCode;
    }

    public int getMobileNetworkCode() {
        return mobileNetworkCode;
    }

    public int getNetworkId() {
        return networkId;
    }

    public int  getSystemId() {
        return systemId;
    }

    public String getUniqueId(){
        return uniqueId ;
    }

    public JSONObject toJsonObject() {
        try {
            JSONObject json = new JSONObject();
            // Zero values are written as empty strings, which parseIntField reads back as 0, so
            // the int values survive a round trip.
            json.put("ci", cellId != 0 ? String.format("%d", cellId) : "");
            json.put("mc", mobileCountryCode != 0 ? String.format("%d", mobileCountryCode) : "");
            // The network code is padded to two digits, so 5 becomes "05". Parsing gives 5 again,
            // so the padding is not kept in the int.
            json.put("mn", mobileNetworkCode != 0 ? String.format("%02d", mobileNetworkCode) : "");
            json.put("lac", locationAreaCode != 0 ? String.format("%d", locationAreaCode) : "");
            json.put("bid",baseStationId!=0? String.format("%d", baseStationId):"");
            json.put("nid", networkId != 0 ? String.format("%d", networkId) : "");
            json.put("sid",systemId!=0? String.format("%d", systemId) : "");
            return json ;
        } catch (JSONException e) {
            OmLogger.e(logTag,e.getMessage()) ;
        }
        // Reached only when a put throws, in which case callers get null.
        return null ;
    }
    
    private static String logTag=  "OM.Themis.cellular.Network";
}
