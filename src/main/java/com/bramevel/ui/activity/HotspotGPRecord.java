package com.bramevel.ui.activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds fields parsed from Google Places basic and detail responses. The parser reuses one
 * instance, so values stay until reset or overwritten. The map getters return the stored maps
 * themselves, so caller changes reach this record.
 */
class HotspotGPRecord
{
    private static final String TAG = "HotspotGPRecord";

    // isOpenNow is from Hotspot GP Detail response
    private String mIsOpenNow;

    // mDetailReference is from Hotspot GP Basic response
    private String mDetailReference;

    // 'photo_reference' -> 'html_attributions'
    private Map<String,String> mPhotoReferenceMap = new HashMap<String,String>();
    // 'formatted_address': <address>
    private String mFormattedAddress;

    // 'formatted_phone_number': <local format phone number>
    private String mPhone;

    // 'opening_hours' -> 'periods': [ { 'open': {'day':<day>, 'time':<open time>},
    //                                   'close': {'day':<day>, 'time':<close time>} } ], keyed by open day
    private Map<String,OpenHours> mOpenHoursMap = new HashMap<String,OpenHours>();

    // 'website': <website>
    private String mWebsite;

    /**
     * Inner (non-static) class, so each instance needs an enclosing record and is created as
     * record.new OpenHours(). Times are the 12-hour strings built by the parser; closeTime stays
     * null when a period has no close entry.
     */
    public class OpenHours
    {
        public String openTime;
        public String closeTime;
    }

    /**
     * Places "status" of the last parsed response; an empty string when the response had none.
     */
    private String mStatus;

    public HotspotGPRecord()
    {

    }

    /**
     * One "Day <key> <open> <close>; " entry per key, e.g. "Day 1 9:30am 5:00pm; ". HashMap gives
     * no key order. A null map gives null; a null time prints as "null".
     */
    public String getOpenHoursMapString(Map<String,OpenHours> openHoursMap)
    {

        String openHoursMapString = null;

        if (openHoursMap!=null)
        {
            StringBuilder sb = new StringBuilder();
            for (String key : openHoursMap.keySet())
            {
                sb.append("Day ");
                sb.append(key);
                sb.append(" ");

                OpenHours openHours = openHoursMap.get(key);
                sb.append(openHours.openTime);
                sb.append(" ");
                sb.append(openHours.closeTime);
                sb.append("; ");

            }

            openHoursMapString = sb.toString();

        }

        return openHoursMapString;

    }

    /**
     * One "Reference <ref> <attributions>; " entry per key, in HashMap order. A null map gives
     * null.
     */
    public String getPhotoReferenceMapString(Map<String,String> photoRefMap)
    {

        String photoRefMapString = null;

        if (photoRefMap!=null)
        {
            StringBuilder sb = new StringBuilder();
            for (String key : photoRefMap.keySet())
            {
                sb.append("Reference ");
                sb.append(key);
                sb.append(" ");
                sb.append(photoRefMap.get(key));
                sb.append("; ");

            }

            photoRefMapString = sb.toString();

        }

        return photoRefMapString;

    }

    /**
     * @return the mDetailReference
     */
    public String getmDetailReference()
    {
        return mDetailReference;
    }

    /**
     * @return the mFormattedAddress
     */
    public String getmFormattedAddress()
    {
        return mFormattedAddress;
    }

    /**
     * @return the mIsOpenNow
     */
    public String getmIsOpenNow()
    {
        return mIsOpenNow;
    }

    /**
     * @return the mOpenHoursMap
     */
    public Map<String,OpenHours> getmOpenHoursMap()
    {
        return mOpenHoursMap;
    }

    /**
     * @return the mPhone
     */
    public String getmPhone()
    {
        return mPhone;
    }

    /**
     * @return the mPhotoReferenceMap
     */
    public Map<String,String> getmPhotoReferenceMap()
    {
        return mPhotoReferenceMap;
    }

    /**
     * @return the mStatus
     */
    public String getmStatus()
    {
        return mStatus;
    }

    /**
     * @return the mWebsite
     */
    public String getmWebsite()
    {
        return mWebsite;
    }

    /**
     * Sets the maps to null rather than clearing them. Until a setter runs, the map getters return
     * null and toString prints "null" for them.
     */
    public void reset()
    {

        this.mIsOpenNow = null;
        this.mDetailReference = null;
        this.mPhotoReferenceMap = null;
        this.mFormattedAddress = null;
        this.mPhone = null;
        this.mOpenHoursMap = null;
        this.mWebsite = null;
        this.mStatus = null;

    }

    /**
     * @param mDetailReference the mDetailReference to set
     */
    public void setmDetailReference(String mDetailReference)
    {
        this.mDetailReference = mDetailReference;
    }

    /**
     * @param mFormattedAddress the mFormattedAddress to set
     */
    public void setmFormattedAddress(String mFormattedAddress)
    {
        this.mFormattedAddress = mFormattedAddress;
    }

    /**
     * @param mIsOpenNow the mIsOpenNow to set
     */
    public void setmIsOpenNow(String mIsOpenNow)
    {
        this.mIsOpenNow = mIsOpenNow;
    }

    /**
     * @param mOpenHoursMap the mOpenHoursMap to set
     */
    public void setmOpenHoursMap(Map<String,OpenHours> mOpenHoursMap)
    {
        this.mOpenHoursMap = mOpenHoursMap;
    }

    /**
     * @param mPhone the mPhone to set
     */
    public void setmPhone(String mPhone)
    {
        this.mPhone = mPhone;
    }

    /**
     * @param mPhotoReferenceMap the mPhotoReferenceMap to set
     */
    public void setmPhotoReferenceMap(Map<String,String> mPhotoReferenceMap)
    {
        this.mPhotoReferenceMap = mPhotoReferenceMap;
    }

    /**
     * @param mStatus the mStatus to set
     */
    public void setmStatus(String mStatus)
    {
        this.mStatus = mStatus;
    }

    /**
     * @param mWebsite the mWebsite to set
     */
    public void setmWebsite(String mWebsite)
    {
        this.mWebsite = mWebsite;
    }

    /**
     * Map fields go through the helpers above so their entries are spelled out.
     */
    @Override
    public String toString() {

        return "HotspotGPRecord [" +
                "mIsOpenNow=" + mIsOpenNow +
                ", mDetailReference="+ mDetailReference +
                ", mPhotoReferenceMap=" + getPhotoReferenceMapString(mPhotoReferenceMap) +
                ", mFormattedAddress=" + mFormattedAddress +
                ", mPhone=" + mPhone +
                ", mOpenHoursMap=" + getOpenHoursMapString(mOpenHoursMap) +
                ", mWebsite=" + mWebsite +
                ", mStatus=" + mStatus +
                "]";

    }

}
