/*
 * Base for login states that react to authenticator progress. While such a state is active it
 * subscribes to OMAuthenticatorEvent, hands each event to the probe state machine through execute,
 * and routes the notification to one of five abstract handlers by its runtime type. Entering
 * subscribes; exiting unsubscribes and closes the authenticators before the base exit runs.
 * Subclasses provide the handlers and get closeAuthenticators and the subscribe helpers.
 */
package com.sollevel.themis.probe.login;

import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.CaptchaNotification;
import com.sollevel.auth.ixvirio.DSAuthNotification;
import com.sollevel.auth.fhis.FHISAuthNotification;
import com.sollevel.auth.fhis2.FHIS2AuthNotification;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.bus.EventCenter;
import com.sollevel.conn.AuthenticatorFactory;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.statemachine.State;
import com.sollevel.themis.probe.ThemisProbeStateMachine;
import com.sollevel.util.OmLogger;

/**
 * AuthenticatingState is an abstract class that serves as
 * a base class for all authenticating states.
 * All implementors of AuthenticatingState are required to implement
 * the event methods onCaptchaNotification, onGisAuthNotification,
 * and onDSAuthNotification.
 * 
 */
public abstract class AuthenticatingState extends State
{
	/**
	 * Non-null exactly while subscribed; register and unregister use it as a guard, so repeated
	 * calls neither subscribe twice nor unsubscribe a listener that was never added.
	 */
	protected AuthEventListener authListener;
	private ThemisProbeStateMachine probeMachine;

	public AuthenticatingState(String stateName, ThemisProbeStateMachine sm)
	{
		super(stateName, sm);
		probeMachine = sm;
	}

	private class AuthEventListener extends EventSubscriber<OMAuthenticatorEvent>
	{
		@Override
		public void onEvent(final OMAuthenticatorEvent event)
		{
			// The notification is not handled on the thread that calls onEvent; the work is passed
			// to the probe state machine's execute.
			execute(new Runnable()
			{
				@Override
				public void run()
				{
					AuthNotification authProgress = event.getAuthNotification();
					dispatchAuthNotification(authProgress);
				}
			});
		}
	}

	/**
	 * The checks run in a fixed order and the first matching type wins. A null notification is
	 * logged, then matches no instanceof check, so no handler runs; a notification of any other
	 * type is dropped without a log.
	 */
	private void dispatchAuthNotification(AuthNotification authProgress)
	{
		if (authProgress == null)
		{
			OmLogger.error(ownerName, "error processing auth result");
		}
		if (authProgress instanceof GisAuthNotification)
		{
			onGisAuthNotification((GisAuthNotification) authProgress);
		}
		else if (authProgress instanceof DSAuthNotification)
		{
			onDSAuthNotification((DSAuthNotification) authProgress);
		}
		else if (authProgress instanceof CaptchaNotification)
		{
			onCaptchaNotification((CaptchaNotification) authProgress);
		}
		else if (authProgress instanceof FHISAuthNotification)
		{
			onFHISAuthNotification((FHISAuthNotification) authProgress);
		}
		else if (authProgress instanceof FHIS2AuthNotification)
		{
			onFHIS2AuthNotification((FHIS2AuthNotification) authProgress);
		}
	}

	protected void closeAuthenticators()
	{
		AuthenticatorFactory.closeAuthenticators();
	}

	public void execute(Runnable r)
	{
		probeMachine.execute(r);
	}

	protected abstract void onCaptchaNotification(CaptchaNotification authNotification);

	protected abstract void onDSAuthNotification(DSAuthNotification authNotification);

	@Override
	public void onEnter()
	{
		super.onEnter();
		registerAuthenticatorEvents();
	}

	@Override
	public void onExit()
	{
		// Unsubscribing comes first, so the listener stops taking new authenticator events before
		// the authenticators are closed.
		unregisterAuthenticatorEvents();
		closeAuthenticators();
		super.onExit();
	}

	protected abstract void onFHIS2AuthNotification(FHIS2AuthNotification authNotification);

	protected abstract void onFHISAuthNotification(FHISAuthNotification authNotification);

	protected abstract void onGisAuthNotification(GisAuthNotification authNotification);

	protected final void registerAuthenticatorEvents()
	{
		if (authListener == null)
		{
			authListener = new AuthEventListener();
			EventCenter.getInstance().subscribe(OMAuthenticatorEvent.class, authListener);
			OmLogger.info(ownerName, "registered for authenticator events");
		}
	}

	protected final void unregisterAuthenticatorEvents()
	{
		if (authListener != null)
		{
			EventCenter.getInstance().unsubscribe(authListener);
			authListener = null;
			OmLogger.info(ownerName, "unregistered for authenticator events");
		}
	}
}
