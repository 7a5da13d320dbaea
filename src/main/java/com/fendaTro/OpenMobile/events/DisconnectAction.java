/*
 * Disconnects the current connection and finishes immediately.
 */
package com.fendaTro.OpenMobile.events;

import com.fendaTro.OpenMobile.connection.ConnectionUtil2;

final class DisconnectAction extends EventAction {
	
	public DisconnectAction(String name, ActionScope scope, ActionSource from, boolean isSynchronous) {
		super(name, scope, from, isSynchronous);
	}

	@Override
    public boolean execute(ActionCallback cb) {
		ConnectionUtil2.disconnect();
		// Returns true, so the callback is never needed.
		return true;
	}
}
