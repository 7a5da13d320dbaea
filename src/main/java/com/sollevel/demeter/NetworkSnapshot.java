package com.sollevel.demeter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import com.sollevel.conn.wlan.WifiNetwork;

/**
 * Maintains a list of networks and their access points.
 * Can calculate the overlap coefficients based on a another NetworkSnapshot 
 */
class NetworkSnapshot {
	
	/**
	 * Keyed by SSID, so for duplicate SSIDs in the input the last network wins. Entries are clones
	 * of the input.
	 */
	private HashMap<String, WifiNetwork> networkMap;
	
	public NetworkSnapshot(List<WifiNetwork> networks) {
		
		this.networkMap = new HashMap<String, WifiNetwork>();
		for (WifiNetwork network : networks) {
			networkMap.put(network.getSSID(), network.clone());
		}
	}
	
	/**
	 * @return the unique map of WifiNetwork objects. SSID is key
	 */
	public synchronized HashMap<String, WifiNetwork> getNetworkMap() {
		
		// Returns the live map, not a copy; mergeNetworks adds to it directly.
		return networkMap;
	}
	
	/**
	 * Calculate the overlap coefficient: the number of access points in common
	 * divided by the number of access points in the other snapshot.
	 * 
	 * @param other network snapshot containing accessPointLists to be compared to.
	 * @return overlap value
	 */
	public synchronized double overlap(NetworkSnapshot other) {
		
		if (other != null) {
			// create a HashSet of all the AP's in the 'other' snapshot.
			HashSet<WifiNetwork.AccessPoint> otherAPs = new HashSet<WifiNetwork.AccessPoint>();
			for (WifiNetwork network : other.networkMap.values()) {
				otherAPs.addAll(network.getAccessPointList());
			}
			
			// if other snapshot has no AP's, then overlap is zero
			if (otherAPs.size() == 0) {
				return 0D;
			}
			
			// create a HashSet of all the AP's represented by this snapshot.
			HashSet<WifiNetwork.AccessPoint> ownAPs = new HashSet<WifiNetwork.AccessPoint>();
			for (WifiNetwork network : networkMap.values()) {
				ownAPs.addAll(network.getAccessPointList());
			}
			
			// only keep those AP's that are also contained in 'otherAPs'
			ownAPs.retainAll(otherAPs);
			
			// size of intersection is size of the retained set of 'ownAPs'
			int numAPsInCommon = ownAPs.size();
			
			// calculate the 'overlap coefficient'
			double overlap = (double) numAPsInCommon / (double) otherAPs.size(); 
			
			return overlap;
		}
		
		// if the 'other' snapshot is null, overlap is 1.0
		return 1.0;
	}
}
