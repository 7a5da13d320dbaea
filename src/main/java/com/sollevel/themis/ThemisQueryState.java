/*
 * Carries the state of one query across calls: timing values, a location, a preference value,
 * lists of access-point and cellular requests still pending, and the requests and responses that
 * succeeded. Pending lists grow through appendToPendingList or are replaced by the setters.
 * Succeeded entries grow only through appendToSucceededList and are read through the getters.
 * clone copies the succeeded lists entry by entry but shares the pending lists with the original.
 */
package com.sollevel.themis;

import android.location.Location;

import com.sollevel.themis.cellular.CellularNetworkHolder;
import com.sollevel.themis.cellular.ThemisCNResponse;
import com.sollevel.themis.settings.UsePreference;

import java.util.ArrayList;
import java.util.List;

/**
 * POJO class providing storage for Themis components maintained between various calls( queries )
 *
 */
public class ThemisQueryState {
    private long dnsQueryTime;
    private Location location;
    private long queryStartTime;
    private long queryEndTime;
    /**
     * Both pending lists start empty. They stay non-null unless a setter stores null.
     */
    private ArrayList<NetworkEntry> pendingAPRequestList;
    private ArrayList<CellularNetworkHolder> pendingCNRequestList;
    /**
     * The four succeeded lists are grouped in one holder object, created fresh in the constructor.
     */
    private SucceededResults succeeded;
    private UsePreference kronosState;

    public ThemisQueryState() {
        dnsQueryTime = 0;
        queryStartTime = 0;
        queryEndTime = 0;
        pendingAPRequestList = new ArrayList<NetworkEntry>();
        pendingCNRequestList = new ArrayList<CellularNetworkHolder>();
        succeeded = new SucceededResults();
        
        // A new state starts with UsePreference.use rather than null.
        kronosState = UsePreference.use;
    }

    /**
     * Either argument may be null and is then skipped. Entries are appended, not replaced, and
     * duplicates are kept.
     */
    public void appendToPendingList( ArrayList<NetworkEntry> _pendingAps, ArrayList<CellularNetworkHolder> _pendingCells ) {
        if ( _pendingAps != null ) {
            pendingAPRequestList.addAll( _pendingAps );
        }
        if ( _pendingCells != null ) {
            pendingCNRequestList.addAll( _pendingCells );
        }
    }

    /**
     * Each argument must be non-null, since addAll is called on it. The four lists grow
     * independently, so keeping requests and responses aligned by index is left to the caller.
     */
    public void appendToSucceededList( List<NetworkEntry> macs,
            List<ThemisApResponse> apResponses,
            List<CellularNetworkHolder> cellules,
            List<ThemisCNResponse> cnResponses ) {
        succeeded.succeededAPRequestList.addAll( macs );
        succeeded.succeededAPResponseList.addAll( apResponses );
        succeeded.succeededCNRequestList.addAll( cellules );
        succeeded.succeededCNResponseList.addAll( cnResponses );
    }

    @Override
    public ThemisQueryState clone() {
        // Starting from a fresh instance gives the clone its own empty succeeded lists, which the
        // loops below fill.
        ThemisQueryState clone = new ThemisQueryState();

        clone.dnsQueryTime = this.dnsQueryTime;
        clone.kronosState = this.kronosState;
        clone.location = this.location;

        // The pending lists and the location are shared by reference, so adding to a pending list
        // of the clone also changes the original.
        clone.pendingAPRequestList = this.pendingAPRequestList;
        clone.pendingCNRequestList = this.pendingCNRequestList;

        clone.queryEndTime = this.queryEndTime;
        clone.queryStartTime = this.queryStartTime;

        //Deep copy succeeded requests and responses
        SucceededResults clonedSucceededResults = clone.succeeded;
        // Access-point entries are cloned without a null check, while the two cellular loops below
        // skip null entries.
        for ( NetworkEntry entry : succeeded.succeededAPRequestList ) {
            clonedSucceededResults.succeededAPRequestList.add( entry.clone() );
        }
        for ( ThemisApResponse response : succeeded.succeededAPResponseList ) {
            clonedSucceededResults.succeededAPResponseList.add( response.clone( response.getSource() ) );
        }

        for ( CellularNetworkHolder cnetHolder : succeeded.succeededCNRequestList ) {
            // Each holder is rebuilt around a new CellularNetwork that copies the original's seven
            // field values.
            if ( cnetHolder != null )
                clonedSucceededResults.succeededCNRequestList.add( new CellularNetworkHolder( cnetHolder.clone() ) );
        }

        for ( ThemisCNResponse tcnr : succeeded.succeededCNResponseList ) {
            // The copy keeps this response's own network, not the new one made in the loop above.
            // Through ThemisCNResponse.clone it also shares this response's metrics map.
            if ( tcnr != null )
                clonedSucceededResults.succeededCNResponseList.add( tcnr.clone( tcnr.cellularNetwork ) );
        }

        return clone;
    }

    /**
     * @return the dnsQueryTime
     */
    public long getDnsQueryTime() {
        return dnsQueryTime;
    }

    /**
     * @return the kronosState
     */
    public UsePreference getKronosState() {
        return kronosState;
    }

    /**
     * @return the location
     */
    public Location getLocation() {
        return location;
    }

    /**
     * @return the pendingAPRequestList
     */
    public ArrayList<NetworkEntry> getPendingAPRequestList() {
        // Returns the live list, not a copy, so changes a caller makes show up in this state and
        // in isAnyPending.
        return pendingAPRequestList;
    }

    public String getPendingAPRequestListString() {
        return NetworkEntry.getLogString( pendingAPRequestList );
    }

    /**
     * @return the pendingCNRequestList
     */
    public ArrayList<CellularNetworkHolder> getPendingCNRequestList() {
        return pendingCNRequestList;
    }

    /**
     * @return the queryEndTime
     */
    public long getQueryEndTime() {
        return queryEndTime;
    }

    /**
     * @return the queryStartTime
     */
    public long getQueryStartTime() {
        return queryStartTime;
    }

    /**
     * @return the succeededAPRequestList
     */
    public ArrayList<NetworkEntry> getSucceededAPRequestList() {
        // All succeeded getters return the live lists held by the inner holder.
        return succeeded.succeededAPRequestList;
    }

    /**
     * @return the succeededAPResponseList
     */
    public ArrayList<ThemisApResponse> getSucceededAPResponseList() {
        return succeeded.succeededAPResponseList;
    }

    /**
     * @return the succeededCNRequestList
     */
    public ArrayList<CellularNetworkHolder> getSucceededCNRequestList() {
        return succeeded.succeededCNRequestList;
    }

    /**
     * @return the succeededCNResponseList
     */
    public ArrayList<ThemisCNResponse> getSucceededCNResponseList() {
        return succeeded.succeededCNResponseList;
    }

    public boolean hasSuccessfulCNResponses() {
        return ( succeeded.succeededCNResponseList.size() > 0 );
    }

    /**
     * Counts only access-point responses. Cellular responses are checked by
     * hasSuccessfulCNResponses.
     */
    public boolean hasSuccessfulResponses() {
        return ( succeeded.succeededAPResponseList.size() > 0 );
    }

    public boolean isAnyPending() {
        // True if either pending list has an entry. For example, no access-point requests and one
        // cell request still give true.
        return ( pendingAPRequestList.size() > 0 || pendingCNRequestList.size() > 0 );
    }

    /**
     * @param dnsQueryTime the dnsQueryTime to set
     */
    public void setDnsQueryTime( long dnsQueryTime ) {
        this.dnsQueryTime = dnsQueryTime;
    }

    /**
     * @param kronosState the kronosState to set
     */
    public void setKronosState( UsePreference kronosState ) {
        this.kronosState = kronosState;
    }

    /**
     * @param loc the location to set
     */
    public void setLocation( Location loc ) {
        location = loc;
    }

    /**
     * Sets pending list
     * @param _pending the pendingAPRequestList to set
     */
    public void setPendingAPRequestList( ArrayList<NetworkEntry> _pending ) {
        // The given list is stored as is, not copied, so the caller and this state share it from
        // then on.
        pendingAPRequestList = _pending;
    }

    /**
     * @param pendingCNRequestList the pendingCNRequestList to set
     */
    public void setPendingCNRequestList( ArrayList<CellularNetworkHolder> pendingCNRequestList ) {
        this.pendingCNRequestList = pendingCNRequestList;
    }

    /**
     * @param queryEndTime the queryEndTime to set
     */
    public void setQueryEndTime( long queryEndTime ) {
        this.queryEndTime = queryEndTime;
    }

    /**
     * @param queryStartTime the queryStartTime to set
     */
    public void setQueryStartTime( long queryStartTime ) {
        this.queryStartTime = queryStartTime;
    }

    /**
     * This is a non-static inner class, so each instance is bound to the ThemisQueryState that
     * created it.
     */
    private class SucceededResults {
        private ArrayList<NetworkEntry> succeededAPRequestList;
        private ArrayList<ThemisApResponse> succeededAPResponseList;
        private ArrayList<CellularNetworkHolder> succeededCNRequestList;
        private ArrayList<ThemisCNResponse> succeededCNResponseList;

        public SucceededResults() {
            succeededAPRequestList = new ArrayList<NetworkEntry>();
            succeededAPResponseList = new ArrayList<ThemisApResponse>();
            succeededCNRequestList = new ArrayList<CellularNetworkHolder>();
            succeededCNResponseList = new ArrayList<ThemisCNResponse>();

        }
    }
}
