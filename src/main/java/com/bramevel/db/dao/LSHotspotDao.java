package com.bramevel.db.dao;

import com.bramevel.db.entity.LSHotspotEntity;

import java.util.List;

/**
 * Data access for the LSHotspot table; LSHotspotDao_Impl runs the SQL.
 */
public interface LSHotspotDao {

	void insertAll(List<LSHotspotEntity> lsHotspotEntities);

	/**
	 * Hotspots inside the box from southLat to northLat and from westLong to eastLong whose media
	 * and site type match the LIKE patterns ("%" for any), at most limit rows.
	 */
	List<LSHotspotEntity> getNearbyHotspots(double northLat, double westLong, double southLat,
			double eastLong, String mediaType, String siteType, int limit);

	/**
	 * Hotspots whose name, address, city or SSID match the LIKE pattern.
	 */
	List<LSHotspotEntity> getSelectOfflineLSHotSpots(String query);
}
