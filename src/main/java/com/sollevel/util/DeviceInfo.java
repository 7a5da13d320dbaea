package com.sollevel.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.WebSettings;

import com.sollevel.config.ApplicationPrefs;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Get information about the device. Keeps device specifics out of the other classes.
 */
public class DeviceInfo
{
    private static String logTag = "DeviceInfo";
    private static String cachedDeviceId = "";
    
    /**
     * Get a description of the device.
     * 
     * @return <code>string</code> device description.
     */
    public static String getDescription()
    {
        return String.format("%s:%s:%s:%s:%s:%s:%s:%s:%s:%s:%s", 
                Build.BOARD, Build.BRAND, Build.DEVICE, Build.DISPLAY, Build.HOST, 
                Build.ID, Build.MODEL, Build.PRODUCT, Build.TAGS, Build.TYPE, Build.USER);
    }
    
    public static String getAndroidRelease()
    {
        return Build.VERSION.RELEASE;
    }
    
    public static int getAndroidSdkVersion()
    {
        return Build.VERSION.SDK_INT;
    }
    
    static String generateAndroidId(Context context){
    	
    	// When the system id is missing or is the shared default, every call returns a new random
    	// value. getSecuredDeviceId stores its result so that value is used only once.
    	String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    	
    	// A missing id or the known shared default id is replaced by a randomly generated value.
    	if (StringUtil2.isNullOrEmpty(androidId) || androidId.equalsIgnoreCase("9774d56d682e549c")) 
    	{
			androidId = UUID.randomUUID().toString().replace("-", "");			
		}
    	
    	return androidId;
    }
    
    /*
     * Generates an SHA-256 digest of the argument passed to it, encoded as URL-safe Base64.
     */
    private static String hashSha256(String str)
    {
        String newStr = new String();
        MessageDigest digest = null;
        byte[] digestBytes = null;

        try {
            digest = MessageDigest.getInstance("SHA-256");
            digestBytes = digest.digest(str.getBytes());
        } catch (NoSuchAlgorithmException e) {
            OmLogger.error(logTag, "getSHA256Digest: ", e.getMessage());
        }

        // 32 digest bytes give 43 URL-safe Base64 characters with no padding.
        newStr = Base64.encodeToString(digestBytes, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);

        return newStr;
    }
    
    public static synchronized String getSecuredDeviceId(Context context){
    	
    	// Lookup order is memory, then prefs. The hash is built only when both are empty, and
    	// after that the stored value is reused.
    	if (StringUtil2.isNullOrEmpty(cachedDeviceId)){
    		String securedDeviceId = ApplicationPrefs.getInstance(context).getDeviceId();
    		
    		if (StringUtil2.isNullOrEmpty(securedDeviceId)) {
    			String uHash = generateAndroidId(context);
    			// The hash input is the android id, then this fixed suffix, then the package name.
    			// Changing any part changes the device id of every fresh install.
    			uHash += ("#SCA" + "20170315" + "r");
    			
    			String deviceIdForIll = context.getPackageName();						
    			uHash += deviceIdForIll;
    			
    			securedDeviceId = hashSha256( uHash );
    			
    			// Store it in prefs so it persists.
    			ApplicationPrefs.getInstance(context).setDeviceId(securedDeviceId);
    			cachedDeviceId = securedDeviceId;
    		}
    		else{
    			cachedDeviceId = securedDeviceId;			// If we already have a value in prefs use it
    		}
    	}    	

    	return cachedDeviceId;
    }
    
    /*
     *  The default User-Agent string that the WebView uses.
     */
    public static String getUserAgent(Context context)
    {
        String userAgent = "";
        
        // Below API 17 an empty string is returned.
        if (Build.VERSION.SDK_INT >= 17)
            userAgent = WebSettings.getDefaultUserAgent(context);
        
        return userAgent;
    }

    /**
     * @return Returns true if the running version of Android is the 6.0 release.
     */
    public static boolean isFaultyMarshmallowReleaseVersion()
    {
        // True only on API 23 when the release string is exactly "6.0", ignoring case. For
        // example, "6.0.1" returns false.
        return getAndroidSdkVersion() ==  Build.VERSION_CODES.M && getAndroidRelease().equalsIgnoreCase("6.0");
    }

}
