package com.bramevel.ui.activity;

import android.content.Context;
import android.os.Handler;

import com.bramevel.LSCore;
import com.bramevel.util.StringUtil;

/**
 * Asks the hotspot server for the Google API key when Places refused the request; a key received
 * is kept in HotspotDataStore for the following Places lookups, and a new key sends the Places
 * lookup of the site again through the same callback. The activity also gets
 * GOOGLE_API_KEY_RESULT with the site that was being looked up.
 */
class HotspotSearchAPIKeyHandler extends HotspotSearchHandler {

    private final String mSiteName;

    HotspotSearchAPIKeyHandler(Context context, Handler onHttpInterfaceCallback, String latitude,
            String longitude, String siteName) {
        super(context, onHttpInterfaceCallback);
        mLat = latitude;
        mLong = longitude;
        mSiteName = siteName;
        createHttpClient();
    }

    @Override
    protected String getUrlString() {
        return HotspotSearchApi.getHotspotGoogleAPIKeyURI(LSCore.getHotspotFinderUrl());
    }

    @Override
    protected void parseResponse(String response) {
        String key = mHotspotJsonParser.parseHotspotGoogleAPIKeyResponse(mContext, response);
        // The same key again would be refused again, so only a new key sends the lookup again.
        if (!StringUtil.isNullOrEmpty(key) && !key.equals(HotspotDataStore.mGoogleAPIKey)) {
            HotspotDataStore.mGoogleAPIKey = key;
            // on the callback's thread, as the first lookup was sent
            mOnCallback.post(new Runnable() {
                @Override
                public void run() {
                    HotspotSearchGPBasicHandler handler = new HotspotSearchGPBasicHandler(mContext, mOnCallback,
                            mLat, mLong, mSiteName);
                    handler.setSearchingProgressDialog(false);
                    handler.search();
                }
            });
        }
    }

    @Override
    protected int getMessageType() {
        return HotspotUtils.MessageType.GOOGLE_API_KEY_RESULT.ordinal();
    }

    @Override
    protected Object getMessageObject() {
        return mSiteName;
    }
}
