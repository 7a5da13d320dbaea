/*
 * Loads directory icon bitmaps and keeps them in a lazily created singleton. Ordinary directory
 * ids are cached per id in bitmapsByName. THEMIS directory ids are cached per auth method in
 * themisBitmaps, so different auth methods get different icons. Icons come from theme attributes
 * for three built-in names, from image files in the app's private Profile directory, or from the
 * brand icon. A separate static field holds one decoded network icon shared by all callers.
 */
package com.fendaTro.OpenMobile.Ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.lycadigital.lycawifi.R;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.DirectoryInfo;
import com.sollevel.config.NetworkListStore;
import com.sollevel.themis.ThemisUtil;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.io.File;
import java.util.HashMap;

/**
 * Caches directory icon bitmaps, keyed by directory id (or by auth-method
 * for THEMIS directory ids), so icons are not reloaded from the file system
 * every time they are drawn.
 */
public class BitmapCache
{
	/**
	 * A null result is stored too, so a directory whose icon did not load is not looked up again.
	 */
	private HashMap<String,Bitmap> bitmapsByName = new HashMap<String,Bitmap>(); // bitmap keyed by directory id
    private HashMap<String, Bitmap> themisBitmaps = new HashMap<String, Bitmap>(); // for THEMIS directory ids, cache icon bitmap by authMethod
	private static BitmapCache instance = null;
	private static Bitmap fhisIconBitmap = null;

	private BitmapCache()
	{
	}
	
	/**
	 * Checks for logoImage as a file inside the app-private Profile directory.
	 */
	private boolean profileFileExists(Context context, String logoImage)
	{
		File profileDir = context.getDir("Profile", Context.MODE_PRIVATE);
		boolean profileExists = false;
		if(profileDir != null){
			File f = new File(profileDir + File.separator +
					logoImage);
			profileExists = f.exists();
		}
		return profileExists;

	}
	
	/**
	 * Created on the first call; later calls return the same instance.
	 */
	public static BitmapCache getInstance()
	{
		if(instance == null) {
			instance = new BitmapCache();
		}
		return instance;
	}

    /**
     * hideLogo true returns null without touching the cache.
     */
    public Bitmap getBitmap(Context context, String directoryId, boolean hideLogo, String authMethod)
    {
        return hideLogo ? null : getBitmap(context, directoryId, authMethod);
    }
    
    /**
     * Returns the cached bitmap when there is one; otherwise it resolves the directory's icon
     * name, loads the bitmap and caches it. Any exception is logged, and the bitmap found so far,
     * possibly null, is returned.
     */
    public Bitmap getBitmap(Context context, String directoryId, String authMethod)
    {
        Bitmap bitmap = null;
        try
        {
            // Non-THEMIS bitmaps are cached per directory id; THEMIS bitmaps are cached per auth-method
            if (ThemisUtil.isThemisAuthDirectoryId(directoryId) || !bitmapsByName.containsKey(directoryId))
            {
                // for THEMIS, fall back to the auth-method encoded in the directory-id
                if (StringUtil2.isNullOrEmpty(authMethod) && ThemisUtil.isThemisAuthDirectoryId(directoryId))
                    authMethod = ThemisUtil.getAuthMethodFromThemisDirId(directoryId);

                // for THEMIS, use the appropriate cached version of icon
                if (ThemisUtil.isThemisAuthDirectoryId(directoryId) && themisBitmaps.containsKey(authMethod))
                    bitmap = themisBitmaps.get(authMethod);
                else
                {
                    ConfigManager configManager = ConfigManager.getInstance(context);
                    DirectoryInfo dirInfo = configManager.getDirectoryRecord(directoryId);

                    if (dirInfo != null)
                    {
                        String icon = dirInfo.getIcon();

                        // For the unknown icon, use the auth-method specific icon if it is available.
                        if ("themis_unknown_icon".equals(icon) && authMethod != null)
                        {
                            // Replaces the generic icon with the auth method's own icon name from
                            // NetworkListStore when that name is non-empty.
                            String dirIcon = NetworkListStore.getInstance(context).getDirIcon(authMethod);
                            if (!StringUtil2.isNullOrEmpty(dirIcon))
                                icon = dirIcon;
                        }

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                        Drawable drawable = null;

                        if (icon != null)
                        {
                            // Order of checks: the three built-in names map to theme drawables,
                            // then a matching Profile file is decoded, and only after that does
                            // the generic unknown icon fall back to the brand icon.
                            if (icon.equals("ipassdirectory.png"))
                                drawable = UiUtil.getThemeDrawable(context, R.attr.ipassDirectoryIcon);
                            else if (icon.equals("ixvirio.png"))
                                drawable = UiUtil.getThemeDrawable(context, R.attr.ixvirioDirectoryIcon);
                            else if (icon.equals("customerdirectory.png"))
                                drawable = UiUtil.getThemeDrawable(context, R.attr.customerDirectoryIcon);
                            else if (profileFileExists(context, icon))
                                bitmap = BitmapFactory.decodeFile(context.getDir("Profile",
                                        Context.MODE_PRIVATE) + "/" + icon, options);
                            else if (icon.equals("themis_unknown_icon"))
                                return UiUtil.loadBrandIcon(context);
                        }

                        // The theme drawable is cast to BitmapDrawable; if it is another type the
                        // cast throws, and the catch below logs it.
                        if (drawable != null)
                            bitmap = ((BitmapDrawable) drawable).getBitmap();
                    }

                    // cache bitmap
                    if (ThemisUtil.isThemisAuthDirectoryId(directoryId))
                        themisBitmaps.put(authMethod, bitmap);
                    else
                        bitmapsByName.put(directoryId, bitmap);
                }
            }
            else
                bitmap = bitmapsByName.get(directoryId);

        }
        catch (Exception ex)
        {
            OmLogger.error("BitmapCache", ex.getMessage());
        }
        
        return bitmap;
    }
    
    /**
     * Decodes the custom Wi-Fi network icon on the first call and shares it across later calls
     * through a static field.
     */
    public Bitmap getFhisIconBitmap(Context context)
    {
    	if(fhisIconBitmap == null) {
    		fhisIconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.custom_wifi_network_icon);
    	}
    	return fhisIconBitmap;
    } 
}
