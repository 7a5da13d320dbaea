/*
 * Stores the active network given at construction as a clone: a WifiNetwork through its own clone,
 * anything else after a cast to MobileNetwork (other types throw ClassCastException). A null
 * network stays null.
 */
package com.fendatro.smartconnect.autoconnect;

public abstract class NetworkSnapshot
{
    private final Network2 activeNetwork;

    protected NetworkSnapshot(Network2 activeNetwork)
    {
        if (activeNetwork != null)
        {
            if (activeNetwork instanceof WifiNetwork)
                this.activeNetwork = ((WifiNetwork) activeNetwork).clone();
            else
                this.activeNetwork = ((MobileNetwork) activeNetwork).clone();
        }
        else
            this.activeNetwork = null;
    }

    public Network2 getActiveNetwork()
    {
        return activeNetwork;
    }

}
