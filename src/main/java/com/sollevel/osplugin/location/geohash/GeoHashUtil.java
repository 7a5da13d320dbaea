package com.sollevel.osplugin.location.geohash;

/**
 * Geohash (base-32 interleaved latitude/longitude cells) of a position, and the centre of a cell.
 */
public final class GeoHashUtil
{
    private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";

    private GeoHashUtil()
    {
    }

    /**
     * The geohash of the position with the given number of characters (6 gives cells of about
     * 1.2 km by 0.6 km).
     */
    public static String getGeoHashString(double latitude, double longitude, int precision)
    {
        double[] lat = {-90.0, 90.0};
        double[] lng = {-180.0, 180.0};
        StringBuilder hash = new StringBuilder();
        boolean evenBit = true;
        int bit = 0;
        int ch = 0;
        while (hash.length() < precision)
        {
            double[] range = evenBit ? lng : lat;
            double value = evenBit ? longitude : latitude;
            double mid = (range[0] + range[1]) / 2;
            if (value >= mid)
            {
                ch = (ch << 1) | 1;
                range[0] = mid;
            }
            else
            {
                ch = ch << 1;
                range[1] = mid;
            }
            evenBit = !evenBit;
            if (++bit == 5)
            {
                hash.append(BASE32.charAt(ch));
                bit = 0;
                ch = 0;
            }
        }
        return hash.toString();
    }

    /**
     * The centre {latitude, longitude} of the geohash cell. Characters outside the geohash
     * alphabet throw IllegalArgumentException.
     */
    public static double[] decode(String geoHash)
    {
        double[] lat = {-90.0, 90.0};
        double[] lng = {-180.0, 180.0};
        boolean evenBit = true;
        for (char c : geoHash.toLowerCase().toCharArray())
        {
            int cd = BASE32.indexOf(c);
            if (cd < 0)
            {
                throw new IllegalArgumentException("invalid geohash: " + geoHash);
            }
            for (int mask = 16; mask > 0; mask >>= 1)
            {
                double[] range = evenBit ? lng : lat;
                double mid = (range[0] + range[1]) / 2;
                if ((cd & mask) != 0)
                {
                    range[0] = mid;
                }
                else
                {
                    range[1] = mid;
                }
                evenBit = !evenBit;
            }
        }
        return new double[]{(lat[0] + lat[1]) / 2, (lng[0] + lng[1]) / 2};
    }
}
