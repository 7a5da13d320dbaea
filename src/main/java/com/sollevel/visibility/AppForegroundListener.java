/*
 * Callback run by AppVisibilityHelper when the app returns to the foreground.
 */
package com.sollevel.visibility;

public interface AppForegroundListener {
	public void onAppInForeground();
}
