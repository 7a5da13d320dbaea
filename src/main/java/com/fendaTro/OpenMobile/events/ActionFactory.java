package com.fendaTro.OpenMobile.events;

import android.os.Bundle;

import com.sollevel.activation.ServiceAction;
import com.sollevel.util.StringUtil2;

class ActionFactory {
	
	/**
	 * Returns null for an unhandled ServiceAction, and EventActionStore skips null results. Every
	 * kind reads its name, scope and synchronous flag from the same Bundle.
	 */
	static EventAction create(ActionSource from, ServiceAction action, Bundle data) {
		EventAction eventAction = null;
		
		boolean isSynchronous = ActionFactory.isSynchronous(data);
		String name = getName(data);
		ActionScope scope = getScope(data);

		switch (action) {
		case ConnectAction:
			eventAction = ActionFactory.createConnect(name, scope, from, data);
			break;
		case DisconnectAction:
			eventAction = new DisconnectAction(name, scope, from, isSynchronous);
			break;
		case UpdateAction:
			eventAction = new UpdateAction(name, scope, from, isSynchronous);
			break;
		case DeactivateAction:
			eventAction = new DeactivateAction(name, scope, from, isSynchronous);
			break;
		case NotifyAction:
			eventAction = ActionFactory.createNotify(name, scope, from, data);
			break;
		case DoNothing:
			eventAction = new DoNothingAction(name, scope, from, isSynchronous);
			break;
		default:
			break;
		}
		return eventAction;
	}

    /**
     * A missing or empty NotificationId yields a DoNothingAction that is always synchronous,
     * whatever IsSynchronous says.
     */
    private static EventAction createNotify(String name, ActionScope scope, ActionSource from, Bundle data) {
        EventAction action = null;
        
        String notificationId = data.getString("NotificationId");
        
        if ( StringUtil2.isNullOrEmpty(notificationId) ) {
            action = new DoNothingAction(name, scope, from, true);
        } else {
            action = new NotifyAction(name, scope, from, isSynchronous(data), notificationId);
        }
        return action;
    }

	private static String getName(Bundle data) {
		return data.getString("name");
	}

	/**
	 * Creates a connect action for the SSID given in the action parameters.
	 * The SSID may be null.
	 */
	private static EventAction createConnect(String name, ActionScope scope, ActionSource from, Bundle data) {
		String ssid = data.getString("ssid");
		return new WifiConnectAction(name, scope, from, isSynchronous(data), ssid);
	}

	/**
	 * A missing scope means ANY. ActionScope.valueOf throws IllegalArgumentException for any text
	 * that is not an exact constant name, e.g. "any".
	 */
	private static ActionScope getScope(Bundle data) {
		ActionScope action = ActionScope.ANY;
		String scope = data.getString("scope");
		if ( scope != null ) {
			action = ActionScope.valueOf(scope);
		}
		return action;
	}
	
    /**
     * Parses parameters specifying if the specified action is to be executed synchronously or asynchronously.
     * 
     * @param data the action configuration parameters
     * @return true if action is to be executed synchronously, false otherwise
     */
    private static boolean isSynchronous(Bundle data) {
        // Bundle.getBoolean returns false when the key is absent, so actions default to
        // asynchronous.
        return data.getBoolean("IsSynchronous");
    }

}
