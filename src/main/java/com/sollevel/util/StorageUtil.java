/*
 * Looks up the app's external files directories through ContextCompat and returns the absolute
 * path of the first one, logging an error when none is returned.
 */
package com.sollevel.util;

import android.content.Context;

import java.io.File;

public class StorageUtil
{
    private final static String TAG = "SMC.StorageUtil";

    /**
     * Returns the absolute path of the first external files directory, or null if none is available.
     */
    public static String getDefaultExternalFilesDir(Context context)
    {
        String result = null;
        try
        {
            // Only index 0 is used; any later entries are ignored.
            File[] externalFiles = android.support.v4.content.ContextCompat.getExternalFilesDirs(context, null);
            if(externalFiles != null && externalFiles.length > 0)
            {
                return externalFiles[0].getAbsolutePath();
            }
        }
        catch(Exception e)
        {
            OmLogger.error(TAG, e.getMessage());
        }

        // Reached only when no directory was returned or the lookup threw, so the method returns
        // null.
        OmLogger.error(TAG, "Default storage path is null. SDCARD possibly mounted");

        return result;
    }
}
