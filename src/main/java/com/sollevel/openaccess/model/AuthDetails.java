package com.sollevel.openaccess.model;

/**
 * POJO class for making json data for session authentication details in Open Access.
 *
 */
public class AuthDetails {
    /**
     * Empty-string defaults keep every field present in serialized JSON, even when unset.
     */
    public String sessionId = "";
    public Identity details = new Identity();

    public AuthDetails()
    {
    }

    public class Identity {
        public String ssid = "";
        public String bssid = "";
        public String authMethod = "";

    }

}
