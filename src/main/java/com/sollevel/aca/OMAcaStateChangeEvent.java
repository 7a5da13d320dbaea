/*
 * Event announcing an ACA state change, carrying the new AcaState with a migration payload and
 * credential type, all set once in the constructor. AcaController listens for it and clears its
 * unique BSSID list only on aca_reissue_success.
 */
package com.sollevel.aca;

import com.sollevel.activation.CredentialType;
import com.sollevel.events.OMEvent;

public class OMAcaStateChangeEvent extends OMEvent
{
    public enum AcaState 
    {
        aca_success,
        aca_deactivated,
        aca_user_suspended_deactivated,
        reverted_to_manual_assigned,
        aca_reissue_success;
    }
    
    private AcaMigrationPayload payload;
    private AcaState acaState;
    private CredentialType credType;
    
	public OMAcaStateChangeEvent(AcaState newState, AcaMigrationPayload newPayload, CredentialType newCredType)
	{
	    payload = newPayload;
	    acaState = newState;
	    credType = newCredType;
	}

    public AcaState getAcaState() 
    {
        return acaState;
    }
    
    public CredentialType getCredType()
    {
        return credType;
    }
    
    public AcaMigrationPayload getPayload()
    {
        return payload;
    }
}
