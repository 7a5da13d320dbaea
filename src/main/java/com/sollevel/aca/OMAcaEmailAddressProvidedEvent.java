package com.sollevel.aca;

import com.sollevel.events.OMEvent;

/**
 * Posted when the user has entered the e-mail address the ACA server asked for.
 */
public class OMAcaEmailAddressProvidedEvent extends OMEvent
{
    private String emailAddress;

    public OMAcaEmailAddressProvidedEvent(String emailAddress)
    {
        this.emailAddress = emailAddress;
    }

    public String getEmailAddress()
    {
        return emailAddress;
    }
}
