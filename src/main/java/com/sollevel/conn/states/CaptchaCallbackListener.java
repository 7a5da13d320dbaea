/*
 * Forwards each captcha result to the event bus as a HumanVerifyEvent, and implements the
 * Parcelable parts of the callback so it can be written to a Parcel and recreated.
 */
package com.sollevel.conn.states;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.bus.EventCenter;
import com.sollevel.conn.events.HumanVerifyEvent;
import com.renberen.captcha.OnCaptchaResultCallback;

class CaptchaCallbackListener implements OnCaptchaResultCallback
{
    @Override
    public void onCaptchaResult(OnCaptchaResultCallback.CaptchaResult result)
    {
        EventCenter.getInstance().broadcast(new HumanVerifyEvent(result));
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Writes nothing because the listener has no fields; the CREATOR below rebuilds it as a fresh
     * instance.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
    }

    public static final Parcelable.Creator<OnCaptchaResultCallback> CREATOR =
            new Parcelable.Creator<OnCaptchaResultCallback>()
    {
        @Override
        public OnCaptchaResultCallback createFromParcel(final Parcel source)
        {
            return new CaptchaCallbackListener();
        }

        @Override
        public OnCaptchaResultCallback[] newArray(final int size)
        {
            return new OnCaptchaResultCallback[size];
        }
    };
}
