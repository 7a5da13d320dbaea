package com.sollevel.util;

import java.util.Locale;

/** 
 * Formats strings according to OM rules.
 */
public final class OmFormat
{
   /**
    * Formats a MAC address for consumption by OM logic: dashes become colons and letters become lower case.
    * 
    * @param configuredBurnedInMac a MAC address.
    * @return the formatted MAC address or an empty string if the MAC address is null or empty string.
    */
   public static String convertToOMFormat(String configuredBurnedInMac)
   {
      if (configuredBurnedInMac == null || configuredBurnedInMac.length() == 0)
         return "";
      return configuredBurnedInMac.replace('-', ':').toLowerCase(Locale.ENGLISH);
   }
}
