/*
 * Base for configured actions, holding name, scope, source and sync flag; subclasses signal
 * deferred completion through onCompleted.
 */
package com.fendaTro.OpenMobile.events;

abstract class EventAction implements Action {
	/**
	 * Set by subclasses such as NotifyAction and read through isAborted.
	 */
	protected boolean aborted = false;
	protected final String name;
	protected final ActionScope scope;
	/**
	 * The ActionSource passed as from; used for duplicate checks.
	 */
	protected final ActionSource store;
	private final boolean synchronous;

	public EventAction(String name, ActionScope scope, ActionSource from, boolean isSynchronous) {
		this.name = name;
		this.scope = scope;
		this.store = from;
		this.synchronous = isSynchronous;
	}
	
	public String getName(){
		return this.name;
	}
	
	public ActionScope getScope(){
		return this.scope;
	}
	
	public ActionSource getStore(){
		return this.store;
	}
	
	/** Implements isAborted method from {@link Action} interface.
	 * @return true if action is aborted, false otherwise
	 */
	@Override
	public boolean isAborted() {
		return this.aborted;
	}
	
	@Override
	public boolean isSynchronous() {
		return this.synchronous;
	}
	
	/**
	 * Ignores a null callback, which executeAsync and nested runs pass.
	 */
	protected void onCompleted(ActionCallback cb) {
		if (cb != null) {
			cb.actionExecuted();
		}
	}
}
