package com.sollevel.conn.states;

import android.os.Parcel;
import android.os.Parcelable;

import com.renberen.log.Logger;
import com.sollevel.util.OmLogger;

/**
 * Logger handed to the captcha screen (inside the launching Intent): the captcha's messages go to
 * the app's log. Carries no data, so the parcel is empty.
 */
class RENBERENLogger implements Logger, Parcelable
{
    private static final String TAG = "SMC.Captcha";

    @Override
    public void info(String msg)
    {
        OmLogger.i(TAG, msg);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
    }

    public static final Parcelable.Creator<RENBERENLogger> CREATOR = new Parcelable.Creator<RENBERENLogger>()
    {
        @Override
        public RENBERENLogger createFromParcel(final Parcel source)
        {
            return new RENBERENLogger();
        }

        @Override
        public RENBERENLogger[] newArray(final int size)
        {
            return new RENBERENLogger[size];
        }
    };
}
