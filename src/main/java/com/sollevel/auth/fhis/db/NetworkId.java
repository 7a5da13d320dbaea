package com.sollevel.auth.fhis.db;

/**
 * Class NetworkId holds the SSID and BSSID of a network.
 * 
 */
final public class NetworkId {
    /**
     * Plain mutable holder. Both fields are null until set, and no value is checked.
     */
    private String bssid;
    private String ssid;
    

    /**
     * Gets the bssid.
     * 
     * @return the bssid
     */
    public String getBssid() {
        return bssid;
    }
    
    /**
     * Gets the ssid.
     * 
     * @return the ssid
     */
    public String getSsid() {
        return ssid;
    }

    /**
     * Sets the bssid.
     * 
     * @param bssid
     */
    public void setBssid(String bssid) {
        this.bssid = bssid;
        
    }

    /**
     * Sets the ssid.
     * 
     * @param ssid
     */
    public void setSsid(String ssid) {
        this.ssid = ssid;
        
    }

    
}
