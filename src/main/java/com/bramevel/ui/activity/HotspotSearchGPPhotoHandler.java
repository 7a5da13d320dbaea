package com.bramevel.ui.activity;

import android.content.Context;
import android.os.Handler;

/**
 * Last step of a hotspot's Places lookup: the URL of one place photo at the given size, which
 * MapsActivity downloads itself.
 */
class HotspotSearchGPPhotoHandler extends HotspotSearchHandler {

    private final String mMaxHeight;
    private final String mMaxWidth;
    private final String mPhotoReference;

    HotspotSearchGPPhotoHandler(Context context, Handler onHttpInterfaceCallback, String maxHeight,
            String maxWidth, String photoReference) {
        super(context, onHttpInterfaceCallback);
        mMaxHeight = maxHeight;
        mMaxWidth = maxWidth;
        mPhotoReference = photoReference;
        createHttpClient();
    }

    @Override
    protected String getUrlString() {
        return HotspotSearchApi.getGooglePlacePhotoURI(mMaxHeight, mMaxWidth, mPhotoReference);
    }
}
