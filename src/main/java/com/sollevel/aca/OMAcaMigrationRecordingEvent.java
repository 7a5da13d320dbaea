/*
 * Event carrying one AcaMigrationPayload, stored by the constructor and returned unchanged by
 * getPayload.
 */
package com.sollevel.aca;

import com.sollevel.events.OMEvent;

public class OMAcaMigrationRecordingEvent extends OMEvent
{
    private AcaMigrationPayload payload;
    
    public OMAcaMigrationRecordingEvent(AcaMigrationPayload newPayload)
    {
        payload = newPayload;
    }
    
    public AcaMigrationPayload getPayload()
    {
        return payload;
    }
}
