/*
 * Theme and branding helpers. loadBrandIcon picks a brand bitmap from a theme attribute, the
 * launcher icon or a saved logo file. getThemeDrawable resolves a drawable from a theme attribute.
 * getHelpAddress picks a support email address from configuration or string resources. The first
 * two share getThemeResourceId, which returns 0 when an attribute cannot be resolved, and both
 * callers treat 0 as no resource.
 */
package com.fendaTro.OpenMobile.Ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.fendaTro.OpenMobile.App;
import com.lycadigital.lycawifi.R;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.ConfigManager;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

public class UiUtil
{

    /**
     * Tries sources in order: the theme icon (only when not rebranded), then the launcher icon if
     * no logo name is configured, then the logo file; it returns null if none gives a bitmap or if
     * any exception is raised.
     */
    static Bitmap loadBrandIcon(Context context)
    {
        try
        {
            if(!ConfigManager.getInstance(context).isRebranded())
            {
                int iDrawableId = getThemeResourceId(context, R.attr.ipassDirectoryIcon);
                if(0 != iDrawableId)
                {
                    Drawable iconDrawable = null;
                    try
                    {
                        iconDrawable = context.getResources().getDrawable(iDrawableId);
                    }
                    catch(Resources.NotFoundException exception)
                    {
                        // Get Resources.NotFoundException if invalid resource ID.
                        OmLogger.error("OM.Ui.Util", "NotFoundException:", exception.getMessage());
                    }

                    Bitmap iconBitmap;
                    if(null != iconDrawable)
                    {
                        // Assumes a BitmapDrawable; any other drawable type throws, the outer
                        // catch handles it, and the method returns null instead of trying the
                        // later sources.
                        iconBitmap = ((BitmapDrawable)iconDrawable).getBitmap();
                        if(null != iconBitmap)
                        {
                            return iconBitmap;
                        }
                    }
                }
            }

            // No logo image configured: fall back to the launcher icon.
            if(ConfigManager.getInstance(context).getLogoImage().length() <= 0)
            {
                return ((BitmapDrawable) context.getResources().getDrawable(R.drawable.launcher_icon)).getBitmap();
            }
            // ARGB_8888 asks for full colour with an alpha channel.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // The logo is read by name from the app-private Profile directory; decodeFile returns
            // null if the file is missing or cannot be decoded.
            Bitmap bitmap = BitmapFactory.decodeFile(context.getDir("Profile", Context.MODE_PRIVATE) + "/"
                    + ConfigManager.getInstance(context).getLogoImage(), options);
            if(null != bitmap)
            {
                return bitmap;
            }
        }
        catch(Exception e)
        {
            OmLogger.error("OM.Ui.Util", e.getMessage());
        }
        return null;
    }
    
    /**
     * Returns null for a null context, an attribute that does not resolve, or a resource id that
     * cannot be found.
     */
    static Drawable getThemeDrawable(Context context, int attr)
    {
    	if(null == context)
    	{
    		return null;
    	}
    	
    	int iDrawableId = getThemeResourceId(context, attr);
    	if(0 == iDrawableId)
    	{
    		return null;
    	}
    	
    	try
    	{
    		return context.getResources().getDrawable(iDrawableId);
    	}
    	catch(Resources.NotFoundException exception)
    	{
    		// Get Resources.NotFoundException if invalid resource ID.
    		OmLogger.error("OM.Ui.Util", "NotFoundException:", exception.getMessage());
    		return null;
    	}
    }
    
    /**
     * Reads a single attribute from the OpenMobileTheme style through the context's theme and
     * returns its resource id, or 0 if the theme, style or reference is missing.
     */
    private static int getThemeResourceId(Context context, int iAttrResId)
    {
    	int iId = 0;
    	
        Resources.Theme theme = context.getTheme();
        if(null != theme)
        {
        	TypedArray a = null;
            try
            {
            	a = theme.obtainStyledAttributes(R.style.OpenMobileTheme, new int[] { iAttrResId });
            }
            catch (Resources.NotFoundException exception)
            {
            	// Get Resources.NotFoundException if invalid resource ID.
            	OmLogger.info("OM.Ui.Util", new Object[] { "NotFoundException:", exception.getMessage() });
            }
            
    		if(null != a)
    		{
    			// The default of 0 means an attribute that is not a resource reference also yields
    			// 0; the array is recycled and must not be used after this.
    			iId = a.getResourceId(0, 0);
    			a.recycle();
            }
        }
        return iId;
    }
    
    /**
     * The configured address is used when the activated state is 2 or the app is not branded; a
     * branded app in any other state gets "".
     */
    private static String getEmailSendTo(Context context)
    {
    	String emailAddress = "";
        
        // Use the configured address once the app is activated, or always in a generic app.
        if(2 == ApplicationPrefs.getInstance(context).getAppActivatedState())
        {    
        	emailAddress = ConfigManager.getInstance(context).getEmailSendTo();
        }
	    else if(!App.isBranded())
	    {
	    	emailAddress = ConfigManager.getInstance(context).getEmailSendTo();
	    }
	    
	    return emailAddress;
    }

    /**
     * Falls back to a string resource when the configured address is null or empty, so a branded
     * app whose state is not 2 always uses help_emailaddress.
     */
    public static String getHelpAddress(Context context)
    {
    	String emailAddress = getEmailSendTo(context);
    	if(StringUtil2.isNullOrEmpty(emailAddress))
	    {
	        if(App.isBranded())
	        {
	        	emailAddress = context.getString(R.string.help_emailaddress);
	        }
	        else
	        {
	        	// An unbranded app with no configured address uses sendlogs_emailaddress.
	        	emailAddress = context.getString(R.string.sendlogs_emailaddress);
	        }
	    }
	    return emailAddress;
    }
}
