/*
 * Singleton that loads notification definitions from configuration files and feeds posted
 * notifications into a priority queue that a dispatcher drains. init builds the instance once
 * under the class lock and loads configs before publishing it; getInstance calls init lazily while
 * the volatile field is still null. postNotification takes a notification either by response key
 * or directly. It refuses one that is already showing or queued, and otherwise enqueues it on a
 * background thread. The dispatcher reaches the queue only through the QueueCallbacks adapter
 * built in the constructor, and a dialog waiting to be shown is held weakly through
 * setPendingDialog and getPendingDialog.
 */
package com.fendaTro.OpenMobile.Ui.notification;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.Ui.BaseActivity.PendingDialog;
import com.fendaTro.OpenMobile.Ui.notification.NotificationsStore.StoreFile;
import com.fendaTro.OpenMobile.Ui.notification.PriorityQueueMgr.QueuedItem;
import com.sollevel.config.ConfigFileName;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.ConfigManager.ConfigFile;
import com.sollevel.config.ConfigManager.ConfigLocation;
import com.sollevel.config.ConfigManager.ConfigSubdir;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
 * Manages notifications. 
 */

public class NotificationsManager {
    /**
     * Partner notifications file, looked up in loadConfigs across three config locations and
     * tagged with origin Partner.
     */
    private static final ConfigFileName partnerConfig =
        new ConfigFileName("PartnerNotifications", "XML");
    /**
     * Global notifications file, searched for in each folder listed by collectConfigFiles and
     * tagged with origin iPass.
     */
    private static final ConfigFileName globalConfig =
            new ConfigFileName("GlobalNotifications", "XML");

    /**
     * Customer notifications file, looked up in loadConfigs across the custom and app profile
     * locations.
     */
    private static final ConfigFileName notificationsConfig = 
            new ConfigFileName("Notifications", "XML");
    private PriorityQueueMgr queue;
    private static volatile NotificationsManager instance;
    private static String TAG = "OMNotificationsMgr";
    private ExecutorService executor;
    private NotificationsStore resourceCache;
    private NotificationQueueProcessor dispatcher = null;
    /**
     * Held weakly so the manager does not keep a finished dialog alive; getPendingDialog yields
     * null once the referent is collected.
     */
    private WeakReference<PendingDialog> pendingDialog;

    /**
     * The executor is created first because the dispatcher is built with it. The adapter below
     * only forwards each call to the matching PriorityQueueMgr method, so all queue locking stays
     * inside that class.
     */
    private NotificationsManager() {
        executor = Executors.newCachedThreadPool();
        queue = new PriorityQueueMgr();
        resourceCache = new NotificationsStore();
        
        dispatcher = new NotificationQueueProcessor(executor, new PriorityQueueMgr.QueueCallbacks() {
            @Override
            public void addPending(QueuedItem item) {
                queue.addPending2(item);
            }

            @Override
            public PriorityQueueMgr.QueuedItem getNextNotification() {
                return queue.pollNext();
            }

            @Override
            public boolean isEmpty() {
                return queue.isEmpty2();
            }

            @Override
            public void restorePendingItems() {
                queue.restorePending();
            }

        });
    }

    /**
     * Moves the enqueue onto the cached pool so posting returns at once. The duplicate check in
     * postNotification has already run on the caller's thread by then.
     */
    private void dispatchAsync(final NotificationBuilder notification, final NotificationListener callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                enqueueNotification(notification, callback);
            }
        });
    }

    /**
     * Builds an ordered map of four folders (bundle client config, bundle config, profile, custom)
     * and appends an iPass StoreFile for each folder holding a GlobalNotifications file, matching
     * the extension case-insensitively. The boolean is true only for the profile folder and
     * becomes the StoreFile's third argument. LinkedHashMap keeps insertion order; if two
     * locations produce the same path string, only one entry is kept, with the later flag.
     */
    private void collectConfigFiles(ConfigManager cfgMgr, LinkedList<StoreFile> files) {
        LinkedHashMap<String, Boolean> searchMap = new LinkedHashMap<String, Boolean>();

        searchMap.put(cfgMgr.makeConfigPath(ConfigLocation.Bundle, ConfigSubdir.OmClientConfig, ""), false);
        searchMap.put(cfgMgr.makeConfigPath(ConfigLocation.Bundle, ConfigSubdir.OmConfig, ""), false);
        searchMap.put(cfgMgr.makeConfigPath(ConfigLocation.Profile, ConfigSubdir.None, ""), true);
        
        String customPath = cfgMgr.makeConfigPath(ConfigManager.ConfigLocation.Custom,
                ConfigManager.ConfigSubdir.OmConfig, "");
        searchMap.put(customPath, false);

        Set<Map.Entry<String, Boolean>> sets = searchMap.entrySet();
        for(Map.Entry<String, Boolean> entry:sets) {
            File folder = globalConfig.searchIgnoringExtnCase(entry.getKey());
            if (folder != null) {
                StoreFile f = new StoreFile(Origin.iPass, folder.getPath(), entry.getValue());
                files.add(f);
            }
        }
    }
    /**
     * Hands each file to the store in list order: global files first, then partner, then customer.
     */
    private void loadConfigFiles(LinkedList<StoreFile> files) {
        for (StoreFile file : files) {
            this.resourceCache.loadFile(file);
        }
    }

    /**
     * True when the dispatcher is showing this notification, or when the queue holds an item with
     * the same response key. In the second case attachNotification also swaps the queued item's
     * notification for this one, so a repost updates the content without adding an entry. The
     * short-circuit means a notification that is showing is never attached.
     */
    private boolean isQueuedOrPending(NotificationBuilder notification) {
        return dispatcher.isShowing(notification) || queue.attachNotification(notification);
    }

    /**
     * Gathers the global files from every search folder, then at most one partner file and at most
     * one customer file, each found by findConfigFile over its own list of locations. The store
     * then loads them in that order.
     */
    private void loadConfigs() {
        ConfigManager cfgMgr = ConfigManager.getInstance(App.getContext());

        LinkedList<StoreFile> files = new LinkedList<StoreFile>();

        collectConfigFiles(cfgMgr, files);
        File f = cfgMgr.findConfigFile(new ConfigFile[] {ConfigFile.AppProfile_PartnerConfig, 
                ConfigFile.AppProfile,
                ConfigFile.AppBundle_PartnerConfig},
                partnerConfig);
        if (f != null) {
            files.add(new StoreFile(Origin.Partner, f.getPath(), false));
        }

        f = cfgMgr.findConfigFile(new ConfigFile[] {ConfigFile.AppProfile_Custom, 
                ConfigFile.AppProfile},
                notificationsConfig);

        if (f != null) {
            files.add(new StoreFile(Origin.Customer, f.getPath(), false));
        }

        loadConfigFiles(files);
    }

    /**
     * Builds a fresh presenter through the factory just to call dismiss on it. dismissNotification
     * uses this only for the two status bar types.
     */
    private void cancelNotification(NotificationBuilder notification)
    {
        NotificationPresenter presenter = NotificationFactory.createNotification(notification);
        if (presenter != null)
            presenter.dismiss();
    }

    /**
     * Runs on the executor. An UrgentWithDismissAll item first makes the dispatcher finish its
     * current work and empties every urgency list, then is queued like any other; the queue's
     * pending list is left untouched. processNext then asks the dispatcher to take the next item.
     */
    private void enqueueNotification(final NotificationBuilder notification, final NotificationListener callback) {
        final Urgency urgency = notification.getUrgency();
        switch (urgency) {
        case UrgentWithDismissAll:
            OmLogger.i(TAG, "Dismissing all notifications... " +
                        "as we received notification with priority " + Urgency.UrgentWithDismissAll.toString());
            dispatcher.finishProcessing(true);
            queue.clear();
            break;
        default:
            break;
        }
        queue.enqueue(new QueuedItem(notification, callback));
        dispatcher.processNext();
    }

    /**
     * For each name starting with PartnerNotificationsResources, parses that file under dirName
     * into a new store and collects the values of its File-type entries. Because each file gets
     * its own store, no entries carry over between files. Example: for
     * [PartnerNotificationsResources-en-US.xml, Other.xml], only the first is parsed.
     */
    public static List<String> getDependentPartnerFiles(String dirName, List<String> files) {
        List<String> dependencies = new ArrayList<String>();
        for (String file : files) {
            if (file.startsWith("PartnerNotificationsResources")) {
                String fullPath = dirName + File.separatorChar + file;
                ResourceStore store = new ResourceStore(null, null);
                dependencies.addAll(store.listFileEntries(fullPath));
            }
        }
        return dependencies;
    }

    /**
     * The unsynchronized null test skips the lock after start-up; the volatile field makes the
     * instance published by init visible to other threads.
     */
    public static NotificationsManager getInstance() {
        if (instance == null) {
            init();
        }
        return instance;
    }
    
    /**
     * Synchronized and re-checked so that concurrent first calls create one manager. A new manager
     * is assigned to instance only after its configs are loaded.
     */
    public static synchronized void init() {
        OmLogger.i(TAG, "Initializing notifications manager...");
        if (instance == null) {
            NotificationsManager mgr = new NotificationsManager();
            mgr.loadConfigs();
            instance = mgr;
        }
    }

    /**
     * Passing null still stores a wrapper, which getPendingDialog then reads as null.
     */
    void setPendingDialog(PendingDialog dlg) {
        pendingDialog = new WeakReference<PendingDialog>(dlg);
    }

    /**
     * Returns the dispatcher's responded flag. NotificationDialog.canShow returns its negation, so
     * dialogs are held back while pauseForegroundNotifications is in effect.
     */
    boolean isForeground() {
        return dispatcher.isResponded();
    }

    /**
     * An unknown key does nothing. Otherwise the current notification is dismissed if the
     * dispatcher is showing it; if not, any pending or queued item with the same key is removed.
     * Status bar types are also dismissed through cancelNotification.
     */
    public void dismissNotification(ResponseKey responseKey) {
        NotificationBuilder notification = instance.resourceCache.get(responseKey);
        if (notification != null) {
            if (dispatcher.isShowing(notification)) {
                dispatcher.dismissCurrent();
            } else {
                queue.removeNotification(notification);
            }

            switch (notification.getType())
            {
                case StatusBarNotification :
                case RichStatusBarNotification:
                    cancelNotification(notification);
            }
           
        }
    }

    public PendingDialog getPendingDialog() {
        return pendingDialog == null ? null : pendingDialog.get();
    }

    public String getResourceValue(Origin source, String key) {
        return resourceCache.getResourceValue(source, key);
    }

    /**
     * Produces a query fragment: version 12 gives &globalnotifications=12. A null or empty version
     * gives an empty string.
     */
    public String getVersion() {
        String version = resourceCache.getVersion();
        return (!StringUtil2.isNullOrEmpty(version)) ? "&globalnotifications=" + version : "";
    }

    /**
     * Hands the id to the dispatcher's responded tracking; resumeForegroundNotifications clears it
     * again through resetResponded.
     */
    public void pauseForegroundNotifications(String id) {
        dispatcher.markResponded(id);
    }

    /**
     * Returns false when the key is unknown or the notification is already showing or queued. True
     * only means the enqueue was scheduled, not that anything was shown.
     */
    public boolean postNotification(ResponseKey responseKey, NotificationListener callback) {
        boolean result = true;
        NotificationBuilder notification = instance.resourceCache.get(responseKey);
        if (notification != null) {
            if (! isQueuedOrPending(notification)) {
                dispatchAsync(notification, callback);
            } else {
                result = false;
            }
        } else {
            result = false;
            OmLogger.i(TAG, "Notification with Id = " + responseKey.getKey() + " not found.");
        }
        return result;
    }

    /**
     * Same as the key-based overload for a caller-built notification; null is rejected with false.
     */
    public boolean postNotification(NotificationBuilder notification, NotificationListener callback) {
        boolean result = true;
        if ( notification != null && !isQueuedOrPending(notification)) {
            dispatchAsync(notification, callback);
        } else {
          result = false;
        }
        return result;
    }

    /**
     * Clears and reloads the store of the singleton. This locks on the instance, not on the class
     * lock that init holds, and items already queued are not touched here.
     */
    public synchronized void reinit() {
        resourceCache.clearAll();
        OmLogger.i(TAG, "Reinitializing notifications manager...");
        instance.loadConfigs();
    }

    public void resumeForegroundNotifications(String id) {
        dispatcher.resetResponded(id);
    }

}
