/*
 * Wraps one CellularNetwork. clone returns a new CellularNetwork with the same seven field values,
 * not a new holder, so callers wrap the result again, as ThemisQueryState.clone does.
 */
package com.sollevel.themis.cellular;

public class CellularNetworkHolder {
    public CellularNetworkHolder( CellularNetwork network) {
        cellularNetwork = network ;
    }
    @Override
    public CellularNetwork clone(){
        int mcc  = cellularNetwork.getMobileCountryCode();
        int mnc = cellularNetwork.getMobileNetworkCode();
        int lac =cellularNetwork.getLocationAreaCode();
        int ci = cellularNetwork.getCellId();
        int bid = cellularNetwork.getBaseStationId();
        int nid = cellularNetwork.getNetworkId();
        int sid = cellularNetwork.getSystemId();
        // The arguments must follow the constructor order: mcc, mnc, lac, ci, bid, nid, sid.
        CellularNetwork clone = new CellularNetwork( mcc , mnc , lac , ci ,  bid, nid, sid );
        return clone ;
    }

    public  CellularNetwork getCellularNetwork() {
        return cellularNetwork;
    }
    private final CellularNetwork cellularNetwork;
}
