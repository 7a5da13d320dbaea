package com.sollevel.conn;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import com.sollevel.bus.EventCenter;
import com.sollevel.activation.NetworkTransport;
import com.sollevel.events.OMTransportAvailableEvent;
import com.sollevel.events.OMTransportLostEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;

/**
 * Utilities for dealing with network transport on API 23.
 *
 *
 */
@SuppressLint("NewApi")
public class NetworkTransportApi23 extends ConnectivityManager.NetworkCallback implements NetworkTransportHelper.NetworkTransport
{
    private static String TAG = "OM.NetworkTransportManager_API23";

    private ConnectivityManager connectivityManager;
    /**
     * Wraps the network from the latest onAvailable. evaluate reports against it, and onLost
     * clears it.
     */
    private NetworkHandle activeNetworkHolder;
    /**
     * Set in onAvailable and cleared in onLost and releaseNetwork. bindProcessToNetwork binds to
     * whatever this holds, including null.
     */
    private Network transportNetwork;

    /**
     * The latest value from onCapabilitiesChanged. It is null before the first change and again
     * after onLost.
     */
    private NetworkCapabilities capabilities;
    /*
    * Currently requested transport; NONE when nothing is requested or the transport was lost.
    * */
    private NetworkTransport requestedType = NetworkTransport.NONE;
    /*
    * Is the process bound to this transport.
    * */
    private Boolean bound = false;

    NetworkTransportApi23(ConnectivityManager cm)
    {
        connectivityManager = cm;
        transportNetwork = null;
    }

    /**
     * Get API-level specific transport type (android.net.NetworkCapabilities constant)
     * @param transportType requested transport
     * @return int matching the transport type
     */
    private int toTransportType(NetworkTransport transportType)
    {
        // Only cellular and wifi map directly. Any other value is logged and requested as
        // cellular, so this initial wifi value is always overwritten.
        int effectiveTransport = NetworkCapabilities.TRANSPORT_WIFI;

        switch (transportType)
        {
            case TRANSPORT_NETWORK_CELLULAR:
                effectiveTransport = NetworkCapabilities.TRANSPORT_CELLULAR;
                break;
            case TRANSPORT_NETWORK_WIFI:
                effectiveTransport = NetworkCapabilities.TRANSPORT_WIFI;
                break;
            default:
                ConnectionLog.e(TAG, "unsupported type:", transportType);
                effectiveTransport = NetworkCapabilities.TRANSPORT_CELLULAR;
                break;
        }
        return effectiveTransport;
    }

    public boolean bindProcessToNetwork() {
        // The API 23 instance call. A null transportNetwork unbinds the process, and bound records
        // the returned result.
        bound=connectivityManager.bindProcessToNetwork(transportNetwork);
        return bound;
    }

    /**
     * Passes the caller's verdict on the active network to the platform. Returns true even when
     * there is no active network; returns false only when there is no ConnectivityManager.
     */
    public boolean evaluate(boolean evaluation) {
        ConnectionLog.d(TAG, "evaluateNetwork");
        boolean ret = true;

        if(connectivityManager != null)
        {
            if(activeNetworkHolder != null)
            {
                Network network=activeNetworkHolder.getNetwork();
                // The log shows the network's hashCode, not its toString.
                ConnectionLog.i(TAG, new Object[]{String.format("reportNetworkConnectivity on network %d as %b",network.hashCode(), evaluation)});
                connectivityManager.reportNetworkConnectivity(network,evaluation);
            }
            else
            {
                ConnectionLog.e(TAG, "no active transport network");
            }
        }
        else {
            ConnectionLog.e(TAG, "failed to get", Context.CONNECTIVITY_SERVICE, "service");
            ret = false;
        }

        return ret;

    }

    public NetworkCapabilities getNetworkCapabilities() {
        return capabilities;
    }

    public Network getTransportNetwork() {
        return transportNetwork;
    }

    /**
     * Called when the framework connects and has declared a new network ready for use.
     * This callback may be called more than once if the {@link Network} that is
     * satisfying the request changes.
     *
     * @param network The {@link Network} of the satisfying network.
     */
    @Override
    public void onAvailable(Network network)
    {
        if(network!=null)
        {
            ConnectionLog.i(TAG, new Object[]{"onAvailable,", "Network:", network.toString()});
            super.onAvailable(network);
            // Every onAvailable replaces the holder, so evaluate always targets the most recent
            // network.
            activeNetworkHolder=new NetworkHandle(network);
            transportNetwork = network;
            // Broadcast after the fields are updated, so listeners that call getTransportNetwork
            // see the new network.
            EventCenter.getInstance().broadcast(new OMTransportAvailableEvent(activeNetworkHolder));
        }
        else
        {
            ConnectionLog.e(TAG, "invalid active transport network");
        }

    }


    /**
     * Called when the network the framework connected to for this request
     * changes capabilities but still satisfies the stated need.
     *
     * @param network The {@link Network} whose capabilities have changed.
     * @param networkCapabilities The new {@link NetworkCapabilities} for this
     *            network.
     */
    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities)
    {
        super.onCapabilitiesChanged(network, networkCapabilities);
        capabilities = networkCapabilities;
    }

    /**
     * Called when the network the framework connected to for this request
     * changes {@link LinkProperties}.
     *
     * @param network The {@link Network} whose link properties have changed.
     * @param linkProperties The new {@link LinkProperties} for this network.
     */
    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties)
    {
        // network and linkProperties are dereferenced without null checks.
        ConnectionLog.v(TAG, "onLinkPropertiesChanged,", "Network:", network.toString(), "LinkProperties:", linkProperties.toString());
        super.onLinkPropertiesChanged(network, linkProperties);
    }

    /**
     * Called when the network is about to be lost.
     *
     * @param network The {@link Network} being lost.
     * @param maxMsToLive time left before the network is lost.
     */
    @Override
    public void onLosing(Network network, int maxMsToLive)
    {
        ConnectionLog.i(TAG, new Object[]{"onLosing,", "Network:", network.toString(), "maxMsToLive:" , maxMsToLive});
        super.onLosing(network, maxMsToLive);
    }

    /**
     * Called when the framework has a hard loss of the network or when the
     * graceful failure ends.
     *
     * @param network The {@link Network} lost.
     */
    @Override
    public void onLost(Network network)
    {
        if(network!=null)
        {
            ConnectionLog.i(TAG, new Object[]{"onLost,", "Network:", network.toString()});
            super.onLost(network);
            if (!network.equals(transportNetwork))
            {
                return;
            }
            // Broadcast before any state is cleared. releaseNetwork then unregisters this
            // callback, so no further callbacks arrive until requestNetwork is called again.
            EventCenter.getInstance().broadcast(new OMTransportLostEvent(new NetworkHandle(network)));
            releaseNetwork();
            bound = false;
            transportNetwork = null;
            capabilities = null;
            // Clears the process-wide binding, so sockets go back to the system default network.
            connectivityManager.bindProcessToNetwork(null);
            activeNetworkHolder = null;
        }
        else
        {
            ConnectionLog.e(TAG, "invalid active transport network");
        }
    }

    /**
     * Unregisters the outstanding network request, if there is one.
     *
     * @return boolean true if success; false otherwise
     */
    public boolean releaseNetwork()
    {
        ConnectionLog.d(TAG, "releaseNetwork");
        boolean ret = true;

        if(connectivityManager != null)
        {
            // Unregisters only while a request is outstanding, so a second call, for example after
            // onLost, does nothing.
            if (requestedType != NetworkTransport.NONE)
            {
                connectivityManager.unregisterNetworkCallback(this);
                requestedType = NetworkTransport.NONE;
                transportNetwork = null;
            }
        }
        else {
            ConnectionLog.e(TAG, "failed to get", Context.CONNECTIVITY_SERVICE, "service");
            ret = false;
        }

        return ret;
    }

    /**
     * Request connectivity with specific network transport.
     * The request also asks for @android.net.NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED.
     * @param networkTransport specific network transport - Wifi or Cellular
     * @return NetworkRequestState request state.
     */
    public NetworkTransportHelper.NetworkRequestState requestNetwork(NetworkTransport networkTransport)
    {
        NetworkTransportHelper.NetworkRequestState ret;

        // Skips the request only when bound and asking for the same type. A different type, or the
        // same type before binding, submits a new request.
        if (bound && requestedType == networkTransport) {
            // already bound and requested network
            ret = NetworkTransportHelper.NetworkRequestState.AVAILABLE;
        } else {

            try {
                if(connectivityManager != null)
                {
                    /*
                    * only one transport at a time is added
                    * */
                    NetworkRequest.Builder builder = new NetworkRequest.Builder();

                    // Exactly one transport type per request. Unsupported types fall back to
                    // cellular in toTransportType.
                    builder.addTransportType(toTransportType(networkTransport));
                    // also request NET_CAPABILITY_NOT_RESTRICTED
                    builder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);

                    NetworkRequest request = builder.build();

                    if (request != null)
                    {
                        ConnectionLog.i(TAG, new Object[]{"requestNetwork:", networkTransport});
                        // The result arrives later through onAvailable on this object.
                        // Any earlier request is released first; requestedType is set again
                        // only if this call returns without throwing.
                        releaseNetwork();
                        connectivityManager.requestNetwork(request, this);
                        requestedType = networkTransport;

                        /* the request for network has been submitted */
                        ret = NetworkTransportHelper.NetworkRequestState.REQUESTED;
                    } else {
                        ConnectionLog.e("not a valid network request");
                        ret = NetworkTransportHelper.NetworkRequestState.NOT_REQUESTED;
                    }
                }
                else {
                    ConnectionLog.e(TAG, "failed to get", Context.CONNECTIVITY_SERVICE, "service");
                    ret = NetworkTransportHelper.NetworkRequestState.NOT_REQUESTED;
                }
            } catch (Exception e) {
                ConnectionLog.e(TAG, e.getMessage());
                ret = NetworkTransportHelper.NetworkRequestState.NOT_REQUESTED;
            }
        }

        return ret;
    }

}
