package com.renberen.captcha;

import android.os.Parcelable;

/**
 * Told the outcome of the captcha screen; handed to it inside the launch intent.
 */
public interface OnCaptchaResultCallback extends Parcelable {

    enum CaptchaResult {
        SUCCESS,
        FAILED,
        TIMEOUT
    }

    void onCaptchaResult(CaptchaResult result);
}
