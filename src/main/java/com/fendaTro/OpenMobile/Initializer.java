package com.fendaTro.OpenMobile;

/**
 * A step App runs once at the end of its start (App.onCreate), after the engine and the app's
 * managers are set up.
 */
public interface Initializer {
    void initialize();
}
