/*
 * Runs a subclass's state machine on its own looper thread. start launches the thread and builds a
 * Handler on its looper. Events posted from any thread become Messages whose callback hands each
 * non-null event to the abstract onEvent, so all handling happens one event at a time on this
 * thread. Delayed events use a separate message id, which lets a subclass check for and cancel
 * pending delays without touching immediate ones. shutdown quits the looper and drops queued
 * messages.
 */
package com.sollevel.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

/**
 * Handler Thread  that accepts Message objects with data encapsulated in StateMachineEvent objects.
 *
 */
public abstract class StateMachineThread extends HandlerThread {
    private static final int MESSAGE_ID = 3009;
    /**
     * Only postDelayedEvent uses this id. sendEvent with a positive delay still uses MESSAGE_ID,
     * so such messages are invisible to hasDelayedEvent and survive removeDelayedEvent.
     */
    private static final int MESSAGE_ID_DELAYED = 90210;

    public abstract class StateMachineEvent2 {
        protected final String name;
        public String getName() {
            return name;
        }

        public StateMachineEvent2(String name) {
            this.name = name;
        }
    }

    private class MessageCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            boolean result = true;

            // Returning false lets the Handler fall back to its own handleMessage for a message
            // with no event. Otherwise both ids dispatch the same way, so the id matters only for
            // queries and removal.
            if (msg.obj == null) {
                OmLogger.i(threadName, "received null StateMachineEvent");
                result = false;
            } else {
                StateMachineEvent2 event = null;
                if (msg.obj instanceof StateMachineEvent2) {
                    event = (StateMachineEvent2) msg.obj;
                } else {
                    OmLogger.e(threadName, "received unidentified Event object");
                }

                if (eventLoggingEnabled) {
                    OmLogger.d(threadName, String.format("received event: %s", event.getName()));
                }

                switch (msg.what) {
                    case MESSAGE_ID:
                        dispatchEvent(event);
                        break;
                    case MESSAGE_ID_DELAYED:
                        dispatchEvent(event);
                }
            }
            return result;
        }
    }

    public StateMachineThread(String msmName) {
        super(msmName);
        this.threadName = msmName;
    }

    protected Handler handler;
    protected final String threadName;
    /**
     * When on, each event's name is logged at debug level before it is dispatched.
     */
    private boolean eventLoggingEnabled = true; // enable by default

    public boolean postEvent(StateMachineEvent2 event) {
        return sendEvent(event, 0);
    }

    protected boolean hasDelayedEvent() {
        return handler != null && handler.hasMessages(MESSAGE_ID_DELAYED);
    }

    protected boolean postDelayedEvent(StateMachineEvent2 event, long ms) {
        boolean result = false;
        if (handler == null) {
            OmLogger.e(threadName, "posting event on handler that does not exist");
        } else {
            Message msg = Message.obtain(handler, MESSAGE_ID_DELAYED, event);
            result = handler.sendMessageDelayed(msg, ms);
        }
        return result;
    }

    protected void removeDelayedEvent() {
        if (handler == null) {
            OmLogger.e(threadName, "posting event on handler that does not exist");
        } else {
            handler.removeMessages(MESSAGE_ID_DELAYED);
        }
    }

    protected void setEventLoggingEnabled(boolean enabled) {
        this.eventLoggingEnabled = enabled;
    }

    /**
     * Called on this HandlerThread for each received event.
     *
     * @param event The received event, as encapsulated in StateMachineEvent.
     */
    protected abstract void onEvent(StateMachineEvent2 event);

    /**
     * Creates the Handler bound to this thread's looper, using MessageCallback.
     */
    private synchronized void createHandler() {
        handler = new Handler(getLooper(), new MessageCallback());
    }

    private void dispatchEvent(StateMachineEvent2 event) {
        if (event != null) {
            onEvent(event);
        }
    }

    /**
     * Exit HandlerThread and remove messages.
     */
    private void releaseHandler() {
        synchronized (this) {
            if (handler == null) {
                return;
            }
            // Quitting the looper ends the thread's run loop. Queued messages of both ids are then
            // removed and the handler is cleared, so later posts log an error and return false.
            handler.getLooper().quit();
            handler.removeMessages(MESSAGE_ID);
            handler.removeMessages(MESSAGE_ID_DELAYED);
            handler = null;
        }
    }

    /**
     * Start the HandlerThread and create its Handler, if the thread is not alive yet.
     */
    @Override
    public void start() {
        if (!isAlive()) {
            OmLogger.i(threadName, String.format("%s started...", this.getName()));
            // The handler is created only after super.start because getLooper blocks until the new
            // thread has prepared its looper. A thread that is already alive skips this whole
            // block.
            super.start();
            createHandler();
        }
    }

    /**
     * Sends an event to this Thread's Handler object, delayed by ms if ms is positive.
     *
     * @return true if the message was queued
     */
    boolean sendEvent(StateMachineEvent2 event, long ms) {
        boolean result = false;
        // The field is read once into a local, so a concurrent releaseHandler setting it to null
        // between the check and the send cannot cause a null dereference.
        Handler h = handler;
        if (h == null) {
            OmLogger.e(threadName, "posting event on handler that does not exist");
        } else {
            Message msg = Message.obtain(h, MESSAGE_ID, event);
            result = (ms > 0) ? h.sendMessageDelayed(msg, ms) : h.sendMessage(msg);
        }
        return result;
    }

    /**
     * Shutdown this Thread's Handler.
     */
    public void shutdown() {
        if (super.isAlive()) {
            releaseHandler();
            OmLogger.i(threadName, String.format("%s exited...", this.getName()));
        }
    }
}
