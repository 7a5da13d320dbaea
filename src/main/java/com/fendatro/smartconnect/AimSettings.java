package com.fendatro.smartconnect;

/**<p>
 * AimSettings object holds the active interface monitoring (AIM) parameters of one bearer
 * (WiFi or cellular): whether monitoring is on, and the byte thresholds above which the
 * active interface counts as busy.
 * </p>
 */
public class AimSettings {

    private final boolean enabled;
    private final int outBytesThreshold;
    private final int inBytesThreshold;

    /**
     * Object construction with the passed parameters, in the order the profile parser reads them.
     *
     * @param enabled Whether active interface monitoring is on.
     * @param outBytesThr Outgoing bytes threshold.
     * @param inBytesThr Incoming bytes threshold.
     */
    public AimSettings(boolean enabled, int outBytesThr, int inBytesThr) {
        this.enabled = enabled;
        this.outBytesThreshold = outBytesThr;
        this.inBytesThreshold = inBytesThr;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getInBytesThreshold() {
        return inBytesThreshold;
    }

    public int getOutBytesThreshold() {
        return outBytesThreshold;
    }
}
