package com.bramevel.hotspotfinder.constants;

/**
 * Site type filter of a search; its name is sent as the sitetype parameter and compared with the
 * siteType column offline. The names are the site types the UI has icons for
 * (HotspotUtils.RESTAURANT, AIRPORT, HOTEL, CONVENTION).
 */
public enum EnumSiteType {
	RESTAURANT,
	AIRPORT,
	HOTEL,
	CONVENTION
}
