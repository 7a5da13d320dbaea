/*
 * Singleton that decides when to upload an advertising-id record and then starts the upload on a
 * worker thread. initialize must run before anything else: it sets the static context, creates the
 * AidRecordCreator that uploadRecord uses, records the current connection state, subscribes to
 * connection-result events, registers a local broadcast receiver for the client id, and checks
 * whether the stored client id is valid. Uploads are started from three places: initialize when
 * the activation state is 1 and a connection exists, a CONNECTED event once the client id is
 * valid, and receipt of the client-id broadcast. Each upload fetches the advertising-id info,
 * client id and device record, then hands them to the creator's submit.
 */
package com.sollevel.aid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fendatro.advertising.AdvertisingIdClient;
import com.sollevel.activation.ConnectionStatus;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.ConfigManager;
import com.sollevel.conn.mds.MdsUtil;
import com.sollevel.conn.wlan.WifiUtil;
import com.sollevel.demeter.DemeterManager;
import com.sollevel.events.OMConnectionResultEvent;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.util.NamedThread;
import com.sollevel.util.OmLogger;

import org.json.JSONObject;

/* this class submits an advertising ID record when connected and a valid client id is available */

public class AidRecordManager
{
    /**
     * Static so the anonymous ContextProvider and the receiver can reach it; it stays null until
     * initialize sets it.
     */
    private static Context appContext;
    /**
     * Updated by ConnectionResultListener; only initialize reads it, to decide whether to upload
     * at startup.
     */
    private boolean connected;
    /**
     * False when the stored client id is null or "00000", and set to true when the client-id
     * broadcast arrives.
     */
    private boolean clientIdValid;

    private AidRecordCreator aidRecordCreator;
    private static String logTag = "iPass.AidRecordManager";
    private static AidRecordManager instance;

    private AidRecordManager()
    {
    }

    /**
     * Requires initialize to have run first, since the worker uses appContext and aidRecordCreator
     * without checking them.
     */
    private void uploadRecord()
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                final AdvertisingIdClient adIdClient = AdvertisingIdClient.getInstance(new com.fendatro.advertising.ContextProvider() {
                    @Override
                    public Object getContext() {
                        return appContext;
                    }
                });
                // If either the client or the id info is null, nothing is submitted and nothing is
                // logged.
                if ( adIdClient != null )
                {
                    // first parameter in ms (7 days)
                    AdvertisingIdClient.AdvertisingIdInfo adInfo = adIdClient.getAdvertisingIdInfo( 60 * 60 * 24 * 7 * 1000L );
                    if( adInfo != null )
                    {
                        String clientId = ApplicationPrefs.getInstance(appContext).getClientID();

                        JSONObject deviceRecord = DemeterManager.getInstance(appContext).getDeviceRecord().getJSONObject();
                        JsonParser jsonParser = new JsonParser();
                        // The device record is an org.json object, while submit takes a Gson
                        // JsonObject, so it is converted by serializing it to a string and parsing
                        // that string again.
                        JsonObject jsonObject = (JsonObject)jsonParser.parse(deviceRecord.toString());

                        aidRecordCreator.submit(adInfo.getId(), adInfo.isLimitAdTrackingEnabled(), clientId, jsonObject );
                    }
                }
            }
        };

        // Each call starts its own thread, so several triggers in quick succession produce several
        // independent submits.
        NamedThread thread = new NamedThread(runnable, "iPass.AidRecordUpload");
        thread.start();
    }

    private void registerClientIdReceiver()
    {
        OmLogger.info(logTag, "registering for client id intent");
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fendaTro.OpenMobile.ClientIDReceived");
        // Registered with LocalBroadcastManager, so only broadcasts sent within this app's process
        // reach the receiver.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(clientIdReceiver, filter);
    }

    private BroadcastReceiver clientIdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("com.fendaTro.OpenMobile.ClientIDReceived")) {
                OmLogger.info(logTag, "creating record on client id received ");
                // The flag is set before uploading, so a later CONNECTED event will also upload;
                // this path does not check connected.
                clientIdValid = true;
                uploadRecord();
            }
        }
    };

    /**
     * Creates the instance on first call; the fields it holds are only usable after initialize.
     */
    public static AidRecordManager getInstance()
    {
        if( instance == null )
            instance = new AidRecordManager();

        return instance;
    }

    private class ConnectionResultListener extends EventSubscriber<OMConnectionResultEvent> {
        @Override
        public void onEvent(OMConnectionResultEvent event) {
            ConnectionStatus status = event.getStatus();
            if (status == ConnectionStatus.CONNECTED)
            {
                connected = true;
                if( clientIdValid )
                {
                    uploadRecord();
                }
                else
                {
                    OmLogger.error(logTag, "valid client id not available to post record");
                }
            }
            else if( status == ConnectionStatus.DISCONNECTED || status == ConnectionStatus.CONNECTION_FAILED)
            {
                // Statuses other than CONNECTED, DISCONNECTED and CONNECTION_FAILED leave the
                // connected flag unchanged.
                connected = false;
            }
        }
    }

    public void initialize(Context ctx)
    {
        appContext = ctx;

        String feedUrl = ConfigManager.getInstance(appContext).getAidFeedUrl();
        aidRecordCreator = new AidRecordCreator(appContext, feedUrl );

        // Starting state: connected counts as true if either the MDS link or Wi-Fi reports a
        // connection.
        connected = MdsUtil.isMdsConnected(ctx) || WifiUtil.getsInstance(ctx).isConnected();
        // Subscribes a new listener on every call, so calling initialize twice delivers each event
        // to two listeners.
        EventCenter.getInstance().subscribe(OMConnectionResultEvent.class, new ConnectionResultListener());

        registerClientIdReceiver();

        String clientID = ApplicationPrefs.getInstance(appContext).getClientID();
        // compareTo returning 0 means the id equals "00000", which is treated the same as a
        // missing id.
        if( (clientID == null) || (clientID.compareTo("00000") == 0 ) )
        {
            clientIdValid = false;
        }
        else
            clientIdValid = true;

        /* submit if connected and activated */
        if( ApplicationPrefs.getInstance(appContext).getAppActivatedState() == 1 )
        {
            // This startup upload does not look at clientIdValid; it depends only on the
            // activation state and the connection.
            if( connected )
                uploadRecord();
            else
                OmLogger.info(logTag, "not connected, pending submit ");
        }
    }
}
