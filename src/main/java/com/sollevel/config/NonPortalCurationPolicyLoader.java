/*
 * Reads the vicinity distance from the GlobalCMPolicy XML file in the app profile. initialize must
 * be called before getVicinityDistance, since it creates the VicinityDistanceParser and then loads
 * the file into it.
 */
package com.sollevel.config;

import android.content.Context;

import com.sollevel.util.OmLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class NonPortalCurationPolicyLoader {

    private static final ConfigFileName POLICY_FILE = new ConfigFileName("GlobalCMPolicy", "XML");  //file name to look for in the specified directory
    private Context context;
    private VicinityDistanceParser vicinityParser;
    public NonPortalCurationPolicyLoader(Context context)
    {
        this.context=context;
    }

    private void loadPolicy(Context context)
    {
        // find the config file in the app profile
        ConfigManager.ConfigFile[] profileTypes = { ConfigManager.ConfigFile.AppProfile };
        // Only the AppProfile location is searched; when no file is found the parser keeps its
        // default distance.
        File file = ConfigManager.getInstance(context).findConfigFile(profileTypes, POLICY_FILE);
        if (file != null && file.exists()) {
            FileInputStream in = null;
            try {
                in = new FileInputStream(file);
                vicinityParser.readXML(in);
            }
            catch (Exception ex)
            {
                // Open and parse errors, including a distance that is not a number, are logged
                // here and not passed to the caller.
                OmLogger.error("SMC.NonPortalCurationPolicy", "Exception:", ex.getMessage());
            }
            finally {
                if (in != null)
                {
                    try {
                        in.close();
                    } catch (IOException e) {
                        OmLogger.error("SMC.NonPortalCurationPolicy", "IOException:", e.getMessage());

                    }
                }
            }
        }
    }
    public double getVicinityDistance()
    {
        // Returns -1.0 when the file or the VicinityDistance element was absent.
        return vicinityParser.getVicinityDistance();
    }

    public void initialize()
    {
        vicinityParser = new VicinityDistanceParser();
        loadPolicy(context);
    }

}
