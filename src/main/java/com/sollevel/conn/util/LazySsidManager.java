/*
 * Tracks Wi-Fi networks whose saved configurations are to be removed later. A subscribed listener
 * turns each Wi-Fi disconnect into a handler message. The handler then records the SSID with an
 * expiry 540000 ms ahead and schedules a delayed removal message. When that message fires, the
 * whole tracked list goes to the Wi-Fi state machine. A failed connection that is not
 * user-initiated deletes the profile at once and drops its entry. The context, handler and list
 * are static, so each new instance replaces them for every instance.
 */
package com.sollevel.conn.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;

import com.sollevel.activation.ConnectionSource;
import com.sollevel.activation.ConnectionStatus;
import com.sollevel.bus.EventCenter;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.ConnectionRecord;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.conn.wlan.WifiUtil;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.util.StringUtil2;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class is a lazy ssid manager. It tracks the ssid's which have lazy credentials and
 * provides a method to return lazy info. Removal of the lazy configured networks is delayed
 * 9 minutes after the lazy ssid is seen as disconnected.
 */
public class LazySsidManager
{
    private static final String TAG = "OM.LazySsidManager";
    private static Context appContext;
    private static LazyRemovalHandler removalHandler;
    /**
     * Appended on the handler's thread and removed from on the event thread; only queueLazyRemoval
     * takes a lock, on the handler.
     */
    private static ArrayList<LazySsidInfo> lazyList;
    private ConnectionProgressListener connectionListener;

    /**
     * Construct a new lazy ssid manager
     * @param c
     */
    public LazySsidManager(Context c)
    {
        appContext = c;
        removalHandler = new LazyRemovalHandler();
        lazyList = new ArrayList<LazySsidInfo>();
        connectionListener = new ConnectionProgressListener();
        // The listener stays subscribed until unregisterReceiver is called.
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, connectionListener);
    }

    /**
     * getter method for the lazy ssid structure given a network ssid
     * @param ssid
     * @return
     */
    public LazySsidInfo getLazyInfo(String ssid)
    {
        LazySsidInfo li;

        // A null ssid or an empty list returns null without scanning.
        if (ssid == null || lazyList == null || lazyList.size() <= 0)
        {
            return null;
        }
        Iterator it = lazyList.iterator();
        while (it.hasNext())
        {
            li = (LazySsidInfo) it.next();
            // The first match wins. Duplicates are possible because every qualifying disconnect
            // appends a new entry.
            if (li.ssid != null && li.ssid.equals(ssid))
            {
                ConnectionLog.i(TAG, ssid, "is in lazy cache");
                return li;
            }
        }
        return null;
    }

    public void unregisterReceiver()
    {
        EventCenter.getInstance().unsubscribe(connectionListener);
    }

    /**
     * Handler class to deal with the removal of lazy networks on a timed basis
     */
    private class LazyRemovalHandler extends Handler
    {

        private void removeLazyNetworks()
        {
            // Hands over the whole list, not only entries whose delay has elapsed, and leaves the
            // list unchanged.
            ConnectionManager.getInstance(appContext).getWifiSM().removeConfiguredNetworks(lazyList);
        }

        private void queueLazyRemoval(WifiNetwork wn, ConnectionSource mode)
        {
            // && binds before ||, so a network is tracked if it supports authentication, or if it
            // is an open network the user connected to. For example, an auto-connected open
            // network returns here.
            if (wn == null || StringUtil2.isNullOrEmpty(wn.ssid) ||
                    !wn.supportsAuthentication()  && (mode != ConnectionSource.USER_CONN || wn.hasSecurity()))
            {
                return;
            }

            WifiUtil wfu = WifiUtil.getsInstance(appContext);

            synchronized (this) // synchronize access to the config list
            {
                // Only networks that still have a saved configuration are queued.
                if (wfu.isConfigurationExists(wn))
                {
                    ConnectionLog.i(TAG, "queue lazy removal: ", wn.ssid, "mode:", mode);
                    // removal is delayed 9 minutes
                    long time = System.currentTimeMillis() + 540000L;

                    LazySsidInfo li = new LazySsidInfo(wn.ssid, time, mode);

                    lazyList.add(li);
                    // The delayed message type 2 makes handleMessage call removeLazyNetworks once
                    // the delay has passed.
                    removalHandler.sendEmptyMessageDelayed(2, 540000L);
                }
            }
        }

        @Override
        public void handleMessage(Message m)
        {
            switch (m.what)
            {
                // Type 1 carries a PendingConnection built by the listener. Type 2 carries no
                // payload.
                case 1:
                    PendingConnection pc = (PendingConnection) m.obj;
                    queueLazyRemoval(pc.network, pc.mode);
                    break;
                case 2:
                    removeLazyNetworks();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * listener class that receives connection callback events
     */
    private class ConnectionProgressListener extends EventSubscriber<OMConnectionProgressEvent>
    {
        @Override
        public void onEvent(OMConnectionProgressEvent event)
        {
            ConnectionStatus cs;
            ConnectionSource mode;

            if (event == null)
            {
                return;
            }

            event.getNetworkType();
            ConnectionRecord cr = event.getNetwork();

            if (cr == null || !(cr instanceof WifiNetwork))
            {
                return;
            }

            WifiNetwork wn = (WifiNetwork) cr;
            cs = event.getStatus();
            mode = event.getConnectionMode();

            // Disconnects are posted rather than handled here, so the configuration check and the
            // list append run on the handler's looper thread.
            if (cs == ConnectionStatus.DISCONNECTED)
            {
                PendingConnection p = new PendingConnection(wn, mode);
                Message msg = new Message();

                msg.obj = p;
                msg.what = 1;
                removalHandler.sendMessage(msg);
            }
            else if (cs == ConnectionStatus.AMION_FAILED)
            {
                // An entry exists only if an earlier disconnect queued this SSID.
                LazySsidInfo li = getLazyInfo(wn.ssid);
                if (li != null)
                {
                    // remove the created profile unless the connection was user-initiated
                    if (mode != ConnectionSource.USER_CONN)
                    {
                        ConnectionLog.i(TAG, "remove profile:", wn.ssid);
                        ConnectionManager cm = ConnectionManager.getInstance(appContext);
                        cm.delete(wn, false);
                        // Removes only the first matching entry found by getLazyInfo.
                        lazyList.remove(li);
                    }
                }
            }

        }
    }


    /**
     * Holds the network and mode together so both can travel in Message.obj.
     */
    private class PendingConnection
    {
        public final WifiNetwork network;
        public final ConnectionSource mode;

        public PendingConnection(WifiNetwork wn, ConnectionSource cs)
        {
            network = wn;
            mode = cs;
        }
    }

    /**
     * class to represent a single lazy ssid info struct
     */
    public class LazySsidInfo
    {
        public String ssid;
        public long expiration = 0;
        public ConnectionSource mode = ConnectionSource.UNINITIALIZED;

        public LazySsidInfo(String ssid, long time, ConnectionSource mode)
        {
            // With a null ssid the entry keeps expiration 0 and UNINITIALIZED mode, and
            // getLazyInfo never matches it.
            if (ssid != null)
            {
                this.ssid = ssid;
                this.expiration = time;
                this.mode = mode;
            }
        }

        @Override
        public String toString()
        {
            // expiration is epoch milliseconds, as set by queueLazyRemoval.
            CharSequence timeStr = DateFormat.format("yyyy/MM/dd HH:mm:ss", expiration);

            return "Lazy ssid:" + ssid + " expiration:" + timeStr.toString() + " mode:" + mode.toString();
        }
    }
}
