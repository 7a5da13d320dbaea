/*
 * Reads the registered cells from Android's TelephonyManager and turns each into a
 * CellularNetwork. getCellularNetworkInfo checks the SDK level, and readCellNetworks checks
 * location permission. readCellNetworks maps GSM, CDMA, LTE and WCDMA cell info into the shared
 * seven-field shape, filling unused fields with 0. The result is null when the SDK is too old,
 * permission is missing or no cell list is available; otherwise it is a list, possibly empty.
 */
package com.sollevel.themis.cellular;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;

import com.sollevel.permission.PermissionManager;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.OmLogger;

import java.util.ArrayList;
import java.util.List;

public class CellularNetworkInfoProvider
{
    public CellularNetworkInfoProvider( Context context ) {
        ctx = context ; 
    }

    public ArrayList<CellularNetwork> getCellularNetworkInfo(){
        
        // Below Jelly Bean MR1 the method returns null without reading anything.
        ArrayList<CellularNetwork> networks = null ;
        if( DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR1 ){
            networks =readCellNetworks();
        }
        return networks ;
    }

    @TargetApi( 18 )
    private ArrayList<CellularNetwork> readCellNetworks() {
        ArrayList<CellularNetwork> cellNetworks = null ;

        // Without location permission, no cell data is read and null is returned, which is
        // distinct from an empty list.
        boolean permissionGranted = PermissionManager.getInstance( ctx ).hasLocationPermission();
        if ( !permissionGranted ) {
            OmLogger.i( logTag, "Permission denied by the user" );
        } else {
            cellNetworks = new ArrayList<CellularNetwork>() ;
            try {
                TelephonyManager tm = (TelephonyManager) ctx.getSystemService( Context.TELEPHONY_SERVICE );
                // A null list from getAllCellInfo is passed on as null rather than turned into an
                // empty list.
                List<CellInfo> infoList = tm.getAllCellInfo();
                if ( infoList == null ) {
                    OmLogger.i( logTag, "no cell info list available" );
                    cellNetworks = null ;
                } else{
                    
                    for(CellInfo info : infoList ){
                        
                        // Only cells the device is registered on are kept. All other entries in
                        // the list are skipped.
                        if(!info.isRegistered()){
                            continue ;
                        }
                        //get all them registered
                        if(info instanceof CellInfoGsm ){
                            CellInfoGsm gsm = (CellInfoGsm)info ;
                            CellIdentityGsm identityGsm = gsm.getCellIdentity();
                            // GSM and WCDMA cells fill mcc, mnc, lac and cid and leave the three
                            // CDMA ids at 0.
                            cellNetworks.add(
                                    new CellularNetwork( identityGsm.getMcc(), identityGsm.getMnc(),identityGsm.getLac(), identityGsm.getCid() , 0, 0 ,0 ));
                        } else if(info instanceof CellInfoCdma ){
                            CellInfoCdma cdma = (CellInfoCdma)info ;
                            CellIdentityCdma identityCdma  = cdma.getCellIdentity();
                            // CDMA cells set only the base station, network and system ids, and
                            // leave the four GSM-style fields at 0.
                            cellNetworks.add(
                                    new CellularNetwork( 0, 0, 0, 0 , identityCdma.getBasestationId(),
                                            identityCdma.getNetworkId(), identityCdma.getSystemId() ));
                            
                        }
                        else if(info instanceof CellInfoLte){
                            CellInfoLte lte  = (CellInfoLte)info ;
                            CellIdentityLte identityLte = lte.getCellIdentity();
                            // The LTE tracking area code goes into the location area code slot,
                            // and the LTE cell identity into the cell id slot.
                            cellNetworks.add(
                                    new CellularNetwork( identityLte.getMcc(), identityLte.getMnc(), identityLte.getTac(), identityLte.getCi() , 0, 0 ,0 ));

                        } else if(info instanceof CellInfoWcdma ){
                            CellInfoWcdma wcdma = (CellInfoWcdma)info ;
                            CellIdentityWcdma identityWcdma  = wcdma.getCellIdentity();
                            cellNetworks.add(
                                    new CellularNetwork( identityWcdma.getMcc(), identityWcdma.getMnc(),identityWcdma.getLac(), identityWcdma.getCid() , 0, 0 ,0 ));
                                   
                        }else{
                            // Cell types other than the four handled above are logged and skipped.
                            OmLogger.e( "Unknown Type!" );
                        }
                    }
                }
            } catch ( Exception e ) {
                // Any exception during the read is logged, and the list collected so far is
                // returned, so a failure can yield a partial list.
                OmLogger.e( logTag, "Exception", e.getMessage() );
            } // end of catch
        }
        return cellNetworks ;
    }
    
    private final Context ctx ;
    private final String logTag =  "OM.CNIP";

}
