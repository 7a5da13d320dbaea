package com.bramevel;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Result of a search: hotspots, or for a cluster search either clusters or hotspots, as told by
 * the reply's type (the cluster server sends this object as JSON).
 */
public class LSHotspotResponse {

	public enum HotspotResponseType {
		HOTSPOT,
		CLUSTER
	}

	@SerializedName("Type")
	private HotspotResponseType responseType;
	@SerializedName("Hotspots")
	private List<LSHotspot> hotspots;
	@SerializedName("Clusters")
	private List<LSCluster> clusters;

	public void setHotspots(LSHotspot[] hotspots) {
		this.hotspots = new ArrayList<>(Arrays.asList(hotspots));
		this.responseType = HotspotResponseType.HOTSPOT;
	}

	/**
	 * Never null: an absent list reads as empty.
	 */
	public List<LSHotspot> getHotspots() {
		return hotspots != null ? hotspots : new ArrayList<LSHotspot>();
	}

	public List<LSCluster> getClusters() {
		return clusters != null ? clusters : new ArrayList<LSCluster>();
	}

	public HotspotResponseType getResponseType() {
		return responseType;
	}
}
