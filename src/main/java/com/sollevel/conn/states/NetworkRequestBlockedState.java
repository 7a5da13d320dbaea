/*
 * Handles a connection whose network request cannot go ahead, choosing one of three paths on entry
 * from the device's power mode. When dozing, it schedules a job that needs any network, records
 * end times in the accumulators and broadcasts NETWORK_REQUEST_BLOCKED with sub-code 19109. In
 * standby it records and broadcasts the same way with 19110. Otherwise it posts a TestAmIOnEvent
 * to retry the URL check. The payload must be an AmIOnUrlResult throughout, and a local broadcast
 * receiver, registered in onEnter and removed in onExit, turns the deferred-job broadcast into a
 * retryConnection call.
 */
package com.sollevel.conn.states;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.sollevel.accumulator.GroupAccumulator;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.activation.ConnectionSource;
import com.sollevel.activation.ConnectionStatus;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.events.TestAmIOnEvent;
import com.sollevel.conn.result.AmIOnUrlResult;
import com.sollevel.conn.status.ConnectivityFlags;
import com.sollevel.conn.util.DeferredJobService;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.util.DateUtil;
import com.sollevel.util.DozeUtil;

/**
 * State entered when a network request is blocked, e.g. by doze or standby mode.
 * While dozing a deferred job is scheduled to retry the connection once network is available.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NetworkRequestBlockedState extends BaseConnectionState2
{
    /**
     * Listens on the local broadcast manager for the deferred-job action. It is registered on
     * every entry, so it is active whether or not a job was scheduled on this entry.
     */
    private BroadcastReceiver deferredJobReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The payload is read when the broadcast arrives, so the retry uses the connection
            // source of whatever AmIOnUrlResult the state holds at that moment.
            ConnectionSource connectionSource = ((AmIOnUrlResult)getPayload()).getConnectionMode();

            ConnectionManager.getInstance(appContext).retryConnection(connectionSource);
            // Unregisters itself after one retry so that a second broadcast does not start another
            // one.
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(this);
        }
    };

    public NetworkRequestBlockedState(ConnectionManager connectionMgr)
    {
        super("NetworkRequestBlockedState", connectionMgr);
    }

    /**
     * Records the end time in this state's accumulator, and also in the authentication accumulator
     * when one is created. Both get the same two leaf instances. The sub-type is 19110 in standby
     * mode when not dozing and 19109 otherwise, matching the codes onEnter broadcasts.
     */
    private void recordConnectionEnd(WifiNetwork network)
    {
        int subType = 19109;
        if (!isDozing() && isStandByMode())
        {
            subType = 19110;
        }
        LeafAccumulator eTimeAccum = new LeafAccumulator("ConnectionEndTime", DateUtil.getCurrentTime());
        LeafAccumulator eTimeMillisAccum = new LeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis()));

        // The auth record comes from the network and the session id from the connection manager.
        // When this returns null, only this state's own accumulator is updated.
        GroupAccumulator authAccum = createAuthenticationAccumulator(network.getCurrentAuthRecord(), "", connectionManager.getCurrentSessionId());

        if (authAccum != null)
        {
            // Status 0 with the chosen sub-type is written into the auth accumulator before the
            // two time leaves are added.
            setConnectionStatus(authAccum, 0, subType);
            authAccum.addLeafAccumulator(eTimeAccum);
            authAccum.addLeafAccumulator(eTimeMillisAccum);
        }
        // This overload takes no accumulator argument and sets status through the base class on
        // this state's own accumulator.
        setConnectionStatus(0, subType);
        super.addLeafAccumulator(eTimeAccum);
        super.addLeafAccumulator(eTimeMillisAccum);
    }

    /**
     * Schedules a job with the system JobScheduler that runs DeferredJobService once any network
     * type is available, then logs only whether scheduling succeeded.
     */
    private void logNetworkProperties()
    {

        JobScheduler jobScheduler = (JobScheduler) appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // 9107 is the job id, and scheduling again with the same id replaces a pending job that
        // has that id.
        JobInfo.Builder builder = new JobInfo.Builder(9107,
        new ComponentName(appContext.getPackageName(), DeferredJobService.class.getName()));
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        // Stays 0 when the scheduler service is unavailable. Because JobScheduler.RESULT_FAILURE
        // is 0, that case is logged as fail.
        int status = 0;

        if (jobScheduler != null)
        {
            status = jobScheduler.schedule(builder.build());
        }

        ConnectionLog.info(ownerName, "job schedule status:", (status == JobScheduler.RESULT_FAILURE ? "fail" : "success"));

    }

    /**
     * Builds a TestAmIOnEvent from the payload's URL list, connection mode and network, carries
     * over this state's accumulator, and posts it through the base class.
     */
    private void postAmIOnEvent()
    {
        ConnectionLog.info(ownerName, "postAmIOnEvent");
        AmIOnUrlResult amionUrlResult = (AmIOnUrlResult)getPayload();
        ConnectionSource connChangeSrc = amionUrlResult.getConnectionMode();

        WifiNetwork wifiNetwork = (WifiNetwork)amionUrlResult.getNetwork();

        TestAmIOnEvent taEvent = new TestAmIOnEvent(amionUrlResult.getAmIOnUrlList(), connChangeSrc, wifiNetwork);
        taEvent.setAccumulator(getAccumulator());

        super.postEvent(taEvent);

    }

    @Override
    public void onEnter()
    {
        super.onEnter();

        // Power-save mode is only reported in the flags. It does not decide which branch below
        // runs.
        boolean isPowerSave = DozeUtil.isPowerSavingModeEnabled(appContext);

        ConnectivityFlags connectivityFlags = buildCaptivePortalCapabilities(false);
        connectivityFlags.setPowerSaveMode(isPowerSave);

        IntentFilter intentFilter = new IntentFilter("smc.intent.action.DEFERREDJOB");
        // Registered before the branch, so the receiver exists even on the path that only posts
        // TestAmIOnEvent.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(deferredJobReceiver, intentFilter);

        AmIOnUrlResult amionUrlResult = (AmIOnUrlResult)getPayload();
        ConnectionSource connChangeSrc = amionUrlResult.getConnectionMode();

        WifiNetwork wifiNetwork = (WifiNetwork)amionUrlResult.getNetwork();

        // Dozing is checked first, so a device that is both dozing and in standby takes this path
        // with 19109. That is also the sub-type recordConnectionEnd picks in that case.
        if (isDozing())
        {
            // The job is scheduled before anything is recorded or broadcast. The receiver
            // registered above performs the retry when the deferred-job broadcast arrives.
            logNetworkProperties();
            recordConnectionEnd(wifiNetwork);
            broadcastConnectionEvent(ConnectionStatus.NETWORK_REQUEST_BLOCKED, wifiNetwork, 19109, connectivityFlags);

        } else if (isStandByMode())
        {
            recordConnectionEnd(wifiNetwork);
            broadcastConnectionEvent(ConnectionStatus.NETWORK_REQUEST_BLOCKED, wifiNetwork, 19110, connectivityFlags);
        }
        else
        {
            // When the device is neither dozing nor in standby, nothing is recorded or broadcast
            // and the URL check is retried at once.
            postAmIOnEvent();
        }

    }

    @Override
    public void onExit()
    {
        // Unregistered before the base class exit, so a late deferred-job broadcast cannot retry
        // the connection after the state has been left.
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(deferredJobReceiver);
        super.onExit();
    }

}
