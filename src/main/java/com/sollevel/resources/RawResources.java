package com.sollevel.resources;

import com.sollevel.R;

/**
 * Raw resources the provisioning code opens by id.
 */
public final class RawResources
{
    /**
     * The bundled profile (a zip of the profile files) installed by ProvisionManager.loadFromBundle.
     */
    public static final int open_mobile_profile = R.raw.open_mobile_profile;

    private RawResources()
    {
    }
}
