package com.sollevel.events;


/**
 * A page of the tour was viewed.
 */
public class OMTakeATourViewedEvent extends OMEvent {

    private final int pageViewed;

    public OMTakeATourViewedEvent(int pageViewed) {
        this.pageViewed = pageViewed;
    }

    public int getPageViewed() {
        return pageViewed;
    }
}
