/*
 * Names the String-to-WifiNetworkList map that NetworkListStore uses as its cache.
 */
package com.sollevel.config;

import java.util.HashMap;

public class NetworkRecordMap extends HashMap<String,WifiNetworkList>
{
}
