package com.sollevel.demeter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sollevel.bus.EventCenter;
import com.sollevel.events.OMHeartBeatRecordEvent;
import com.sollevel.events.OMLocationRequestEvent;
import com.sollevel.util.OmLogger;

/**
 * Every received intent, whatever its content, triggers a location request followed by a heartbeat
 * record event.
 */
public class HeartbeatRecordReceiver extends BroadcastReceiver
{
    private static String TAG = "HeartbeatRecordService";

    /**
     * Send a {@link OMLocationRequestEvent} to request for a new location.
     */
    private void sendLocationRequest()
    {
        // set force update to true so it actually obtains a fresh location fix
        OMLocationRequestEvent locationRequest = new OMLocationRequestEvent(0, 0, true);
        locationRequest.setForceUpdate(true);
        EventCenter.getInstance().broadcast(locationRequest);
    }

    private void sendHeartBeatRecord()
    {
        OMHeartBeatRecordEvent heartbeatReq = new OMHeartBeatRecordEvent();
        EventCenter.getInstance().broadcast(heartbeatReq);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        OmLogger.info(TAG, new Object[]
        { "onReceive.." });
        // The location request is broadcast first, so it goes out before the heartbeat record
        // event.
        sendLocationRequest();
        sendHeartBeatRecord();
    }
};
