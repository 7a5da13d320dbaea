package com.bramevel.hotspotfinder;

import android.graphics.PointF;

/**
 * Bounding points for offline nearby searches, computed on a spherical Earth.
 */
class QueryUtil {

	// Destination point from a source (x = lat, y = long) for a distance in metres and a bearing in degrees
	private static PointF calculatePosition(final PointF source,
			final double distance, final double bearing) {

		// Equatorial radius in metres, the WGS-84 semi-major axis.
		final double EARTH_RADIUS = 6378137;

		double lat2, lon2;

		lat2 = Math.toRadians(source.x);
		lon2 = Math.toRadians(source.y);
		// Angular distance in radians; 30 km gives 30000 / 6378137 ≈ 0.0047 rad ≈ 0.27°.
		final double angular = distance / EARTH_RADIUS;
		final double azimuth = Math.toRadians(bearing);

		final double lat3 = Math.asin(Math.sin(lat2) * Math.cos(angular)
				+ Math.cos(lat2) * Math.sin(angular) * Math.cos(azimuth));
		final double long3 = lon2
				+ Math.atan2(Math.sin(azimuth) * Math.sin(angular)
						* Math.cos(lat2), Math.cos(angular)
						- Math.sin(lat2) * Math.sin(lat3));

		lat2 = Math.toDegrees(lat3);
		lon2 = Math.toDegrees(long3);

		// Float keeps about 7 significant digits, which is roughly metre-level precision for
		// coordinates.
		return new PointF((float) lat2, (float) lon2);
	}

	// Returns the north, east, south and west points at the given radius (km)
	static PointF[] getFineQueryPoints(final double latitude, final double longitude,
			final double radius) {

		final PointF centralPoint = new PointF();
		centralPoint.x = (float) latitude;
		centralPoint.y = (float) longitude;

		// Radius is in km. For example, 30 km north of (0, 0) lands near (0.2695, 0).
		final double distance = radius * 1000;
		final PointF northPoint = calculatePosition(centralPoint, distance, 0);
		final PointF eastPoint = calculatePosition(centralPoint, distance, 90);
		final PointF southPoint = calculatePosition(centralPoint, distance,
				180);
		final PointF westPoint = calculatePosition(centralPoint, distance, 270);

		return new PointF[] { northPoint, eastPoint, southPoint, westPoint };
	}
}
