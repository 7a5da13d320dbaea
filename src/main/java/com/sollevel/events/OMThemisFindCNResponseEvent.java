/*
 * Carries the result of one Themis cellular-network lookup: the networks asked about, the answers
 * and the response code. The constructor fixes all three, and the lists are kept by reference
 * rather than copied.
 */
package com.sollevel.events;

import com.sollevel.themis.cellular.CellularNetworkHolder;
import com.sollevel.themis.cellular.ThemisCNResponse;
import java.util.ArrayList;

/**
 * Themis answers for cellular networks.
 */
public class OMThemisFindCNResponseEvent extends OMEvent {

    private final ArrayList<CellularNetworkHolder> cnRequestList;
    private final ArrayList<ThemisCNResponse> cnResponseList;
    private final int responseCode;

    public OMThemisFindCNResponseEvent(ArrayList<CellularNetworkHolder> cnRequestList, ArrayList<ThemisCNResponse> cnResponseList, int responseCode) {
        this.cnRequestList = cnRequestList;
        this.cnResponseList = cnResponseList;
        this.responseCode = responseCode;
    }

    /**
     * This may be null if the sender passed null.
     */
    public ArrayList<ThemisCNResponse> getCNResponseList() {
        return cnResponseList;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
