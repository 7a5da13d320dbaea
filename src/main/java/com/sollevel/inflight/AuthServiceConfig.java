/*
 * Holds one parsed authentication service: its method name, the API endpoints it offers keyed by
 * URL type, and its portals keyed by referral id. AuthServiceParser fills both maps directly
 * through package access while reading the policy XML. InflightPolicy hands out clones, so each
 * caller gets its own map instances.
 */
package com.sollevel.inflight;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class AuthServiceConfig {
    public final String authMethod;
    /**
     * Declared as HashMap but always created as LinkedHashMap in the constructor, so iteration
     * follows insertion order, which is the order the entries appear in the XML.
     */
    HashMap<InflightUrlType, Api> apis;
    HashMap<String, Portal> portals;

    public AuthServiceConfig(String authMethod) {
        this.authMethod = authMethod;
        apis = new LinkedHashMap<>();
        portals = new LinkedHashMap<>();
    }

    @Override
    public AuthServiceConfig clone() {
        AuthServiceConfig clone = new AuthServiceConfig(authMethod);
        // Each Api is copied with Api.clone, so changing an endpoint in the copy leaves this
        // instance unchanged.
        for (Map.Entry<InflightUrlType, Api> entry : apis.entrySet()) {
            clone.apis.put(entry.getKey(), entry.getValue().clone());
        }
        for (Map.Entry<String, Portal> entry : portals.entrySet()) {
            clone.portals.put(entry.getKey(), entry.getValue());
        }
        return clone;
    }

    public static class Portal {
        public String airlineCode;
        public String userVisible;
        public String url;
        public String userAgent;

        @Override
        public Portal clone() {
            Portal clone = new Portal();
            clone.airlineCode = airlineCode;
            clone.userVisible = userVisible;
            clone.url = url;
            clone.userAgent = userAgent;
            return clone;
        }

        @Override
        public String toString() {
            // Only airlineCode and userVisible are printed; url and userAgent are left out.
            StringBuilder sb = new StringBuilder("Portal{");
            sb.append("airlineCode=\"").append(airlineCode).append('"');
            sb.append(", userVisible=\"").append(userVisible).append('"');
            sb.append('}');
            return sb.toString();
        }
    }

    public static class Api {
        public String url;
        public String userAgent;
        public int retryInterval;

        @Override
        public Api clone() {
            Api clone = new Api();
            clone.url = url;
            clone.userAgent = userAgent;
            clone.retryInterval = retryInterval;
            return clone;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("Api{");
            sb.append("url=\"").append(url).append('"');
            sb.append(", userAgent=\"").append(userAgent).append('"');
            sb.append(", retryInterval=").append(retryInterval);
            sb.append('}');
            return sb.toString();
        }
    }

    public Api getApi(InflightUrlType type) {
        // Returns null when no API was stored for that type.
        return apis.get(type);
    }
}
