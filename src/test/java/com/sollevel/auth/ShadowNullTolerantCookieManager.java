package com.sollevel.auth;

import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric's cookie manager throws on setCookie(url, null), which the platform's ignores; the GC login clears
 * the cookies and writes back the (then empty) value for the gateway before it logs in.
 */
@Implements(CookieManager.class)
public class ShadowNullTolerantCookieManager {

    private static CookieManager instance;

    @Implementation
    protected static synchronized CookieManager getInstance() {
        if (instance == null) {
            instance = new RoboCookieManager() {
                @Override
                public void setCookie(String url, String value) {
                    if (value != null) {
                        super.setCookie(url, value);
                    }
                }
            };
        }
        return instance;
    }
}
