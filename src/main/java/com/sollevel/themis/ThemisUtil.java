package com.sollevel.themis;

import android.content.Context;
import android.os.Build;

import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.UserPreferences;
import com.sollevel.jsonlog.activation.ActivationLog;
import com.sollevel.policy.CMPolicyManager;
import com.sollevel.policy.ProbePolicy.ExcludedManufacturer;
import com.sollevel.policy.ProbePolicy.ExcludedManufacturer.ExcludedModel;
import com.sollevel.util.CounterEncoder;
import com.sollevel.util.DeviceInfo;

import java.util.List;

public class ThemisUtil {


    /**
     * Reads, advances and persists the probe counter. Once the stored value reaches 64^5 =
     * 1,073,741,824 it is reset, so the next value issued is 1. The result is encoded to width 5.
     */
    private static String nextProbeCounter( Context ctx ) {
        long counter = UserPreferences.getInstance( ctx ).getProbeDialerCounter();
        if ( counter >= Math.pow( 64, 5 ) )
            counter = 0;

        counter = counter + 1;
        UserPreferences.getInstance( ctx ).setProbeDialerCounter( counter );
        return CounterEncoder.getEncodedCounter( counter, 5 );
    }

    /*
     * Will return true if the reading value is at least both the current/determined best and the low
     * boundary.
     */
    static boolean isFirstAtLeastBoth( long reading, long best, long lowQuality ) {

        // Ties count: reading 5, best 5, lowQuality 3 gives true.
        return ( reading >= best && reading >= lowQuality );
    }

    /*
     * return whether the device is excluded from sending probes for a particular device/model/version by the probe policy set in Configuration
     * Engine return true if an entry is found with Exclude All or Manufacturer/Model/OS(MinOS, MaxOS) pair
     * false for not found
     */
    static boolean isProbeDisabledByPolicy() {

        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        int sdkVersion = DeviceInfo.getAndroidSdkVersion();
        
        // A null policy list means nothing is excluded.
        List<ExcludedManufacturer> manufacturers = CMPolicyManager.getInstance().getProbeExcludedManufacturers();

        if ( manufacturers != null ) {

            ActivationLog.i( "ThemisUtil", "Probe policy : ", manufacturers.toString() );

            // Find the manufacturer
            for( ExcludedManufacturer _manufacturer : manufacturers ) {

                // If a manufacturer name matches but none of its models do, the search goes on to
                // later entries, so repeated manufacturer names are all checked.
                if ( _manufacturer.getName().equalsIgnoreCase( manufacturer ) ) {

                    if ( _manufacturer.isExcludeAll() ) {
                        return true;
                    }

                    List<ExcludedModel> models = _manufacturer.getModels();
                    if ( models != null ) {

                        // Find the model

                        for( ExcludedModel _model : models ) {

                            // The first matching model decides the result, and later entries are
                            // never looked at.
                            if ( _model.getName().equalsIgnoreCase( model ) ) {

                                int minosver = _model.getMinOsVersion();
                                int maxosver = _model.getMaxOsVersion();

                                // A bound of 0 means unset, and both unset excludes every OS
                                // version. Bounds are inclusive: min 21 and max 23 exclude SDK 21,
                                // 22 and 23.
                                if ( minosver == 0 && maxosver == 0 ) {
                                    return true;
                                } else if ( minosver != 0 && maxosver != 0 ) {

                                    return ( sdkVersion >= minosver && sdkVersion <= maxosver );

                                } else if ( minosver != 0 ) { // only min os ver specified, so for this to be true sdk must be >= minosver
                                                              // specified
                                    return ( sdkVersion >= minosver );
                                } else { // only maxosver specified, so for this to be true sdk must be <= maxosver specified
                                    return ( sdkVersion <= maxosver );
                                }
                            } // done with model checking
                        }

                    }
                }
            }
        }
        return false;
    }

    public static int getAndroidSdkVersion() {

        return Build.VERSION.SDK_INT;
    }

    /**
     * Any other id gives an empty string. dirId must not be null, because a switch on a null
     * String throws NullPointerException. Keep the ids in step with isThemisAuthDirectoryId.
     */
    public static String getAuthMethodFromThemisDirId( String dirId ) {

        String authMethod = "";

        switch ( dirId ) {
        case "-108":
            authMethod = "GI";
            break;
        case "-112":
            authMethod = "FLT1";
            break;
        case "-111":
            authMethod = "FH";
            break;
        case "-109":
            authMethod = "DS";
            break;
        default:
            break;
        }

        return authMethod;
    }

    /**
     * Each call advances the persisted counter, so consecutive calls get different counters until
     * it wraps.
     */
    public static String getIncrementedSessionId( Context context ) {

        String counter = nextProbeCounter( context );
        return "0P" + ApplicationPrefs.getInstance( context ).getClientID() + counter;
    }

    /**
     * True for exactly the ids that getAuthMethodFromThemisDirId maps. Must not be null.
     */
    public static boolean isThemisAuthDirectoryId( String diridStr ) {

        switch ( diridStr ) {
        case "-112":
        case "-108":
        case "-109":
        case "-111":
            return true;
        default:
            return false;
        }
    }
}
