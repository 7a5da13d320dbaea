/*
 * Record carrying a response string together with inherited start and end timestamps, serialized
 * under the keys "st", "et" and "rd".
 */
package com.sollevel.demeter.records;

import com.sollevel.util.OmLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class KronosResponseRecord extends BaseRecord
{
    private String responseData;

    @Override
    public JSONObject getJSONObject()
    {
        JSONObject o = new JSONObject();
        try
        {
            // A null responseData leaves out "rd", because put with a null value removes the key.
            o.put("st", startTimeStamp);
            o.put("et", endTimeStamp);
            o.put("rd", responseData);
        } 
        catch (JSONException e)
        {
            OmLogger.e("OM.KronosResponseRecord", "JSONException:", e.getMessage());
        }
        return o;
    }

    
    public static class KronosResponseRecordBuilder extends RecordBuilder
    {
        
    } 
    
    protected KronosResponseRecord()
    {
        super(null);
    } 

}
