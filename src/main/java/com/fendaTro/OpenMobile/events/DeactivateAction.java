/*
 * Asks the provisioning manager to deactivate, passing false, and finishes immediately.
 */
package com.fendaTro.OpenMobile.events;

import com.fendaTro.OpenMobile.App;
import com.sollevel.provision.ProvisionManager;

final class DeactivateAction extends EventAction {

	public DeactivateAction(String name, ActionScope scope, ActionSource from, boolean isSynchronous) {
		super(name, scope, from, isSynchronous);
	}

	@Override
    public boolean execute(ActionCallback cb) {
		ProvisionManager pmgr = ProvisionManager.getInstance(App.getContext());
		pmgr.deactivate(false);
		// Returns true, so the executor never waits and the callback goes unused.
		return true;
	}
}
