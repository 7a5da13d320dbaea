package com.fendaTro.OpenMobile.events;

public interface Action {

	/**
	 * Executes this action. This method returns a flag indicating whether the underlying action
	 * has completed (in which case execution can continue) or is deferred (in which case execution 
	 * must be allowed to complete prior to continuing). If the action is deferred, then upon completion 
	 * of the action, the callback must be called to allow execution to continue; otherwise the remaining actions
	 * will never get executed.
	 * @return true if the action has completed, false if completion is signalled through the callback
	 */
	public boolean execute(ActionCallback callback);
	
	/**
	 * Read after execution. One aborted first-launch action suppresses the completion event.
	 */
	boolean isAborted();

	/**
	 * True makes the executor finish this action before it starts the next queued one.
	 */
	boolean isSynchronous();
}
