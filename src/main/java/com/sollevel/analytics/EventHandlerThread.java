package com.sollevel.analytics;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.sollevel.events.OMEvent;
import com.sollevel.util.OmLogger;

/**
 * A background thread with a message handler. Events can be posted on its handler in
 * order to schedule processing done on this thread.
 * <p>
 * See {@link android.os.HandlerThread} for more details.
 *
 * This class posts an {@link OMEvent} object to the thread.
 */
public abstract class EventHandlerThread extends HandlerThread {

    protected static String LOG_TAG;
    protected Handler handler;

    public EventHandlerThread(String name) {
        super(name);
        LOG_TAG = name;
    }

    /**
     * Starts handler thread and creates a handler in which all request messages to the thread are posted to.
     */
    @Override
    public void start() {
        // Repeat calls are ignored once the thread is running. A thread that has already finished
        // is not restarted.
        if(!super.isAlive()) {
            OmLogger.info(LOG_TAG, new Object[]{String.format("%s started...", super.getName())});
            super.start();
            // Must follow super.start: getLooper blocks until the new thread has prepared its
            // looper, and returns null before the thread starts.
            createHandler();
        }
    }

    /**
     * Extending subclasses must implement this method in order to handle when the thread receives an event.
     * This method is invoked on the thread on which the handler resides.
     *
     * @param event  Object that contains data about the event
     */
    protected abstract void onEvent(OMEvent event);

    /**
     * Posts an event on the thread's message queue.
     *
     * @param event  A type object that encapsulates data
     * @return Boolean indicating whether the message was placed in the queue; false if the handler does not exist.
     */
    public boolean postEvent(OMEvent event) {
        // Zero delay sends the message right away.
        return enqueueEvent(event, 0);
    }

    /**
     * Posts an event on the thread's message queue at the specified delay.
     *
     * @param event  An object that encapsulates data
     * @return Boolean indicating whether the message was placed in the queue; false if the handler does not exist.
     */
    boolean enqueueEvent(OMEvent event, long delayMillis) {
        boolean ret = false;

        // The handler exists only after start, so events posted earlier are lost, not queued.
        if (this.handler == null) {
            OmLogger.error(EventHandlerThread.LOG_TAG, "posting event on handler that does not exist");
        }
        else {
            // 3009 marks a message that carries an event
            Message eventMsg = Message.obtain(this.handler, 3009, event);
            // Zero or negative delays are sent immediately, not scheduled.
            if (delayMillis > 0L) {
                ret = this.handler.sendMessageDelayed(eventMsg, delayMillis);
            }
            else {
                ret = this.handler.sendMessage(eventMsg);
            }
        }
        return ret;
    }

    private synchronized void createHandler() {
        this.handler = new Handler(this.getLooper(), new MessageCallback());
    }

    private class MessageCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            // Returning false lets the Handler's own handleMessage see the message as well.
            if (msg.obj == null) {
                OmLogger.info(EventHandlerThread.LOG_TAG, new Object[]{"received null StateMachineEvent"});
                return false;
            }
            OMEvent event = null;
            // An object that is not an OMEvent leaves event null. dispatchEvent then skips it, but
            // the message still counts as handled.
            if (msg.obj instanceof OMEvent)
                event = (OMEvent) msg.obj;
            else
                OmLogger.error(EventHandlerThread.LOG_TAG, "received unidentified Event object");
            switch (msg.what) {
                case 3009:
                    EventHandlerThread.this.dispatchEvent(event);
                    break;
                // Unknown message codes are consumed without any action.
                default:
                    break;
            }
            return true;
        }
    }
    private void dispatchEvent(OMEvent event) {
        // Null events never reach onEvent, so subclasses need no null check.
        if (event != null)
            this.onEvent(event);
    }
}
