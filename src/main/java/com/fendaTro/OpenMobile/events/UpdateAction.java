/*
 * Asks the provisioning manager to run an update and finishes immediately.
 */
package com.fendaTro.OpenMobile.events;

import com.fendaTro.OpenMobile.App;
import com.sollevel.provision.ProvisionManager;

final class UpdateAction extends EventAction {

	public UpdateAction(String name, ActionScope scope, ActionSource from, boolean isSynchronous) {
		super(name, scope, from, isSynchronous);
	}

	@Override
    public boolean execute(ActionCallback cb) {
		ProvisionManager pmgr = ProvisionManager.getInstance(App.getContext());
		pmgr.doUpdate();
		// Returns true, so the executor never waits for the unused callback.
		return true;
	}
}
