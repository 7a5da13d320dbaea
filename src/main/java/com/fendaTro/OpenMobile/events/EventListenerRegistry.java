/*
 * Subscribes the event actions manager to bus events and turns each into a lifecycle run. Every
 * listener is kept in the local list and attached to EventManager, so registerListeners can detach
 * the old set before adding a new one. Handlers look up the manager when an event arrives and call
 * dispatchEvent, which enqueues that event's configured actions. TimerEvent instead starts the
 * first-launch run.
 */
package com.fendaTro.OpenMobile.events;

import com.sollevel.activation.LifecycleEvent;
import com.sollevel.bus.AlertEvent;
import com.sollevel.bus.ConnectedEvent;
import com.sollevel.bus.DisconnectedEvent;
import com.sollevel.bus.ErrorEvent;
import com.sollevel.bus.EventListener;
import com.sollevel.bus.EventManager;
import com.sollevel.bus.LogEvent;
import com.sollevel.bus.ServiceEvent;
import com.sollevel.bus.StatusEvent;
import com.sollevel.bus.TimerEvent;
import com.sollevel.bus.TypedEventListener;
import com.sollevel.util.OmLogger;

import java.util.ArrayList;
import java.util.List;

class EventListenerRegistry {
    /**
     * Mirrors what is attached to EventManager; removeListeners relies on it to detach exactly
     * these.
     */
    List<EventListener> listeners = new ArrayList<EventListener>();

    /**
     * Looking up the singleton at event time means getInstance may create and load the manager if
     * it was not built yet.
     */
    private void dispatch(LifecycleEvent event) {
        EventActionManager.getInstance().dispatchEvent(event); 
    }

    private void addListener(EventListener listener) {
        if (listener != null) {
            listeners.add(listener);
            EventManager.getInstance().attachListener(listener);
        }
    }

    private void removeListeners() {
        for (EventListener l : listeners) {
            EventManager.getInstance().detachListener(l);
        }
        listeners.clear();
    }

    void registerListeners() {
        // Refresh all listeners
        this.removeListeners();

        OmLogger.v("OM.EventActionsMgr.EventListeners",
                "Initializing all listeners for event actions manager...");

        // The handler goes through registerFirstLaunchAction, which appends a finishing action
        // after the first-launch actions rather than dispatching them plainly.
        addListener(new TypedEventListener<TimerEvent>(TimerEvent.class) {
            @Override
            public void onEvent(TimerEvent event) {
                handleFirstLaunchEvent();
            }
        });
        addListener(new TypedEventListener<ConnectedEvent>(ConnectedEvent.class) {
            @Override
            public void onEvent(ConnectedEvent event) {
                dispatch(LifecycleEvent.OnConnected);
            }
        });
        addListener(new TypedEventListener<DisconnectedEvent>(DisconnectedEvent.class) {
            @Override
            public void onEvent(DisconnectedEvent event) {
                dispatch(LifecycleEvent.OnDisconnected);
            }
        });
        addListener(new TypedEventListener<LogEvent>(LogEvent.class) {
            @Override
            public void onEvent(LogEvent event) {
                dispatch(LifecycleEvent.OnAppStartup);
            }
        });
        addListener(new TypedEventListener<ErrorEvent>(ErrorEvent.class) {
            @Override
            public void onEvent(ErrorEvent event) {
                dispatch(LifecycleEvent.OnSessionLimitReached);
            }
        });
        addListener(new TypedEventListener<StatusEvent>(StatusEvent.class) {
            @Override
            public void onEvent(StatusEvent event) {
                dispatch(LifecycleEvent.OnAccountChanged);
            }
        });
        addListener(new TypedEventListener<AlertEvent>(AlertEvent.class) {
            @Override
            public void onEvent(AlertEvent event) {
                // The network is stored before dispatching, so a connect action run for
                // OnConnectionFailure can read it through getConnectedNetwork; only a weak
                // reference is kept.
                EventActionManager.getInstance().setConnectedNetwork(event.getNetwork());
                dispatch(LifecycleEvent.OnConnectionFailure);
            }
        });
        addListener(new TypedEventListener<ServiceEvent>(ServiceEvent.class) {
            @Override
            public void onEvent(ServiceEvent event) {
                dispatch(LifecycleEvent.OnActivation);
            }
        });
    }

    /**
     * Overridable hook for the TimerEvent handler; by default it runs the first-launch actions.
     */
    protected void handleFirstLaunchEvent() {
        EventActionManager.getInstance().registerFirstLaunchAction();
    }
}
