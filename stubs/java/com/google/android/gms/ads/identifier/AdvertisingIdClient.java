package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for the Google Play services advertising-id client (play-services-ads-identifier, not
 * served on Maven Central). Only the members the app calls. Like the service on a device, it keeps
 * one random per-device advertising id (created on first use) and a "limit ad tracking" setting,
 * here in a private preferences file of its own.
 */
public class AdvertisingIdClient {

    private static final String PREFS = "gms_ads_identifier";
    private static final String KEY_ID = "adid";
    private static final String KEY_LIMIT = "limit_ad_tracking";

    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        if (context == null) {
            throw new IOException("no context to reach the advertising id");
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_ID, id).commit();
        }
        return new Info(id, prefs.getBoolean(KEY_LIMIT, false));
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        public Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
