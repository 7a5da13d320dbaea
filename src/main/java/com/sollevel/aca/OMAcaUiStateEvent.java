/*
 * Event carrying one AcaUiState; the NONE default on the field is replaced by whatever the
 * constructor receives.
 */
package com.sollevel.aca;

import com.sollevel.aca.AcaMigrationManager.AcaUiState;
import com.sollevel.events.OMEvent;

public class OMAcaUiStateEvent extends OMEvent
{
    private AcaUiState uiState = AcaMigrationManager.AcaUiState.NONE;
    
    public OMAcaUiStateEvent(AcaUiState newState)
    {
        uiState = newState;
    }

    public AcaUiState getAcaUiState() 
    {
        return uiState;
    }
}
