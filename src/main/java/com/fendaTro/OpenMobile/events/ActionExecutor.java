/*
 * Runs lists of actions in order on a cached thread pool. enqueue appends non-null actions to the
 * shared queue under its monitor and submits a drain task. The drain holds queueLock, so at most
 * one drain polls at a time. A synchronous action blocks the draining thread until execute returns
 * true or its callback fires. An asynchronous action goes to another pool thread and is not
 * awaited.
 */
package com.fendaTro.OpenMobile.events;

import com.sollevel.util.OmLogger;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

class ActionExecutor {

	private ExecutorService executor = Executors.newCachedThreadPool();
	private LinkedList<Action> queue = new LinkedList<Action>();
	private Object callbackLock = new Object();
	private ReentrantLock queueLock = new ReentrantLock();

	private void processQueue() {
		executor.execute(new Runnable() {

            @Override
            public void run() {
                // Tracked so the finally block unlocks only a lock this task holds;
                // ReentrantLock.unlock otherwise throws.
                boolean locked = false;
                try {
                    // Attempt to acquire the lock to retrieve and
                    // execute dequeued actions.
                    locked = queueLock.tryLock(20, TimeUnit.MILLISECONDS);
                    // If another drain holds the lock past 20 ms, this task ends; that drain keeps
                    // polling until the queue is empty.
                    if (locked) {
                        drainQueue();
                    }
                } catch (InterruptedException e) {
                    OmLogger.i("OM.EventActionsMgr.Executor",
                            new Object[] { "Exception occurred while processing queued actions... " + e.toString() });
                    e.printStackTrace();
                } finally {
                    if (locked) {
                        queueLock.unlock();
                    }
                }
            }
        });
    }

    private void drainQueue() throws InterruptedException {
        Action action = null;
        while ((action = pollNext()) != null) {
            OmLogger.i("OM.EventActionsMgr.Executor",
                    new Object[] { "Executing action: " + action.toString() });
            if (action.isSynchronous()) {
                executeSync(action);
            } else {
                executeAsync(action);
            }
        }
    }

	private void executeSync(Action action) throws InterruptedException {
		// Holding callbackLock through execute means a callback from another thread cannot notify
		// until wait releases the monitor.
		synchronized (callbackLock) {
			if (!action.execute(new ActionCallback() {
				@Override
				public void actionExecuted() {
					synchronized (callbackLock) {
						callbackLock.notify();
					}
				}})) {
			    callbackLock.wait();
			}
		}
	}

	private Action pollNext() {
        synchronized (queue) {
            return queue.poll();
        }
    }

    void executeAsync(final Action action) {
		executor.execute(new Runnable() {
			public void run() {
				action.execute(null);
			}});
	}

	void enqueue(List<Action> actions) {
		synchronized (queue) {
			for ( Action action : actions ) {
				if ( action != null ) {
					queue.add(action);
				}
			}
		}
		processQueue();
	}
}
