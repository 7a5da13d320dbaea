/*
 * Decides how the hotspot finder opens and removes saved offline hotspot data.
 * getHotspotFinderIntent walks a fixed priority order and returns an explicit intent for
 * IpassMapsActivity, a browser ACTION_VIEW intent, or null. The two support checks only classify
 * that result, and deleteAllOfflineDatabases deletes every saved offline location through LSCore.
 */
package com.fendaTro.OpenMobile.hotspot;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.Ui.IpassMapsActivity;
import com.bramevel.LSCore;
import com.bramevel.db.entity.LSOfflineLocationEntity;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.ConfigManager;
import com.sollevel.util.OmLogger;

import java.util.List;

public class HotspotUtils2
{    
    /**
     * Priority order: an activated state of 1 always opens the in-app map; next, a configured web
     * URL opens in the browser; next, a hostname opens the in-app map. After that, unbranded
     * builds open in-app and branded builds fall back to the finder URL. The method returns null
     * when no branch builds an intent or when any exception is thrown.
     */
    public static Intent getHotspotFinderIntent(Context context)
    {
        Intent intent = null;
        try
        {
            String webUrl = ConfigManager.getInstance(context).getHotspotWebBasedUrl();
            String hostname = ConfigManager.getInstance(context).getHotspotHostname();
            if ( ApplicationPrefs.getInstance(context).getAppActivatedState() == 1 )
            {
                intent = new Intent(context, IpassMapsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            else if (webUrl != null)
            {
                String http_prefix = webUrl.substring(0, 7);
                String https_prefix = webUrl.substring(0, 8);
                if (!(http_prefix.equalsIgnoreCase("http://") || https_prefix.equalsIgnoreCase("https://")))
                {
                    webUrl = "http://" + webUrl;
                }
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
            }
            else if (hostname != null)
            {
                intent = new Intent(context, IpassMapsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            else
            {
                if (!App.isBranded())
                {
                    intent = new Intent(context, IpassMapsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
                else
                {
                    String url = ConfigManager.getInstance(context).getHotspotFinderUrl();
                    if (url != null)
                    {
                        // Finder URLs containing these listed prefixes go to the in-app map, any
                        // other URL opens externally, and a null URL yields no intent.
                        if (url.contains("http://mobile-hotspot-finder.example/")
                                || url.contains("http://hotspot-finder.example/")
                                || url.contains("http://www.vendor.example"))
                        {
                            intent = new Intent(context, IpassMapsActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        }
                        else
                        {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            OmLogger.error("OM.HotspotUtils", "Exception: ", e.getMessage());
        }
        return intent;
    }
    
    public static boolean isInAppHSFSupported(Context context)
    {
        Intent hsfIntent = getHotspotFinderIntent(context);
        // In-app intents are built from a component and carry no action, while browser intents
        // carry ACTION_VIEW, so a null action marks the in-app case.
        return ( hsfIntent != null && hsfIntent.getAction() == null );
    }

    public static boolean isHSFSupported(Context context)
    {
        Intent hsfIntent = getHotspotFinderIntent(context);
        // Each call rebuilds the intent and re-reads configuration, so the answer follows the
        // current settings.
        return ( hsfIntent != null );
    }

    public static void deleteAllOfflineDatabases()
    {
        // get list of offline databases 
        List<LSOfflineLocationEntity> offlineLocations = LSCore.getHotspotFinder().getSavedOfflineLocations(); 
        // A null list is treated as nothing to delete; otherwise each saved location is removed by
        // its key.
        if ( offlineLocations != null )
        {
            for ( LSOfflineLocationEntity location : offlineLocations )
            {
                // delete offline database
                LSCore.getHotspotFinder().deleteOfflineLocationEntity(location.getKey());
            }
        }
    }
    
}
