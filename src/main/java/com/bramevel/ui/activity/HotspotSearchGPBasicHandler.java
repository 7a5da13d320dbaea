package com.bramevel.ui.activity;

import android.content.Context;
import android.os.Handler;

/**
 * First step of a hotspot's Places lookup: a nearby search by the hotspot's name and address
 * around its position. The record (status and the first result's reference) goes to
 * HotspotDataStore and the activity gets GP_BASIC_RESULT.
 */
class HotspotSearchGPBasicHandler extends HotspotSearchHandler {

    /** Search radius around the hotspot, in metres. */
    private static final String SEARCH_RADIUS_METERS = "500";

    private final String mSiteName;

    HotspotSearchGPBasicHandler(Context context, Handler onHttpInterfaceCallback, String latitude,
            String longitude, String siteName) {
        super(context, onHttpInterfaceCallback);
        mLat = latitude;
        mLong = longitude;
        mSiteName = siteName;
        createHttpClient();
    }

    @Override
    protected String getUrlString() {
        return HotspotSearchApi.getGooglePlaceBasicURI(mLat, mLong, SEARCH_RADIUS_METERS, mSiteName);
    }

    @Override
    protected void parseResponse(String response) {
        HotspotDataStore.mHotspotGPRecord = mHotspotJsonParser.parseHotspotGPBasicResponse(response);
    }

    @Override
    protected int getMessageType() {
        return HotspotUtils.MessageType.GP_BASIC_RESULT.ordinal();
    }
}
