/*
 * Holds one saved hotspot as a mutable bean with a getter and setter per column. LSHotspotDao_Impl
 * reads rows through the no-argument constructor plus setters and writes them through the getters;
 * the second constructor builds a row from a downloaded LSHotspot, and LSHotspot(LSHotspotEntity)
 * turns it back. Field order here matches the insert's column list and bind indexes.
 */
package com.bramevel.db.entity;

import com.bramevel.LSHotspot;

/**
 * Row of the LSHotspot table (see AppDatabase_Impl): a hotspot saved for offline use, tied to the
 * saved area (LSOfflineLocation.key) it was downloaded with.
 */
public class LSHotspotEntity {

	/**
	 * Bound first in the insert and copied as is, so a null uid from the server is stored as NULL.
	 */
	private String uid;
	private String city;
	private String country;
	private String customerId;
	private String macAddress;
	private String mapSearchName;
	private String mediaAccessType;
	/**
	 * The one field with no LSHotspot counterpart; it is lost when converted back to LSHotspot and
	 * can be set only here, by the second constructor or by setOfflineEntryKey.
	 */
	private String offlineEntryKey;
	private String popId;
	private String providerName;
	private String region;
	private String siteAddress;
	private String siteDescription;
	private String siteName;
	private String siteType;
	private String ssid;
	private String state;
	/**
	 * Primitives can't be null: a hotspot without coordinates is stored at 0.0, 0.0 and so falls
	 * inside any box query covering that point.
	 */
	private double latitude;
	private double longitude;
	private int zomGid;
	/**
	 * Copied unchanged from the hotspot; nothing here recomputes it for another position.
	 */
	private double distance;

	/**
	 * Used by LSHotspotDao_Impl, which then sets all 21 fields from the cursor.
	 */
	public LSHotspotEntity() {
	}

	/**
	 * Copies all 20 LSHotspot fields one by one and stamps the saved area's key, so every hotspot
	 * of one download carries the same offlineEntryKey; hotspot must not be null.
	 */
	public LSHotspotEntity(LSHotspot hotspot, String offlineEntryKey) {
		uid = hotspot.getUid();
		city = hotspot.getCity();
		country = hotspot.getCountry();
		customerId = hotspot.getCustomerId();
		macAddress = hotspot.getMacAddress();
		mapSearchName = hotspot.getMapSearchName();
		mediaAccessType = hotspot.getMediaAccessType();
		popId = hotspot.getPopId();
		providerName = hotspot.getProviderName();
		region = hotspot.getRegion();
		siteAddress = hotspot.getSiteAddress();
		siteDescription = hotspot.getSiteDescription();
		siteName = hotspot.getSiteName();
		siteType = hotspot.getSiteType();
		ssid = hotspot.getSsid();
		state = hotspot.getState();
		latitude = hotspot.getLatitude();
		longitude = hotspot.getLongitude();
		zomGid = hotspot.getZomGid();
		distance = hotspot.getDistance();
		this.offlineEntryKey = offlineEntryKey;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getCustomerId() {
		return customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getMapSearchName() {
		return mapSearchName;
	}

	public void setMapSearchName(String mapSearchName) {
		this.mapSearchName = mapSearchName;
	}

	public String getMediaAccessType() {
		return mediaAccessType;
	}

	public void setMediaAccessType(String mediaAccessType) {
		this.mediaAccessType = mediaAccessType;
	}

	public String getOfflineEntryKey() {
		return offlineEntryKey;
	}

	public void setOfflineEntryKey(String offlineEntryKey) {
		this.offlineEntryKey = offlineEntryKey;
	}

	public String getPopId() {
		return popId;
	}

	public void setPopId(String popId) {
		this.popId = popId;
	}

	public String getProviderName() {
		return providerName;
	}

	public void setProviderName(String providerName) {
		this.providerName = providerName;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getSiteAddress() {
		return siteAddress;
	}

	public void setSiteAddress(String siteAddress) {
		this.siteAddress = siteAddress;
	}

	public String getSiteDescription() {
		return siteDescription;
	}

	public void setSiteDescription(String siteDescription) {
		this.siteDescription = siteDescription;
	}

	public String getSiteName() {
		return siteName;
	}

	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}

	public String getSiteType() {
		return siteType;
	}

	public void setSiteType(String siteType) {
		this.siteType = siteType;
	}

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public int getZomGid() {
		return zomGid;
	}

	public void setZomGid(int zomGid) {
		this.zomGid = zomGid;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}
}
