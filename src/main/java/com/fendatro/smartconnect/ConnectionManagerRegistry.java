package com.fendatro.smartconnect;

import android.content.Context;

import com.fendatro.smartconnect.autoconnect.ConnectionManager;

/**
 * Class to store the global references to the app context and the connection manager.
 */
public class ConnectionManagerRegistry {

    private static Context appContext;
    private static ConnectionManager connectionManager;

    /**
     * Overwritten each time initialize runs its one-time setup. Only this package can call it.
     */
    static void register(Context context, ConnectionManager manager) {
        appContext = context;
        connectionManager = manager;
    }

}
