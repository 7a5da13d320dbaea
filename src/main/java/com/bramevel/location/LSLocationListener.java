package com.bramevel.location;

import android.location.Location;

/**
 * Receives location fixes from LSLocationHelper, on its handler thread.
 */
public interface LSLocationListener {

	void onLocationChanged(Location location);
}
