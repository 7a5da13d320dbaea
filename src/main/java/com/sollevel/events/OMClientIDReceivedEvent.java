package com.sollevel.events;


/**
 * A client (dialer) id was received from the server.
 */
public class OMClientIDReceivedEvent extends OMEvent {

    private final String clientId;

    public OMClientIDReceivedEvent(String clientId) {
        this.clientId = clientId;
    }

    public String getClientId() {
        return clientId;
    }
}
