package com;

/**
 * Initializer that does nothing.
 */
public class NoOpInitializer implements com.fendaTro.OpenMobile.Initializer {
    /**
     * The empty body has no side effects, so this is harmless to call any number of times.
     */
    @Override
    public void initialize() {

    }

}
