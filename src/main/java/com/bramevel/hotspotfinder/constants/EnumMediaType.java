package com.bramevel.hotspotfinder.constants;

/**
 * Media access type filter of a search; its name is sent as the mediatype parameter and compared
 * with the mediaAccessType column offline.
 */
public enum EnumMediaType {
	WIFI,
	WIRED
}
