/*
 * Turns JSON text from the places, geocoding and key services into values the location code uses.
 * One HotspotGPRecord is created with the parser, and both places methods fill and return that
 * same instance. parseHotspotGPBasicResponse clears it, then stores the status and the first
 * result's reference. parseHotspotGPDetailResponse adds address, phone, hours, photos and website
 * without clearing, so a fresh record needs the basic parse first. The geocoding parse builds a
 * new location holder on each call, and the key parse returns one string; a JSONException is
 * logged, not thrown, so results may be partly filled.
 */
package com.bramevel.ui.activity;

import android.content.Context;

import com.bramevel.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses JSON responses used by the location service.
 */
class HotspotJsonParser
{
    private static final String TAG = "HotspotJsonParser";

    // Container Tags for Hotspot JSON
    private static final String HS_UID = "UID";
    private static final String HS_SITENAME = "SiteName";
    private static final String HS_LATITUDE = "Latitude";
    private static final String HS_LONGITUDE = "Longitude";
    private static final String HS_REGION = "Region";
    private static final String HS_CITY = "City";
    private static final String HS_COUNTRY = "Country";
    private static final String HS_SSID = "SSID";
    private static final String HS_MEDIAACCESSTYPE = "MediaAccessType";
    private static final String HS_MAPSEARCHNAME = "MapSearchName";
    private static final String HS_PROVIDERNAME = "ProviderName";
    private static final String HS_POPID = "PopID";
    private static final String HS_SITEADDRESS = "SiteAddress";
    private static final String HS_SITETYPE = "SiteType";
    private static final String HS_DISTANCE = "distance";

    private static final String HS_STATE = "State";

    // Hotspot Google Place detail API response related
    // Detail response
    private static final String GP_RESULT = "result";
    // Basic response
    private static final String GP_RESULTS = "results";
    private static final String GP_REFERENCE = "reference";
    private static final String GP_PHOTO_REFERENCE = "photo_reference";
    private static final String GP_PHOTOS = "photos";
    private static final String GP_PHOTO_ATTRIBUTIONS = "html_attributions";

    private static final String GP_FORMATTED_ADDRESS = "formatted_address";
    private static final String GP_FORMATTED_PHONE_NUMBER = "formatted_phone_number";
    private static final String GP_OPENING_HOURS = "opening_hours";
    private static final String GP_OPEN = "open";
    private static final String GP_CLOSE = "close";
    private static final String GP_DAY = "day";
    private static final String GP_TIME = "time";
    private static final String GP_OPEN_NOW = "open_now";
    private static final String GP_PERIODS = "periods";

    private static final String GP_STATUS = "status";

    private static final String GP_WEBSITE = "website";

    private static final String API_KEY = "MapKey";

    private Context mContext;

    /**
     * Mutated in place and handed out by both places parses, so a record a caller got earlier
     * changes when this parser runs again.
     */
    private HotspotGPRecord mHotspotGPRecord;

    /**
     * Constructor for use in parsing.
     */
    public HotspotJsonParser(Context inContext)
    {

        mContext = inContext;
        mHotspotGPRecord = new HotspotGPRecord();
    }

    // Converts a 24-hour "HHMM" time into a 12-hour "h:MMam/pm" string
    private String getTimeString(String time)
    {
        // Stays null unless a branch below finishes. Worked cases: 0000 gives 12:00am, 0930 gives
        // 9:30am, 1030 gives 10:30am, 1215 gives 12:15pm and 1745 gives 5:45pm.
        String result = null;

        StringBuilder sb = new StringBuilder();

        try
        {

            // Only the first two characters form the hour, so input shorter than two characters
            // throws here and ends as null through the Throwable catch.
            String hourString = time.substring(0, 2);
            int hourInt = Integer.parseInt(hourString);
            if (hourInt < 1)
            {
                // For the midnight hour, the first "00" in the string (the hour) becomes "12:", so
                // 0005 turns into 12:05.
                hourString = "12:";
                time = time.replaceFirst("00", hourString);

                sb.append(time);
                sb.append("am");

            }
            else if (hourInt < 10)
            {
                // Drops the leading zero, then puts the colon after the single hour digit: 0815
                // becomes 815, then 8:15.
                time = time.substring(1);
                sb.append(time);
                sb.insert(1, ':');
                sb.append("am");
            }
            else if (hourInt < 12)
            {
                sb.append(time);
                sb.insert(2, ':');
                sb.append("am");
            }
            else if (hourInt < 13)
            {
                sb.append(time);
                sb.insert(2, ':');
                sb.append("pm");
            }
            else
            {
                // Afternoon hours are rebuilt from the number. For 2230, 22 minus 12 is 10, then
                // the minutes 30 follow, giving 10:30pm.
                sb.append(hourInt - 12);
                sb.append(":");
                sb.append(time.substring(2));
                sb.append("pm");
            }
            result = sb.toString();

        }
        catch (NumberFormatException nfe)
        {
            // Hours that are not digits, such as ab in ab30, land here; the message is logged and
            // the result stays null.
            Log.e(TAG, nfe.getMessage());
        }
        catch (Throwable t)
        {
            // malformed time strings yield null
        }
        return result;

    }

    /**
     * Resets the shared record, then stores the status and, only when that status is OK, the
     * reference of the first entry in results; later entries are ignored.
     */
    public HotspotGPRecord parseHotspotGPBasicResponse(String strResponse)
    {
        Log.d(TAG, "start parseHotspotGPBasicResponse.");
        JSONObject rootObject = null;
        JSONObject batchObject = null;

        // cleanup before the parse
        this.mHotspotGPRecord.reset();

        try
        {
            rootObject = new JSONObject(strResponse);
            if (rootObject != null)
            {

                // Google Places API "status"
                String status = rootObject.optString(GP_STATUS);
                // Stored even when not OK, so callers can inspect the status on the returned
                // record.
                mHotspotGPRecord.setmStatus(status);
                // optString yields an empty string when status is absent, so a response without it
                // takes this error branch and no reference is read.
                if (status != null && !status.equals("OK"))
                {
                    Log.e(TAG, "Hotspot GP basic response status is NOT OK: " + status);
                }
                else
                {

                    JSONArray results = rootObject.optJSONArray(GP_RESULTS);
                    if (results != null)
                    {

                        // For an empty array this is null, and the reference stays null after the
                        // reset.
                        batchObject = results.optJSONObject(0);
                        if (batchObject != null)
                        {
                            String reference = batchObject.optString(GP_REFERENCE);
                            mHotspotGPRecord.setmDetailReference(reference);

                        }

                    }

                }

            }
        }
        catch (JSONException je)
        {
            // For malformed JSON the record is returned as reset, with every field null, including
            // both maps.
            Log.e(TAG, je.getMessage());
        }

        return mHotspotGPRecord;

    }

    /**
     * Reads the first geocoding result's coordinates and country code with strict getters. Any
     * missing key throws JSONException, which is logged and leaves every value not yet read as
     * null. The returned holder is always new and never null.
     */
    public HotspotUtils.HotspotPackLocationStrings parseGoogleMapGeocodingResponse(Context context, String strResponse)
    {
        Log.d(TAG, "start parseGoogleMapGeocodingResponse.");
        JSONObject rootObject = null;
        String latitude = null;
        String longitude = null;
        String countryCode = null;
        try
        {
            rootObject = new JSONObject(strResponse);
            if (rootObject != null)
            {

                String status = rootObject.optString(GP_STATUS);
                if (status != null && !status.equals("OK"))
                {
                    Log.e(TAG, "Google Map Geocoding response status is NOT OK: " + status);
                }
                else
                {

                    // An empty results array makes getJSONObject(0) throw, so all three strings
                    // stay null.
                    JSONArray results = (JSONArray) rootObject.get(GP_RESULTS);
                    JSONObject firstResult = results.getJSONObject(0);
                    JSONObject geometry = firstResult.getJSONObject("geometry");
                    JSONObject location = geometry.getJSONObject("location");
                    // Coordinates are kept as decimal strings, so a lat of 51.5 becomes "51.5".
                    latitude = String.valueOf(location.getDouble("lat"));
                    longitude = String.valueOf(location.getDouble("lng"));
                    JSONArray addressComponents = firstResult.getJSONArray("address_components");
                    for (int i = 0; i < addressComponents.length(); i++)
                    {
                        JSONObject currentAddressComponents = addressComponents.getJSONObject(i);
                        JSONArray types = currentAddressComponents.getJSONArray("types");
                        // Only the first type of each component is checked; if several components
                        // match, the last one's short_name wins.
                        if (types.getString(0).equals("country"))
                        {
                            countryCode = currentAddressComponents.getString("short_name");
                        }
                    }

                }

            }
        }
        catch (JSONException je)
        {
            Log.e(TAG, je.getMessage());
        }
        HotspotUtils.HotspotPackLocationStrings locationStrings = new HotspotUtils.HotspotPackLocationStrings(latitude,
                longitude, countryCode);

        return locationStrings;

    }

    /**
     * Adds detail fields to the shared record without resetting it, so the reference from an
     * earlier basic parse stays in place. Absent text fields are stored as empty strings by
     * optString, while absent objects or arrays leave the matching field as it was.
     */
    public HotspotGPRecord parseHotspotGPDetailResponse(Context context, String strResponse)
    {
        Log.d(TAG, "start parseHotspotGPDetailResponse.");
        JSONObject rootObject = null;
        JSONObject resultObject = null;

        try
        {
            rootObject = new JSONObject(strResponse);
            if (rootObject != null)
            {

                // Google Places API "status"
                String status = rootObject.optString(GP_STATUS);
                // Replaces the status left by the basic parse.
                mHotspotGPRecord.setmStatus(status);
                if (status != null && !status.equals("OK"))
                {
                    Log.e(TAG, "Hotspot GP detail response status is NOT OK : " + status);
                }
                else
                {

                    JSONObject result = rootObject.optJSONObject(GP_RESULT);
                    if (result != null)
                    {
                        String formattedAddress = result.optString(GP_FORMATTED_ADDRESS);
                        mHotspotGPRecord.setmFormattedAddress(formattedAddress);

                        String formattedPhoneNumber = result.optString(GP_FORMATTED_PHONE_NUMBER);
                        mHotspotGPRecord.setmPhone(formattedPhoneNumber);

                        JSONObject openingHours = result.optJSONObject(GP_OPENING_HOURS);
                        if (openingHours != null)
                        {

                            // Read as text, so a JSON boolean is stored as "true" or "false".
                            String openNow = openingHours.optString(GP_OPEN_NOW);
                            mHotspotGPRecord.setmIsOpenNow(openNow);

                            JSONArray periods = openingHours.optJSONArray(GP_PERIODS);
                            if (periods != null)
                            {

                                // A fresh map is built and swapped in whole, replacing any earlier
                                // map instead of merging with it.
                                Map<String,HotspotGPRecord.OpenHours> openHoursMap =
                                        new HashMap<String,HotspotGPRecord.OpenHours>();

                                for (int i = 0; i < periods.length(); i++)
                                {

                                    JSONObject howMany = periods.optJSONObject(i);
                                    if (howMany != null)
                                    {

                                        HotspotGPRecord.OpenHours openHours = mHotspotGPRecord.new OpenHours();
                                        JSONObject open = howMany.optJSONObject(GP_OPEN);
                                        // A period without an open object is skipped entirely; one
                                        // without a close object is stored with a null closeTime.
                                        if (open != null)
                                        {

                                            String openDay = open.optString(GP_DAY);

                                            // parse open time
                                            String openTime = open.optString(GP_TIME);
                                            // A missing time reads as an empty string and so
                                            // converts to null.
                                            openTime = getTimeString(openTime);

                                            openHours.openTime = openTime;
                                            JSONObject close = howMany.optJSONObject(GP_CLOSE);
                                            if (close != null)
                                            {

                                                String closeDay = close.optString(GP_DAY);
                                                String closeTime = close.optString(GP_TIME);
                                                closeTime = getTimeString(closeTime);
                                                openHours.closeTime = closeTime;

                                            }

                                            // Keyed by open day, so if two periods open on the
                                            // same day, only the later one is kept.
                                            openHoursMap.put(openDay, openHours);

                                        }

                                    }

                                }

                                mHotspotGPRecord.setmOpenHoursMap(openHoursMap);

                            }

                        }

                        JSONArray photos = result.optJSONArray(GP_PHOTOS);
                        if (photos != null)
                        {

                            Map<String,String> photoRefMap = new HashMap<String,String>();
                            // Keyed by photo reference, so a repeated reference keeps the last
                            // attribution; the attributions value is stored as its JSON text.
                            for (int i = 0; i < photos.length(); i++)
                            {

                                JSONObject howMany = photos.optJSONObject(i);
                                String reference = howMany.optString(GP_PHOTO_REFERENCE);
                                String attributions = howMany.optString(GP_PHOTO_ATTRIBUTIONS);

                                photoRefMap.put(reference, attributions);
                            }
                            mHotspotGPRecord.setmPhotoReferenceMap(photoRefMap);

                        }

                        String website = result.optString(GP_WEBSITE);
                        mHotspotGPRecord.setmWebsite(website);
                        String s = mHotspotGPRecord.toString();

                    }

                }

            }
        }
        catch (JSONException je)
        {
            // On failure the record keeps the fields set before the exception, plus anything still
            // held from earlier calls, since this method does no reset.
            Log.e(TAG, je.getMessage());
        }

        return mHotspotGPRecord;

    }

    /**
     * Returns null only when the text is not valid JSON; valid JSON without MapKey gives an empty
     * string through optString.
     */
    public String parseHotspotGoogleAPIKeyResponse(Context context, String strResponse)
    {
        Log.d(TAG, "start parseHotspotGoogleAPIKeyResponse.");
        JSONObject rootObject = null;
        String googleAPIKey = null;
        try
        {
            rootObject = new JSONObject(strResponse);
            if (rootObject != null)
            {

                googleAPIKey = rootObject.optString(API_KEY);

            }
        }
        catch (JSONException je)
        {
            Log.e(TAG, je.getMessage());
        }

        return googleAPIKey;

    }

}
