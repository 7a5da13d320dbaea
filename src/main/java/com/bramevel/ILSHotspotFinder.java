/*
 * Declares the finder's operations: searches take coordinates, limits and filters, return nothing
 * and deliver results to an ILSHotspotResponseCallback, while saved areas are downloaded through
 * an ILSOfflineDownloadCallback and listed, renamed or deleted by direct return values.
 */
package com.bramevel;

import com.bramevel.db.entity.LSOfflineLocationEntity;
import com.bramevel.hotspotfinder.constants.EnumMediaType;
import com.bramevel.hotspotfinder.constants.EnumSiteType;

import java.util.List;

/**
 * Public surface of the hotspot finder: online searches (nearby, by location, box and cluster),
 * offline searches and the saved offline areas.
 */
public interface ILSHotspotFinder {

	void performNearbyQueryByLocation(double latitude, double longitude, int radius, int limit,
			EnumSiteType siteType, EnumMediaType mediaType, ILSHotspotResponseCallback responseCallback);

	void performClusterQuery(double nelat, double nelong, double swlat, double swlong,
			ILSHotspotResponseCallback responseCallback);

	/**
	 * Takes no coordinates, unlike performNearbyQueryByLocation.
	 */
	void performNearbyOnlineQuery(int radius, int limit, EnumSiteType siteType, EnumMediaType mediaType,
			ILSHotspotResponseCallback responseCallback);

	void performOfflineQueryByLocation(double latitude, double longitude, int radius, int limit,
			EnumSiteType siteType, EnumMediaType mediaType, ILSHotspotResponseCallback responseCallback);

	/**
	 * Corners come north-east then south-west, latitude before longitude; name labels the saved
	 * area.
	 */
	void downloadOfflineLocations(double northEastLat, double northEastLong, double southWestLat,
			double southWestLong, String name, ILSOfflineDownloadCallback callback);

	List<LSOfflineLocationEntity> getSavedOfflineLocations();

	boolean updateOfflineLocationName(String oldName, String newName);

	boolean deleteOfflineLocationEntity(String name);

	/**
	 * limit follows the callback here, while the nearby queries take it before the type filters.
	 */
	void initiateBoundSearch(double nLat, double nLong, double sLat, double sWLat,
			ILSHotspotResponseCallback responseCallback, int limit);

	void searchOfflineDb(String name, ILSHotspotResponseCallback responseCallback);
}
