/*
 * Requests a network of one transport, Wi-Fi or cellular, from ConnectivityManager and registers
 * itself as the callback for that request. requestNetwork records the listener and transport,
 * onAvailable stores the first network delivered and notifies the listener once, and onLost or
 * releaseNetwork clears the network and listener and unregisters the callback. transportType is
 * set to the requested transport once a request is registered and back to NONE when it is
 * unregistered, and both requestNetwork and releaseNetwork use it to decide whether to unregister.
 * A single instance is kept, built from the first context passed to getInstance.
 */
package com.sollevel.themis;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import com.sollevel.activation.NetworkTransport;
import com.sollevel.conn.NetworkTransportHelper;
import com.sollevel.util.OmLogger;

/**
 * Helper class to either get the WiFi network or Cellular network.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ThemisNetworkTransportHelper extends ConnectivityManager.NetworkCallback
{
    private static ThemisNetworkTransportHelper instance = null;
    private final Context context;
    private NetworkAvailableListener networkListener;
    private Network transportNetwork;
    private ConnectivityManager connectivityManager;
    private NetworkTransport transportType = NetworkTransport.NONE;
    /**
     * Set by the first onAvailable that finds a listener; while it is true, later networks are
     * ignored.
     */
    private Boolean networkAvailable = false;

    private ThemisNetworkTransportHelper( Context ctx)
    {
        context = ctx;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

   /*
    * @params ctx
    * @return ThemisNetworkTransportHelper
    */
    public static ThemisNetworkTransportHelper getInstance(Context ctx)
    {
        if (instance == null)
        {
            instance = new ThemisNetworkTransportHelper(ctx);
        }
        return instance;
    }

    /*
    * @params none
    * @return Network
    */
    public Network getTransportNetwork() {  return transportNetwork;}

    @Override
    public void onAvailable(Network network)
    {
        super.onAvailable(network);

        // Give priority to the first network
        if ( network != null && networkListener != null && !networkAvailable)
        {
            networkAvailable = true;
            transportNetwork = network;
            networkListener.OnNetworkAvailable(network);
        }
    }

    @Override
    public void onLost(Network network)
    {
        if (network != null)
        {
            OmLogger.info("OM.ThemisNetworkTransportHelper", "onLost,", "Network:", network.toString());
            super.onLost(network);
            // Any lost network releases everything, including the listener, so the caller must
            // call requestNetwork again to get another network.
            releaseNetwork();
        }
        else
        {
            OmLogger.error("OM.ThemisNetworkTransportHelper", "invalid active transport network");
        }
    }

    /*
    * @params none
    * @return boolean
     * Releases the transport network and unregisters the network callback.
     * Returns false if the connectivity service is not available.
    */
    public boolean releaseNetwork()
    {
        boolean status = true;
        OmLogger.debug("OM.ThemisNetworkTransportHelper", "releaseNetwork");
        networkAvailable = false;
        transportNetwork = null;
        networkListener = null;
        if (connectivityManager != null)
        {
            // The callback is unregistered only while a request is registered, since Android's
            // unregisterNetworkCallback rejects a callback that is not registered.
            if (transportType != NetworkTransport.NONE)
            {
                connectivityManager.unregisterNetworkCallback(this);
                transportType = NetworkTransport.NONE;
            }
        }
        else
        {
            OmLogger.error("OM.ThemisNetworkTransportHelper", "failed to get", Context.CONNECTIVITY_SERVICE, "service");
            status = false;
        }
        return status;
    }

    private int toTransportType(NetworkTransport type)
    {
        int transportType;

        switch( type )
        {
            case TRANSPORT_NETWORK_CELLULAR:
                transportType = NetworkCapabilities.TRANSPORT_CELLULAR;
                break;

            case TRANSPORT_NETWORK_WIFI:
                transportType = NetworkCapabilities.TRANSPORT_WIFI;
                break;

            default:
                // Unsupported types, such as NONE, are logged and fall back to cellular.
                OmLogger.error("OM.ThemisNetworkTransportHelper", "unsupported type:", type);
                transportType = NetworkCapabilities.TRANSPORT_CELLULAR;
        }
        return transportType;
    }

    public NetworkTransportHelper.NetworkRequestState requestNetwork(NetworkTransport type, NetworkAvailableListener listener)
    {
        NetworkRequest.Builder builder;
        NetworkRequest request;
        NetworkTransportHelper.NetworkRequestState state;

        // The listener is replaced even when no new request is made, and it stays set when the
        // request fails.
        networkListener = listener;

        // Already available on the requested transport
        if (networkAvailable && this.transportType == type )
        {
            state = NetworkTransportHelper.NetworkRequestState.AVAILABLE;
        }
        else
        {
            try {
                if (connectivityManager != null)
                {
                    builder = new NetworkRequest.Builder();
                    builder.addTransportType(toTransportType(type));
                    // NOT_RESTRICTED limits the request to networks usable by ordinary apps.
                    builder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);

                    request = builder.build();
                    if (request != null) {
                        OmLogger.info("OM.ThemisNetworkTransportHelper", "requestNetwork:", type);
                        // The same callback object is reused for every request, so an earlier
                        // registration is removed and its network state cleared before registering
                        // again.
                        if (transportType != NetworkTransport.NONE)
                        {
                            connectivityManager.unregisterNetworkCallback(this);
                            transportType = NetworkTransport.NONE;
                            networkAvailable = false;
                            transportNetwork = null;
                        }
                        connectivityManager.requestNetwork(request, this);
                        transportType = type;
                        // REQUESTED means the network is still pending; it is delivered later
                        // through onAvailable.
                        state = NetworkTransportHelper.NetworkRequestState.REQUESTED;
                    }
                    else {
                        OmLogger.error("not a valid network request");
                        state = NetworkTransportHelper.NetworkRequestState.NOT_REQUESTED;
                    }
                } else {
                    OmLogger.error("OM.ThemisNetworkTransportHelper", "failed to get", Context.CONNECTIVITY_SERVICE, "service");
                    state = NetworkTransportHelper.NetworkRequestState.NOT_REQUESTED;
                }
            }
            catch(Exception ex) {
                OmLogger.error("OM.ThemisNetworkTransportHelper", ex.getMessage());
                state = NetworkTransportHelper.NetworkRequestState.NOT_REQUESTED;
            }
        }
        return state;
    }
}
