package com.sollevel.auth;

/**
 * Told by {@link AuthTimeout} when the authentication did not end in time.
 */
public interface AuthTimeoutListener
{
    void onAuthTimeout();
}
