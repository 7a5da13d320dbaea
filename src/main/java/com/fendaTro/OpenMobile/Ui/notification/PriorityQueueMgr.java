/*
 * Keeps queued notification items in one FIFO list per urgency plus a separate pending list, all
 * guarded by a single lock object. pollNext serves urgencies in the enum's declaration order, so
 * every item of an earlier-declared urgency leaves before any item of a later one. Through
 * QueueCallbacks the dispatcher can park items with addPending2 and later move them back with
 * restorePending, which re-enqueues them at the tail of their urgency lists. Items are matched by
 * response key string, not by object identity.
 */
package com.fendaTro.OpenMobile.Ui.notification;

import com.sollevel.util.OmLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Queues notifications by urgency and keeps a list of pending notifications.
 */
class PriorityQueueMgr {

    /*
     * NOTE: this class is used from multiple threads.
     * Make sure to check for thread-safety. 
     */
    static class QueuedItem {
        private NotificationListener callback;
        /**
         * Not final, because attachNotification replaces it under the lock when the same key is
         * posted again; the callback stays the one from the first post.
         */
        private NotificationBuilder notification;

        QueuedItem(NotificationBuilder notification, NotificationListener callback) {
            this.notification = notification;
            this.callback = callback;
        }

        NotificationBuilder getNotification() {
            return notification;
        }

        NotificationListener getCallback() {
            return callback;
        }
    }

    private static String TAG = "OMNotificationsMgr.PriorityQueueMgr";
    /**
     * A list is created the first time an urgency is enqueued and is removed only by clear, so a
     * present key may map to an empty list.
     */
    private Map<Urgency, List<QueuedItem>> queuesByType = new HashMap<Urgency, List<QueuedItem>>();
    /**
     * Guards both queuesByType and pendingList.
     */
    private Object lock = new Object();
    private List<QueuedItem> pendingList = new ArrayList<QueuedItem>();

    /**
     * Linear scan comparing response key strings; a null list, meaning that urgency was never
     * enqueued, yields null. Every caller holds the lock while scanning.
     */
    private QueuedItem findMatching(List<QueuedItem> items, NotificationBuilder notification) {
        if (items != null) {
            String key = notification.getResponseKey().getKey();
            Iterator<QueuedItem> iterator = items.iterator();
            while (iterator.hasNext()) {
                QueuedItem item = iterator.next();
                String itemKey = item.notification.getResponseKey().getKey();
                if (key.equals(itemKey)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Takes the head of the first non-empty list in Urgency declaration order, or returns null
     * when all lists are empty.
     */
    QueuedItem pollNext() {
        synchronized(lock) {
            for (Urgency urgency: Urgency.values()) {
                if (queuesByType.containsKey(urgency)) {
                    List<QueuedItem> subqueue = queuesByType.get(urgency);
                    if (subqueue.size() > 0) {
                        return subqueue.remove(0);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Urgency is read outside the lock. Java monitors are reentrant, so restorePending can call
     * this while already holding the lock.
     */
    void enqueue(QueuedItem item) {
        List<QueuedItem> subqueue = null;
        if (item == null) {
            OmLogger.i(TAG, "Cannot add null notification to queue...");
        } else {
            Urgency urgency = item.getNotification().getUrgency();
            synchronized(lock) {
                if (!queuesByType.containsKey(urgency)) {
                    subqueue = new LinkedList<QueuedItem>();
                    queuesByType.put(urgency, subqueue);
                } else {
                    subqueue = queuesByType.get(urgency);
                }
                subqueue.add(item);
            }
        }
    }

    /**
     * Checks the pending list first, then only the list for the new notification's urgency. If the
     * urgency changed between posts, an item queued under the old urgency is not found and false
     * is returned.
     */
    boolean attachNotification(NotificationBuilder notification) {
        boolean result = false;
        synchronized(lock) {
            QueuedItem qn = findMatching(pendingList, notification);
            if (qn == null) {
                qn = findMatching(queuesByType.get(notification.getUrgency()), notification);
            }

            if (qn != null) {
                qn.notification = notification;
                result = true;
            }
        }
        return result;
    }

    /**
     * Empties only the urgency lists; pendingList survives, so parked items can still come back
     * through restorePending.
     */
    void clear() {
        synchronized(lock) {
            queuesByType.clear();
        }
    }

    /**
     * subqueue tracks which list the match came from, so remove deletes from that same list.
     */
    void removeNotification(NotificationBuilder notification) {
        synchronized(lock) {
            List<QueuedItem> subqueue = pendingList;
            QueuedItem item = findMatching(subqueue, notification);
            if (item == null) {
                Urgency urgency = notification.getUrgency();
                if (queuesByType.containsKey(urgency)) {
                    subqueue = queuesByType.get(urgency);
                    item = findMatching(subqueue, notification);
                }
            }

            if (item != null) {
                subqueue.remove(item);
            }
        }
    }

    /**
     * Given to the dispatcher in place of this class; NotificationsManager maps these methods to
     * addPending2, pollNext, isEmpty2 and restorePending.
     */
    interface QueueCallbacks {

        public void addPending(QueuedItem item);

        public QueuedItem getNextNotification();

        public boolean isEmpty();

        public void restorePendingItems();

    }

    void addPending2(QueuedItem item) {
        synchronized(lock) {
            pendingList.add(item);
        }
    }

    /**
     * Re-enqueues parked items in the order they were parked, then empties the pending list.
     */
    void restorePending() {
        synchronized(lock) {
            for (QueuedItem item: pendingList) {
                enqueue(item);
            }
            pendingList.clear();
        }
    }
    
    /**
     * Ignores pendingList, so parked items do not make the queue count as non-empty.
     */
    boolean isEmpty2() {
        synchronized(lock) {
            boolean result = true;
            for (Urgency urgency: Urgency.values()) {
                if (queuesByType.containsKey(urgency)) {
                    if (queuesByType.get(urgency).size() > 0) {
                        result = false;
                        break;
                    }
                }
            }
            return result;
        }
    }
}
