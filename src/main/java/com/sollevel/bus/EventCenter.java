/*
 * Routes OMEvent broadcasts through Android's LocalBroadcastManager as one process-wide instance.
 * initialize must run first: it builds a main-looper Handler and fetches the
 * LocalBroadcastManager, and until then every other method logs a warning and returns. Receivers
 * subscribe by event class, matched through an IntentFilter whose action is that class's name.
 * Events are sent as the Intent each BroadcastEvent supplies, either from the calling thread or
 * posted to the main thread.
 */
package com.sollevel.bus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.sollevel.events.BroadcastEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.util.OmLogger;

public class EventCenter {

    private static EventCenter instance = null;
    Handler handler;
    private static String TAG = "EventCenter";
    private LocalBroadcastManager localBroadcastManager;

    public static EventCenter getInstance() {
        if (instance == null) {
            instance = new EventCenter();
        }
        return instance;
    }

    /**
     * Event subscribe
     *
     * @param clazz
     * @param receiver
     */
    public void subscribe(Class<? extends OMEvent> clazz, BroadcastReceiver receiver) {
        if (localBroadcastManager == null) {
            OmLogger.w(TAG, "EventCenter is not initialized");
            return;
        }
        if (clazz == null || receiver == null) {
            OmLogger.d("invalid argument");
            return;
        }
        // One receiver can be subscribed to several classes; each call adds a separate
        // registration, and unsubscribe removes all of them at once.
        IntentFilter filter = new IntentFilter(clazz.getName());
        localBroadcastManager.registerReceiver(receiver, filter);
    }

    public void unsubscribe(BroadcastReceiver receiver) {
        if (localBroadcastManager == null) {
            OmLogger.w(TAG, "EventCenter is not initialized");
            return;
        }
        if (receiver == null) {
            OmLogger.d("invalid argument");
            return;
        }
        localBroadcastManager.unregisterReceiver(receiver);
    }

    /*
     * Broadcast/post events on the thread that calls this method
     */
    public void broadcastOnCurrentThread(final BroadcastEvent event) {
        if (localBroadcastManager == null) {
            OmLogger.w(TAG, "EventCenter is not initialized");
            return;
        }
        if (event == null) {
            OmLogger.d("invalid argument");
            return;
        }
        localBroadcastManager.sendBroadcast(event.getIntent());
    }
    
    /**
     * Takes the same path as broadcastOnCurrentThread: the intent goes to sendBroadcast from the
     * calling thread.
     */
    public void broadcast(final BroadcastEvent event) {
        if (localBroadcastManager == null) {
            OmLogger.w(TAG, "EventCenter is not initialized");
            return;
        }
        if (event == null) {
            OmLogger.d("invalid argument");
            return;
        }
        localBroadcastManager.sendBroadcast(event.getIntent());
    }

    /*
     * Broadcast/post events on the main application thread.
     */
    public void broadcastOnMainThread(final BroadcastEvent event) {
        if (handler == null || localBroadcastManager == null) {
            OmLogger.w(TAG, "EventCenter is not initialized");
            return;
        }
        if (event == null) {
            OmLogger.d("invalid argument");
            return;
        }
        // getIntent is called inside the runnable, so the intent is built when the main thread
        // runs it, not when this method is called.
        handler.post(new Runnable() {
            @Override
            public void run() {
                localBroadcastManager.sendBroadcast(event.getIntent());
            }
        });
    }

    /**
     * Must come before every other call; calling it again replaces the handler.
     */
    public void initialize(Context context) {
        handler = new Handler(context.getMainLooper());
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
    }
}
