/*
 * Base class for receivers of provision events. Each instance owns its own EventRegistry, which
 * subclasses register themselves on. They override onProvisionCallback, whose default does
 * nothing.
 */
package com.sollevel.provision;

import com.sollevel.events.OMProvisionEvent;
import com.sollevel.listener.EventRegistry;
import com.sollevel.listener.EventRegistry.ProvisionCallback;
import com.sollevel.provision.ProvisionManager.ProvisionResult;
import com.sollevel.provision.ProvisionManager.ProvisionState;

public class ProvisionListener implements ProvisionCallback 
{

    protected EventRegistry eventRegistry = new EventRegistry();
    
    /**
     * True only for PROVISION_COMPLETED with SUCCESS; for example, PROVISION_COMPLETED with
     * SERVER_ERROR gives false.
     */
    protected boolean isProvisionSuccessful(ProvisionState state, ProvisionResult result)
    {
        return state == ProvisionState.PROVISION_COMPLETED && result == ProvisionResult.SUCCESS;
    }
    
	@Override
	public void onProvisionCallback(OMProvisionEvent provisionEvent) 
	{
        //overridden by subclasses
	}

}
