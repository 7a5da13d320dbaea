/*
 * Builds request URLs for Google Maps web services (nearby place search, place details, photos,
 * static maps, street view) and for the hotspot server's report and map-key endpoints. Each Google
 * builder starts from base(), which swaps in the configured base from LSCore.getMapsApiUrl() when
 * one is set. It then appends HotspotDataStore.mGoogleAPIKey as the "key" parameter. Query values
 * are appended exactly as given. encodeUrl can afterwards rebuild a finished URL through
 * java.net.URI so illegal characters get percent-encoded.
 */
package com.bramevel.ui.activity;

import com.bramevel.LSCore;
import com.bramevel.util.Log;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.json.JSONObject;

class HotspotSearchApi {
	
    private static String GOOGLE_MAP_URI_SCHEME = "https://maps.googleapis.com/maps/api/";
    private static String GOOGLE_PLACE_URI_SCHEME = "https://maps.googleapis.com/maps/api/place/";
    private static String GOOGLE_STATIC_MAP_URI_SCHEME = "https://maps.google.com/maps/api/";
    private static final String MAPS_API = "/maps/api/";

    /** The given Google base, or the setting's base (LSCore.getMapsApiUrl) in place of its ".../maps/api/" when set. */
    private static String base(String google) {
        String url = LSCore.getMapsApiUrl();
        return url == null || url.isEmpty() ? google : url + google.substring(google.indexOf(MAPS_API) + MAPS_API.length());
    }

	
    /**
     * Main entry point for encoding URLs.
     */
    static String encodeUrl(String url) {
        String returnUrl = "";
        try {
            // The multi-argument URI constructor quotes characters that are illegal in each
            // component, so "keyword=coffee shop" becomes "keyword=coffee%20shop"; a malformed
            // input returns "".
            URL tempUrl = new URL(url.trim());
            URI uri = new URI(tempUrl.getProtocol(), tempUrl.getUserInfo(), tempUrl.getHost(),
                    tempUrl.getPort(), tempUrl.getPath(), tempUrl.getQuery(), tempUrl.getRef());
            returnUrl = uri.toURL().toString();
        } catch (MalformedURLException e) {
            Log.e("OM.HotspotUtils", "MalformedURLException in EncodeUrl: " + e.getMessage());
        } catch (URISyntaxException e) {
            Log.e("OM.HotspotUtils", "URISyntaxException in EncodeUrl: " + e.getMessage());
        }
        return returnUrl;
    }
    
    /**
     * Masks the value after the first occurrence of toBeFiltered up to the next '&' or the end:
     * "a?x=1&key=abc&y=2" with "&key=" gives "a?x=1&key=*****&y=2". toBeFiltered must occur in
     * input, or substring(0, -1) throws; the caller checks contains first.
     */
    private static String getFilteredString(String input, String toBeFiltered) {
        int index = input.indexOf(toBeFiltered);
        String begin = input.substring(0, index);
        int lastIndex = index + toBeFiltered.length();
        int length = input.length();
        while (lastIndex < length) {
            if (input.charAt(lastIndex) == '&') {
                break;
            }
            lastIndex++;
        }
        String end = input.substring(lastIndex);
        // mask the key value
        return (begin + toBeFiltered + "*****" + end);
    }
	
	static String getGooglePlaceBasicURI(String latitude, String longitude, String radius,
            String type) {
        StringBuilder googlePlaceURI = new StringBuilder();
        // Sends latitude and longitude as one comma-joined location, and radius and the keyword as
        // raw text.
        googlePlaceURI
            .append(base(GOOGLE_PLACE_URI_SCHEME))
            .append("nearbysearch/json?")
            .append("location=")
            .append(latitude)
            .append(",")
            .append(longitude)
            .append("&radius=")
            .append(radius)
            .append("&sensor=false")
            .append("&keyword=")
            .append(type)
            .append("&key=")
            .append(HotspotDataStore.mGoogleAPIKey);
        
        logAfterFilteringKey(googlePlaceURI.toString());
        return googlePlaceURI.toString();
    }

    /**
     * Formulate and return the url for getting details for a place
     */
    static String getGooglePlaceDetailURI(String reference) {
        StringBuilder googlePlaceDetailURI = new StringBuilder();
        googlePlaceDetailURI.append(base(GOOGLE_PLACE_URI_SCHEME)).append("details/json?")
            .append("reference=").append(reference).append("&sensor=false").append("&key=")
            .append(HotspotDataStore.mGoogleAPIKey);

        logAfterFilteringKey(googlePlaceDetailURI.toString());
        return googlePlaceDetailURI.toString();
    }

	/**
	 * Formulate and return the url for getting a photo of a place
	 */
	static String getGooglePlacePhotoURI(String parameters, String photoWidth,
			String photoReference) {
		StringBuilder googlePlaceDetailURI = new StringBuilder();
		googlePlaceDetailURI.append(base(GOOGLE_PLACE_URI_SCHEME)).append("photo?")
				.append("maxheight=").append(parameters).append("&maxwidth=")
				.append(photoWidth).append("&photoreference=").append(photoReference)
				.append("&sensor=false").append("&key=")
				.append(HotspotDataStore.mGoogleAPIKey);

	    logAfterFilteringKey(googlePlaceDetailURI.toString());
        return googlePlaceDetailURI.toString();
	}

    public static String getGoogleStaticMapURI(String parameters, String mapWidth,
            String latitude, String longitude) {
        StringBuilder googlePlaceDetailURI = new StringBuilder();
        // The size is mapWidth x parameters, so parameters is the height; one blue marker is
        // placed at the centre at fixed zoom 13.
        googlePlaceDetailURI.append(base(GOOGLE_STATIC_MAP_URI_SCHEME)).append("staticmap?")
            .append("center=").append(latitude).append(",").append(longitude)
            .append("&zoom=13").append("&markers=color:blue|").append(latitude).append(",")
            .append(longitude).append("&size=").append(mapWidth).append("x")
            .append(parameters).append("&sensor=false").append("&key=")
            .append(HotspotDataStore.mGoogleAPIKey);

        logAfterFilteringKey(googlePlaceDetailURI.toString());
        return googlePlaceDetailURI.toString();
    }

    public static String getGoogleStreetViewURI(String parameters, String mapWidth,
            String latitude, String longitude) {
        StringBuilder googlePlaceDetailURI = new StringBuilder();
        // Uses the same width x height order as the static map, with parameters as the height.
        googlePlaceDetailURI.append(base(GOOGLE_MAP_URI_SCHEME)).append("streetview?").append("size=")
            .append(mapWidth).append("x").append(parameters).append("&location=")
            .append(latitude).append(",").append(longitude).append("&sensor=false")
            .append("&key=").append(HotspotDataStore.mGoogleAPIKey);

        logAfterFilteringKey(googlePlaceDetailURI.toString());
        return googlePlaceDetailURI.toString();
    }

    public static String getHotspotFeedbackReportURI(String uid, JSONObject jsonObj) {
        StringBuilder googlePlaceDetailURI = new StringBuilder();
        // Uses neither uid nor jsonObj; the URL is the hotspot finder base plus
        // "submituserhotspotreport", and the report itself travels in the POST body.
        googlePlaceDetailURI.append(LSCore.getHotspotFinderUrl())
                .append("submituserhotspotreport");

        logAfterFilteringKey(googlePlaceDetailURI.toString());
        return googlePlaceDetailURI.toString();
    }

	/**
	 * Formulate and return URL for query to get hotspot Google map API key.
	 * 
	 * @param url
	 *            base URL of the hotspot server.
	 * @return Final URL to request the Google map API key.
	 */
	static String getHotspotGoogleAPIKeyURI(String url) {
		StringBuilder googlePlaceDetailURI = new StringBuilder();
		// url is concatenated with no separator, so it must already end where "getmapkey?" can
		// follow.
		googlePlaceDetailURI.append(url).append("getmapkey?")
				.append("maptype=google").append("&api_key=")
				.append(HotspotReportHelper.DEFAULT_HOTSPOT_API_KEY);

		logAfterFilteringKey(googlePlaceDetailURI.toString());
		return googlePlaceDetailURI.toString();
	}
	
	private static void logAfterFilteringKey(String url) {
		if (url.contains("&api_key=")) {
			getFilteredString(url, "&api_key=");
		}
		if (url.contains("&key=")) {
			getFilteredString(url, "&key=");
		}
	}
}
