/*
 * Runs an event-driven state machine on its own HandlerThread. The constructor calls the subclass
 * hooks that create states and fill the transition table. start() launches the thread, builds a
 * handler on its looper and enters the initial state, and postEvent queues events as Messages that
 * MessageCallback hands to dispatchEvent on that thread. dispatchEvent finds the transition for
 * the current state and event, lets the subclass's onEvent approve it, copies the event's data
 * into the target state and switches through setNewState. setNewState runs the exit and enter
 * hooks and per-state timeouts, and reaching the final state shuts the machine down.
 */
package com.sollevel.statemachine;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.sollevel.jsonlog.SmcJsonLog;
import com.sollevel.util.DeviceInfo;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Event-driven state machine that runs its events on its own handler thread.
 */
public abstract class StateMachine extends HandlerThread {

    /**
     * Per-state timeouts in seconds, filled by setStateTimeout and read by startStateTimer each
     * time a state is entered.
     */
    private HashMap<com.sollevel.statemachine.State, StateTimeout> stateTimeouts;
    private com.sollevel.statemachine.State previousState;
    private HashMap<String, com.sollevel.statemachine.State> statesByName;
    /**
     * One Timer at a time, so at most one state timeout is pending; its task runs on the Timer's
     * own thread.
     */
    private Timer stateTimer;
    // handler on this thread's looper that dispatches the events
    private Handler handler;
    private TransitionTable transitionTable;
    String TAG = "OM.StateMachine";
    protected final Context context;
    private final com.sollevel.statemachine.State finalState;
    private final com.sollevel.statemachine.State initialState;
    private com.sollevel.statemachine.State currentState;
    /**
     * Guards start and shutdown against repeats, and gates postEvent and execute.
     */
    private boolean running = false;

    /**
     * Creates the states and the transition table.
     *
     * @param context - Application context
     * @param threadName - name of the handler thread
     * @param logTag - log tag
     */
    protected StateMachine(Context context, String threadName, String logTag) {
        // Order matters: createStates runs first so getInitialState and getFinalState can return
        // the created states, and initializeTransitionTable runs last so addTransition can use
        // them. These abstract calls run inside this constructor, before a subclass constructor
        // body, so fields assigned there are not yet set.
        super(threadName);
        setName(threadName);
        TAG = logTag;
        this.context = context;
        transitionTable = new TransitionTable();
        statesByName = new HashMap<String, com.sollevel.statemachine.State>();
        stateTimeouts = new HashMap<com.sollevel.statemachine.State, StateTimeout>();

        createStates();

        initialState = getInitialState();
        currentState = initialState;
        finalState = getFinalState();
        initializeTransitionTable();
    }

    private void quitLooper() {
        synchronized (this) {
            // Pending events of both dispatch codes are dropped before quitting, and handler is
            // cleared so later postEvent calls fail instead of queuing.
            handler.removeMessages(91080);
            handler.removeMessages(90210);
            if (DeviceInfo.getAndroidSdkVersion() >= 18) {
                handler.getLooper().quitSafely();
            } else {
                handler.getLooper().quit();
            }
            handler = null;
        }
    }

    /**
     * Exceptions from the table lookup are treated as "no transition". With a transition, onEvent
     * decides whether to move. Without one, events unknown to the table still reach onEvent, while
     * known events with no transition from the current state are dropped.
     */
    private void dispatchEvent(StateMachineEvent stateEvent) {
        Transition transition = null;
        com.sollevel.statemachine.State state = null;
        if (stateEvent == null) {
            SmcJsonLog.ConnectionLog.error(TAG, "Null event received!!!");
        } else {
            try {
                transition = transitionTable.getNextTransition(currentState, stateEvent);
            } catch (Exception ex) {
                SmcJsonLog.ConnectionLog.info(TAG,
                        new Object[]{String.format("No transition for event: %s, CurrentState: %s",
                                stateEvent.getName(), currentState)});
            }

            if (transition != null) {
                boolean gotoState = onEvent(stateEvent);
                if (gotoState) {
                    state = transition.getToState();
                    // The event's payload, context and accumulator are copied before setNewState
                    // so onEnter sees them; null values overwrite what the state held.
                    state.setPayload(stateEvent.getPayload());
                    state.setContext(stateEvent.getContext());
                    state.setAccumulator(stateEvent.getAccumulator());
                    setNewState(state);
                } else {
                    SmcJsonLog.ConnectionLog.error(TAG, String.format(
                            "Unable to transition to new state for event: %s",
                            stateEvent.getName()));
                }
            } else if (!transitionTable.isMyEvent(stateEvent)) {
                onEvent(stateEvent);
            }
        }
    }

    /**
     * Starts a fresh Timer for each state that has a timeout; for example a 30-second timeout
     * schedules onStateTimeout after 30000 ms.
     */
    private void startStateTimer(com.sollevel.statemachine.State state) {
        final StateTimeout stateTimeout = stateTimeouts.get(state);

        // if state doesn't have a timeout defined by the state machine,
        // do nothing
        if (stateTimeout != null) {
            if (stateTimer != null) {
                stateTimer.cancel();
                stateTimer = null;
            }

            stateTimer = new Timer();
            stateTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    onStateTimeout(stateTimeout.getState());
                }
            }, stateTimeout.getTimeout() * 1000);
            SmcJsonLog.ConnectionLog.info(TAG, new Object[]{
                    String.format("started timer for state: %s %d seconds",
                            state.getName(), stateTimeout.getTimeout())});
        }
    }

    private void onStateTimeout(com.sollevel.statemachine.State state) {
        SmcJsonLog.ConnectionLog.info(TAG, new Object[]{
                String.format("timeout occurred for state: %s", state.getName())});
        state.onTimeout();
    }

    /**
     * Only codes 90210 and 91080 reach dispatchEvent; other codes carrying an event are consumed
     * unprocessed. A null or non-event obj returns false, so the Handler falls back to its own
     * handleMessage.
     */
    private class MessageCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            boolean eventHandled = false;
            if (msg.obj == null) {
                SmcJsonLog.ConnectionLog.info(TAG, new Object[]{
                        "received null StateMachineEvent"});
            } else if (msg.obj instanceof StateMachineEvent) {
                StateMachineEvent receivedEvent = (StateMachineEvent) msg.obj;
                SmcJsonLog.ConnectionLog.info(TAG, new Object[]{
                        String.format("received event: %s", receivedEvent.getName())});
                switch (msg.what) {
                    case 90210:
                    case 91080:
                        dispatchEvent(receivedEvent);
                        break;
                    default:
                        break;
                }
                eventHandled = true;
            } else {
                SmcJsonLog.ConnectionLog.error(TAG,
                        "received unidentified state event object");
            }
            return eventHandled;
        }
    }

    /**
     * getLooper blocks until the thread's looper exists, so this must run after the thread has
     * started.
     */
    private synchronized void createHandler() {
        handler = new Handler(this.getLooper(), new MessageCallback());
    }

    /**
     * Cancels but keeps the reference; the next startStateTimer replaces it.
     */
    private void cancelStateTimer() {
        if (stateTimer != null) {
            stateTimer.cancel();
        }
    }

    /**
     * A plain handler with no callback, so Runnables from execute run on the machine thread
     * without passing through MessageCallback.
     */
    private Handler newLooperHandler() {
        return new Handler(this.getLooper());
    }

    protected abstract void createStates();

    /**
     * The first state registered under a name wins; later states with the same name are ignored.
     */
    void registerState(com.sollevel.statemachine.State state) {
        if (state != null) {
            String key = state.getName();
            if (!statesByName.containsKey(key)) {
                statesByName.put(key, state);
            }
        }
    }

    /**
     * A null state is logged and the transition is not added.
     */
    public void addTransition(Class<? extends StateMachineEvent> eventType, com.sollevel.statemachine.State startState, com.sollevel.statemachine.State endState) {
        if ((startState == null) || (endState == null)) {
            SmcJsonLog.ConnectionLog.error(TAG,
                    "null parameter received. Either 'from' or 'to' state is null.");
        } else {
            Transition transition = new Transition(startState, endState);
            transitionTable.addTransitionForEvent(transition, eventType);
            registerState(startState);
            registerState(endState);
        }
    }

    /**
     * Only calls onEnter: the initial state is not marked active and gets no state timer here.
     */
    void enterInitialState() {
        initialState.onEnter();
    }

    /**
     * Reached from setNewState on the handler thread, so the final state's onExit runs right after
     * its onEnter.
     */
    void exitStateMachine() {
        finalState.onExit();
        shutdown();
    }

    /**
     * Runnables are dropped, with a warning, once the machine is not running.
     */
    public void execute(Runnable run) {
        if (running) {
            newLooperHandler().post(run);
        } else {
            SmcJsonLog.ConnectionLog.warn(TAG,
                    "State machine is already stopped!!!");
        }
    }

    public Context getAppContext() {
        return context;
    }

    public abstract com.sollevel.statemachine.State getFinalState();

    public abstract com.sollevel.statemachine.State getInitialState();

    public final com.sollevel.statemachine.State getCurrentState() {
        return this.currentState;
    }

    public abstract String getOwnerName();

    protected abstract void initializeTransitionTable();

    protected abstract boolean onEvent(StateMachineEvent event);

    /**
     * Uses code 91080; the three-argument overload can use 90210, which is dispatched the same way
     * and can be cancelled separately through removeEvent.
     */
    public boolean postEvent(StateMachineEvent stateEvent) {
        return postEvent(stateEvent, 0, 91080);
    }

    public boolean postEvent(StateMachineEvent stateEvent, long delayMillis) {
        return postEvent(stateEvent, delayMillis, 91080);
    }

    /**
     * Returns false when the machine is not running or the handler does not exist yet; start()
     * sets running before creating the handler. A delay of zero or less sends at once.
     */
    public synchronized boolean postEvent(StateMachineEvent stateEvent, long delayMillis, int what) {
        // if handler is not created, log it
        boolean success = false;
        if (running && (handler != null)) {
            Message msg = Message.obtain(handler, what, stateEvent);
            if (delayMillis > 0) {
                success = handler.sendMessageDelayed(msg, delayMillis);
            } else {
                success = handler.sendMessage(msg);
            }
        } else {
            SmcJsonLog.ConnectionLog.error(TAG, "posting event on handler that does not exist");
        }
        return success;
    }

    // remove event from the handler
    protected void removeEvent(int what) {
        // Requires a live handler, so it must not be called before start or after shutdown.
        if (handler.hasMessages(what)) {
            handler.removeMessages(what);
        }
    }

    /**
     * A target equal by name to the current state is ignored: no exit, enter or timer restart.
     * Otherwise the old timer is cancelled, the old state exits, and the new state is activated
     * and timed before its onEnter.
     */
    protected void setNewState(com.sollevel.statemachine.State newState) {
        // avoid setting the same state as the current one
        if (currentState.equals(newState)) {
            SmcJsonLog.ConnectionLog.error(TAG,
                    "not setting new state: current state and new state are same");
        } else {
            cancelStateTimer();
            currentState.setActive(false);
            currentState.onExit();
            previousState = currentState;
            currentState = newState;
            SmcJsonLog.ConnectionLog.info(TAG, new Object[]{
                    String.format("%s => %s", previousState.getName(),
                            currentState.getName())});
            newState.setActive(true);
            startStateTimer(newState);
            newState.onEnter();
            // Checked after onEnter, so the final state's enter hook still runs before shutdown.
            if (currentState.equals(finalState)) {
                SmcJsonLog.ConnectionLog.info(TAG, new Object[]{
                        "final state reached, exiting state machine"});
                exitStateMachine();
            }
        }
    }

    /** 
     * @param state
     * @param timeout - seconds
     */
    public final void setStateTimeout(com.sollevel.statemachine.State state, int timeout) {
        // Timeouts are in seconds and 0 is ignored; a negative value would be stored and make
        // Timer.schedule throw IllegalArgumentException when the state is entered.
        if (state != null && timeout != 0) {
            StateTimeout stateTimeout = stateTimeouts.get(state);
            if (stateTimeout != null) {
                SmcJsonLog.ConnectionLog.info(TAG, new Object[]{
                        String.format("Timeout for state %s already exists", state.getName())});
                stateTimeouts.remove(state);
            }
            SmcJsonLog.ConnectionLog.info(TAG, new Object[]{
                    String.format("Setting a timeout of %s seconds to %s", timeout,
                            state.getName())});
            stateTimeout = new StateTimeout(timeout, state);
            stateTimeouts.put(state, stateTimeout);
        }
    }

    /**
     * Runs at most once per start; after it the thread cannot be started again, because a second
     * Thread.start throws IllegalThreadStateException.
     */
    public void shutdown() {
        if (running) {
            cancelStateTimer();
            quitLooper();
            running = false;
            SmcJsonLog.ConnectionLog.info(TAG, new Object[]{
                    String.format("%s exited...",
                            this.getName())});
        }
    }

    @Override
    public void start() {
        // running is set first, then the thread starts and the handler is built. The initial
        // state's onEnter runs on the calling thread, not the machine thread.
        if (!running) {
            running = true;
            SmcJsonLog.ConnectionLog.info(TAG, new Object[]{
                    String.format("%s started...",
                            this.getName())});
            super.start();
            createHandler();
            enterInitialState();
        }
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("StateMachine: ").append(this.getName()).append("\n");
        sb.append("Thread ID: ").append(this.getId()).append("\n");
        sb.append("CurrentState: ").append(currentState).append("\n");
        sb.append("PreviousState: ").append(previousState).append("\n");
        sb.append("TransitionTable").append("\n");
        sb.append(transitionTable.toString()).append("\n");
        sb.append("\n");
        return sb.toString();
    }
}
