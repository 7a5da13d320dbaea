package com.fendaTro.OpenMobile.Ui.notification;

import com.fendaTro.OpenMobile.App;
import com.sollevel.util.OmLogger;
import com.sollevel.visibility.AppForegroundListener;
import com.sollevel.visibility.AppVisibilityHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Processes notifications that are queued up.Encapsulates the logic of when a notification is shows and other conditions. 
 */
class NotificationQueueProcessor
{
	private static String                    TAG     = "OMNotificationsMgr.NotificationProcessor";
    private PriorityQueueMgr.QueueCallbacks queue   = null;
    /**
     * Held for a whole queue pass so only one thread drains the queue at a time; processNext waits
     * at most 20 ms for it.
     */
    private ReentrantLock            lock    = new ReentrantLock();
    /**
     * The processing thread waits on this while a notification is on screen; the dismiss runnable
     * and markResponded notify it.
     */
    private Object                   monitor = new Object();
    /**
     * Cleared by finishProcessing or releaseLock; the drain loop stops at its next check, after
     * the current item.
     */
    private boolean 				 processing = false;
    private ExecutorService			 executor = null;
    private boolean					 responded;
    
    NotificationPresenter	 		 currentNotification = null;
    PriorityQueueMgr.QueuedItem      currentItem = null;
    private boolean					 foregroundListenerAdded = false;
    
    NotificationQueueProcessor(ExecutorService e, PriorityQueueMgr.QueueCallbacks owner)
    {
        queue = owner;
        executor = e;
    }
    
    private enum ProcessResult
    {
    	None,
        Processed, // processed and got a response  
        PendingAppNotInForeground, // not in the correct state of the app. Need to wait till this clears. 
        Discard // something changed and hence the notification is not relevant anymore. 
    }
    
    /**
     * Tries to show notification n and waits until it is dismissed.
     * @param n
     * @return the result of trying to show the notification.
     */
    private ProcessResult showNotification(NotificationBuilder n, NotificationListener l)
    {
    	ProcessResult result = ProcessResult.None;
    	currentNotification = NotificationFactory.createNotification(n);
    	
        if (currentNotification.canShow())
        {
            synchronized (monitor)
            {
                try
                {
                    OmLogger.info(TAG, "Showing notification " + n.getResponseKey().getKey());
                    NotificationListener nl = createDismissListener(n, l);
                    currentNotification.show(nl);
                    // Wait for response.
                    OmLogger.info(TAG, "Waiting for response for notification with id  =" + " " + n.getResponseKey().getKey());
                    // wait releases monitor, which lets the dismiss runnable enter and notify. Any
                    // notify ends the wait, including markResponded.
                    monitor.wait();
                    
                    result = ProcessResult.Processed;
                    currentNotification = null;
                }
                catch (InterruptedException e)
                {
                	OmLogger.info(TAG, "Exception occured while waiting for notification tp be processed, exception = " + e.toString());
                    e.printStackTrace();
                    currentNotification = null;
                    setProcessing(false);
                    Thread.currentThread().interrupt();
                }

            }
        }
        else
        {
            if (currentNotification.canDiscard())
            {
                result = ProcessResult.Discard;
            }
            else
            {
                result = ProcessResult.PendingAppNotInForeground;
            }
            OmLogger.info(TAG, "Cannot show this notification at this point... result = " + result.toString());
        }
        
        return result;
    }

    private NotificationListener createDismissListener(final NotificationBuilder n, final NotificationListener l)
    {
        return new NotificationListener()
        {
            @Override
            public void onNotificationDismissed(final Button2 b)
            {
                // The runnable takes monitor, and show() was called with monitor held, so its
                // notify cannot run before the processing thread is inside wait.
                executor.execute(new Runnable()
                {
                    public void run()
                    {
                        synchronized (monitor)
                        {
                            OmLogger.info(TAG, "Notification dismissed... id = " + n.getResponseKey().getKey());
                            if (l != null)
                            {
                                Button2 b1 = b;
                                if (b1 == null)
                                {
                                    // A null button becomes an Uninitialized one so the caller's
                                    // listener never receives null.
                                    b1 = new Button2(Button2.ResponseType.Uninitialized, null, Button2.ButtonAction.Uninitialized);
                                }
                                l.onNotificationDismissed(b1);
                            }
                            monitor.notify();
                        }
                    }
                });
            }
        };
    }

	private void setProcessing(boolean p) {
		processing = p;
	}
	
	/**
	 * Processing is cleared before the lock is released, so it cannot stop the pass of a caller
	 * that takes the lock next. The notify uses the lock object's own monitor, not the ReentrantLock.
	 */
	private void releaseLock() {
		setProcessing(false);
		lock.unlock();
		synchronized (lock) {
			lock.notify();
		}
	}
	
    private void processQueue()
    {
    	setProcessing(true);
    	ProcessResult result = ProcessResult.None;
    	
    	// Runs until the queue returns no item or finishProcessing clears the flag.
    	while (processing) {
    		PriorityQueueMgr.QueuedItem item = queue.getNextNotification();
    		if (item == null) { // nothing else to process
    			break;
    		}
    		currentItem = item; 
    		result = processItem(item);
 
			// Items that need the app in the foreground are parked as pending and the loop moves
			// on to the next item; a foreground listener later restores them.
			if (result == ProcessResult.PendingAppNotInForeground) {    	        	
				queue.addPending(item);
				registerForegroundListener();
			}		
    	} 
        currentItem = null;
    }
    
    /**
     * The flag keeps at most one listener registered. The listener removes itself on the first
     * foreground event; its runnable clears the flag, restores pending items and starts a new
     * pass.
     */
    private void registerForegroundListener()
    {	
    	if(!foregroundListenerAdded)
    	{
    		App context = (App)App.getContext();
    	
	        AppVisibilityHelper.addAppInForegroundListener(new AppForegroundListener()
	        {
	            @Override
	            public void onAppInForeground()
	            {
	                executor.execute(new Runnable()
	                {
	                	public void run()
	                    {
	                		foregroundListenerAdded = false;		 
	                		responded = false; // reset this to start processing again. 
	                        queue.restorePendingItems();
	                        processNext();
	                    }
	                });
	                AppVisibilityHelper.removeAppInForegroundListener(this);
	            }
	        });
	        foregroundListenerAdded = true;
    	}
    }
    
    private void wakeWaiter()
    {
        synchronized (monitor)
        {
            monitor.notify();
        }
    }
    
    /** Checks if response already exists for this notification. If so, will process it directly.
     * @return the result of processing the notification
     */
    ProcessResult processItem(PriorityQueueMgr.QueuedItem item) {
    	ProcessResult result = ProcessResult.None;
    	
        NotificationBuilder n = item.getNotification(); 
        String id = n.getResponseKey().getKey();    		
		OmLogger.info(TAG, "Processing notification with id = " + id);

		// check if response exists for this notification.
        Button2 b = ResponseStores.findStoredResponse(n);
        
        if (b == null)
        {
        	result = showNotification(n, item.getCallback());
        }
        else
        { // Response found.Nothing else to do...            
            NotificationListener l = item.getCallback();
            if(l!=null) {
                l.onNotificationDismissed(b);
            }
            result = ProcessResult.Processed;
        }
    	
    	return result;
    }

    /**
     * Processes the queued notifications if the lock can be obtained.
     */
    void processNext() {
    	boolean locked = false;
    	try {
    		locked = lock.tryLock(20, TimeUnit.MILLISECONDS);
    		if (locked && !queue.isEmpty() ) {
     			processQueue();
    		}
    	} catch (InterruptedException e) {
    		e.printStackTrace();
    	} finally {
    		if (locked) {
    			this.releaseLock();
    		}
    	}
    }

	void resetResponded(String responseId) {
		responded = false;	
	}
	
	void finishProcessing(boolean cleanup) {
		// The loop ends after the current item. With cleanup, the notification on screen is also
		// dismissed.
		setProcessing(false);
	     if(cleanup) {
        	dismissCurrent();
	     }
	}

	/**
	 * Compares response key strings. currentItem stays set after an item is parked as pending,
	 * until the next item or the end of the pass.
	 */
	boolean isShowing(NotificationBuilder n) {
		return (currentItem != null 
		&& currentItem.getNotification().getResponseKey().getKey().equals(n.getResponseKey().getKey()));
	}
	
    void dismissCurrent() {
        NotificationPresenter current = currentNotification;
        if (current != null)
        { // dismiss currently showing.
        	NotificationsManager.getInstance().setPendingDialog(null);
            current.dismiss();
        }
	}

	/**
	 * Also wakes the thread waiting in showNotification, which then returns Processed.
	 */
	void markResponded(String responseId) {
		responded = true;
		this.wakeWaiter();
	}

	boolean isResponded() {
		return responded;
	}
}
