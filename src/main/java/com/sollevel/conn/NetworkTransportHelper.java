/*
 * Gives the app one shared entry point for requesting a Wi-Fi or cellular network, binding the
 * process to it and reporting its connectivity. The constructor picks an implementation of the
 * nested NetworkTransport interface by SDK version, and every public method forwards to it.
 * Callers get the singleton from getInstance and call requestNetwork. They call
 * bindProcessToNetwork only after the implementation has recorded an available network, because
 * binding uses that network.
 */
package com.sollevel.conn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.sollevel.activation.NetworkTransport;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.util.DeviceInfo;

/**
 * NetworkTransportHelper class.
 * It detects the Android API level of the device and creates the matching
 * helper class for cellular or wifi transport.
 *
 *
 */

public class NetworkTransportHelper
{
    private NetworkTransport transport;

    private static String TAG = "OM.NetworkTransportHelper";
    private static NetworkTransportHelper instance;

    private NetworkTransportHelper(Context context)
    {
        // Checks run from the highest level down: SDK 23 or above gets NetworkTransportApi23, 21
        // or 22 gets NetworkTransportApi21, and for example 19 falls through to
        // LegacyNetworkTransport.
        if (DeviceInfo.getAndroidSdkVersion() >= 23) {
            ConnectionLog.d(TAG, "creating NetworkTransportManager for API 23 and above");
            transport = new NetworkTransportApi23(createConnectivityManager(context));
        } else if (DeviceInfo.getAndroidSdkVersion() >= 21){
            ConnectionLog.d(TAG, "creating NetworkTransportManager for API 21 to 22");
            transport = new NetworkTransportApi21(createConnectivityManager(context));
        } else {
            ConnectionLog.d(TAG, "creating NetworkTransportManager for API lower than 21");
            transport = new LegacyNetworkTransport(createConnectivityManager(context));
        }
    }

    private ConnectivityManager createConnectivityManager(Context context)
    {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Returns the shared instance of NetworkTransportHelper.
     *
     * @param context Application context
     * @return instance of NetworkTransportHelper
     */
    public static NetworkTransportHelper getInstance(Context context)
    {
        // Created lazily on the first call; the context passed on later calls is ignored.
        if (instance == null)
            instance = new NetworkTransportHelper(context);
        return instance;
    }

    public boolean bindProcessToNetwork()
    {
        boolean ret = transport.bindProcessToNetwork();
        ConnectionLog.i(TAG, new Object[]{"bindProcessToNetwork = ", ret});
        return ret;
    }

    public boolean evaluate(boolean evaluation)
    {
        return transport.evaluate(evaluation);
    }

    public NetworkCapabilities getNetworkCapabilities()
    {
        return transport.getNetworkCapabilities();
    }

    public Network getTransportNetwork()
    {
        if (transport != null) {
            return transport.getTransportNetwork();
        } else {
            return null;
        }
    }

    /**
     * Result of requestNetwork: AVAILABLE when already bound to the same requested transport,
     * REQUESTED when a request was submitted and its answer will come by callback, NOT_REQUESTED
     * otherwise.
     */
    public  enum NetworkRequestState
    {
        NOT_REQUESTED,
        REQUESTED,
        AVAILABLE
    }


    public NetworkRequestState requestNetwork(com.sollevel.activation.NetworkTransport requestType)
    {
        return transport.requestNetwork(requestType);
    }

    /**
     * Has the same simple name as the imported com.sollevel.activation.NetworkTransport enum,
     * which is why requestNetwork spells out that parameter type in full.
     */
    interface NetworkTransport
    {
        boolean bindProcessToNetwork();

        boolean evaluate(boolean evaluation);

        NetworkCapabilities getNetworkCapabilities();

        Network getTransportNetwork();

        NetworkRequestState requestNetwork(com.sollevel.activation.NetworkTransport requestType);
    }
}
