/*
 * Shared helpers for the hotspot screens: two alert dialogs that report user actions back to a
 * caller's Handler as MessageType ordinals, an image download that follows http/https redirects by
 * hand, and formatting of distances and download sizes into display strings. The static icon maps
 * turn site-type keys into drawable resource names. getDistanceString reads its unit strings from
 * the static context stored by setmContext, so that setter must run first. Failures in the
 * download come back as a null Bitmap rather than an exception.
 */
package com.bramevel.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.KeyEvent;

import com.bramevel.ui.R;
import com.bramevel.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * HotspotUtils which contains some util functions
 * 
 */
public class HotspotUtils {

    public static final String TAG = "OM.HotspotUtils";

    /**
     * Milliseconds, applied separately to connecting and to reading in HttpGetImage.
     */
    static private final int SOCKET_TIMEOUT = 20000;
    public static final String DEFAULT_HOTSPOT_API_KEY = "YOUR_HOTSPOT_API_KEY";
    public static final String TOGGLE_TYPE_ALL = "All";
    // serchrange for hotspot API when get results from Library.
    // Please DO NOT change this
    public static final double HOTSPOT_LIBRARY_SEARCH_RANGE = 2.0;

    public static final float METERS_PER_MILE = 1609.34f;

    public static final String HSF_FEEDBACK_DIR = "MEM_TEMP_DIR";
    public static final String HSF_FEEDBACK_FILE = "hsf_feedback.json";

    private static final String GOOGLE_MAP_URL = "http://maps.google.com/maps?";
    private static final String SOURCE_ADDRESS = "&saddr=";
    private static final String DESTINATION_ADDRESS = "&daddr=";
    public static final String RESTAURANT = "RESTAURANT";
    public static final String AIRPORT = "AIRPORT";
    public static final String HOTEL = "HOTEL";
    public static final String CONVENTION = "CONVENTION";
    public static final String ICON_RESTAURANT = "icon_restaurant";
    public static final String ICON_AIRPORT = "icon_airport";
    public static final String ICON_HOTEL = "icon_hotel";
    public static final String ICON_CONVENTION = "icon_convention";
    public static final String ICON_MISC = "icon_wifi";
    public static final String ICON_PREVIEW_RESTAURANT = "icon_preview_restaurant";
    public static final String ICON_PREVIEW_AIRPORT = "icon_preview_airport";
    public static final String ICON_PREVIEW_HOTEL = "icon_preview_hotel";
    public static final String ICON_PREVIEW_CONVENTION = "icon_preview_convention";
    public static final String ICON_PREVIEW_MISC = "icon_preview_wifi";

    /**
     * Maps a site-type key such as HOTEL to the icon resource name for that type. Only the four
     * types are present, so get on any other key returns null from the HashMap.
     */
    public static Map<String, String> mIconsMap = null;
    /**
     * Same keys as mIconsMap, mapped to the preview icon names instead.
     */
    public static Map<String, String> mIconsPreviewMap = null;
    /**
     * Set by setmContext and read by getDistanceString for its unit strings; it stays null until
     * the setter runs.
     */
    private static Context mContext = null;

    static {
        mIconsMap = new HashMap<String, String>();
        mIconsMap.put(RESTAURANT, ICON_RESTAURANT);
        mIconsMap.put(AIRPORT, ICON_AIRPORT);
        mIconsMap.put(HOTEL, ICON_HOTEL);
        mIconsMap.put(CONVENTION, ICON_CONVENTION);

        mIconsPreviewMap = new HashMap<String, String>();
        mIconsPreviewMap.put(RESTAURANT, ICON_PREVIEW_RESTAURANT);
        mIconsPreviewMap.put(AIRPORT, ICON_PREVIEW_AIRPORT);
        mIconsPreviewMap.put(HOTEL, ICON_PREVIEW_HOTEL);
        mIconsPreviewMap.put(CONVENTION, ICON_PREVIEW_CONVENTION);
    }
    /**
     * Handler message codes: the dialogs and callers send ordinal(), so inserting or reordering
     * constants changes the numbers every receiver compares against.
     */
    public enum MessageType {

        HOTSPOT_RESULT,
        OFFLINE_HOTSPOT_RESULT,
        GP_BASIC_RESULT,
        GP_DETAIL_RESULT,
        GEOCODING_RESULT,
        GOOGLE_API_KEY_RESULT,
        LOCATION_CHANGED,
        HTTP_CALLBACK,
        HTTP_FAILED,
        NETWORK_ERROR_TYPE,
        NO_RECORD_ERROR_TYPE,
        IMAGEDOWNLOAD_TIMEOUT,
        BACKKEY_PRESSED,
        ERROR_DIALOG_OK,
        LOCATION_DISABLED,
        OFFLINE_CITY_RESULT,
        LIBRARY_SEARCH_POSITVE,
        LIBRARY_SEARCH_NEGATIVE,
        PREVIEW_HOTSPOT_SEARCH_TIMEOUT,
        DOWNLOAD_RESULT,
        DOWNLOAD_PROGRESS,
        EXTRACT_RESULT,
        UPDATE_RESULT,
        DELETE_RESULT
    }

    /**
     * Lies outside the HTTP status range of 100 to 599, which lets showNetworkErrorDialog tell
     * this local condition apart from a server status passed in the same parameter.
     */
    public static final int NO_NETWORK_CONNECTIVITY = 1000;

    
    /**
     * Holds a location as raw latitude and longitude strings plus a country, with no parsing or
     * validation.
     */
    public static class HotspotPackLocationStrings {
        public String mLat;
        public String mLong;
        public String mCountry;

        /**
         * Leaves the country as an empty string rather than null, so getCountry does not return
         * null for objects built this way.
         */
        public HotspotPackLocationStrings(String latitude, String longitude) {
            this.mLat = latitude;
            this.mLong = longitude;
            this.mCountry = "";
        }

        public HotspotPackLocationStrings(String latitude, String longitude, String country) {
            this.mLat = latitude;
            this.mLong = longitude;
            this.mCountry = country;

        }

        public String getCountry() {
            return mCountry;
        }

        public String getLat() {
            return mLat;
        }

        public String getLng() {
            return mLong;
        }
    }

    /**
     * Shows an informational dialog whose OK button only closes it. The context must be an
     * Activity, because it is cast to check isFinishing. The Handler receives BACKKEY_PRESSED when
     * Back is pressed, leaving the reaction to the caller.
     */
    public static void displayNoRecordDialog(Context context, final Handler mContactHandler,
            String title, String message) {
        AlertDialog alert = new AlertDialog.Builder(context).create();

        // A null or empty title or message is skipped, so the dialog shows without that part.
        if (null != title && title.length() != 0) {
            alert.setTitle(title);
        }

        if (null != message && message.length() != 0) {
            alert.setMessage(message);
        }
        alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			// Returning true consumes the key so the dialog does not react itself. Search is
			// swallowed. Back is consumed on both its down and up events, but the message is sent
			// only on ACTION_UP, giving one message per press.
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean handled = false;
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    handled = true;
                } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                	if (event.getAction() == KeyEvent.ACTION_UP) mContactHandler.sendEmptyMessage(MessageType.BACKKEY_PRESSED.ordinal());
                    handled = true;
                }
                return handled;
			}
		});
        alert.setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(R.string.Ok),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                return;
            }
        });

        // Touching outside cannot dismiss it either, so the dialog closes through its OK button
        // while Back is left to the Handler.
        alert.setCanceledOnTouchOutside(false);
        // Showing a dialog for an Activity that is finishing can fail because its window is going
        // away, so the dialog is dropped in that case.
        if (!((Activity) context).isFinishing()) {
        	alert.show();
        }
    }

    /**
     * error is either NO_NETWORK_CONNECTIVITY or an HTTP status. Every other value gets the
     * generic server-error message and is logged. The Handler hears only ERROR_DIALOG_OK, sent
     * from the OK button, because Back and Search are consumed without a message and outside
     * touches are ignored.
     */
    public static void showNetworkErrorDialog(Context context, final Handler mContactHandler, int error) {
        AlertDialog networkErrorDialog = new AlertDialog.Builder(context).create();
        switch (error) {
            case NO_NETWORK_CONNECTIVITY:
                networkErrorDialog.setMessage(context.getResources().getString(
                        R.string.ls_network_error_message));
                break;
            default:
                networkErrorDialog.setMessage(context.getResources().getString(
                        R.string.ls_internal_server_error));
                Log.i(TAG, "HTTP errror code :" + Integer.toString(error));
        }
        networkErrorDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean handled = false;
                if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK) {
                    handled  = true;
                }
                return handled;
			}
		});
        networkErrorDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(R.string.Ok),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	mContactHandler.sendEmptyMessage(MessageType.ERROR_DIALOG_OK.ordinal());

            }
        });

        networkErrorDialog.setCanceledOnTouchOutside(false);
        if (!((Activity) context).isFinishing()) {
        	networkErrorDialog.show();
        }
    }

    // get content from http url link
    public static Bitmap HttpGetImage(String url) {
        // Downloads and decodes an image. Any exception gives null, including a malformed URL, a
        // timeout, or the SecurityException from a rejected redirect. A body that BitmapFactory
        // cannot decode also yields null.
        HttpURLConnection urlConnection = null;
        Bitmap bitmap = null;
        try {
            URL imageUrl = new URL(url);
            // created connection
            urlConnection = (HttpURLConnection) imageUrl.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setConnectTimeout(SOCKET_TIMEOUT);
            urlConnection.setReadTimeout(SOCKET_TIMEOUT);
            urlConnection.connect();

            // The status is only logged here; redirect handling happens in
            // openConnectionCheckRedirects, which reads it again.
            int responseCode = urlConnection.getResponseCode();
            Log.d(TAG, "hotspot HttpGetImage response is: " + responseCode);

            InputStream is = openConnectionCheckRedirects(urlConnection);
            bitmap = BitmapFactory.decodeStream(is);

            is.close();

        } catch (Exception e) {
            Log.e(TAG, String.format("hotspot HttpGet url exception %s", e.getMessage()));
            return null;
        } finally {
            // Disconnects the first connection on every path, whether decoding succeeded or an
            // exception was caught.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return bitmap;
    }

    /**
     * Follows redirects by hand so each hop can be checked. Automatic following is turned off, and
     * on a redirect status the Location header is resolved against the current URL and a new
     * connection is opened. Codes 304 and 306 are not treated as redirects and end the loop like
     * any other status.
     */
    private static InputStream openConnectionCheckRedirects(URLConnection c)
            throws IOException {
        boolean redir;
        int redirects = 0;
        InputStream in = null;
        do {
            // Automatic following would skip the scheme and count checks below.
            if (c instanceof HttpURLConnection) {
                ((HttpURLConnection) c).setInstanceFollowRedirects(false);
            }
            // We want to open the input stream before
            // getting headers because sometimes the
            // Http(s)UrlConnection does
            // lazy evaluation!
            in = c.getInputStream();
            redir = false;
            if (c instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) c;

                // Accepted as redirects are 300 to 305 and 307. For example, 302 loops again,
                // while 304 returns the stream as is.
                int stat = http.getResponseCode();
                if (stat >= 300 && stat <= 307 && stat != 306 && stat != HttpURLConnection.HTTP_NOT_MODIFIED) {
                    URL base = http.getURL();
                    String loc = http.getHeaderField("Location");
                    URL target = null;
                    if (loc != null) {
                        // A relative Location such as /img/a.png is resolved against the current
                        // URL's scheme and host.
                        target = new URL(base, loc);
                    }
                    http.disconnect();
                    // A missing Location, a scheme other than http or https, or a redirect when
                    // five have already been followed all throw. redirects counts hops taken, so
                    // hops 1 to 5 are allowed and the next redirect response fails when the count
                    // is 5.
                    if (target == null || !(target.getProtocol().equals("http") || target.getProtocol().equals("https"))
                            || redirects >= 5) {
                        String msg = "illegal URL redirect";
                        throw new SecurityException(msg);
                    }
                    redir = true;
                    c = target.openConnection();
                    redirects++;
                }
            }
        } while (redir);
        // Stream of the last, non-redirect response.
        return in;
    }

    // meters to miles
    private Double formatDouble(float value) {
        return Double.valueOf(value * 0.000621371);
    }
    
    /**
     * One mile gives about 1.609 km. The factor is a float literal that is widened to double
     * before the multiply.
     */
    private static double convertMilesToKM(double miles) {
        return (miles * 1.609344f);
    }
    
    /**
     * total is in megabytes. Values above 1.0 are shown as megabytes. Anything up to 1.0 is
     * multiplied by 1024 and shown as kilobytes, so 0.5 becomes 512 with the kilobyte unit.
     */
    public static String getSizeText (Context context, double total) {
        if(total > 1.0) {
            return formatDouble(total) + " " + context.getString(R.string.megabyte);
        }
        else { 
            return formatDouble(total*1024) + " " + context.getString(R.string.kilobyte);
        }
    }

    /**
     * Keeps at most two decimals, drops trailing zeros and rounds toward positive infinity: 2.001
     * gives 2.01, and 3.0 gives 3.
     */
    private static String formatDouble(double value) {
        DecimalFormat df = new DecimalFormat("#.##"); 
        df.setRoundingMode(RoundingMode.CEILING);
        return  df.format(value);
    }
    
    // Plain decimal form of the distance, cut to 4 characters but never inside the integer part.
    private static String truncateDistance(double value) {
        // toPlainString avoids exponent notation, so 1.0E-7 becomes 0.00000010 rather than a
        // string containing E.
        String str = BigDecimal.valueOf(value).toPlainString();
        int dot = str.indexOf('.');
        // The cut point is 4 or the dot position, whichever is larger. For example, 12.3456 gives
        // 12.3, 12345.6 keeps 12345, and 0.5 stays 0.5 because it is already shorter than 4.
        int end = Math.max(4, dot < 0 ? str.length() : dot);
        return str.substring(0, Math.min(end, str.length()));
    }

    // The distance is shown in plain decimal form, cut to 4 characters unless the integer part is
    // longer, followed by the unit.
    public static String getDistanceString(double distance, boolean useKm) {
        String truncatedDistance = null;
        // distance is taken in miles, and the km branch converts it first. A value that truncates
        // to only zeros and dots, such as 0.00000010 cut to 0.00, is shown as 0 with the unit.
        // mContext must already be set through setmContext.
        if (!useKm) {
            String distUnit = mContext.getResources().getString(R.string.mi);
            truncatedDistance = truncateDistance(distance);
            return isZeroDistance(truncatedDistance)  ? 0 + " " + distUnit : truncatedDistance + " " + distUnit;
        } else {
            String distUnit = mContext.getResources().getString(R.string.km);
            double distFinal = convertMilesToKM(distance);
            truncatedDistance = truncateDistance(distFinal);
            return isZeroDistance(truncatedDistance)  ? 0 + " " + distUnit : truncatedDistance + " " + distUnit;
        }
    }
    
    /**
     * True when every character is 0 or a dot, so 0.00 and 0. count as zero; an empty string also
     * counts.
     */
    static private boolean isZeroDistance(String distance) {
        int length = distance.length();
        for (int i = 0; i < length; ++i) {
            if ((distance.charAt(i) != '0') && (distance.charAt(i) != '.')) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Turns a package count into an estimated size. Counts are capped at 5000 and multiplied by
     * 0.00034, so 10000 and 5000 both come to about 1.7 and are shown in megabytes.
     */
    public static String getSizeText(Context context, int totalPackageAmount) {
        
        // Min is the limitation for total package amount
        double total = Math.min(totalPackageAmount, 5000)*0.00034;
        return getSizeText(context, total);
    }

    /**
     * Stores the context used by getDistanceString for its unit strings; the static field keeps it
     * until the next call replaces it.
     */
    public static void setmContext(Context mContext) {
        HotspotUtils.mContext = mContext;
    }
}
