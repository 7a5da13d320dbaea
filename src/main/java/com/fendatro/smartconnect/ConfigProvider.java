package com.fendatro.smartconnect;

/**
 * A provider of configurations.
 */
public interface ConfigProvider {

    /**
     * Get the active {@link SmartConnectConfig}.
     *
     * @return active configuration
     */
    public SmartConnectConfig getActive ();
}
