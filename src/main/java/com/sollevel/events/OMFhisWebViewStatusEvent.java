package com.sollevel.events;


/**
 * Final status of the FHIS web view.
 */
public class OMFhisWebViewStatusEvent extends OMEvent {

    private final int errorCode;

    public OMFhisWebViewStatusEvent(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
