/*
 * Ties a state's listening for authenticator results to its lifetime: onEnter subscribes one
 * AuthResultListener to OMAuthenticatorEvent on the EventCenter, and onExit unsubscribes and drops
 * it. Each event is wrapped in a Runnable for execute. That Runnable checks again that this state
 * is still current, then an instanceof chain picks one of eight abstract handlers that the
 * subclass implements.
 */
package com.sollevel.conn.states;

import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.CaptchaNotification;
import com.sollevel.auth.fhis.FHISAuthNotification;
import com.sollevel.auth.fhis2.FHIS2AuthNotification;
import com.sollevel.auth.flt1.FLT1AuthNotification;
import com.sollevel.auth.flt2.FLT2AuthNotification;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.auth.ixvirio.DSAuthNotification;
import com.sollevel.auth.prp.PRPAuthNotification;
import com.sollevel.bus.EventCenter;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.subscriber.EventSubscriber;

/**
 * Base of the states that wait on an authenticator (LoggingIn, LoggingOut). While the state is
 * active it listens for OMAuthenticatorEvent, which the authenticators broadcast with their
 * result, and hands each result to the handler for its type on the connection manager's thread.
 */
public abstract class BaseConnectionState extends BaseConnectionState2 {

	/**
	 * Non-null exactly while subscribed; onEnter and onExit use the null check to subscribe once
	 * and unsubscribe once.
	 */
	private AuthResultListener authResultListener;

	public BaseConnectionState(String stateName, ConnectionManager parentSM) {
		super(stateName, parentSM);
	}

	private class AuthResultListener extends EventSubscriber<OMAuthenticatorEvent> {
		@Override
		public void onEvent(OMAuthenticatorEvent event) {
			// The notification is read on the publisher's thread and captured as final so that the
			// Runnable can use it later.
			final AuthNotification notification = event.getAuthNotification();
			// Deferred through execute, so the state check below runs when the result is handled,
			// not when it is published; a state exited in between has its result dropped.
			execute(new Runnable() {
				@Override
				public void run() {
					// A result that arrives after the state was left belongs to no login.
					if (connectionManager.getCurrentState() != BaseConnectionState.this) {
						ConnectionLog.info(ownerName, "ignoring auth result, state no longer active: ", getName());
					} else {
						dispatchAuthNotification(notification);
					}
				}
			});
		}
	}

	/**
	 * The first matching instanceof test wins, so the order only matters if one notification type
	 * extends another. A notification matching none is logged as an error and otherwise ignored.
	 */
	private void dispatchAuthNotification(AuthNotification notification) {
		if (notification instanceof GisAuthNotification) {
			onGisAuthNotification((GisAuthNotification) notification);
		} else if (notification instanceof DSAuthNotification) {
			onDSAuthNotification((DSAuthNotification) notification);
		} else if (notification instanceof FHISAuthNotification) {
			onFHISAuthNotification((FHISAuthNotification) notification);
		} else if (notification instanceof FHIS2AuthNotification) {
			onFHIS2AuthNotification((FHIS2AuthNotification) notification);
		} else if (notification instanceof PRPAuthNotification) {
			onPRP1AuthNotification((PRPAuthNotification) notification);
		} else if (notification instanceof FLT1AuthNotification) {
			onFLT1AuthNotification((FLT1AuthNotification) notification);
		} else if (notification instanceof FLT2AuthNotification) {
			onFLT2AuthNotification((FLT2AuthNotification) notification);
		} else if (notification instanceof CaptchaNotification) {
			onCaptchaNotification((CaptchaNotification) notification);
		} else {
			ConnectionLog.error(ownerName, "unknown auth notification: ", notification);
		}
	}

	@Override
	public void onEnter() {
		super.onEnter();
		// Guards against adding a second listener if onEnter runs again without an onExit in
		// between.
		if (authResultListener == null) {
			authResultListener = new AuthResultListener();
			EventCenter.getInstance().subscribe(OMAuthenticatorEvent.class, authResultListener);
		}
	}

	@Override
	public void onExit() {
		// Nulling the field after unsubscribing lets the next onEnter create and subscribe a fresh
		// listener.
		if (authResultListener != null) {
			EventCenter.getInstance().unsubscribe(authResultListener);
			authResultListener = null;
		}
		// Unsubscribing comes before super.onExit; a result already queued through execute is
		// dropped by the current-state check instead.
		super.onExit();
	}

	/**
	 * Each handler runs only while this state is current, on whatever thread execute hands work
	 * to.
	 */
	protected abstract void onGisAuthNotification(GisAuthNotification result);

	protected abstract void onDSAuthNotification(DSAuthNotification result);

	protected abstract void onFHISAuthNotification(FHISAuthNotification result);

	protected abstract void onFHIS2AuthNotification(FHIS2AuthNotification result);

	protected abstract void onPRP1AuthNotification(PRPAuthNotification result);

	protected abstract void onFLT1AuthNotification(FLT1AuthNotification result);

	protected abstract void onFLT2AuthNotification(FLT2AuthNotification result);

	protected abstract void onCaptchaNotification(CaptchaNotification result);
}
