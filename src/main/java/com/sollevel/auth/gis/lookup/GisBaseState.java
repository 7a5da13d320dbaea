/*
 * Shared base for the GIS authentication states, giving them helpers that record diagnostics and
 * results into accumulators, encode HTTP responses for those records, and block the calling thread
 * for polling delays. Records go to two places: the state's own accumulator (through
 * addAccumulator and the accumulator field) and, when the owning state machine is a
 * GisAuthenticator with a non-null login info accumulator, that login info group as well.
 * Subclasses call addAuthenticationResult before posting their final event and a handleDelay
 * overload before polling again, so a delay stalls whichever thread invoked it.
 */
package com.sollevel.auth.gis.lookup;

import com.sollevel.accumulator.GroupAccumulator;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.auth.gis.GisAuthenticator;
import com.sollevel.auth.gis.message.GisUtil;
import com.sollevel.http2.HttpResponse2;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.util.DateUtil;
import com.sollevel.util.StringUtil2;

import org.json.JSONObject;

public abstract class GisBaseState extends State {

    public GisBaseState(String name, StateMachine stateMachine) {
        super(name,stateMachine);
        
    }

    /**
     * Extract the WISPr parameters from the HTTP response.
     * @param response - HttpResponse received from captive portal
     * @return  WISPr parameters
     */
    private String extractWisprTags(HttpResponse2 response)
    {
        // Starts empty, so a failed extraction returns an empty string rather than null, which
        // encodeGisInfo treats as no tags found.
        String wisprTags = "";

        try
        {
            String httpResponseStr = response.getResponseBody();
            GisUtil gisUtil = new GisUtil(ownerName);
            wisprTags = gisUtil.extractWISPrTags(httpResponseStr);
        }
        catch (Exception e)
        {
            // Any exception from reading the body or parsing the tags is only logged, and the
            // empty default is returned.
            ConnectionLog.e(ownerName, e.getMessage());
        }
        return wisprTags;
    }

    /**
     * Builds a group named trace_name holding the request URL, the HTTP code and the prepared
     * response data, and attaches it only to the GisAuthenticator's login info accumulator; if the
     * owner is another kind of machine or that accumulator is null, the group is dropped.
     */
    private void addTraceAccumulator(String trace_name, HttpResponse2 response , Object response_data){
        GroupAccumulator group = new GroupAccumulator(trace_name);
        group.addLeafAccumulator(new LeafAccumulator("requestURL", response.getURL()));
        group.addLeafAccumulator(new LeafAccumulator("httpResponseCode", Integer.valueOf(response.getResponseCode())));
        group.addLeafAccumulator(new LeafAccumulator("response", response_data));
        if(stateMachine != null && stateMachine instanceof GisAuthenticator){
            GroupAccumulator loginInfoAccumulator = ((GisAuthenticator)stateMachine).getLoginInfoAccumulator();
            if(loginInfoAccumulator != null){
                loginInfoAccumulator.addAccumulator(group);
            }
        }
    }

    /**
     * Prepares the body for a trace: JSONObject.NULL for an unsuccessful response so the field
     * shows as JSON null, an empty string for a null or empty body, and otherwise the body wrapped
     * as CDATA.
     */
    private Object encodeResponseBody(HttpResponse2 response)
    {
        if(!response.isSuccess()){
            return JSONObject.NULL;
        }else{
            if(StringUtil2.isNullOrEmpty(response.getResponseBody())){
                return "";
            }else{
                return StringUtil2.encloseWithinCData(response.getResponseBody());
            }
        }
    }

    private void sleepSeconds(int numSeconds)
    {
        try
        {
            // Zero or negative counts skip the sleep entirely; for example handleDelay(4) blocks
            // the caller for 4000 ms.
            if (numSeconds > 0)
            {
                ConnectionLog.i(ownerName, new Object[]{"Sleeping for ", numSeconds});
                Thread.sleep(numSeconds * 1000);
            }
        }
        catch (InterruptedException e)
        {
            // An interrupt only cuts the delay short and is logged; the caller carries on as if
            // the delay had finished.
            ConnectionLog.e(ownerName, e.getMessage());
        }
    }

    /**
     * Works like encodeResponseBody but records only the WISPr tags taken from the body; a body
     * with no recognisable tags still yields an empty CDATA section, unlike the plain empty string
     * used for an empty body.
     */
    private Object encodeGisInfo(HttpResponse2 response)
    {
        if(!response.isSuccess()){
            return JSONObject.NULL;
        }else{
            if(StringUtil2.isNullOrEmpty(response.getResponseBody())){
                return "";
            }else{
                String gisData = extractWisprTags(response);
                if(StringUtil2.isNullOrEmpty(gisData)){
                    return StringUtil2.encloseWithinCData("");
                }else{
                    return StringUtil2.encloseWithinCData(gisData);
                }
            }
        }
    }
    /**
     * Translates a code to its extended form by prepending the digit 9,
     * e.g. code 200 becomes 9200.
     *
     * @param code the code to be translated
     * @return the extended version of the code
     */
    int toExtendedCode(int code) {
        // Works on the decimal text, so 20004 becomes 920004, the code CaptchaPollingState reports
        // when its amIOn check succeeds.
        String codeString = String.valueOf(code);
        return Integer.parseInt("9" + codeString);
    }

    /**
     * add capture/manual login poll trace info to connectionLog
     */
    void addLoginPollTrace(HttpResponse2 response,String response_data,int numOfRedirects)
    {
        // Goes into this state's accumulator, not the login info group, with the redirect count
        // stored as text.
        GroupAccumulator groupAccumulator= new GroupAccumulator("AuthLoginPollTrace");
        groupAccumulator.addLeafAccumulator(new LeafAccumulator("GISRedirectCount", String.valueOf(numOfRedirects)));
        groupAccumulator.addLeafAccumulator(new LeafAccumulator("URL", response.getURL()));
        groupAccumulator.addLeafAccumulator(new LeafAccumulator("Resp", response_data));
        this.addAccumulator(groupAccumulator);
    }

    /**
     * add response_data to diagnostic info
     */
    void addDiscoveryTrace(String url,String response_data)
    {
        GroupAccumulator groupAccumulator= new GroupAccumulator("AuthDiscovery");
        groupAccumulator.addLeafAccumulator(new LeafAccumulator("URL", url));
        groupAccumulator.addLeafAccumulator(new LeafAccumulator("Response", response_data));
        this.addAccumulator(groupAccumulator);

    }

    /**
     * Need to add the connection log code before sending out AuthSuccessEvt
     * @param connectionStatusCode
     */
    protected void addAuthenticationResult(int connectionStatusCode, String connectionStatus )
    {
        // The code is stored as text in this state's accumulator, together with the status flag
        // and the end time both as formatted time and as epoch milliseconds.
        String connectionStatusCodeInString = String.valueOf(connectionStatusCode);
        //Add login information to ConnectionLog
        accumulator.addLeafAccumulator(new LeafAccumulator("connectionStatusCode", connectionStatusCodeInString));
        //SQM_CODE being sent
        ConnectionLog.i(ownerName, new Object[] { "SQM_CODE: ", connectionStatusCode });
        accumulator.addLeafAccumulator(new LeafAccumulator("connectionStatus", connectionStatus));
        accumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTime", DateUtil.getCurrentTime()));
        accumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));

        // The code is mirrored as an Integer into the login info group, so both records carry the
        // final status.
        if(stateMachine != null && stateMachine instanceof GisAuthenticator){
            GroupAccumulator loginInfoAccumulator = ((GisAuthenticator)stateMachine).getLoginInfoAccumulator();
            if(loginInfoAccumulator != null){
                loginInfoAccumulator.addLeafAccumulator(new LeafAccumulator("connectionStatusCode", Integer.valueOf(connectionStatusCode)));
            }
        }
    }

    protected void addErrorTrace(String code, String errorMsg)
    {
        // Callers pass the HTTP code as text and either the response body or the throwable's
        // message as the detail.
        GroupAccumulator group = new GroupAccumulator("ErrorTrace");
        group.addLeafAccumulator(new LeafAccumulator("Code", code));
        group.addLeafAccumulator(new LeafAccumulator("Detail", errorMsg));
        this.addAccumulator(group);
    }

    protected void addFLT2ResponseDataToLoginAccumulator(String name,HttpResponse2 response){
        addTraceAccumulator(name, response , encodeResponseBody(response));
    }

    protected void addGisResponseDataToLoginInfoAccumulator(String name,HttpResponse2 response){
        addTraceAccumulator(name,response, encodeGisInfo(response));
    }

    protected void handleDelay(int minSeconds){
        sleepSeconds(minSeconds);
    }

    protected void handleDelay(int messageDelay, int defaultDelay) {
        ConnectionLog.i(ownerName, new Object[]{"handleDelay : messageDelay = ",messageDelay,", default = ",defaultDelay});
        // Takes the larger of the two values: a message delay of 2 with default 4 sleeps 4
        // seconds, while 10 with default 4 sleeps 10.
        int minSeconds = messageDelay < defaultDelay ? defaultDelay: messageDelay;
        handleDelay(minSeconds);
    }
}
