package com.renberen.log;

import android.os.Parcelable;

/**
 * Log sink handed to the captcha screen inside its launch intent, so the screen writes into the caller's log.
 */
public interface Logger extends Parcelable {

    void info(String message);
}
