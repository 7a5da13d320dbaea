/*
 * Answers a hotspot search from the local database on its own thread. run() picks the path by
 * request type. A text query is matched against stored hotspots with the text wrapped in "%" on
 * both sides. A nearby request is turned into a bounding box around its centre and filtered by
 * media type, site type and limit. Every answer, including the empty one used when the database or
 * request is missing, goes to the callback as OFFLINE_SEARCH_SUCCESS with error 0, while a request
 * of any other type gets no answer.
 */
package com.bramevel.hotspotfinder;

import android.graphics.PointF;
import android.os.HandlerThread;

import com.bramevel.ILSHotspotResponseCallback;
import com.bramevel.LSHotspot;
import com.bramevel.LSHotspotResponse;
import com.bramevel.db.entity.LSHotspotEntity;
import com.bramevel.hotspotfinder.constants.EnumSearchStatus;

import java.util.ArrayList;
import java.util.List;

class OfflineSearchHandler extends HandlerThread {

	private final OfflineRequest mOfflineRequest;
	private final ILSHotspotResponseCallback mCallback;
	private final AppDatabase mDatabase;

	private static final String TAG = "LS.OfflineSearchHandler";

	OfflineSearchHandler(final OfflineRequest offlineRequest,
			final ILSHotspotResponseCallback callback, final AppDatabase appDatabase) {

		super("OfflineSearchHandler");
		mOfflineRequest = offlineRequest;
		mCallback = callback;
		mDatabase = appDatabase;
	}

	private void handleOfflineNearbyRequest(
			final OfflineNearbyRequest offlineNearbyRequest) {

		// The requested radius is used only when it lies between 1 and 29, so 10 stays 10, while
		// 0, -5 or 50 fall back to 30.
		int radius = 30;
		final int reqRadius = offlineNearbyRequest.getRadius();
		if (reqRadius > 0 && reqRadius < 30)
			radius = reqRadius;

		// QueryUtil returns the north, east, south and west points at that distance, with latitude
		// in x and longitude in y, and the box edges are read from those points.
		final PointF[] pointFs = QueryUtil.getFineQueryPoints(
				offlineNearbyRequest.getLatitude(),
				offlineNearbyRequest.getLongitude(), radius);

		final double northEastLat = pointFs[0].x;
		final double northEastLong = pointFs[3].y;
		final double southWestLat = pointFs[2].x;
		final double southWestLong = pointFs[1].y;
		// When no media or site type is given, "%" is passed to the DAO in its place.
		String mediaType = "%";
		String siteType = "%";

		if (offlineNearbyRequest.getMediaType() != null)
			mediaType = offlineNearbyRequest.getMediaType()
					.toString();

		if (offlineNearbyRequest.getSiteType() != null)
			siteType = offlineNearbyRequest.getSiteType()
					.toString();

		int limit = 200;

		// A limit of 0 means the default of 200; any other value, negative included, is passed on
		// as is.
		final int requestLimit = offlineNearbyRequest.getLimit();
		if (requestLimit != 0)
			limit = requestLimit;

		final List<LSHotspotEntity> lsHotspotEntities = mDatabase
				.LSHotspotDao().getNearbyHotspots(
						northEastLat, northEastLong,
						southWestLat, southWestLong, mediaType,
						siteType, limit);

		final List<LSHotspot> lsHotspotList = new ArrayList<>();

		for (final LSHotspotEntity lsHotspotEntity : lsHotspotEntities)
			lsHotspotList.add(new LSHotspot(lsHotspotEntity));

		notifyCallback(lsHotspotList);
	}

	private void notifyCallback(final List<LSHotspot> hotspots) {

		if (mCallback != null) {
			// The list is copied into an array sized to it, so an empty list gives an empty array
			// rather than null.
			final LSHotspotResponse response = new LSHotspotResponse();
			response.setHotspots(hotspots.toArray(new LSHotspot[hotspots
					.size()]));
			mCallback.onHotspotResponse(
					EnumSearchStatus.OFFLINE_SEARCH_SUCCESS,
					response, 0);
		}
	}

	@Override
	public void run() {

		if (mDatabase != null) {
			if (mOfflineRequest != null) {
				if (mOfflineRequest instanceof OfflineQueryRequest) {
					final String query = ((OfflineQueryRequest) mOfflineRequest)
							.getQuery();
					final List<LSHotspotEntity> lsHotspotEntities = mDatabase
							.LSHotspotDao().getSelectOfflineLSHotSpots(
									"%" + query + "%");

					if (lsHotspotEntities != null
							&& lsHotspotEntities.size() > 0) {

						final List<LSHotspot> lsHotspots = new ArrayList<>();
						for (final LSHotspotEntity lsHotspotEntity : lsHotspotEntities) {
							final LSHotspot lsHotspot = new LSHotspot(
									lsHotspotEntity);
							lsHotspots.add(lsHotspot);
						}

						notifyCallback(new ArrayList<>(lsHotspots));
					} else
						notifyCallback(new ArrayList<LSHotspot>());
				} else if (mOfflineRequest instanceof OfflineNearbyRequest)
					handleOfflineNearbyRequest((OfflineNearbyRequest) mOfflineRequest);
			} else
				notifyCallback(new ArrayList<LSHotspot>());
		} else
			notifyCallback(new ArrayList<LSHotspot>());
	}
}
