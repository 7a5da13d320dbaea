package com.bramevel;

import com.google.gson.annotations.SerializedName;

/**
 * One cluster of a cluster search reply: how many hotspots it holds, its centre and, for a
 * cluster of one, that hotspot.
 */
public class LSCluster {

	@SerializedName("Size")
	private int size;
	@SerializedName("Centroid")
	private Centroid centroid;
	@SerializedName("Hotspot")
	private LSHotspot hotspot;

	public int getSize() {
		return size;
	}

	public Centroid getCentroid() {
		return centroid;
	}

	public LSHotspot getHotspot() {
		return hotspot;
	}

	public static class Centroid {
		@SerializedName("Latitude")
		private double latitude;
		@SerializedName("Longitude")
		private double longitude;

		public double getLatitude() {
			return latitude;
		}

		public double getLongitude() {
			return longitude;
		}
	}
}
