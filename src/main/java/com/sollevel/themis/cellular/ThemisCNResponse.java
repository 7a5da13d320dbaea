/*
 * Pairs a CellularNetwork with quality metrics keyed by a type string. It reads and writes one
 * JSON object holding the cell fields plus a "qoes" array of entries with keys tt and qoe.
 * parseJson builds both the network and the metrics from that one object. toJsonString writes the
 * network through toJsonObject and then appends the array.
 */
package com.sollevel.themis.cellular;

import com.sollevel.themis.QoeMetrics;
import com.sollevel.util.OmLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThemisCNResponse
{
    public final CellularNetwork cellularNetwork;
    public ThemisCNResponse(CellularNetwork cellularNetwork,JSONObject json){
        this.cellularNetwork = cellularNetwork;
        readQoes( json );
    }
   /**
    * Both the cell fields and the qoes array are read from the same JSON object.
    */
   public ThemisCNResponse(JSONObject json){
       cellularNetwork = CellularNetwork.fromJson( json );
       readQoes( json );
   } 
   /**
    * The first metrics seen for a type are kept, and later entries with the same tt are ignored.
    */
   private void putQoeIfAbsent( String netType,  QoeMetrics metrics ){
       if(!qoeByType.containsKey( netType )){
           qoeByType.put( netType, metrics );
       }
   }

   private  void readQoes(JSONObject jSonCell){
       try {
           // A missing or null qoes value leaves the map empty.
           if(jSonCell.isNull( "qoes"  )){
               return ;
           }
           JSONArray jsonQoes  = jSonCell.getJSONArray( "qoes" );
           int len = jsonQoes.length();
           if(len==0){
               return ;// null qoe
           }

           for(int i=0; i < len ; i++ ){
               JSONObject jsonQoe  = jsonQoes.getJSONObject(i);
               if(jsonQoe==null){
                   continue ;
               }
               // An entry without tt throws. The exception is caught below and stops reading the
               // remaining entries, but metrics already stored are kept.
               String netType  = jsonQoe.getString( "tt" ); 
               if( !jsonQoe.isNull( "qoe" ) ) {
                   JSONObject jsQo = jsonQoes.getJSONObject( i ).getJSONObject( "qoe" );

                   // Entries whose qoe is null, or whose metrics fail to load, are skipped.
                   QoeMetrics metrics = QoeMetrics.loadJsonObject(jsQo);
                   if(metrics!=null){
                       putQoeIfAbsent(netType,metrics);
                   }
               } 
           }
       } catch (Exception e) {
           OmLogger.e(logTag,"Exception occurred while reading response ", e.getMessage()) ;
       }

   }

   public static ThemisCNResponse parseJson(String jsonStr) {
       ThemisCNResponse instance = null;
       try {
           JSONObject jObject = new JSONObject(jsonStr); 
           instance = new ThemisCNResponse(jObject);
       } catch (Exception e) {
           OmLogger.e(logTag,"Exception occurred while converting to string ", e.getMessage()) ;
       }
       // Null is returned when the string cannot be parsed as a JSON object.
       return instance ;
   }


   public ThemisCNResponse clone(CellularNetwork cellularNetwork ) {
       // The null JSON leaves the map unread. The next line then makes the clone share this
       // response's map rather than copy it.
       ThemisCNResponse clone = new ThemisCNResponse( cellularNetwork ,null );
       clone.qoeByType = this.qoeByType ;
       return clone ;
   }
   public String toJsonString() {
       try {
           // If the network's JSON object is null, the resulting exception is caught below and an
           // empty string is returned.
           JSONObject json = this.cellularNetwork.toJsonObject() ;
           JSONArray qoes = new JSONArray();

           Set<Map.Entry<String,QoeMetrics>> entries = qoeByType.entrySet();
           for( Map.Entry<String,QoeMetrics> entry :  entries  ){
               String nType = entry.getKey();
               QoeMetrics qoe = entry.getValue();
               JSONObject jsonQoe = new JSONObject();
               jsonQoe.put( "tt", nType );
               // A null metrics value still writes its tt, with no qoe key.
               if(qoe!=null){
                   jsonQoe.put( "qoe" ,  QoeMetrics.getResponseJsonObject( qoe ));
               }
               qoes.put(jsonQoe);
           }
           json.put("qoes", qoes);
           return json.toString();
       } catch (Exception e) {
           OmLogger.e(logTag,"Exception occurred while converting to string ", e.getMessage()) ;
       }
       return "" ;
   }
            /**
    *  Type-to-metrics mapping 
    */
   HashMap<String, QoeMetrics> qoeByType = new HashMap<String, QoeMetrics>() ;
   private static String logTag = "OM.Themis.cellular.ThemisCNResponse";

}
