package com.sollevel.events;


/**
 * The network icon was clicked (popup shown or closed).
 */
public class OMNetworkIconClickEvent extends OMEvent {

    private final boolean clicked;

    public OMNetworkIconClickEvent(boolean clicked) {
        this.clicked = clicked;
    }
}
