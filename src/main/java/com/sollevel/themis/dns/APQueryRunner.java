/*
 * Runs batches of encoded DNS queries on a fixed pool of worker threads and passes the resulting
 * tasks to a response processor. Callers post a batch through sendDnsQuery, and the singleton's
 * own state-machine thread picks it up in onEvent. It submits one QueryTask per request and polls
 * once a second, up to eight times, until every task reports done. It then calls processResponses
 * with every task, finished or not. Each QueryTask retries its DNS request, and the timeouts
 * change after each failure.
 */
package com.sollevel.themis.dns;

import com.cytaren.themis.dns.JniHelper;
import com.sollevel.themis.DnsClient;
import com.sollevel.themis.NetworkEntry;
import com.sollevel.themis.cellular.CellularNetworkHolder;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StateMachineThread;
import com.sollevel.util.StringUtil2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class APQueryRunner extends StateMachineThread
{
	private static String TAG = "OM.ThemisDns.APQueryRunner";
	private static APQueryRunner instance;
	/**
	 * Time budget shared across retries; each attempt's base timeout is timeoutMillis /
	 * retryCount.
	 */
	public static int timeoutMillis = 6000;
	public static int retryCount = 3;
	public static int threadPoolSize = 3;
	
	/**
	 * Built once when the class loads, using threadPoolSize as it is then (3). Changing
	 * threadPoolSize later does not resize the pool.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(threadPoolSize);

	static class QueryTask implements Callable<QueryRequest>{

		/**
		 * Written on a pool thread and read on the runner's thread, hence volatile.
		 */
		private volatile boolean success = false;
		private volatile boolean done = false;
		private volatile String response = new String();
		QueryRequest request;

		private QueryTask(QueryRequest _request){
			this.request = _request;
		}
		private void performQuery(){
			if (request == null || request.query == null || StringUtil2.isNullOrEmpty(request.query.query))
			{
				success = false;
				OmLogger.info(TAG, new Object[] { "Query data not proper..."});
				return;
			} else {
				JniHelper.PreparedQuery query = request.query;
				OmLogger.info(TAG, new Object[] { "accessPoints = ", Arrays.toString(request.accessPoints)});
				int requestTimeout = 0;
				DnsClient client;
				StringBuilder result;
				
				result = new StringBuilder();	
				client = new DnsClient();
				requestTimeout = timeoutMillis/retryCount;
				// With the defaults the first attempt waits 2000 ms. After failed attempt i, the
				// next timeout is 2000 + i*1000 - 500, which gives 1500 ms and then 2500 ms, with
				// a 500 ms pause after each failure.
				for (int i = 0; i < retryCount; i++){
					success = client.sendDNSRequest(query.query, requestTimeout, result);
					if (success){
						// response is only assigned on success, so isSuccessful stays false for a
						// task whose every attempt failed.
						response = result.toString();
						break;
					} else {	// If it fails then give it some time to recover...
						try {
							Thread.sleep(500);
							requestTimeout = timeoutMillis/retryCount;
							requestTimeout = requestTimeout + (i*1000) - 500;
						} catch (InterruptedException e) {
							OmLogger.error(TAG, e.getMessage());
						}
					}
				}
			}
		}

		@Override
		public QueryRequest call() {
			try{
				performQuery();		
			} catch(Exception e){
				OmLogger.error(TAG, e.getMessage());
			} finally{
				// done is set even when performQuery throws, so a crashed task does not hold up
				// waitForWorkers.
				done = true;
			}
			return request;
		}
		public ArrayList<NetworkEntry> getAPRequestList() {
			return request.apRequests;
		}
		public ArrayList<CellularNetworkHolder> getCNRequestList(){
			return request.cnRequests;
		}
		public JniHelper.ThemisMessageHeader getHeader() {
			return request.header;
		}
		public String getResponse() {
			return response;
		}
		public boolean isDone(){
			return done;
		}
		public boolean isSuccessful() {
			return (success && !StringUtil2.isNullOrEmpty(response));
		}
	}
	
	static class QueryRequest{
		private final JniHelper.ThemisMessageHeader header;
		private final JniHelper.PreparedQuery query;
		private final JniHelper.AccessPoint[] accessPoints;
		private final JniHelper.CellularNetwork[] cellularNetworks;
		ArrayList<NetworkEntry> apRequests; 
		ArrayList<CellularNetworkHolder> cnRequests;
		
		QueryRequest(JniHelper.ThemisMessageHeader header,
				JniHelper.PreparedQuery query, JniHelper.AccessPoint[] accessPoints,
				ArrayList<NetworkEntry> apRequests, 
				JniHelper.CellularNetwork[] cellularNetworks,
				ArrayList<CellularNetworkHolder> cnRequests) {
			this.header = header;
			this.query = query;
			this.accessPoints = accessPoints;
			this.apRequests = apRequests;
			this.cnRequests = cnRequests;
			this.cellularNetworks = cellularNetworks;
		}
	}
	
	class QueryEvent extends StateMachineEvent2{
		public final List<QueryRequest> requests;
		public final APQueryResponseProcessor processor;
		public QueryEvent(List<QueryRequest> requests,
				APQueryResponseProcessor processor) {
			super("APQueryEvent");
			this.requests = requests;
			this.processor = processor; 
		}
	}

	private void submitTask(QueryTask task){
		try{
			executor.submit(task);
		}catch(Exception ex){
			OmLogger.error(TAG, ex.getMessage());
		}
	}
	
	/**
	 * Checks at most eight times, one second apart, so the wait lasts about eight seconds, and an
	 * interrupt ends it early. Tasks still running after that are handed on anyway; those without
	 * a response yet count as failures.
	 */
	private void waitForWorkers(List<QueryTask> queryTask){
		int attempts = 0;
		while (attempts < 8){
			try {
				Thread.sleep(1000);
				if (allDone(queryTask))
					return;
				else {
					OmLogger.verbose(TAG, "waitForWorkers sleepCount:", attempts); 
					attempts++;
				}
			} catch (InterruptedException e) {
				OmLogger.error(TAG, e.getMessage());
				break;
			}

		}
	}
	
	private void runQueries(List<QueryRequest> request, APQueryResponseProcessor processor){
		List<QueryTask> taskList = new LinkedList<QueryTask>();
		long queryStartTime = System.currentTimeMillis();
		for (QueryRequest req : request){
			QueryTask task = new QueryTask(req);
			taskList.add(task);
			submitTask(task);
		}
		waitForWorkers(taskList);
		OmLogger.verbose(TAG, "Wait over for all queries, initiating response processing...");
		processor.processResponses(taskList, queryStartTime);
	}
	
	/**
	 * Stops at the first unfinished task; an empty list counts as done.
	 */
	private boolean allDone(List<QueryTask> tasks){
		boolean done = true;
		for (QueryTask task : tasks){
			done = done & task.isDone();
			if (!done)
				return false;
		}
		return done;
	}
	
	/**
	 * The state-machine thread starts as soon as the single instance is built.
	 */
	private APQueryRunner(){
		super(TAG);
		super.start();
	}

	public static synchronized APQueryRunner getInstance(){
		if (instance == null)
			instance = new APQueryRunner();
		return instance;
	}	
	
	@Override
	protected void onEvent(StateMachineEvent2 msg) {
		try{
			// Only events whose class is exactly QueryEvent are handled; other events and
			// subclasses are ignored.
			if (msg != null && msg.getClass().equals(QueryEvent.class)){
				QueryEvent event = (QueryEvent) msg;
				runQueries(event.requests, event.processor);
			}
		} catch(Exception e){
			OmLogger.error(TAG, "raised exception while processing event:", e.getMessage());
		}
	}
	

	/**
	 * Returns true once the batch is queued, not when the queries finish. Results arrive later
	 * through the processor's listener, on the runner's thread.
	 */
	public boolean sendDnsQuery(List<QueryRequest> queryList, APQueryResponseProcessor processor){
		boolean success = true;
		try{
			postEvent(new QueryEvent(queryList, processor));
		} catch(Exception e){
			success = false;
			OmLogger.error(TAG, e.getMessage());
		}
		return success;		
	}
}
