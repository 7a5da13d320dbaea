package com.sollevel.auth.fhis.states;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sollevel.accumulator.GroupAccumulator;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.auth.fhis.FHISWebViewActivity;
import com.sollevel.auth.fhis.db.FhisData;
import com.sollevel.auth.fhis.db.FhisDbHelper;
import com.sollevel.auth.fhis.db.FhisRecord;
import com.sollevel.auth.fhis.events.AuthenticateEvt;
import com.sollevel.auth.fhis.events.LookupFailedEvt;
import com.sollevel.auth.fhis.events.TestAmIOnReqEvt;
import com.sollevel.auth.fhis.payload.NetworkPayload;
import com.sollevel.auth.fhis.util.FHISUtil;
import com.sollevel.bus.EventCenter;
import com.sollevel.events.OMFhisWebViewReqRespEvent;
import com.sollevel.events.OMFhisWebViewStatusEvent;
import com.sollevel.http2.HttpClientFactory;
import com.sollevel.http2.HttpResponse2;
import com.sollevel.http2.ResponseHandler;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.util.AppConstants;
import com.sollevel.util.StringUtil2;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

/**
 * In LookupState, the lookup url is followed through redirects and meta
 * refreshes until the captive landing page is reached. The landing page is
 * then matched against the FHIS data of the SSID:
 * 1. a matching "js" action launches FHISWebViewActivity with the match.
 * 2. a matching "http" action posts AuthenticateEvt.
 * 3. without a match, FHISWebViewActivity is launched to submit the first form.
 * Failures post LookupFailedEvt; web view status events post TestAmIOnReqEvt.
 *
 */
public class LookupState extends FhisBaseState
{

    // lookup url and network
    private String lastUrl;
    private String ssid;
    private String bssid;
    
    // context
    private int redirectCount;
    /**
     * Advanced on every enter, exit and timeout; a response from an earlier lookup is ignored.
     */
    private volatile int lookupGeneration;
    private GroupAccumulator fhisAccumulator;
    /**
     * Queue entries are keyed by prefix plus index, e.g. fhisActionsQueueIndex1,
     * fhisActionsQueueIndex2. The index restarts at 1 whenever a new queue is created.
     */
    private String actionsQueueKeyPrefix = "fhisActionsQueueIndex";
    private GroupAccumulator actionsQueue;
    private int actionsQueueIndex;
    /**
     * Recomputed in onEnter; true exactly when the database returned a record for the SSID.
     */
    private boolean hasFhisData = false;
    private FhisRecord fhisData;
    
    // listener
    private StatusListener statusListener = new StatusListener();
    /**
     * Both listeners are created once per state, so onEnter, onExit and onTimeout always subscribe
     * and unsubscribe the same objects.
     */
    private ReqRespListener reqRespListener = new ReqRespListener();
    
    private Context context;
    
    public LookupState (Context context, StateMachine owner)
    {
        super("FHISLookupState: ", owner);
        
        this.context = context;
    }
    
    private String extractBody(HttpResponse2 response)
    {
        String body = null;
        if (response != null)
            body = response.getResponseBody();
        
        return body;
    }
    
    /**
     * Records connectionStatus "0" in both accumulators, then posts LookupFailedEvt carrying the
     * FHIS accumulator, not this state's own.
     */
    private void failLookup(int sqmFhisCode)
    {
        // add failure result in the state and main accumulators
        addAuthenticationResult(sqmFhisCode, "0");
        
        // post LookupFailedEvt 
        LookupFailedEvt e = new LookupFailedEvt(sqmFhisCode);
        e.setAccumulator(fhisAccumulator);
        super.postEvent(e);
    }
    
    /**
     * Only a null payload fails here, with 17001; a payload of another type has already thrown at
     * the cast in onEnter. The ssid and bssid logged are the fields set in onEnter.
     */
    private void startLookup(NetworkPayload payload)
    {
        if (payload == null)
        {
            ConnectionLog.error(ownerName, baseName, "No sniff URL configured");
            failLookup(17001);
        }
        else
        {
            ConnectionLog.info(ownerName, new Object[] { baseName, "startLookup: ssid = ", ssid," , bssid = ",bssid});
            fhisAccumulator.addLeafAccumulator(new LeafAccumulator("ssid", ssid));
            fhisAccumulator.addLeafAccumulator(new LeafAccumulator("bssid", bssid));
            continueLookup(lastUrl);
        }
    }
    
    /**
     * With submitFirstForm the regex, action id and FHIS data are left out of the bundle;
     * otherwise fhisData must be a FhisData. sqmFhisCode travels as errorCode.
     */
    private void launchWebView(boolean submitFirstForm, String regex, String regexActionId, int sqmFhisCode)
    {
        ConnectionLog.debug(ownerName, baseName, "launch FHISWebViewActivity");
        Intent i = new Intent(context, FHISWebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("lastUrl", lastUrl);
        bundle.putString("ssid", ssid);
        bundle.putBoolean("submitFirstForm", submitFirstForm);
        bundle.putInt("errorCode", sqmFhisCode);
        if(!submitFirstForm) {
        	bundle.putString("regex", regex);
        	bundle.putString("regexActionId", regexActionId);
        	bundle.putSerializable("jsFhisData", (FhisData)fhisData);
        }
        
        i.putExtras(bundle);
        // NEW_TASK allows starting from a non-activity context; CLEAR_TOP brings an existing
        // FHISWebViewActivity in the task forward instead of stacking another.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
    }
    
    private void postTestAmIOn(int status)
    {
        TestAmIOnReqEvt evt = new TestAmIOnReqEvt(status);
        evt.setAccumulator(fhisAccumulator);
        super.postEvent(evt);
    }
    
    // Returns true when a redirect url was found and the lookup may continue
    private boolean handleRedirect (HttpResponse2 response)
    {
        // Increase the redirect count
        redirectCount++;
        
        // If redirect count exceeds max redirects allowed, then bail out
        // otherwise extract the redirect URL and continue the lookup process
        if (redirectCount > 6)
        {
            // too many redirects
            ConnectionLog.info(ownerName, new Object[] { baseName, "FHIS failure, redirect count exceeded!!!" });
            failLookup(17502);
            return false;
        }
        else // redirect count is ok
        {
            // Do we have a valid redirect url?
            String redirectUrl = new FHISUtil().getHeaderORMetaRefreshURL(response);
            if (StringUtil2.isNullOrEmpty(redirectUrl))
            {
                // redirect url is null or empty
                // fail authentication
                ConnectionLog.info(ownerName, new Object[] { baseName, "Error: 302 Location header not found" });
                failLookup(17302);
                return false;
            } // Redirect URL null or empty
            else // Redirect URL
            {
                // Log the found redirect url
                ConnectionLog.info(ownerName, new Object[] { baseName, "Found redirect URL:", redirectUrl });
                
                // Resolve the redirect url and continue
                lastUrl = resolveAbsoluteUrl(redirectUrl);
                // resolveAbsoluteUrl returns null when resolution fails, and the lookup fails then.
                if (lastUrl == null)
                {
                    failLookup(17302);
                    return false;
                }
                return true;
            } // Valid Redirect URL
        } // Redirect Count OK
    }
    
    /**
     * Sends one GET to url. A 200 with a meta refresh and a successful 302 both call this again
     * with lastUrl, so the chain ends only on the landing page or a failure event.
     */
    private void continueLookup(String url)
    {
        ConnectionLog.info(ownerName, new Object[] { baseName, "continueLookup url = ", url });
        final int generation = lookupGeneration;
        
        // Initiate lookup from the supplied url
        new HttpClientFactory().getApacheInstance(AppConstants.appName)
                .sendHttpRequest(url, 0, null, new ResponseHandler()
                {
                    @Override
                    public void onError (HttpResponse2 r)
                    {
                        if (generation != lookupGeneration)
                            return;
                        // Log error
                        int responseCode = r.getResponseCode();
                        ConnectionLog.error(ownerName, baseName, "Http error. statusCode=", responseCode);
                        addErrorTrace(String.valueOf(r.getResponseCode()), r.getThrowable().getMessage());

                        // Response code -4 maps to 23420; every other error code maps to 17402.
                        switch(responseCode)
                        {
                            case -4:
                                failLookup(23420);
                                break;
                           
                           default:
                               failLookup(17402);
                        }
                    }
                    
                    @Override
                    public void onSuccess (HttpResponse2 response)
                    {
                        if (generation != lookupGeneration)
                            return;
                        int statusCode = response.getResponseCode();
                        ConnectionLog.debug(ownerName, baseName, "statusCode=", statusCode);
                        switch (statusCode)
                        {
                            // When 200, get the http response body
                            // if meta refresh exists, update the url and continueLookup
                            // otherwise, process the landing page
                            case 200:
                            {
                                String body = extractBody(response);
                                // Only a null body fails, with 22002. An empty body has no meta
                                // refresh, so it is processed as the landing page.
                                if (body != null)
                                {
                                    String metaRefreshURL = getMetaRefreshUrl(body);
                                    // If the body contains Meta-refresh tag
                                    if (metaRefreshURL != null)
                                    {
                                        // switch to the meta refresh url and look up again;
                                        // a refresh counts against the redirect limit like a 302
                                        applyMetaRefresh(metaRefreshURL);
                                        redirectCount++;
                                        if (redirectCount > 6)
                                            failLookup(17502);
                                        else if (lastUrl == null)
                                            failLookup(17302);
                                        else
                                            continueLookup(lastUrl);
                                    }
                                    else
                                    {
                                        // Get the captive portal url used for the lookup and store it in the accumulator
                                        ConnectionLog.info(ownerName, new Object[] { baseName, "captive page url :  ", url });
                                        // url is the address just fetched; every caller passes
                                        // lastUrl, so both are equal here.
                                        fhisAccumulator.addLeafAccumulator(new LeafAccumulator("probeURL", url));
                                        
                                        // get the source of the captive portal page
                                        ConnectionLog.debug(ownerName, baseName, "captive page source :  ", body);
                                        fhisAccumulator.addLeafAccumulator(new LeafAccumulator("captivePageSource", body));

                                        // match the landing page against the FHIS data
                                        processLandingPage(body);
                                    }
                                }
                                else
                                {
                                    ConnectionLog.error(ownerName, baseName, "no captive page source exists");
                                    failLookup(22002);
                                }
                                break;
                            }
                            
                            // Only 302 is followed as a redirect; 301, 303 and 307 reach the
                            // default branch and fail with 17402.
                            case 302:
                                // handle the redirect and continue lookup with the updated url
                                if (handleRedirect(response))
                                    continueLookup(lastUrl);
                                break;
                            
                            default:
                                ConnectionLog.error(ownerName, baseName, "FHIS failure: HTTP code = ", statusCode);
                                // Log the error
                                addErrorTrace(String.valueOf(response.getResponseCode()), response.getResponseBody());
                                failLookup(17402);
                                break;
                        }
                    }
                });
    }
    
    /*
     * Process the landing page to see if we can match any FHIS entries to log in
     * Three possible scenarios here
     * 1) we have Fhis entries and landing page matches - run the matched js or http action
     * 2) we have Fhis entries but no match - launch web view to submit the first form
     * 3) no Fhis entries for this SSID - launch web view to submit the first form
     */
    private void processLandingPage(String landingPage)
    {
        ConnectionLog.debug(ownerName, baseName, "get to the landing page, processFhisLogin");
        
        if(hasFhisData) {
        	// Get the first match if theres any
        	FHISUtil.RegexActionMatch regexActionMatch = new FHISUtil().getRegexActionMatch((FhisData)fhisData, landingPage);
        	if(regexActionMatch != null) {
        		
        		String regex = regexActionMatch.getRegex();
        		String regexActionId = regexActionMatch.getActionId();
        		
        		fhisAccumulator.addLeafAccumulator(new LeafAccumulator("regexMatch", Boolean.toString(true)));
        		fhisAccumulator.addLeafAccumulator(new LeafAccumulator("regex", regex));
        		ConnectionLog.info(ownerName, new Object[] { baseName, regex, "matches regex in fhisdatabase, blobId is ", regexActionId });
				ConnectionLog.info(ownerName, new Object[] { baseName, String.format("FHISData : %s", fhisData.toString())});

				// dispatch on the matched action's type
				String actionType = ((FhisData)fhisData).getFhisAction(regexActionId).getActionType();
				// actionType is compared case-insensitively. For js, the error code is 22301 when
				// the action id is empty, else -1. Any type other than js or http is only logged,
				// and no event is posted from here.
				if(actionType.equalsIgnoreCase("js")) // JS
				{
	        		// We have a regex match -> launch FHISWebViewActivity with js info
	        		launchWebView(false, regex, regexActionId, StringUtil2.isNullOrEmpty(regexActionId) ? 22301 : -1);
				
				}
				else if(actionType.equalsIgnoreCase("http")) // HTTP
				{
					// AuthenticateEvt carries the matched action id together with the whole
					// record.
					AuthenticateEvt authenticateEvt = new AuthenticateEvt(regexActionId, fhisData);
					authenticateEvt.setAccumulator(fhisAccumulator);
					super.postEvent(authenticateEvt);
				}
				else
				{
				    ConnectionLog.error(ownerName, baseName,
							String.format("Invalid actionType = %s", actionType));
				}
        	}
        	else {
        		ConnectionLog.info(ownerName, new Object[] { baseName, "regex not found, submit the first form" });
				// 22201 marks FHIS data with no matching regex; 22101 below marks an SSID that is
				// not in the database.
				launchWebView(true, null, null, 22201);
        	}
        }
        else {
			ConnectionLog.info(ownerName, new Object[] { baseName, ssid, " does not exist in fhis database, submit the first form" });
			launchWebView(true, null, null, 22101);
        }
    }
    
    /**
     * Appends under the current index and then advances it, e.g. index 1 gives key
     * fhisActionsQueueIndex1. actionsQueue must already exist; ReqRespListener creates it first.
     */
    private void enqueueAction(String actionPath)
    {	
    	actionsQueue.addLeafAccumulator(new LeafAccumulator(actionsQueueKeyPrefix + actionsQueueIndex, actionPath));
    	actionsQueueIndex++;
    }
    
    /**
     * Meta refreshes replace lastUrl; the caller counts them in redirectCount.
     */
    private void applyMetaRefresh(String url)
    {
        // Log the metarefresh URL and update the redirect url
        ConnectionLog.info(ownerName, new Object[] { baseName, "Found MetaRefresh URL:", url });
        lastUrl = resolveAbsoluteUrl(url);
    }

    /**
     * Resolves against the current lastUrl, so it must run before lastUrl is replaced. Example:
     * base path /a/b with "c" gives /a/c; an absolute URL replaces the base. Any exception,
     * including a null argument, is logged and null is returned.
     */
    private String resolveAbsoluteUrl(String relativeUrl)
    {
        String absoluteURL = null;

        try 
        {
            URI base = new URI(lastUrl);
            URI resolved = base.resolve(relativeUrl);
            absoluteURL = resolved.toString();
            ConnectionLog.info(ownerName, new Object[] { baseName, "mLastURL: " + absoluteURL });
    
        } 
        catch (URISyntaxException e) 
        {
            ConnectionLog.error(ownerName, baseName, "URISyntaxException in getAbsoluteUrl:",  e.getMessage());
       }
        catch (Exception e) 
        {
            ConnectionLog.error(ownerName, baseName, "Exception in getAbsoluteUrl:",  e.getMessage());
        }

        return absoluteURL;
    }
    /**
     * Collects each "<meta" substring up to the first following '>', matched case-insensitively
     * but returned in original case. A tag with no later '>' is skipped. The search resumes one
     * character past each tag start, so each occurrence is found once. html must not be null.
     */
    ArrayList<String> extractMetaTags(String html)
    {
        ArrayList<String> metaTags = new ArrayList<String>();
        String match = "<meta";
        String lwrCaseHtml = html.toLowerCase();
        int lastPosition = 0;
        while(true)
        {
            lastPosition = lwrCaseHtml.indexOf(match, lastPosition);
            if (lastPosition == -1)
                break;
            int endPosition = lwrCaseHtml.indexOf(">", lastPosition);
            if (endPosition != -1)
            {
                endPosition+=1;
                String metaTag = html.substring(lastPosition, endPosition);
                ConnectionLog.info(ownerName, new Object[] { baseName, "element: " + metaTag });
                metaTags.add(metaTag);
            }
            lastPosition+=1;
        }
        return metaTags;
    }
    
    /**
     * Returns the refresh URL of the first qualifying meta tag, or null when html is null or no
     * tag qualifies.
     */
    public String getMetaRefreshUrl(String html)
    {
        if (html == null)
            return null;
        ArrayList<String> metatags = extractMetaTags(html);
        for (String metatag : metatags)
        {
            String url = getUrl(metatag);
            if (url != null)
                return url;
        }
        return null;
    }

    /**
     * A tag qualifies when it contains http-equiv, refresh and content, in any case and any order.
     * The URL starts after "url=" and ends at the next double quote, else at '>'. Example:
     * content="0;url=/next" gives /next, with its original case kept.
     */
    public String getUrl(String metaTag)
    {
       String refreshUrl = null;
       String lwrCaseMetaTag = metaTag.toLowerCase();
       if(lwrCaseMetaTag.contains("http-equiv") && 
               lwrCaseMetaTag.contains("refresh") && 
                   lwrCaseMetaTag.contains("content")){
        int indexOfUrl = lwrCaseMetaTag.indexOf("url=");
        if(indexOfUrl != -1){
            int urlEndindex = lwrCaseMetaTag.indexOf("\"",indexOfUrl);
            if(urlEndindex == -1)
                urlEndindex = lwrCaseMetaTag.indexOf(">",indexOfUrl);
            if(urlEndindex != -1)
                refreshUrl = metaTag.substring(indexOfUrl+4, urlEndindex); 
        }
       }
      return refreshUrl;  
    }    
    
    /**
     * Resets per-entry context before the lookup starts: redirect count, lastUrl from the context,
     * and actionsQueue, so the first ReqResp event creates a fresh queue. With a null payload,
     * ssid and bssid keep their previous values.
     */
    @Override
    public void onEnter()
    {
        super.onEnter();
        redirectCount = 0;
        lookupGeneration++;
        lastUrl = super.getLookUpUrl(); // mLastURL  = url
        fhisAccumulator = super.getFhisAccumulator(); // gets the FHIS accumulator
        actionsQueue = null;
        if (getPayload() instanceof NetworkPayload)
        {
            NetworkPayload payload = (NetworkPayload) getPayload();
            ssid = payload.getSsid();
            bssid = payload.getBssid();
        }
        // A non-null record is treated as FhisData, as the cast for fhisconfig below shows.
        fhisData = FhisDbHelper.getInstance(super.appContext).getFhisData(ssid);
        hasFhisData = false; // no fhis data in fhis db
        if (fhisData != null)
        {
        	hasFhisData = true;
        	fhisAccumulator.addLeafAccumulator(new LeafAccumulator("fhisconfig", ((FhisData)fhisData).getRawData()));
        }

        startLookup((NetworkPayload) getPayload());
        // Subscriptions are made only after the first request is sent. They are removed in both
        // onExit and onTimeout.
        EventCenter.getInstance().subscribe(OMFhisWebViewStatusEvent.class, statusListener);
        EventCenter.getInstance().subscribe(OMFhisWebViewReqRespEvent.class, reqRespListener);
    }

    @Override
    public void onExit()
    {
        super.onExit();
        lookupGeneration++;
        EventCenter.getInstance().unsubscribe(statusListener);
        EventCenter.getInstance().unsubscribe(reqRespListener);
    }
    
    @Override
    public void onTimeout()
    {
        super.onTimeout();
        lookupGeneration++;
        
        ConnectionLog.info(ownerName, new Object[] { baseName, "Timeout during lookup state" });

        // Unsubscribed before failLookup, so web view events after a timeout no longer post
        // TestAmIOnReqEvt.
        EventCenter.getInstance().unsubscribe(statusListener);
        EventCenter.getInstance().unsubscribe(reqRespListener);

        failLookup(22010);
    } 
    
    /**
     * Every web view status, success or failure, moves on to the AmIOn test, carrying the web
     * view's error code.
     */
    private class StatusListener extends EventSubscriber<OMFhisWebViewStatusEvent>
    {
        @Override
        public void onEvent(OMFhisWebViewStatusEvent e)
        {
            ConnectionLog.info(ownerName, new Object[] { baseName, "receive OMFhisWebViewStatusEvent" });
            int errorCode = e.getErrorCode();
            postTestAmIOn(errorCode);
        }
    }
    
    /**
     * Creates the queue on the first event and attaches it to the FHIS accumulator only once per
     * entry; later events only append to it.
     */
    private class ReqRespListener extends EventSubscriber<OMFhisWebViewReqRespEvent>
    {
        @Override
        public void onEvent(OMFhisWebViewReqRespEvent e)
        {
            ConnectionLog.info(ownerName, new Object[] { baseName, "receive OMFhisWebViewReqRespEvent" });
            String actionPath = e.getReqResp();
        
            if (actionsQueue == null)
            {
            	actionsQueue = new GroupAccumulator("fhisActionsQueue");
                actionsQueueIndex = 1;
                fhisAccumulator.addAccumulator(actionsQueue);
            }
            enqueueAction(actionPath);
        }
    }
}
