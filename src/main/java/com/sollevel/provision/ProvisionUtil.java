/*
 * Copies a profile archive bundled as a raw resource into the app's private download directory,
 * unpacks it into a Profile_update folder, and checks whether that resource holds any data.
 * createProfileZip writes Open_Mobile_Profile.zip, and extractProfileZip looks for that same file
 * in the same directory, so the copy must run first. isNonEmptyProfilePresent reads only the
 * resource. createProfileZip and isNonEmptyProfilePresent catch and log exceptions rather than
 * throwing them.
 */
package com.sollevel.provision;

import android.content.Context;
import android.content.res.Resources;

import com.sollevel.resources.RawResources;
import com.sollevel.util.StringUtil2;
import com.sollevel.util.ZipUtil;
import com.sollevel.util.OmLogger;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.io.InputStream;

public class ProvisionUtil {
    private static String    logTag = "OM.ProvisionUtil";
    
    /**
     * Utility routine to create Open_Mobile_Profile.zip file
     * @param ctx a valid android application context
     * @return true on success
     */
    
    public static boolean createProfileZip(Context ctx) {
        boolean         success = false;
        Resources       r = ctx.getResources();
        FileOutputStream fOut = null;
        InputStream is = null;
        
        try {
            // Counts the total bytes copied; success depends only on this being above zero.
            int offset =  0;

            // Context.getDir creates the directory when it is missing, so the check below fails
            // only if that creation failed.
            File dir = ctx.getDir("download", Context.MODE_PRIVATE);
            String file = null;

            if (!dir.exists()) {
                OmLogger.error(logTag, "FAILED to create directory " + dir.getAbsolutePath());
                return (success);
            }

            is = r.openRawResource(RawResources.open_mobile_profile);
            
            if (is == null) {
                return false;
            }

            byte[] data = new byte[4096];
            int count;

            fOut = null;

            // read returns -1 at end of stream, which ends the loop. With a 4096-byte buffer, a
            // 10000-byte resource takes three reads of 4096, 4096 and 1808 bytes.
            while ((count = is.read(data)) > 0) {

                // The output file is opened on the first non-empty read, so an empty resource
                // creates no file.
                if (fOut == null) {
                    // Data zip is present and is non-empty
                    file = "Open_Mobile_Profile.zip";
                    
                    String fname = dir + "/" + file;
                    
                    fOut = new FileOutputStream(fname);
                }
                offset += count;
                fOut.write(data, 0, count);
            } // while

            is.close();

            if (fOut != null) {
                fOut.close();
            }

            // Example: an empty resource leaves offset at 0, so success stays false and the
            // not-found message is logged.
            if (offset > 0) {
                success = true;
            }

            if (success) {
                OmLogger.info(logTag, new Object[] {"extracted bundled profile"});
            }  else {
                OmLogger.info(logTag, new Object[] {"bundle profile not found"});
            }
        } catch (Exception ex) {
            // On any failure both streams are closed and the partly written zip is deleted, so a
            // truncated file is not left for extractProfileZip to pick up.
            closeQuietly(is);
            if (fOut != null) {
                closeQuietly(fOut);
                new File(ctx.getDir("download", Context.MODE_PRIVATE), "Open_Mobile_Profile.zip").delete();
            }
            OmLogger.error(logTag, "createProfileZip " + ex.getMessage());            
        }

        return (success);
    }    

    /**
     * extractProfileZip
     * @param ctx a valid android application context
     * @return true on success
     * 
     * This method unzips the profile zip onto the expected folder.
     */
    public static boolean extractProfileZip(Context ctx) {
        boolean     success = false;
        File        dir;
        String      profile_zip = "";
        String      profile_dir = "Profile_update";
        
        dir = ctx.getDir("download", Context.MODE_PRIVATE);
        
        // Only the zip that createProfileZip writes into this same download directory is looked
        // for.
        File probeZipFile = new File(dir, "Open_Mobile_Profile.zip");
        
        if (probeZipFile.exists()) {
            profile_zip = "Open_Mobile_Profile.zip";
        }
        
        // profile_zip stays empty unless the file exists, so an empty value means there is nothing
        // to extract.
        if (StringUtil2.isNullOrEmpty(profile_zip)) {
            OmLogger.info(logTag, new Object[] {"profile zip not found"});            
        } else { 
            //try to extract the file
            OmLogger.info(logTag, new Object[] { 
                                                    String.format("extracting file %s", profile_zip)
                                             });
            // The directory name, zip name and target folder name are passed to ZipUtil, and
            // success is true only when it returns true.
            if (!ZipUtil.extractZipFile(ctx, "download", profile_zip, profile_dir)) {
                OmLogger.info(logTag, new Object[]  { 
                                                        String.format("failed to extract %s", profile_zip)
                                                    });
            } else {
                success = true;
            }

        }
        
        return success;
    }

    /**
     * Null-safe. A failing close is swallowed because this runs only on the failure path of
     * createProfileZip, where the original exception is the one logged.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ignored) {
            // nothing more can be done with a stream that fails to close
        }
    }
    
    /**
     * isNonEmptyProfilePresent - verifies if a profile data file is present and non-empty.
     * @param ctx a valid android application context
     * @return true on success
     */    
    public static boolean isNonEmptyProfilePresent(Context ctx) {
        boolean success = false;
        
        // Without a context there are no Resources to read from, so false is returned at once.
        if (ctx == null) {
            OmLogger.error(logTag, "Application context is null");
            return (success);
        }
        
        Resources r = ctx.getResources();
        
        try {
            // openRawResource throws Resources.NotFoundException for a missing resource; the outer
            // catch logs it and false is returned.
            InputStream is = r.openRawResource(RawResources.open_mobile_profile);
            
            if (is == null) {
                return (success);
            }
                       
            byte[] data = new byte[4096];
            
            try {
                // One read is enough: a single byte means the resource is non-empty, and the
                // content itself is not checked.
                if (is.read(data) > 0) {
                    success = true; //Profile data file is non-empty.
                }
            } finally {
                // Closing in finally releases the stream even if read throws.
                is.close();
            }
            
            if (success) {
                OmLogger.info(logTag, new Object[] {"profile found"});
            } else {
                OmLogger.info(logTag, new Object[] {"profile NOT found"});
            }
            
        } catch (Exception ex) {
            OmLogger.error(logTag, "isNonEmptyProfilePresent " + ex.getMessage());
        }
        
        return (success);
    }
    
}
