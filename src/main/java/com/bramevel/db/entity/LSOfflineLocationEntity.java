/*
 * Plain mutable bean with only the default constructor, so every field starts at null or 0 until
 * its setter runs.
 */
package com.bramevel.db.entity;

/**
 * Row of the LSOfflineLocation table: an area saved for offline use. key is
 * "centreLat:centreLong", size the estimated storage in MB.
 */
public class LSOfflineLocationEntity {

	/**
	 * The value deleteLSOfflineLocationEntity and updateLocationName take, and the one
	 * LSHotspotEntity.offlineEntryKey holds.
	 */
	private String key;
	private String name;
	/**
	 * Stored apart from key: setting the centre again does not change key, which keeps the old
	 * text.
	 */
	private double centerLat;
	private double centerLong;
	private double radius;
	private double size;
	private double spanLat;
	private double spanLong;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getCenterLat() {
		return centerLat;
	}

	public void setCenterLat(double centerLat) {
		this.centerLat = centerLat;
	}

	public double getCenterLong() {
		return centerLong;
	}

	public void setCenterLong(double centerLong) {
		this.centerLong = centerLong;
	}

	public double getRadius() {
		return radius;
	}

	public void setRadius(double radius) {
		this.radius = radius;
	}

	public double getSize() {
		return size;
	}

	public void setSize(double size) {
		this.size = size;
	}

	public double getSpanLat() {
		return spanLat;
	}

	public void setSpanLat(double spanLat) {
		this.spanLat = spanLat;
	}

	public double getSpanLong() {
		return spanLong;
	}

	public void setSpanLong(double spanLong) {
		this.spanLong = spanLong;
	}
}
