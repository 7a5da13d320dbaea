package com.bramevel.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

/**
 * Abstract utility class that is extended from HandlerThread
 * The concrete class extending this class should implement the
 * "onEvent(AbstractEvent event)" method to process the received event.
 * The new thread is created by calling the "start()" method. The thread could be
 * stopped by calling the "shutdown()" method. This class supports the message
 * queue to queue up the pending events
 *
 */
public abstract class iPassHandlerThread extends HandlerThread {
	/**
	 * Runs on this thread's looper, one event at a time, in posting order. Delayed events run at
	 * their due time.
	 */
	abstract protected void onEvent(AbstractEvent event);

	private final String TAG;
	private final int MY_EVENT = 3009;
	// Handler related
	private Handler mEventHandler;

	public iPassHandlerThread(String name) {
		super(name);
		TAG = name;

	}

	/**
	 * Abstract base class of the events coming to the thread If new types of
	 * events are added, the corresponding case should be added to in the
	 * method, handleMessage of the class EventHandlerCallback
	 *
	 */
	public abstract class AbstractEvent {
		final String mName;

		public AbstractEvent(String name) {
			mName = name;
		}

		public String getName() {
			return mName;
		}
	}

	/**
	 * Shutdown the thread
	 */
	public void shutdown() {
		// Does nothing if the thread was never started.
		if (super.isAlive()) {
			destroyLooper();
			Log.i(TAG, String.format("%s exited...", super.getName()));
		}
	}

	/**
	 * Start the thread and create the event handler
	 */
	@Override
	public void start() {
		if (super.isAlive() == false) {
			Log.i(TAG, String.format("%s started...", super.getName()));
			super.start();
			// The handler has to be created after super.start(), because getLooper() blocks until
			// the new thread has prepared its looper. Posting only works once start has returned.
			waitTillReady();
		}
	}

	/**
	 * Quit the looper and drop the pending events
	 */
	private void destroyLooper() {
		synchronized (this) {
			// Pending events are discarded, not delivered. Clearing the handler makes later posts
			// log an error and return false.
			mEventHandler.getLooper().quit();
			mEventHandler.removeMessages(MY_EVENT);
			mEventHandler = null;
		}
	}

	/**
	 * Handler callback function class
	 *
	 */
	private class EventHandlerCallback implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			// A message with no object is reported as unhandled. A non-event object is consumed
			// but never reaches onEvent.
			if (msg.obj == null) {
				Log.i(TAG, "received null StateMachineEvent");
				return false;
			}
			AbstractEvent event = null;
			if (msg.obj instanceof AbstractEvent) {
				event = (AbstractEvent) msg.obj;
			} else {
				Log.e(TAG, "received unidentified Event object");
			}

			// Only MY_EVENT is dispatched; other message codes are consumed and ignored.
			switch (msg.what) {
			case MY_EVENT:
				processEvent(event);
				break;
			default:
				break;
			}
			return true;
		}

	};

	/**
	 * Invoke the logic to process the event
	 */
	private void processEvent(AbstractEvent event) {
		if (null != event) {
			onEvent(event);
		}
	}

	private synchronized void waitTillReady() {
		// Create a handler to be used to receive events
		mEventHandler = new Handler(getLooper(), new EventHandlerCallback());

	}

	/**
	 * post the event with delay to internal queue
	 * @param event
	 *            event object
	 * @param delay
	 *            time in millisecond
	 */
	synchronized boolean _postEvent(AbstractEvent event, long delay) {
		// Returns false before start, after shutdown, or when the queue rejects the message.
		boolean ret = false;
		if (null == mEventHandler) {
			Log.e(TAG, "posting event on handler that does not exist");
		} else {
			Message msg = Message.obtain(mEventHandler, MY_EVENT, event);
			// A delay of zero or less posts immediately.
			if (delay > 0) {
				ret = mEventHandler.sendMessageDelayed(msg, delay);
			} else {
				ret = mEventHandler.sendMessage(msg);
			}
		}
		return ret;
	}

	public boolean postEvent(AbstractEvent event) {
		return _postEvent(event, 0);
	}

	public boolean postEvent(AbstractEvent event, long delay) {
		return _postEvent(event, delay);
	}

}
