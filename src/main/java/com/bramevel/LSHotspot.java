/*
 * Carries one hotspot, filled either by Gson, which uses the no-argument constructor and sets
 * fields by their SerializedName keys, or from a stored LSHotspotEntity when searches run offline.
 * It has getters only, so neither route can be changed afterwards through its own methods.
 * toJsonString writes it back out with Gson, and equals and hashCode rest on uid alone so hotspots
 * work as set or map keys.
 */
package com.bramevel;

import com.bramevel.db.entity.LSHotspotEntity;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * One hotspot as the hotspot server sends it (a JSON object with the keys below, the same keys
 * HotspotJsonParser names) and as it is stored offline in LSHotspotEntity. Two hotspots are equal
 * when their uid is.
 */
public class LSHotspot {

	@SerializedName("UID")
	private String uid;
	@SerializedName("SiteName")
	private String siteName;
	@SerializedName("SSID")
	private String ssid;
	@SerializedName("SiteAddress")
	private String siteAddress;
	@SerializedName("SiteType")
	private String siteType;
	@SerializedName("SiteDescription")
	private String siteDescription;
	@SerializedName("MapSearchName")
	private String mapSearchName;
	@SerializedName("City")
	private String city;
	@SerializedName("State")
	private String state;
	@SerializedName("Region")
	private String region;
	@SerializedName("Country")
	private String country;
	@SerializedName("MediaAccessType")
	private String mediaAccessType;
	@SerializedName("ProviderName")
	private String providerName;
	@SerializedName("PopID")
	private String popId;
	@SerializedName("CustomerID")
	private String customerId;
	@SerializedName("MacAddress")
	private String macAddress;
	@SerializedName("ZomGid")
	private int zomGid;
	@SerializedName("Latitude")
	private double latitude;
	@SerializedName("Longitude")
	private double longitude;
	/**
	 * Lowercase key, unlike the others: a reply sending "Distance" leaves this at 0.0.
	 */
	@SerializedName("distance")
	private double distance;

	/**
	 * Gson starts here; any key missing from the JSON leaves its field at null or 0.
	 */
	public LSHotspot() {
	}

	/**
	 * Copies every field the entity has except offlineEntryKey, which has no place here; entity
	 * must not be null.
	 */
	public LSHotspot(LSHotspotEntity entity) {
		uid = entity.getUid();
		siteName = entity.getSiteName();
		ssid = entity.getSsid();
		siteAddress = entity.getSiteAddress();
		siteType = entity.getSiteType();
		siteDescription = entity.getSiteDescription();
		mapSearchName = entity.getMapSearchName();
		city = entity.getCity();
		state = entity.getState();
		region = entity.getRegion();
		country = entity.getCountry();
		mediaAccessType = entity.getMediaAccessType();
		providerName = entity.getProviderName();
		popId = entity.getPopId();
		customerId = entity.getCustomerId();
		macAddress = entity.getMacAddress();
		zomGid = entity.getZomGid();
		latitude = entity.getLatitude();
		longitude = entity.getLongitude();
		distance = entity.getDistance();
	}

	public String getUid() {
		return uid;
	}

	public String getSiteName() {
		return siteName;
	}

	public String getSsid() {
		return ssid;
	}

	public String getSiteAddress() {
		return siteAddress;
	}

	public String getSiteType() {
		return siteType;
	}

	public String getSiteDescription() {
		return siteDescription;
	}

	public String getMapSearchName() {
		return mapSearchName;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public String getRegion() {
		return region;
	}

	public String getCountry() {
		return country;
	}

	public String getMediaAccessType() {
		return mediaAccessType;
	}

	public String getProviderName() {
		return providerName;
	}

	public String getPopId() {
		return popId;
	}

	public String getCustomerId() {
		return customerId;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public int getZomGid() {
		return zomGid;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getDistance() {
		return distance;
	}

	/**
	 * The same JSON the server sends, so new Gson().fromJson(text, LSHotspot.class) reads it back.
	 */
	public String toJsonString() {
		// Null fields are left out, as Gson skips nulls by default, and reading such text back
		// gives null there again.
		return new Gson().toJson(this);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// instanceof lets subclasses compare equal to a plain LSHotspot with the same uid.
		if (!(o instanceof LSHotspot)) {
			return false;
		}
		String otherUid = ((LSHotspot) o).uid;
		// Only uid counts: two hotspots with different names but uid "A1" are equal, and two with
		// null uid are equal to each other.
		return uid == null ? otherUid == null : uid.equals(otherUid);
	}

	@Override
	public int hashCode() {
		// Matches equals: equal uids give equal hashes, and a null uid hashes to 0.
		return uid == null ? 0 : uid.hashCode();
	}
}
