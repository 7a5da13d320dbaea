package com.sollevel.auth.gis.lookup;

import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.auth.gis.model.CaptchaLaunchRequest;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachine;

/**
 * State entered when the gateway asks for a captcha. It records the captcha page; the authenticator shows it
 * (CaptchaNotification) and the subclass starts polling for the result with initiateCaptchaPolling().
 */
public abstract class CaptchaLaunchState extends GisBaseState
{
    public CaptchaLaunchState(String name, StateMachine owner)
    {
        super(name, owner);
    }

    /**
     * Posts the poll event that moves the machine into the polling state.
     */
    protected abstract void initiateCaptchaPolling();

    @Override
    public void onEnter()
    {
        super.onEnter();
        if (getPayload() instanceof CaptchaLaunchRequest)
        {
            String captchaUrl = ((CaptchaLaunchRequest) getPayload()).getCaptchaURL();
            ConnectionLog.i(ownerName, new Object[]{baseName, "captcha page: ", captchaUrl});
            super.addLeafAccumulator(new LeafAccumulator("CaptchaURL", captchaUrl));
        }
    }
}
