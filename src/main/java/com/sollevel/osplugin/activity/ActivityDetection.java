/*
 * Starts and stops activity recognition through a Google Play services client and turns each
 * recognition result into an OMActivityUpdateEvent on the EventCenter. startDetection builds and
 * connects a client, onConnected then requests updates delivered by a PendingIntent to
 * ActivityDetectionService, and stopDetection removes those updates and disconnects. The detecting
 * flag, read and written inside the synchronized start and stop methods, keeps a second start from
 * building another client while one is active.
 */
package com.sollevel.osplugin.activity;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.sollevel.AppResources;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.events.OMActivityUpdateEvent;
import com.sollevel.util.ActivityResult;
import com.sollevel.util.OmLogger;

import java.util.ArrayList;
import java.util.List;

public class ActivityDetection implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{

	/**
	 * Static and replaced on each successful startDetection; isApiConnected, onConnected and
	 * stopDetection work on whichever client was built last.
	 */
	private static GoogleApiClient apiClient;
	private PendingIntent pendingIntent;
	private static ActivityDetection instance;
	private final Context context;
    /**
     * Read from an integer resource and multiplied by 1000, so a resource value of 10 gives 10000
     * ms between requested updates.
     */
    private final int intervalMillis;
    private boolean detecting;

    
    private ActivityDetection(Context context)
    {
    	this.context = context;
    	this.intervalMillis = context.getResources().getInteger(AppResources.integer.activity_detection_interval) * 1000;
    }

    /**
     * Returns false instead of throwing when the call fails, for example while no client has been
     * built yet.
     */
    private boolean isApiConnected()
    {
    	boolean connected = false;
    	try
        {
    		connected = apiClient.isConnected();
    	}catch (Exception e)
        {
    		OmLogger.error("OM.ActivityDetection", e.getMessage());
    	}
		return connected;
    }
    
    public static ActivityDetection getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new ActivityDetection(context);
        }
        return instance;
    }

    /**
     * Failure and suspension are not acted on; detecting stays true, so startDetection will not
     * build a new client until stopDetection has run.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result)
    {
    }

    @Override
    public void onConnectionSuspended(int cause)
    {
    }

    @Override
    public void onConnected(Bundle bundle)
    {
    	OmLogger.info("OM.ActivityDetection", "Connected!!");
        try
        {
        	// Updates are requested only while the client reports connected; any failure is logged
        	// and no updates are requested.
        	if (isApiConnected())
        	{
		        Intent intent = new Intent(context, ActivityDetectionService.class);
		        // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent for the
		        // service, and the stored reference is what stopDetection later removes.
		        pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(apiClient, intervalMillis, pendingIntent);
        	}
        }catch (Exception e)
        {
        	OmLogger.error("OM.ActivityDetection", e.getMessage());
        }
    }
    
    public synchronized boolean startDetection()
    {
    	boolean status = false;
    	// Detection starts only when not already running and the activated state read from
    	// ApplicationPrefs equals 2; otherwise false is returned with no side effects.
    	if (!detecting && ApplicationPrefs.getInstance(context).getAppActivatedState() == 2)
    	{
	    	try
	        {
		        apiClient = new GoogleApiClient.Builder(context)
		                .addConnectionCallbacks(this)
		                .addOnConnectionFailedListener(this)
		                .addApi(ActivityRecognition.API)
		                .build();
		        apiClient.connect();
		        OmLogger.info("OM.ActivityDetection", "Starting ActivityDetection!");
		        // detecting is set right after connect is called, before onConnected runs, since
		        // connecting is asynchronous; if building or connecting throws, detecting stays
		        // false and false is returned.
		        detecting = true;
		        status = true;
	    	}catch(Exception e)
	    	{
	    		OmLogger.error("OM.ActivityDetection", e.getMessage());
	    	}
    	}
        return status;
    }
    
    public synchronized boolean stopDetection()
    {
    	boolean status = false;
    	if (detecting)
    	{
	    	try
	        {
		        // Updates are removed only if the client is connected and onConnected already
		        // created the PendingIntent; the client is disconnected either way.
		        if (isApiConnected() && pendingIntent != null)
		        {
		        	ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(apiClient, pendingIntent);
		        }
		        apiClient.disconnect();
		        OmLogger.info("OM.ActivityDetection", "Stopping ActivityDetection");
		        // If disconnect throws, detecting stays true and false is returned, so a later
		        // stop will try again.
		        detecting = false;
		        status = true;
	    	}catch (Exception e) 
	    	{
	    	    OmLogger.error("OM.ActivityDetection", e.getMessage());
	    	}
    	}
		return status;
    }
    
    /**
     * Service class which listens for broadcasted user activity and notifies OMActivityUpdateEvent
     *
     */
    public static class ActivityDetectionService extends IntentService 
    {
		public ActivityDetectionService()
		{
			super("OM.ActivityDetectionService");
		}

		@Override
		protected void onHandleIntent(Intent intent)
		{
			// If the intent contains an update
			try
	        {
		        // Intents that carry no recognition result are ignored.
		        if (ActivityRecognitionResult.hasResult(intent)) 
		        {
		        	// Get the update
		        	ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
		        	
		        	// Retrieve the most probable activity from the list of activities in the update
					DetectedActivity mostProbableActivity = result.getMostProbableActivity();

		            // Get all probable activities
	                List<DetectedActivity> probableActivities = result.getProbableActivities();
                    
                    OmLogger.info("OM.ActivityDetectionService", result.toString());
	                
                    ActivityResult activity = new ActivityResult(mostProbableActivity.getType(),
							  mostProbableActivity.getConfidence());
                    
	                // Every entry of the probable list is converted to an ActivityResult in list
	                // order, keeping its type and confidence.
	                List<ActivityResult> ars = new ArrayList<ActivityResult>();
	                for (int i = 0; i < probableActivities.size(); i++)
	                {
	                	DetectedActivity da = probableActivities.get(i);
	                	ars.add(new ActivityResult(da.getType(), da.getConfidence()));
	                }
	               
	                // the last argument converts the detection's elapsed realtime into wall-clock time
	                OMActivityUpdateEvent oAUEvent = new OMActivityUpdateEvent(activity, ars, result.getTime(),
							System.currentTimeMillis() - (SystemClock.elapsedRealtime() - result.getElapsedRealtimeMillis()));
				
	                // For the last timestamp, with wall clock 1,000,000 ms, elapsed realtime
	                // 50,000 ms and a detection at elapsed 47,000 ms, the event gets 1,000,000 -
	                // 3,000 = 997,000 ms.
	                EventCenter.getInstance().broadcast(oAUEvent);
				}
	        }catch (Exception e) 
	        {
	        	// Any failure while reading the result is logged and no event is sent.
	        	OmLogger.error("OM.ActivityDetectionService", e.getMessage());
	        }
		}
    }
}
