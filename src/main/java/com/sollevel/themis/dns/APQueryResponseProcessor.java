/*
 * Turns the raw DNS answers collected for a batch of query tasks into one ThemisQueryState and
 * hands it, with a lifetime in seconds, to a listener. processResponses walks each task in turn.
 * The native helper decodes a successful task's text into an action, processAction dispatches on
 * that action, and handleSuccessResponse parses the decoded JSON into access-point and cellular
 * results. A task that fails at any of these steps has its access-point and cellular requests put
 * on the pending list instead. The ttlSeconds field lives across calls, so a response without a
 * ttml value leaves the last one in place.
 */
package com.sollevel.themis.dns;

import android.content.Context;

import com.cytaren.themis.dns.JniHelper;
import com.sollevel.themis.NetworkEntry;
import com.sollevel.themis.QoeMetrics;
import com.sollevel.themis.ThemisApResponse;
import com.sollevel.themis.ThemisHandler;
import com.sollevel.themis.ThemisKeyExchanger;
import com.sollevel.themis.ThemisNetworkResponse;
import com.sollevel.themis.ThemisQueryState;
import com.sollevel.themis.cellular.CellularNetworkHolder;
import com.sollevel.themis.cellular.ThemisCNResponse;
import com.sollevel.themis.dns.APQueryRunner.QueryTask;
import com.sollevel.themis.settings.UsePreference;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APQueryResponseProcessor
{
	private static String TAG = "OM.ThemisDns.APQueryResponseProcessor";
	/**
	 * Seconds derived from the latest ttml minutes seen. It starts at 0 and is never reset between
	 * batches, so the listener may get a value set by an earlier batch.
	 */
	private int ttlSeconds;
	private Context context;
	private final ThemisHandler cache;
	JniHelper jniHelper;

	/**
	 * Receives the merged state of one whole batch. It is called once per processResponses call,
	 * on the thread that made that call.
	 */
	public interface ResponseProcessingListener{
		public void onResponseProcessingCompleted(ThemisQueryState results, int ttlSeconds);
	}

	final ResponseProcessingListener listener;

	APQueryResponseProcessor(Context context, ThemisHandler cache, ResponseProcessingListener listener){
		this.context = context;
		this.listener = listener;
		this.cache = cache;
		jniHelper = new JniHelper(this.context);
	}
	
	/**
	 * Returns null for null or empty text, which the caller treats as undecodable. Otherwise the
	 * native call fills a fresh action object, using the task's header and the sizes of its
	 * access-point and cellular request lists.
	 */
	private JniHelper.ThemisResponseMsgAction decodeResponse(JniHelper.ThemisMessageHeader msgHeader,
			int requestCount, int networkCount, String rawResponse){
		if (StringUtil2.isNullOrEmpty(rawResponse))
			return null;
		else{
			JniHelper.ThemisResponseMsgAction responseAction = new JniHelper.ThemisResponseMsgAction();
			jniHelper.JniProcessThemisMsgAPQueryResponse(msgHeader, requestCount, 
					networkCount, rawResponse, responseAction);
			return responseAction;
		}
	}
	
	/**
	 * Used on every failure path, so each request of a failed task stays in the batch result as
	 * pending rather than being dropped.
	 */
	private void appendPendingRequests(QueryTask task, ThemisQueryState queryResult){
		queryResult.appendToPendingList(task.getAPRequestList(), task.getCNRequestList());
	}
	
	/**
	 * The handler is optional; when none was given, the ignore action clears nothing.
	 */
	private void clearCache(ArrayList<NetworkEntry> request){
		if (cache != null)
			cache.clearFromCache(request);		
	}
	
	/**
	 * A parse error inside the qoe object is only logged and leaves qoeMetrics unset, so one bad
	 * QoE block does not fail the access point or the task.
	 */
	private void parseQoe(JSONObject responseEntry, ThemisApResponse modelResponse){
		if (!responseEntry.isNull("qoe")){
			try {
				QoeMetrics metrics = QoeMetrics.loadJsonObject(responseEntry.getJSONObject("qoe"));	
				modelResponse.qoeMetrics = metrics;
			} catch (JSONException e) {
				OmLogger.error(TAG, e.getMessage());
			}
	     } else
	    	 OmLogger.info(TAG, new Object[] {"handleSuccessResponse: qoe value is null"});		
	}
	
	private void parseCellularResponses(JSONObject response,
			ArrayList<CellularNetworkHolder> cnRequests,
			ArrayList<ThemisCNResponse> cnResults) throws JSONException{
		// A missing results list, or an absent or null cns key, leaves cnResults empty without
		// raising an error.
		if (cnResults == null || response.isNull("cns"))
			return;

		JSONArray cnResponseArray = response.getJSONArray("cns");
		OmLogger.info(TAG, new Object[] {"Cellular networks DNS responses = ", cnResponseArray.toString()});

		if (cnResponseArray.length() != 0){
			int size = cnResponseArray.length();
			// Entries are paired with cnRequests by position, so response i belongs to request i.
			// A cns array longer than cnRequests makes get(i) throw, which handleSuccessResponse
			// catches and turns into a failed task.
			for (int i = 0; i < size; i ++){
				CellularNetworkHolder cnh = cnRequests.get(i);
				JSONObject responseEntry = cnResponseArray.getJSONObject(i);
				if (responseEntry != null){
					ThemisCNResponse cnResult = new ThemisCNResponse(cnh.getCellularNetwork(), 
							responseEntry);
					cnResults.add(cnResult);
					OmLogger.info(TAG, new Object[] {"Received response for cellular network with id = ",
							cnResult.cellularNetwork.getUniqueId()});
				}
			}
		}
	}
	
	/**
	 * Returns true only for THEMIS_SUCCESS when parsing also succeeds. Every other action makes
	 * the caller move the task to the pending list.
	 */
	private boolean processAction(ArrayList<NetworkEntry> request,
			ArrayList<CellularNetworkHolder> cnRequests,
			JniHelper.ThemisResponseMsgAction action, 
			ThemisQueryState queryResult){
	
		OmLogger.info(TAG, new Object[] { String.format("Response: %s", action.toString())});
		
		switch (action.getAction()) {
		case THEMIS_SUCCESS:
			return handleSuccessResponse(request, cnRequests, action.mResponseData, queryResult);
		
		case THEMIS_BAD_PACKET:
		case THEMIS_FAILURE:
		case THEMIS_MISC_FAILURE:
		case THEMIS_UNKNOWN:
			return false;

		// The key is renewed for later queries, but this task still counts as failed.
		case THEMIS_BAD_CRYPTO:
			OmLogger.info(TAG, new Object[]{"Received bad crypto error, renewing themis key."});
			ThemisKeyExchanger.getInstance(context).renewThemisKey();
			return false;

		default:
			return false;
		}
	}
	
	// Note: It's called from a synchronized block
	private synchronized boolean handleSuccessResponse(ArrayList<NetworkEntry> request, 
			ArrayList<CellularNetworkHolder> cnRequests,
			String response, ThemisQueryState queryResult){
		// Any exception while parsing, such as a missing networks key or a bad index, is logged
		// and yields false. Results are appended only after every access point and cellular entry
		// has parsed, so a failed response adds no results of its own.
		try{
			int bssidCount, netCount;
			
			ArrayList<ThemisApResponse> responses = new ArrayList<ThemisApResponse>();

			JSONObject jsonResponse	= new JSONObject(response);

			JSONArray jsonAccessPoints  = jsonResponse.getJSONArray("networks");
			// The networks array is matched to request by index, so a length mismatch cannot be
			// paired and fails the whole task.
			if (request.size() != jsonAccessPoints.length())
			{
				OmLogger.info(TAG, new Object[] { "Request and response size are not equal, failing this request..."});
				return false;
			} else
			{
				OmLogger.info(TAG, new Object[] { "Request and response size are equal, processing responses..."});
				// Defaults to use: a missing act, or any value other than accept or ignore, keeps
				// the access points usable.
				UsePreference usePreference = UsePreference.use;
				
				if (!jsonResponse.isNull("act"))
				{
					String act = jsonResponse.getString("act");
					OmLogger.info(TAG, new Object[] {String.format("handleSuccessResponse : act value = %s", act)}); 
					if (act.equalsIgnoreCase("accept")){
						usePreference = UsePreference.use;
					} else if (act.equalsIgnoreCase("ignore")){
						// Ignore also drops these entries from the handler's cache, before any
						// results are built.
						usePreference = UsePreference.doNotUse;
						clearCache(request);
					}
				} else OmLogger.error(TAG, "handleSuccessResponse : act value is null!");
			
				if (!jsonResponse.isNull("ttml"))
				{   int ttmlMinutes;
					
					ttmlMinutes = jsonResponse.getInt("ttml");
					OmLogger.info(TAG, new Object[] {String.format("handleSuccessResponse : ttml value = %d", ttmlMinutes)});
					// ttml is in minutes and its sign is dropped, so both -5 and 5 give 300
					// seconds.
					ttlSeconds = Math.abs(ttmlMinutes) * 60;
				} else OmLogger.info(TAG, new Object[] {"handleSuccessResponse: ttml value is null"});
				
				// This sets the shared batch state, so with several tasks the last one to reach
				// this line decides it, even if its parsing later fails.
				queryResult.setKronosState(usePreference);

				for(int i = 0; i < jsonAccessPoints.length(); i++){
					netCount = 0;
	
					JSONObject jsonAccessPoint = jsonAccessPoints.getJSONObject(i);
					ThemisApResponse modelResponse = new ThemisApResponse(ThemisApResponse.ProbeSource.DNS);
					modelResponse.setKronosState(usePreference);
					// Response i describes request entry i; the entry's name becomes the prefix
					// and its tags are copied into the response.
					NetworkEntry entry = request.get(i);
					modelResponse.prefix = entry.name;
				
					if (!jsonAccessPoint.isNull("pr"))
						modelResponse.setProfileRestricted(jsonAccessPoint.getInt("pr"));
					else
						OmLogger.info(TAG, new Object[] {"handleSuccessResponse: pr value is null"});
					
					if (!jsonAccessPoint.isNull("mss"))
				    	modelResponse.maxSegmentSize = jsonAccessPoint.getInt("mss");
					else
					    OmLogger.info(TAG, new Object[] {"handleSuccessResponse: min Signal Strength value is null"});
					
					if (!jsonAccessPoint.isNull("mob"))
						modelResponse.setIsMobile(jsonAccessPoint.getBoolean("mob"));
					else
						OmLogger.info(TAG, new Object[] {"handleSuccessResponse: mobile/moving network flag is null"});
		
					// Only logged; it counts the request's tags, not anything in the response.
					bssidCount = entry.tags.size();
					modelResponse.tags.addAll(entry.tags);          
					
					if (!jsonAccessPoint.isNull("as"))
					{
					   JSONArray accessPointNetworks	=	jsonAccessPoint.getJSONArray("as");
					   {
						   netCount = accessPointNetworks.length();
						   for(int j=0; j < netCount; j++)
						   {
								// The fallbacks -1, 0 and -1 only feed the log line when a key is
								// missing; networkResponse is left without that field set.
								int predictedSuccess, responseCode, probe;
								String type = null;
								predictedSuccess	= -1;
								responseCode = 0;
								probe       = -1;

								ThemisNetworkResponse networkResponse = new ThemisNetworkResponse();
	
								JSONObject accessPointNetwork	=	accessPointNetworks.getJSONObject(j);
								// The t value is stored as timeStamp and logged under the label
								// type.
								if (!accessPointNetwork.isNull("t"))
									type = networkResponse.timeStamp = accessPointNetwork.getString("t");
								else OmLogger.info(TAG, new Object[] {"handleSuccessResponse: type value is null"});
								
								if (!accessPointNetwork.isNull("ps"))
								{
								    predictedSuccess = accessPointNetwork.getInt("ps"); 
								    networkResponse.setPredictedSuccess(predictedSuccess);
								} else OmLogger.info(TAG, new Object[] {"handleSuccessResponse: predictedSuccess value is null"});
							
								if (!accessPointNetwork.isNull("pb"))
								{
									probe = accessPointNetwork.getInt("pb");
									networkResponse.predictedBytes = probe;
								} else OmLogger.info(TAG, new Object[] {"handleSuccessResponse: probe value is null"});
								
								if (!accessPointNetwork.isNull("rc"))
								{
									responseCode	= accessPointNetwork.getInt("rc");
									networkResponse.responseCode = responseCode;
									OmLogger.info(TAG, new Object[] {"handleSuccessResponse: rc value is ", responseCode});
								}
								
								if (!accessPointNetwork.isNull("net")){
									String vendorId = accessPointNetwork.getString("net");
									networkResponse.network = vendorId;
									OmLogger.info(TAG, new Object[] {"handleSuccessResponse: net value is", vendorId});
								}
								
								if(!accessPointNetwork.isNull("b1")){
									long firstBlobId = accessPointNetwork.getLong("b1");
									networkResponse.firstBlobId = firstBlobId;
									OmLogger.info(TAG, new Object[] {"handleSuccessResponse: b1 value is", firstBlobId});
								}
						
								modelResponse.getThemisNetworksResponse().add(networkResponse);
						        
								OmLogger.info(TAG, new Object[] { String.format("SSID=%s(%s), BSSID count=%s, " +
						        		  							 "network=%s, type=%s, predictedSuccess=%s, " +
						        		  							 "probe=%s, isRecovery=%s", 
								        		  					  modelResponse.prefix, StringUtil2.asciiToHex(modelResponse.prefix), bssidCount, j+1, type,
								        		  					  predictedSuccess, probe, responseCode) });
							}
						}
					}
					parseQoe(jsonAccessPoint, modelResponse);
	
					OmLogger.info(TAG, new Object[]{"SSID=" , modelResponse.prefix, ",BSSID Count=" , bssidCount, " networks count=", netCount});
					OmLogger.info(TAG, new Object[] { String.format("SSID=%s(%s), BSSID Count=%s, networks count=%s, " + 
																	"mss=%s, canUse=%s, pr=%s, isMobile=%s",
																	modelResponse.prefix, StringUtil2.asciiToHex(modelResponse.prefix), 
																	bssidCount, netCount, modelResponse.maxSegmentSize, 
																	modelResponse.canUse(), modelResponse.getProfileRestricted(),
																	modelResponse.isMobile()) });
					
					if (modelResponse.qoeMetrics != null)
						OmLogger.info(TAG, new Object[] { String.format("qoe uploadSpeed=%s, downloadSpeed=%s, latency=%s, packetLoss=%s",
																		modelResponse.qoeMetrics.getUploadSpeed(),
																		modelResponse.qoeMetrics.getDownloadSpeed(),
																		modelResponse.qoeMetrics.getLatency(),
																		modelResponse.qoeMetrics.getPacketLoss()) });
					else
						OmLogger.info(TAG, new Object[] { "QoE is null"});
					
					responses.add(modelResponse);
				}
				
				// Cellular entries are parsed after all access points, so a failure here still
				// discards the access-point results of this task.
				ArrayList<ThemisCNResponse> cnResults = new ArrayList<ThemisCNResponse>();
				parseCellularResponses(jsonResponse, cnRequests, cnResults);
				
				queryResult.appendToSucceededList(request, responses, cnRequests, cnResults);
				
				return true;
			} 
		} catch(Exception e){
			OmLogger.error(TAG, e.getMessage());
		}
		return false;
	}
	
	/**
	 * Synchronized on this processor, which also guards ttlSeconds, so batches are processed one
	 * at a time. queryStartTime is taken by the runner before it submits any task, so the stored
	 * query time covers the DNS wait and the decoding. For example, a start of 1000 and an end of
	 * 8500 give 7500 ms.
	 */
	public synchronized void processResponses(List<QueryTask> responses, long queryStartTime){
		int failuresCount = 0;
		int successCount = 0;
		
		ThemisQueryState queryResult = new ThemisQueryState();
		for (QueryTask task : responses) {
			// A task whose query failed, is still running, or returned empty text skips decoding
			// and goes straight to pending.
			if (task.isSuccessful()){
				OmLogger.info(TAG, new Object[]{ String.format("Dns request succeeded, raw response = %s", task.getResponse())});
				JniHelper.ThemisResponseMsgAction action = decodeResponse(task.getHeader(), task.getAPRequestList().size(),
						task.getCNRequestList().size(), task.getResponse());
				if (action == null){
					OmLogger.info(TAG, new Object[] { String.format("Could not decode the response... sending to rest...")});
					appendPendingRequests(task, queryResult);
					failuresCount++;
				} else if(!processAction(task.getAPRequestList(), 
						task.getCNRequestList(),
						action, queryResult)){
					appendPendingRequests(task, queryResult);
					failuresCount++;
				} else
					successCount++;
			} else  {
				appendPendingRequests(task, queryResult);
				failuresCount++;
			}
		}
		OmLogger.info(TAG, new Object[] { String.format("Dns query results: Success = %d, Failed = %d", successCount, failuresCount)});
		long queryEndTime =	System.currentTimeMillis();
		queryResult.setDnsQueryTime(queryEndTime - queryStartTime);
		queryResult.setQueryStartTime(queryStartTime);
		queryResult.setQueryEndTime(queryEndTime);
		// ttlSeconds may still hold a value from an earlier batch if no response in this one
		// carried ttml.
		listener.onResponseProcessingCompleted(queryResult, ttlSeconds);
	}

}
