package com.fendaTro.OpenMobile.events;

import com.fendaTro.OpenMobile.App;
import com.sollevel.config.ConfigFileName;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.ConfigManager.ConfigFile;
import com.sollevel.config.ConfigManager.ConfigLocation;
import com.sollevel.config.ConfigManager.ConfigSubdir;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.activation.LifecycleEvent;
import com.sollevel.bus.BasicEvent;
import com.sollevel.bus.EventManager;
import com.sollevel.util.OmLogger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The event actions control module; manages the loading, storing and execution
 * of event actions defined for each event. 
 */
public class EventActionManager {
	
	/**
	 * Created lazily. Only init() assigns it.
	 */
	private static volatile EventActionManager instance = null;

	private static final ConfigFileName globalConfigFile = new ConfigFileName("GlobalEventActions", "XML");
	private static final ConfigFileName partnerConfigFile = new ConfigFileName("PartnerEventActions", "XML");
	private static final ConfigFileName eventActionsFile = new ConfigFileName("EventActions", "XML");
	
	// Reference to the wifi network to which the application is connected - if any
	private WeakReference<WifiNetwork> connectedNetwork;
	
	private ActionExecutor executor = null;
	
	/**
	 * Stores in load order. getActions concatenates their lists in this order.
	 */
	List<EventActionStore> configs = null;
	EventListenerRegistry listeners = new EventListenerRegistry();

	private EventActionManager() {
		executor = new ActionExecutor();
		configs = new ArrayList<EventActionStore>();
		listeners.registerListeners();
	}
	
	/**
	 * Returns the first store with that source, or null when none was loaded.
	 */
	private EventActionStore getConfigBySource(ActionSource source) {
		EventActionStore found = null;
		for (EventActionStore store : configs) {
			if (store.getSource() == source) {
				found = store;
				break;
			}
		}
		return found;
	}

	/**
	 * Every global location maps to the same store object. Within that store, an action parsed
	 * later replaces an earlier action of the same name.
	 */
	private void loadConfigFiles(ConfigManager cfgMgr, LinkedHashMap<File, EventActionStore> configs) {
        // Note: the order by which we search for config files is relevant.
        //
        // Currently the order is as follows:
        //    1. Bundle/ClientConfig
        //    2. Bundle/OmConfig
        //    3. Profile (app data dir)
        //    4. External - Custom
		EventActionStore iPassStore = new EventActionStore(ActionSource.iPass, globalConfigFile.getFullFilename()); 
		
		List<String> fileLocations = new LinkedList<String>();
		fileLocations.add(cfgMgr.makeConfigPath(ConfigLocation.Bundle, ConfigSubdir.OmClientConfig, ""));
        fileLocations.add(cfgMgr.makeConfigPath(ConfigLocation.Bundle, ConfigSubdir.OmConfig, ""));
        fileLocations.add(cfgMgr.makeConfigPath(ConfigLocation.Profile, ConfigSubdir.None, ""));
        fileLocations.add(cfgMgr.makeConfigPath(ConfigLocation.Custom, ConfigSubdir.OmConfig, ""));
        
		for (String location : fileLocations) {
			File configFile = globalConfigFile.searchIgnoringExtnCase(location);
			if (configFile != null) {
			    configs.put(configFile, iPassStore);
			}
		}
	}

	/**
	 * A store is left out when its file is missing or cannot be opened. Parse errors are only
	 * logged, so a partly parsed store still counts as loaded.
	 */
	private void loadConfigs(LinkedHashMap<File, EventActionStore> configs) {
		for (File file : configs.keySet()) {
			EventActionStore config = configs.get(file);
			if (config.loadFile(file) && !this.configs.contains(config)) {
    			this.configs.add(config);
			}
		}
	}

	private void enqueue(List<Action> actions) {
		executor.enqueue(actions);
	}

	/**
	 * Removes duplicate actions of the given event across the given stores;
	 * actions of earlier stores take precedence.
	 */
	private void registerActions(List<EventActionStore> configs, LifecycleEvent event) {
		Map<String, EventAction> registered = new HashMap<String, EventAction>();
		for (EventActionStore eventstore : configs) {
			ArrayList<EventAction> list = eventstore.getActions(event);
			if (list == null) {
				continue;
			}
			
			// Iterates over a copy because removeAction changes the store's own list.
			ArrayList<EventAction> current = new ArrayList<EventAction>(list);
			for (EventAction action : current) {
			    if (isDuplicate(action, registered)) {
			        eventstore.removeAction(event, action);
			        continue;
			    }
			    // A kept action with an existing name replaces the earlier entry, so later PARTNER
			    // checks compare against the newest action's store.
			    registered.put(action.getName(), action);
			}
		}
	}

	/**
	 * Example: Customer "X" with ANY is registered first. Partner "X" with PARTNER is kept, since
	 * the entry is not from Partner. Global "X" with ANY is then removed.
	 */
	private boolean isDuplicate(EventAction action, Map<String, EventAction> registered) {
	    switch (action.getScope()) {
	    case PARTNER:
	        return registered.containsKey(action.getName())
	            ? registered.get(action.getName()).getStore() == ActionSource.Partner
	            : false;
	    case ANY:
	       return registered.containsKey(action.getName());
	    default:
	    }
	    return false;
	}
	
	/**
	 * Never returns null but may return an empty list. Null stores are skipped.
	 */
	private List<Action> getActions(LifecycleEvent event) {
		List<Action> list = new LinkedList<Action>();
		for (EventActionStore store : configs) {
			if (store != null) {
				List<EventAction> storeActions = store.getActions(event);
				if (storeActions != null && !storeActions.isEmpty()) {
				    list.addAll(storeActions);
				}
			}
		}
		return list;
	}
	
	/** Determines if any of the specified list of {@code actions} have been aborted.
	 * @param actions the actions to scan
	 * @return true if at least one action has been aborted, false otherwise
	 */
	private boolean hasAborted(List<Action> actions) {
		boolean aborted = false;
		for ( Action action : actions ) {
			if ( action.isAborted() ) {
				aborted = true;
				break;
			}
		}
		return aborted;
	}

	/**
	 * Global files, then the partner file, then the customer file are collected. The LinkedHashMap
	 * keeps this insertion order for loading.
	 */
	private void loadAll() {
		ConfigManager cfgMgr = ConfigManager.getInstance(App.getContext());

		LinkedHashMap<File, EventActionStore> loadMap = new LinkedHashMap<File, EventActionStore>();

		loadConfigFiles(cfgMgr, loadMap);

		File partner =
			cfgMgr.findConfigFile(
				new ConfigFile[] {
					ConfigFile.AppProfile_PartnerConfig,
					ConfigFile.AppProfile,
					ConfigFile.AppBundle_PartnerConfig
					}, partnerConfigFile);

		if (partner != null) {
			loadMap.put(partner, new EventActionStore(ActionSource.Partner,partnerConfigFile.getFullFilename()));
			OmLogger.i("OM.EventActionsMgr",
					new Object[] { "Loading from path = " + partner.getPath() });
		}
		
		File customer =
			cfgMgr.findConfigFile(
				new ConfigFile[] {
					ConfigFile.AppProfile_Custom,
					ConfigFile.AppProfile
					}, eventActionsFile);

		if (customer != null) {
			loadMap.put(customer, new EventActionStore(ActionSource.Customer,eventActionsFile.getFullFilename()));
			OmLogger.i("OM.EventActionsMgr", new Object[] { "Loading from path = " + customer.getPath() });
		}

		loadConfigs(loadMap);
		
		// Deduplication runs only after every store is loaded, because priority is decided across
		// stores.
		registerAllActions();
	}

	/**
	 * Customer outranks Partner, and Partner outranks the global store.
	 */
	private void registerAllActions() {
		// Register actions in descending order of priority.
		List<EventActionStore> stores = new ArrayList<EventActionStore>();
		
		EventActionStore store = getConfigBySource(ActionSource.Customer);
		if  (store != null) {
			stores.add(store);
		}
		
		store = getConfigBySource(ActionSource.Partner);
		if  (store != null) {
			stores.add(store);
		}

		store = getConfigBySource(ActionSource.iPass);
		if  (store != null) {
			stores.add(store);
		}

		for (LifecycleEvent event : LifecycleEvent.values()) {
			registerActions(stores, event);
		}
	}
	
	/**
	 * The unsynchronized null check is repeated inside init() under the class lock, so only one
	 * instance is built.
	 */
	public static EventActionManager getInstance() {
		if (EventActionManager.instance == null) {
			init();
		}
		return EventActionManager.instance;
	}
	
	/**
	 * Configuration is read while holding the lock, so a concurrent init() call waits until
	 * loading ends.
	 */
	public static synchronized void init() {
		if (EventActionManager.instance == null) {
			EventActionManager created = new EventActionManager();
			created.loadAll();
			EventActionManager.instance = created;
		}
	}
	
	/**
	 * Executes or enqueues all first launch configured actions, if any.
	 */
	void registerFirstLaunchAction() {
		List<Action> actions = getActions(LifecycleEvent.OnAppFirstLaunch);
		// Appended last and synchronous, so it runs after every earlier queued action has started.
		// It scans the same list, including itself, which never reports aborted. Asynchronous
		// actions may still be running when it checks.
		actions.add(new Action() {

				@Override
				public boolean isSynchronous() {
					// True - indicates that this action blocks, If false, this action does not block
					return true;
				}

				@Override
				public boolean isAborted() {
					return false;
				}

				@Override
				public boolean execute(ActionCallback cb) {
				    // If none of the configured first-launch actions have
				    // been aborted, then dispatch the finishing event.
				    if ( !hasAborted(actions) ) {
				        EventManager.getInstance().dispatchEvent(new BasicEvent(), 4);
				    }
				    return true;
				}
			});
		enqueue(actions);
	}

	/**
	 * Executed on receiving a preconnect event, executes or enqueues any
	 * actions specified in the event action configurations.
	 * 
	 * @return true if any preconnect event actions were configured, false otherwise
	 */
	public boolean handlePreconnectEvent(WifiNetwork network) {
		boolean execEventActions = false;
		List<Action> actions = getActions(LifecycleEvent.OnPreConnect);
		// The network is remembered only when preconnect actions exist, so that WifiConnectAction
		// can use it.
		if (actions != null && !actions.isEmpty()) {
		    setConnectedNetwork(network);
			enqueue(actions);
			execEventActions = true;
		}
		return execEventActions;
	}

	/**
	 * Drops all stores and reloads them. The listeners stay attached.
	 */
	public synchronized void reinit() {
		OmLogger.i("OM.EventActionsMgr", new Object[] { "Re-initializes event actions configuration files..." });

		this.configs.clear();
		this.loadAll();
	}

    /**
     * Note the network for use by <code>WifiConnectAction</code>.
     * 
     * @param wifi the network to remember
     */
	void setConnectedNetwork(WifiNetwork wifi) {
		// Held weakly, so remembering a network does not keep it alive, and getConnectedNetwork
		// may later return null.
		connectedNetwork = new WeakReference<WifiNetwork>(wifi);
	}

	/**
	 * Enqueues even an empty list, which still schedules a drain task.
	 */
	void dispatchEvent(LifecycleEvent event) {
		List<Action> queued = getActions(event);
		enqueue(queued);
	}

	WifiNetwork getConnectedNetwork() {
		return this.connectedNetwork != null ? this.connectedNetwork.get() : null;
	}
}
