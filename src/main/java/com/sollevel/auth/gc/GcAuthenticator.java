package com.sollevel.auth.gc;

import android.content.Context;

import com.sollevel.auth.CaptchaNotification;
import com.sollevel.auth.cg.CgAuthenticator;
import com.sollevel.auth.gc.events.GCCaptchaLaunchEvt;
import com.sollevel.auth.gc.events.GCCaptchaPollEvt;
import com.sollevel.auth.gc.events.GCCaptchaSuccessEvt;
import com.sollevel.auth.gc.states.GCAuthPollState;
import com.sollevel.auth.gc.states.GCAuthenticateState;
import com.sollevel.auth.gc.states.GCCaptchaLaunchState;
import com.sollevel.auth.gc.states.GCCaptchaPollingState;
import com.sollevel.auth.gc.states.GCLookupState;
import com.sollevel.auth.gis.events.AuthFailureEvt;
import com.sollevel.auth.gis.events.AuthSuccessEvt;
import com.sollevel.auth.gis.events.CaptchaFailureEvt;
import com.sollevel.auth.gis.events.CloseCaptchaEvent;
import com.sollevel.auth.gis.model.AuthPollInfo;
import com.sollevel.config.ConfigManager;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.AmIOnEntry;

import java.util.ArrayList;

/**
 * GIS login with a captcha inside the authentication: the credential POST may be answered with 120/201 and a
 * captcha page (RedirectionURL). The captcha is shown through a CaptchaNotification and its result is polled; on
 * success the authentication polling resumes on the LoginResultsURL until the gateway's final reply. A captcha
 * failure is reported as in the CG flow (CgAuthenticator.onCaptchaFailure), whose states this flow leaves unused.
 */
public class GcAuthenticator extends CgAuthenticator
{
    protected GCCaptchaLaunchState captchaLaunchState;
    protected GCCaptchaPollingState captchaPollingState;
    protected GCAuthPollState authPollState;

    public GcAuthenticator(Context context)
    {
        super(context, "GCAuthenticator", "GCAuthenticator");
    }

    @Override
    protected void createStates()
    {
        super.createStates();
        // The GC lookup and authenticate states replace the GIS ones before the transitions are set.
        lookupState = new GCLookupState(this);
        authenticateState = new GCAuthenticateState(this);
        captchaLaunchState = new GCCaptchaLaunchState(this);
        captchaPollingState = new GCCaptchaPollingState(this);
        authPollState = new GCAuthPollState(this);
    }

    @Override
    public String getOwnerName()
    {
        return "GCAuthenticator";
    }

    @Override
    protected void initializeTransitionTable()
    {
        super.initializeTransitionTable();

        addTransition(GCCaptchaLaunchEvt.class, authenticateState, captchaLaunchState);
        addTransition(GCCaptchaPollEvt.class, captchaLaunchState, captchaPollingState);
        addTransition(GCCaptchaSuccessEvt.class, captchaPollingState, authPollState);
        addTransition(CaptchaFailureEvt.class, captchaPollingState, gisInitialState);
        // a periodic AmIOn check while polling the captcha can find the user already online
        addTransition(AuthSuccessEvt.class, captchaPollingState, loggedInState);
        addTransition(AuthSuccessEvt.class, authPollState, loggedInState);
        addTransition(AuthFailureEvt.class, authPollState, gisInitialState);

        setStateTimeout(captchaPollingState, 300);
        setStateTimeout(authPollState, 50);
    }

    protected boolean onCaptchaLaunch(GCCaptchaLaunchEvt event)
    {
        ConnectionLog.logDiagInfoEx("GCAuthenticator", "Captcha landing page: " + event.getCaptchaURL());
        CaptchaNotification notification = new CaptchaNotification(CaptchaNotification.CaptchaState.DisplayCaptcha);
        notification.setCaptchaUrl(event.getCaptchaURL());
        notifyConnectionManager(notification);
        return true;
    }

    protected boolean onCaptchaPoll(GCCaptchaPollEvt event)
    {
        ConnectionLog.logDiagInfoEx("GCAuthenticator", "Starting Captcha poll");
        // the polling state checks the AmIOn URL now and then, in case the user got online meanwhile
        if (event.getPayload() instanceof AuthPollInfo)
        {
            ArrayList<AmIOnEntry> amIOnList = ConfigManager.getInstance(context).getAmIOnList();
            if (amIOnList != null && !amIOnList.isEmpty())
                ((AuthPollInfo) event.getPayload()).setAmIOnEntry(amIOnList.get(0));
        }
        return true;
    }

    protected boolean onCaptchaSuccess(GCCaptchaSuccessEvt event)
    {
        ConnectionLog.logDiagInfoEx("GCAuthenticator", "Captcha page validation success");
        // the resumed authentication polling needs to know whether the password is a dynamic one
        event.setHasDynPassword(secureLoginRequested);
        notifyConnectionManager(new CaptchaNotification(CaptchaNotification.CaptchaState.CaptchaSuccess));
        return true;
    }

    protected boolean onCloseCaptcha(CloseCaptchaEvent event)
    {
        notifyConnectionManager(new CaptchaNotification(event.getCaptchaState()));
        return true;
    }

    @Override
    protected boolean onEvent(StateMachineEvent event)
    {
        Class<?> eventClass = event.getClass();
        if (eventClass.equals(GCCaptchaLaunchEvt.class))
            return onCaptchaLaunch((GCCaptchaLaunchEvt) event);
        else if (eventClass.equals(GCCaptchaPollEvt.class))
            return onCaptchaPoll((GCCaptchaPollEvt) event);
        else if (eventClass.equals(GCCaptchaSuccessEvt.class))
            return onCaptchaSuccess((GCCaptchaSuccessEvt) event);
        else if (eventClass.equals(CloseCaptchaEvent.class))
            return onCloseCaptcha((CloseCaptchaEvent) event);
        return super.onEvent(event);
    }

    @Override
    public void resetCaptchaPollCounter()
    {
        synchronized (this)
        {
            captchaPollingState.resetCaptchaPollCounter();
            ConnectionLog.i("GCAuthenticator", new Object[]{"GC captcha poll counter reset"});
        }
    }
}
