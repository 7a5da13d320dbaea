package com.bramevel.location;

import android.location.Location;

/**
 * Where a location service hands each new fix (LSLocationHelper).
 */
interface ILocationUpdater {

	void onLocationChanged(Location location);
}
