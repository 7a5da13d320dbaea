package com.bramevel.ui.activity;

import android.content.Context;
import android.os.Handler;

/**
 * Second step of a hotspot's Places lookup: the details of the place the basic search found
 * (address, phone, website, opening hours, photo references). The record goes to HotspotDataStore
 * and the activity gets GP_DETAIL_RESULT.
 */
class HotspotSearchGPDetailHandler extends HotspotSearchHandler {

    private final String mReference;

    HotspotSearchGPDetailHandler(Context context, Handler onHttpInterfaceCallback, String reference) {
        super(context, onHttpInterfaceCallback);
        mReference = reference;
        createHttpClient();
    }

    @Override
    protected String getUrlString() {
        return HotspotSearchApi.getGooglePlaceDetailURI(mReference);
    }

    @Override
    protected void parseResponse(String response) {
        HotspotDataStore.mHotspotGPRecord = mHotspotJsonParser.parseHotspotGPDetailResponse(mContext, response);
    }

    @Override
    protected int getMessageType() {
        return HotspotUtils.MessageType.GP_DETAIL_RESULT.ordinal();
    }
}
