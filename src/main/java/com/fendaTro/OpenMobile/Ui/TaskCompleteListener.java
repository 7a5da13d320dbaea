package com.fendaTro.OpenMobile.Ui;

/**
 A call-back for when the task is complete
 */
public interface TaskCompleteListener<T>
{
	/**
	 * Receives the finished task's result, typed by the listener's T.
	 */
	public void onTaskComplete(T result);
}
