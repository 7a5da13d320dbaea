/*
 * Lets a deferred action report completion so a waiting executor resumes.
 */
package com.fendaTro.OpenMobile.events;

interface ActionCallback {
	void actionExecuted();
}
