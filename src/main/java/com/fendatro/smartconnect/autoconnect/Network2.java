package com.fendatro.smartconnect.autoconnect;

/**
 * Base of the networks the SDK hands out: {@link WifiNetwork} ("wifi") and {@link MobileNetwork}
 * ("mobile"). Listeners and snapshots always get a clone, never the live object.
 */
public abstract class Network2 implements Cloneable
{
    private final String type;

    protected Network2(String type)
    {
        this.type = type;
    }

    /**
     * A copy of this network; subclasses copy their own fields.
     */
    @Override
    public abstract Network2 clone();
}
