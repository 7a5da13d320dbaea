/*
 * Holds the actions one configuration source defines, grouped by lifecycle event. loadFile opens
 * an existing file, and parseFile feeds it to CustomEventActionsParser. The parser's sink builds
 * each entry through ActionFactory and appends it to that event's list, replacing earlier entries
 * of the same name. EventActionManager reads the live lists and prunes duplicates across stores.
 */
package com.fendaTro.OpenMobile.events;

import android.os.Bundle;

import com.sollevel.config.CustomEventActionsParser;
import com.sollevel.config.CustomEventActionsParser.EventActionSink;
import com.sollevel.activation.LifecycleEvent;
import com.sollevel.activation.ServiceAction;
import com.sollevel.util.OmLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class EventActionStore {

	private final ActionSource source;
	
	private final String path;
	
	/**
	 * A list is created on the first parsed entry for an event, even when ActionFactory returns
	 * null for it, so a key can map to an empty list.
	 */
	private Map<LifecycleEvent, ArrayList<EventAction>> actionsByEvent = null;
	
	EventActionStore(ActionSource source, String path) {
		this.source = source;
		this.path = path;
		this.actionsByEvent = new HashMap<LifecycleEvent, ArrayList<EventAction>>();
	}
	
	/**
	 * Needs an existing list for the event; callers create it first or check containsKey. Removes
	 * every entry with that name, not just the first.
	 */
	private void removeActionsNamed(LifecycleEvent event, String name) {
	    ArrayList<EventAction> actions = actionsByEvent.get(event);
        Iterator<EventAction> iter = actions.iterator();
        while (iter.hasNext()) {
            if (name.equals(iter.next().getName())) {
                iter.remove();
            }
        }
    }
	
	private void closeQuietly(InputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException ex) {
				OmLogger.e("OM.EventActionsStore", "IOException: ", ex.getMessage());
			}
		}
	}

	ActionSource getSource() {
	    return this.source;
	}
	
	/**
	 * Returns the stored list itself, or null for an event never parsed; callers' changes alter
	 * this store.
	 */
	ArrayList<EventAction> getActions(LifecycleEvent event) {
	    ArrayList<EventAction> actions = null;
	    if (actionsByEvent.containsKey(event)) {
	        actions = actionsByEvent.get(event);
	    }
	    return actions;
	}

	void removeAction(LifecycleEvent event, EventAction action) {
	    if (actionsByEvent.containsKey(event)) {
	        actionsByEvent.get(event).remove(action);
	    }
	}

	private void parseFile(File xmlFile) throws FileNotFoundException {
		EventActionSink sink = new EventActionSink() {
			@Override
			public void add(LifecycleEvent event, ServiceAction action, Bundle data) {
				ArrayList<EventAction> actions;
				if (!actionsByEvent.containsKey(event)) {
					actions = new ArrayList<EventAction>();
					actionsByEvent.put(event, actions);
				} else {
					actions = actionsByEvent.get(event);
				}
				EventAction eventAction = ActionFactory.create(source, action, data);
				if (eventAction != null) {
				    // Replacing by name lets a later entry override an earlier one; for example,
				    // two entries named A for one event leave only the second.
				    removeActionsNamed(event, eventAction.getName());
				    actions.add(eventAction);
				}
			}
		};
		// For the iPass store, drop the built-in first launch action
		// unless the file defines a first launch action.

		CustomEventActionsParser parser = new CustomEventActionsParser(sink);
		InputStream fis = new FileInputStream(xmlFile);
		try {
			parser.readXML(fis);
		    if (ActionSource.iPass == source) {
		        if (!parser.hasFirstLaunchAction() && actionsByEvent.containsKey(LifecycleEvent.OnAppFirstLaunch)) {
		            removeActionsNamed(LifecycleEvent.OnAppFirstLaunch, "iPass.TermsAndConditions");
		            OmLogger.i("OM.EventActionsStore", new Object[] { "Removed iPass first launch event action as it not found in omconfig" });
		        }
		    }
        } catch (Exception e) {
            // Errors after the file opens are logged, not thrown, so loadFile still reports true
            // and the store may keep partial content.
            OmLogger.e("OM.EventActionsStore", "Exception:", e.getMessage());
        } finally {
            closeQuietly(fis);
        }
	}

	/**
	 * Returns false when the file is null or missing, or when opening it or building the parser
	 * throws; errors inside readXML are handled in parseFile.
	 */
	boolean loadFile(File file) {
		boolean loaded = true;
		try {
			if (file != null && file.exists()) {
				parseFile(file);
			} else {
				loaded = false;
			}
		} catch (FileNotFoundException ex) {
		    OmLogger.i("OM.EventActionsStore", new Object[] { "Exception occurred while reading file..." + ex.getMessage() });
			loaded = false;
		} catch (Exception ex) {
		    OmLogger.i("OM.EventActionsStore", new Object[] { "Exception occurred while reading file..." });
		    ex.printStackTrace();
		    loaded = false;
		}
		return loaded;
	}
}
