package com.bramevel.ui.activity;

import android.content.Context;
import android.os.Handler;

import com.bramevel.LSCore;
import com.bramevel.util.StringUtil;

/**
 * Asks the hotspot server for the Google API key when Places refused the request; a key received
 * is kept in HotspotDataStore for the following Places lookups, and the activity gets
 * GOOGLE_API_KEY_RESULT with the site that was being looked up.
 */
class HotspotSearchAPIKeyHandler extends HotspotSearchHandler {

    private final String mSiteName;

    HotspotSearchAPIKeyHandler(Context context, Handler onHttpInterfaceCallback, String siteName) {
        super(context, onHttpInterfaceCallback);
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
        if (!StringUtil.isNullOrEmpty(key)) {
            HotspotDataStore.mGoogleAPIKey = key;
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
