/*
 * Runs one HTTP authentication step of the FHIS state machine when the state is entered. onEnter
 * calls authenticate, which reads the action id and FHIS record from the FhisActionPayload. It
 * then looks up that action's URL, HTTP method and response regex and sends a GET request; any
 * other method, or a record that is not FhisData, fails at once with 22501. AuthResponseHandler
 * then judges the reply and posts either TestAmIOnReqEvt or AuthenticationFailedEvt, each carrying
 * this state's accumulator.
 */
package com.sollevel.auth.fhis.states;

import com.sollevel.auth.fhis.db.FhisAction;
import com.sollevel.auth.fhis.db.FhisData;
import com.sollevel.auth.fhis.db.FhisRecord;
import com.sollevel.auth.fhis.events.AuthenticationFailedEvt;
import com.sollevel.auth.fhis.events.TestAmIOnReqEvt;
import com.sollevel.auth.fhis.payload.FhisActionPayload;
import com.sollevel.http2.HttpClientFactory;
import com.sollevel.http2.HttpResponse2;
import com.sollevel.http2.ResponseHandler;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.util.AppConstants;
import com.sollevel.util.StringUtil2;

import java.lang.ref.WeakReference;

/**
 * This state stands for the authentication state of FHIS. It performs
 * the required action and authenticates client with server.
 * 
 * Upon successful authentication, the TestAmIOnReqEvt is posted. Otherwise,
 * AuthenticationFailedEvt is posted.
 *
 */
public class AuthenticateState extends FhisBaseState
{
	public AuthenticateState(StateMachine owner)
	{
		super("FHISAuthenticateState: ", owner);
	}
	
	private void authenticate ()
	{
		String actionId;
		FhisRecord fhisData;
		String httpMethod;
		String action;
		String responseRegex;
		
		// The cast assumes the state was entered with a FhisActionPayload; any other payload type
		// throws ClassCastException here.
		FhisActionPayload payload = (FhisActionPayload) super.getPayload();
		fhisData = payload.getFhisData();
		// Only FhisData exposes getFhisAction, so a null record or any other FhisRecord subtype
		// takes the 22501 failure branch.
		if (fhisData != null && fhisData instanceof FhisData)
		{
			// GOOD - Continue
			actionId = payload.getActionId();
			FhisAction action_obj = ((FhisData)fhisData).getFhisAction(actionId);
			// The action string is what sendAuthRequest sends as the request URL.
			action = action_obj.getAction();
			httpMethod = action_obj.getMethod();
			responseRegex = action_obj.getResponseRegex();
			
			// The comparison ignores case, so "GET" and "get" both take this branch, while for
			// example "POST" falls to the else branch and fails with 22501.
			if (httpMethod.equalsIgnoreCase("get")) // GET
			{
				// 0 is the method code passed for GET, the same value LookupState passes for its
				// lookup requests.
				sendAuthRequest(action, 0, responseRegex);
			}
			else // currently not supported
			{
				ConnectionLog.error(ownerName, baseName,
						String.format("%s currently not supported! Failing Auth", httpMethod));
				failAuthentication(22501);
			}
		}
		else // BAD - bail out
		{
	        ConnectionLog.error(ownerName, "Wrong type of FHIS data. Cannot support V2");
            failAuthentication(22501);
		}
	}
	
	private void postTestAmIOn(int status)
    {
        TestAmIOnReqEvt evt = new TestAmIOnReqEvt(status);
        // The event carries this state's accumulator, just as the one built in failAuthentication
        // does.
        evt.setAccumulator(super.getAccumulator());
        super.postEvent(evt);
    }
	
	private void sendAuthRequest (String url, int httpMethod, String responseRegex)
    {
        // A new client is built for each request, and the reply is delivered to
        // AuthResponseHandler, which decides which event this state posts.
        new HttpClientFactory().getApacheInstance(AppConstants.appName)
                .sendHttpRequest(url, httpMethod, null, new AuthResponseHandler(this, responseRegex));
    }
	
	private void failAuthentication (int errorCode)
	{
    	AuthenticationFailedEvt evt = new AuthenticationFailedEvt(errorCode);
        evt.setAccumulator(super.getAccumulator());
        super.postEvent(evt);
	}
    
    @Override
    public void onEnter ()
    {
        super.onEnter();
		authenticate();
    }
    
    /**
     * Static and holding the state only through a WeakReference, so a pending request does not
     * keep the state reachable; once the state has been collected, replies are only logged and no
     * event is posted.
     */
    private static class AuthResponseHandler extends ResponseHandler
    {
        private final WeakReference<AuthenticateState> ownerRef;
        private final String responseRegex;
        
        AuthResponseHandler (AuthenticateState owner, String responseRegex)
        {
            this.ownerRef = new WeakReference<AuthenticateState>(owner);
            this.responseRegex = responseRegex;
        }
        
        private String extractBody(HttpResponse2 response)
        {
            String body = null;
            if (response != null)
                body = response.getResponseBody();
            
            return body;
        }
        
        @Override
        public void onError (HttpResponse2 r)
        {
            // Log error
            ConnectionLog.error("FHISAuthenticateState: ", String.format("ResponseCode = %d", r.getResponseCode()));
            ConnectionLog.info("FHISAuthenticateState: ", String.format("ResponseBody: %s", extractBody(r)));
            
            // Verify state context
            AuthenticateState owner = ownerRef.get();
            if (owner == null)
                return;
            
            // Log error
            owner.addErrorTrace(String.valueOf(r.getResponseCode()), r.getResponseBody());

            // Take the authentication failure path
            owner.failAuthentication(17001);
        }
        
        @Override
        public void onSuccess (HttpResponse2 r)
        {
            int httpStatusCode = r.getResponseCode();
            // Log message and response
            ConnectionLog.info("FHISAuthenticateState: ", String.format("ResponseCode = %d", httpStatusCode));
            String body = extractBody(r);
            ConnectionLog.info("FHISAuthenticateState: ", String.format("ResponseBody: %s", body));
            
            // Verify state context
            AuthenticateState owner = ownerRef.get();
            if (owner == null)
                return;
            
            // Only 200 counts as a reply whose body is inspected; any other code reaching
            // onSuccess, redirects included, goes to default and fails.
            switch (httpStatusCode)
            {
                // Example: a 200 with body "<p>Welcome</p>" and regex "Welcome" posts
                // TestAmIOnReqEvt(-1); a non-empty body with an empty or non-matching regex makes
                // foundRegexMatch return false, so 22500 is posted.
                case 200:
                    // This is treated as authentication success
                    if (! StringUtil2.isNullOrEmpty(body))
                    {
                        // If response body contains expected value (regex), test the connection.
                        // Otherwise, fail the authentication.
                        if (owner.foundRegexMatch(body, responseRegex))
                        {
                            owner.postTestAmIOn(-1);
                        } // if regex matches
                        else
                        {
                            ConnectionLog.error("FHISAuthenticateState: ", "Response does not contain expected data");
                            owner.failAuthentication(22500);
                        }
                    } // if response body
                    else // empty response body
                    {
                        // A null or empty body is logged as an error but still posts
                        // TestAmIOnReqEvt(-1) instead of failing.
                        ConnectionLog.error("FHISAuthenticateState: ", "Response is empty!");
                        owner.postTestAmIOn(-1);
                    }
                    break;
                    
                default: // all other http responses
                    // Log the error
                	owner.addErrorTrace(String.valueOf(r.getResponseCode()), r.getResponseBody());
                    
                    // Both bounds are inclusive: 404 or 503 maps to 17510, while 302 or 601 maps
                    // to 17001.
                    if (httpStatusCode >= 400 && httpStatusCode <= 600)
                        owner.failAuthentication(17510);
                    else // all other http error codes
                        owner.failAuthentication(17001);
                    break;
            } // switch
        } // onSuccess
    } // AuthResponseHandler
}
