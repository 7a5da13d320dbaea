/*
 * Runs the base captcha-launch entry logic and then at once hands the GIS message from its
 * GCCaptchaLaunchPayload to captcha polling. It does this by posting a GCCaptchaPollEvt that
 * shares this state's accumulator.
 */
package com.sollevel.auth.gc.states;

import com.sollevel.auth.gc.model.GCCaptchaLaunchPayload;
import com.sollevel.auth.gc.events.GCCaptchaPollEvt;
import com.sollevel.auth.gis.lookup.CaptchaLaunchState;
import com.sollevel.auth.gis.message.GisMessage;
import com.sollevel.statemachine.StateMachine;

public class GCCaptchaLaunchState extends CaptchaLaunchState
{
    public GCCaptchaLaunchState(StateMachine owner)
    {
        super("GCCaptchaLaunchState: ", owner);
    }

    protected void initiateCaptchaPolling()
    {
        // The payload must be a GCCaptchaLaunchPayload, or the cast throws ClassCastException.
        GCCaptchaLaunchPayload data = (GCCaptchaLaunchPayload) getPayload();
        GisMessage gisMesssage = data.getGisInfo();
        GCCaptchaPollEvt evt = new GCCaptchaPollEvt(gisMesssage);
        evt.setAccumulator(accumulator);
        super.postEvent(evt);
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        initiateCaptchaPolling();
    }
}
