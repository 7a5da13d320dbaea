/*
 * Completes at once with no effect; used when a notify action has no notification id.
 */
package com.fendaTro.OpenMobile.events;

final class DoNothingAction extends EventAction {
	public DoNothingAction(String name, ActionScope scope, ActionSource from, boolean isSynchronous) {
		super(name, scope, from, isSynchronous);
	}

	@Override
	public boolean execute(ActionCallback cb) {
		return true;
	}
}
