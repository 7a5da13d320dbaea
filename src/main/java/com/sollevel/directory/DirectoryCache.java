/*
 * Keeps one process-wide list of parsed network directory files and rebuilds it only when the
 * engine file's modification time changes. getDirectoryXmlList locates the engine file in the
 * private Profile directory and compares its lastModified with the stored time. When they differ,
 * load reads the directory list from the engine file and parses each directory file that exists.
 * Callers always get a copy of the cached list.
 */
package com.sollevel.directory;

import android.content.Context;

import com.sollevel.config.DirectoryInfo;
import com.sollevel.config.EngineConfigParser;
import com.sollevel.config.NetworkDirectoryParser;
import com.sollevel.util.OmLogger;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The directory headers of the installed profile (app_Profile): the directory files named in its
 * Engine.xml, each parsed with NetworkDirectoryParser. The list is kept until Engine.xml changes,
 * so a configuration reload that does not parse the directory files again can take it over.
 */
public class DirectoryCache
{
    private static final String TAG = "OM.DirectoryCache";
    private static DirectoryCache instance;

    private final Context context;
    private List<NetworkDirectoryParser> directoryXmlList = new ArrayList<NetworkDirectoryParser>();
    /**
     * -1 cannot match a real time here, because a missing engine file maps to 0, so the first call
     * always loads. Example: with no engine file, the first call sees 0 != -1, stores an empty
     * list and time 0; later calls see 0 == 0 and skip the reload.
     */
    private long engineFileTime = -1;

    private DirectoryCache(Context context)
    {
        this.context = context;
    }

    public static synchronized DirectoryCache getInstance(Context context)
    {
        if (instance == null)
        {
            // The application context is kept when one is available, since this singleton lives as
            // long as the process.
            instance = new DirectoryCache(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    /**
     * Synchronized so that the reload and the stored time change together.
     */
    public synchronized List<NetworkDirectoryParser> getDirectoryXmlList()
    {
        File profileDir = context.getDir("Profile", Context.MODE_PRIVATE);
        File engineFile = EngineConfigParser.FILE_NAME.searchIgnoringExtnCase(profileDir.getPath());
        long time = engineFile != null ? engineFile.lastModified() : 0;
        if (time != engineFileTime)
        {
            directoryXmlList = load(profileDir, engineFile);
            // The time is stored even when load failed partway, so that partial list is kept until
            // the engine file changes again.
            engineFileTime = time;
        }
        // Returning a copy keeps callers from changing the cache and leaves lists already handed
        // out untouched by a later reload.
        return new ArrayList<NetworkDirectoryParser>(directoryXmlList);
    }

    private List<NetworkDirectoryParser> load(File profileDir, File engineFile)
    {
        List<NetworkDirectoryParser> list = new ArrayList<NetworkDirectoryParser>();
        if (engineFile == null)
        {
            return list;
        }
        try
        {
            EngineConfigParser engine = new EngineConfigParser();
            FileInputStream in = new FileInputStream(engineFile);
            try
            {
                engine.readXML(in);
            }
            finally
            {
                in.close();
            }
            for (DirectoryInfo info : engine.getDirectoryList())
            {
                NetworkDirectoryParser parser = new NetworkDirectoryParser(info.getDirFileName());
                // Directory files are looked up by name inside the profile directory.
                File file = new File(profileDir, parser.getFileName());
                if (!file.exists())
                {
                    // A directory named in the engine file but missing on disk is skipped without
                    // a log.
                    continue;
                }
                FileInputStream dirIn = new FileInputStream(file);
                try
                {
                    parser.readXML(dirIn);
                }
                catch (Exception e)
                {
                    // A parse failure skips only this directory; the finally block still closes
                    // its stream first.
                    OmLogger.e(TAG, "loading directory failed: ", parser.getFileName(), e.getMessage());
                    continue;
                }
                finally
                {
                    dirIn.close();
                }
                // Only parsers that report themselves valid after reading are cached.
                if (parser.isValid())
                {
                    list.add(parser);
                }
            }
        }
        catch (Exception e)
        {
            // This is reached when the engine file fails to read, when a directory file fails to
            // open or when a close throws. The list built before the failure is returned, and
            // later directories are not read.
            OmLogger.e(TAG, "loading directories failed: ", e.getMessage());
        }
        return list;
    }
}
