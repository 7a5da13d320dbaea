/*
 * Tracks app visibility in static state from reports made through setActivityVisibilityState. A
 * foreground report after a background state notifies listeners and broadcasts an
 * AppVisibilityEvent at once; a background report only arms a timer, and a foreground report
 * before it fires cancels it, so brief switches produce no events. When the timer fires it sends a
 * local background broadcast, which needs the context from setContext, and then the event.
 */
package com.sollevel.visibility;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.sollevel.bus.EventCenter;
import com.sollevel.events.AppVisibilityEvent;
import com.sollevel.util.OmLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AppVisibilityHelper {

    /**
     * This class is used to trigger an event on Visibility state ( 
     * i.e. whether OM is in foreground or background ). 
     */
    /**
     * The background state is only reported after a 2 second delay
     * without a new foreground call.
     */
    private static final String TAG = "OM.AppVisibilityHelper"; 
    /**
     * Starts true, so the very first foreground report counts as a transition and notifies.
     */
    private static volatile boolean backgrounded = true;
    private static Timer timer;
    /**
     * The newest pending task; run compares itself with it to drop tasks that were replaced or
     * cancelled.
     */
    private static TimerTask timerTask;
    private static Context context;
	private static List<AppForegroundListener> listeners = new ArrayList<AppForegroundListener>();
	/** The SDK's application context, handed over at initialize (AppInfo.setcontext). */
	public static void setContext(Context appContext) {
		context = appContext;
	}
	/** Set once any caller has reported a visibility state. */
	private static boolean callerPresent = false;

	static void cancelTimers() {
        if(timerTask != null)
            timerTask.cancel();
        if(timer != null)
            timer.cancel();
    }
	/**
	 * Registers a listener for the foreground event
	 * @param listener
	 */
    public static void addAppInForegroundListener(AppForegroundListener listener) {
    	// Listeners have their own lock, separate from the class lock that guards the visibility
    	// state.
    	synchronized (listeners) {
    		listeners.add(listener);
		}
    }
    private static void notifyVisibility(Context context, boolean foreground) {
    	if(foreground == false) {
	        Intent intent = new Intent("com.fendatro.smartconnect.intent.ACTION_OM_BACKGROUNDED");
	        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
	        manager.sendBroadcast(intent);
    	}
    	else {
    		notifyForegroundListeners();
    	}
        EventCenter.getInstance().broadcast(new AppVisibilityEvent(foreground));
    }
    private static void startBackgroundTimer() {
        try {
            // Replacing the task and timer means only the latest background report can fire; each
            // new Timer runs its own thread.
            cancelTimers();
            timer = new Timer();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    synchronized (AppVisibilityHelper.class) {
                        // A task that was cancelled while waiting for this lock sees timerTask
                        // replaced or nulled by setActivityVisibilityState and returns without
                        // reporting.
                        if (timerTask != this)
                            return;
                        backgrounded = true;
                        notifyVisibility(context, false);
                    }
                }
            };
            timer.schedule(timerTask, 2000);
        }
        catch(Exception e) {
            OmLogger.e(TAG, e.getMessage());
        }
    }

	private static void notifyForegroundListeners() {
		// Calls run on a copy outside the lock, so a listener may add or remove listeners without
		// a ConcurrentModificationException.
		List<AppForegroundListener> listenersList = new ArrayList<AppForegroundListener>();
		synchronized (listeners) {
			listenersList.addAll(listeners);
		}
		for(AppForegroundListener appForegroundListener : listenersList) {
			appForegroundListener.onAppInForeground();
		}
	}

    /** 
     * Returns true if the app is currently in the foreground.
     */
    public static boolean isAppInForeground() {
        return backgrounded ? false : true;
    }

	public static boolean isCallerPresent() {
		return callerPresent;
	}

	public static void removeAppInForegroundListener(
			AppForegroundListener appForegroundListener) {
		synchronized (listeners) {
			listeners.remove(appForegroundListener);
		}
	}

    /**
     * Example: false then true within 2 seconds cancels the timer before it fires, and since
     * backgrounded is still false neither call notifies anyone.
     */
    public static synchronized void setActivityVisibilityState(boolean foreground) {
    	callerPresent = true;
        if(foreground) {
            if(backgrounded) {
                notifyVisibility(context, true);
            }
            cancelTimers();
            timerTask = null;
            backgrounded = false;
        }
        else {
            startBackgroundTimer();
        }
    }

}
