/*
 * Downloads the hotspots inside a bounding box for offline use on its own thread. run() first
 * refuses the download when 25 or more locations are already stored or when one with the same
 * centre key exists. It then names the location by reverse-geocoding its centre if no name was
 * given, builds the location entity and starts an online bound search with itself as the callback.
 * onHotspotResponse sizes the entity from the hotspot count, stores the entity and its hotspots,
 * and reports a status code to the download callback. Both steps share the entity built in run(),
 * so run() must come before the response arrives.
 */
package com.bramevel.hotspotfinder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.HandlerThread;

import com.bramevel.ILSHotspotResponseCallback;
import com.bramevel.ILSOfflineDownloadCallback;
import com.bramevel.LSCore;
import com.bramevel.LSHotspot;
import com.bramevel.LSHotspotResponse;
import com.bramevel.db.entity.LSHotspotEntity;
import com.bramevel.db.entity.LSOfflineLocationEntity;
import com.bramevel.hotspotfinder.constants.EnumSearchStatus;
import com.bramevel.util.Log;
import com.bramevel.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class OfflineDownloadHandler extends HandlerThread implements
		ILSHotspotResponseCallback {

	private final Context mContext;
	private final double mNorthEastLat;
	private final double mNorthEastLong;
	private final double mSouthWestLat;
	private final double mSouthWestLong;

	/**
	 * Starts as the caller's name; run() replaces it with a geocoded locality when it is null or
	 * empty.
	 */
	private String mKey;
	private final ILSOfflineDownloadCallback mCallback;
	private final AppDatabase mAppDatabase;
	private static final String TAG = "LS.OfflineDownloadHandler";

	/**
	 * Built in run() before the bound search starts and read by onHotspotResponse; it stays null
	 * until then.
	 */
	private LSOfflineLocationEntity mOfflineLocationEntity;

	/**
	 * Estimated storage per stored hotspot, so 1000 hotspots give a size of 1000 * 0.00034 = 0.34.
	 */
	private static final double HSF_RECORD_SIZE_IN_MB = 0.00034;

	OfflineDownloadHandler(final Context context,
			final double northEastLat, final double northEastLong,
			final double southWestLat, final double southWestLong,
			final String name, final ILSOfflineDownloadCallback callback,
			final AppDatabase appDatabase) {

		super(OfflineDownloadHandler.TAG);

		mContext = context;
		mNorthEastLat = northEastLat;
		mNorthEastLong = northEastLong;
		mSouthWestLat = southWestLat;
		mSouthWestLong = southWestLong;
		mKey = name;
		mCallback = callback;
		mAppDatabase = appDatabase;
	}

	/**
	 * The centre is the mean of the two corners, so latitudes 10.0 and 8.0 give 9.0; together with
	 * getLongitude it forms the location key.
	 */
	private double getLatitude() {
		return (mNorthEastLat + mSouthWestLat) / 2;
	}

	private double getLongitude() {
		return (mNorthEastLong + mSouthWestLong) / 2;
	}

	/**
	 * Joins the two parts with ", " when both are non-empty, returns the sub-locality alone when
	 * only it is non-empty, and otherwise returns locality as given, which may itself be null or
	 * empty.
	 */
	private String normalizeLocalityString(final String subLocality,
			final String locality) {

		if (subLocality != null && subLocality.length() > 0
				&& locality != null && locality.length() > 0)
			return subLocality + ", " + locality;
		else {
			if (subLocality != null && subLocality.length() > 0)
				return subLocality;
			else
				return locality;
		}
	}

	private void notifyCallback(final int status,
			final LSOfflineLocationEntity lsOfflineLocationEntity) {

		// Status reports are dropped when no callback was given.
		if (mCallback != null)
			mCallback.onDownloadStatus(status, lsOfflineLocationEntity);
	}

	@Override
	public void onHotspotResponse(final EnumSearchStatus status,
			final LSHotspotResponse response, final int error) {

		// Only a successful search with a non-empty hotspot list stores anything; every other
		// success or failed outcome reports 113 with no entity, and any other status, such as a
		// progress update, reports nothing.
		if (status == EnumSearchStatus.HOTSPOT_SEARCH_SUCCESS) {

			if (response != null) {
				final LSHotspotResponse.HotspotResponseType hotspotResponseType = response
						.getResponseType();
				if (hotspotResponseType == LSHotspotResponse.HotspotResponseType.HOTSPOT) {
					final List<LSHotspot> lsHotspots = response.getHotspots();
					final int size = lsHotspots.size();
					if (size > 0) {

						// The size comes from the hotspot count alone, before any entity is built.
						mOfflineLocationEntity.setSize(size
								* HSF_RECORD_SIZE_IN_MB);
						final List<LSHotspotEntity> lsHotspotEntityList = new ArrayList<>();
						for (final LSHotspot lsHotspot : lsHotspots) {
							final LSHotspotEntity lsHotspotEntity = new LSHotspotEntity(
									lsHotspot,
									mOfflineLocationEntity.getKey());
							lsHotspotEntityList.add(lsHotspotEntity);
						}

						// Without a database the entities are built but not stored, yet code 112
						// is still reported with the entity.
						if (mAppDatabase != null) {
							mAppDatabase.LSOfflineLocationDao().insert(
									mOfflineLocationEntity);
							mAppDatabase.LSHotspotDao().insertAll(
									lsHotspotEntityList);
						}

						notifyCallback(
								112,
								mOfflineLocationEntity);
					} else
						notifyCallback(
								113,
								null);

				} else
					notifyCallback(
							113,
							null);

			} else
				notifyCallback(
						113,
						null);

		} else if (status == EnumSearchStatus.HOTSPOT_SEARCH_FAILED)
			notifyCallback(
					113,
					null);
	}

	@Override
	public void run() {

		if (mAppDatabase != null) {
			final List<LSOfflineLocationEntity> lsOfflineLocationEntities = mAppDatabase
					.LSOfflineLocationDao()
					.loadLSOfflineLocations();

			if (lsOfflineLocationEntities != null) {

				// At 25 or more stored locations the download stops with code 114 before any
				// network work.
				if (lsOfflineLocationEntities.size() >= 25) {
					notifyCallback(
							114,
							null);
					return;
				}

				// A stored location whose key equals this box's "lat:long" centre key counts as
				// already downloaded and is returned with code 110 instead of being downloaded
				// again.
				for (final LSOfflineLocationEntity lsOfflineLocationEntity : lsOfflineLocationEntities) {
					if (lsOfflineLocationEntity
							.getKey()
							.equals(Double.toString(getLatitude())
									+ ":"
									+ Double.toString(getLongitude()))) {
						notifyCallback(
								110,
								lsOfflineLocationEntity);

						return;
					}
				}
			}
		}

		if (StringUtil
				.isNullOrEmpty(mKey)) {

			final Geocoder geocoder = new Geocoder(mContext);

			// If no geocoder is available, the name stays null or empty and the download still
			// goes on.
			if (Geocoder.isPresent()) {

				List<Address> list = null;

				try {
					list = geocoder.getFromLocation(
							getLatitude(),
							getLongitude(), 1);
				} catch (final IOException e) {
					Log.e(TAG, e.getMessage());
				}

				// When the lookup fails or finds nothing, code 102 is reported, but the download
				// continues with the name unset.
				if (list != null && list.size() > 0) {
					final Address address = list.get(0);
					final String locality = address
							.getLocality();
					final String subLocality = address
							.getSubLocality();

					mKey = normalizeLocalityString(subLocality, locality);
				} else
					notifyCallback(
							102,
							null);
			}
		}

		mOfflineLocationEntity = new LSOfflineLocationEntity();
		mOfflineLocationEntity
				.setCenterLat(getLatitude());
		mOfflineLocationEntity
				.setCenterLong(getLongitude());
		mOfflineLocationEntity.setName(mKey);
		mOfflineLocationEntity.setRadius(30);
		// This is the same key format checked against stored locations above; a centre of 9.0,
		// 77.5 gives "9.0:77.5".
		mOfflineLocationEntity
				.setKey(Double.toString(getLatitude())
						+ ":"
						+ Double.toString(getLongitude()));
		mOfflineLocationEntity.setSpanLat(0D);
		mOfflineLocationEntity.setSpanLong(0D);
		// Code 111 goes out before the search starts, so the caller hears of the start before any
		// response.
		notifyCallback(111,
				null);

		// The result comes back through onHotspotResponse on this object, which was passed as the
		// callback.
		LSCore.getHotspotFinder().initiateBoundSearch(mNorthEastLat,
				mNorthEastLong, mSouthWestLat, mSouthWestLong, this,
				5000);

	}
}
