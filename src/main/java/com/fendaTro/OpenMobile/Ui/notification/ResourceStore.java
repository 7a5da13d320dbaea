/*
 * Loads localized notification strings from XML resource files into a key map for one origin and
 * locale, with an optional parent store for missing keys. loadStrings picks a search routine by
 * origin. Each routine derives a file name from the origin and locale and passes every file it
 * finds to parseResourceFile, where a later entry replaces an earlier one with the same key.
 * File-type entries remember the resource file that defined them and read their target lazily,
 * relative to that file's folder. getEntry falls back through the parent chain and ends with a
 * placeholder entry rather than null.
 */
package com.fendaTro.OpenMobile.Ui.notification;

import android.content.Context;

import com.sollevel.config.ConfigFileName;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.ConfigManager.ConfigFile;
import com.sollevel.config.ConfigManager.ConfigLocation;
import com.sollevel.config.ConfigManager.ConfigSubdir;
import com.sollevel.util.OmLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ResourceStore {
    public enum ResourceType { Text, File };

    /**
     * One parsed value. For a File entry the value starts as a relative file name or an http link,
     * and becomes the file's content after the first successful read.
     */
    class ResourceEntry {
        String key;
        private ResourceType type;
        String value;
        /**
         * Path of the defining resource file, kept only for File entries and blank for all others.
         */
        private String parentPath = "";    //used for relative resolution
        private boolean loaded;

        ResourceEntry(String key, ResourceType type, String value, String parentPath) {
            this.key = key;
            this.type = type;
            this.value = value;
            this.loaded = false;
            switch (this.type) {
            case File: {
                this.parentPath = parentPath;
                break;
            }

            default:
                this.parentPath = "";
            }
        }
        
        /**
         * Reads the referenced file once and joins its lines with no separator, so newlines are
         * dropped; values starting with http are returned as given. Example: parentPath /cfg/a.xml
         * with value msg.html reads /cfg/msg.html. On any read failure the unchanged value is
         * returned and loaded stays false, so the next call tries again.
         */
        String readContent() {
            switch (this.type) {
                
                case File: {
                    if (!loaded && !value.startsWith("http")) {
                        try {
                            File parent = new File(this.parentPath);
                            File f = new File(parent.getParent()+
                                    File.separator + value);

                            @SuppressWarnings("resource")
                            InputStreamReader isr = new InputStreamReader(new FileInputStream(f));
                            BufferedReader br = new BufferedReader(isr);
                            StringBuilder sb = new StringBuilder();
                            String line;

                            while ((line = br.readLine()) != null) {
                                sb.append(line);
                            }
                            br.close();
                            value = sb.toString();
                            loaded = true;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    return value;
                }
                default:
                    return value;  
            }
        }

        ResourceType getType() {
            return type;
        }
    }

    Map<String, ResourceEntry> entries;

    private ResourceStore parentStore;
    final Locale locale;
    private final boolean isUsLocale;
    private Origin source;
    private static  String TAG = "OM.NotificationsMgr.ResourceStore";

    /**
     * Joins the origin name and Locale.toString with a colon; Partner with en_US gives
     * Partner:en_US.
     */
    static String fileNameFor(Origin source, Locale locale) {
        return source.toString() + ':' + locale.toString();
    }

    ResourceStore(Origin source, Locale locale) {
        entries = new HashMap<String, ResourceEntry>();
        parentStore = null;
        this.source = source;
        // Compares by reference with the Locale.US constant rather than with equals.
        this.isUsLocale = (locale == Locale.US);
        this.locale = locale;
    }

    /**
     * Parses the matching file from each of the four folders in turn. A key defined in several of
     * them ends with the value from the last folder parsed, so custom wins over profile and
     * bundle.
     */
    private void loadGlobalStrings(Context context) {
        ConfigManager cfgMgr = ConfigManager.getInstance(context);

        final String nameFormat = buildResourceName(this.source, this.locale);
        List<String> list = new LinkedList<String>();

        list.add(cfgMgr.makeConfigPath(ConfigManager.ConfigLocation.Bundle, ConfigManager.ConfigSubdir.OmClientConfig,
                ""));
        list.add(cfgMgr.makeConfigPath(ConfigManager.ConfigLocation.Bundle, ConfigManager.ConfigSubdir.OmConfig,
                ""));
        list.add(cfgMgr.makeConfigPath(ConfigManager.ConfigLocation.Profile, ConfigManager.ConfigSubdir.None, ""));
        list.add(cfgMgr.makeConfigPath(ConfigLocation.Custom, ConfigSubdir.OmConfig, ""));

        ConfigFileName resourceFileName = new ConfigFileName(nameFormat, "XML");
        for (String path : list) {
            File folder = resourceFileName.searchIgnoringExtnCase(path);
            if (folder != null) {
                parseResourceFile(folder.getPath());
            }
        }
    }

    /*
     * Closes the input stream, suppressing any {@link IOException}.
     */
    private void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                OmLogger.e(TAG, "IOException: ", e.getMessage());
            }
        }
    }

    /**
     * Builds the prefix for the origin (Global, Partner or none), then NotificationsResources-,
     * then the locale with underscores turned into hyphens. Example: Partner with en_GB and system
     * language en gives PartnerNotificationsResources-en-US; with system language fr it stays
     * PartnerNotificationsResources-en-GB.
     */
    private String buildResourceName(Origin s, Locale l) {
        String nameFormat = "";
        switch (s) {
        case iPass:
            nameFormat = "Global";
            break;
        
        case Partner:
            nameFormat = "Partner";
            break;
        
        case Customer:
            nameFormat = "";
            break;
        }

        String str = "NotificationsResources-%s";
        /*
         * If the locale matches the system language, English locales default
         * to the US variant and Spanish locales to the ES variant.
         */
        String lang = l.toString().replace("_", "-");
        String systemLocale = Locale.getDefault().getLanguage();
        // A substring test on the hyphenated locale, not a prefix test.
        if (lang.contains(systemLocale)) {
            if (lang.startsWith("en"))
                lang = systemLocale + "-US";
            else if (lang.startsWith("es"))
                lang = systemLocale + "-ES";
        }

        // The prefix is concatenated into the format string, so the %s in str is the only
        // placeholder filled.
        return String.format(nameFormat + str, lang);
    }
    /**
     * Parses the file that findConfigFile returns for the three partner locations, if there is
     * one.
     */
    private void loadPartnerStrings(Context context) {
        ConfigManager cfgMgr = ConfigManager.getInstance(context);

        final String nameFormat = buildResourceName(this.source, this.locale);
        File f = cfgMgr.findConfigFile(new ConfigFile[] { ConfigFile.AppProfile_PartnerConfig,
                ConfigFile.AppProfile, ConfigFile.AppBundle_PartnerConfig }, new ConfigFileName(nameFormat,
                "XML"));
        if (f!= null) {
            parseResourceFile(f.getPath());
        }
    }
    
    /**
     * Parses the file that findConfigFile returns for the custom and app profile locations, if
     * there is one.
     */
    private void loadCustomerStrings(Context context) {
        ConfigManager cfgMgr = ConfigManager.getInstance(context);

        final String nameFormat = buildResourceName(this.source, this.locale);
        File f = cfgMgr.findConfigFile(new ConfigFile[] { ConfigFile.AppProfile_Custom,
                ConfigFile.AppProfile }, new ConfigFileName(nameFormat,
                "XML"));
        if (f!= null) {
            parseResourceFile(f.getPath());
        }
    }

    /**
     * Ignored for the US store, so it never falls back. Other stores use the given parent in
     * hasString and getEntry.
     */
    void setParentStore(ResourceStore parent) {
        if (!isUsLocale) {
            parentStore = parent;
        }
    }

    /**
     * A missing file is skipped without logging. Each parsed resource goes into entries through
     * the listener, replacing any earlier entry with the same key, and is tagged with this path so
     * File entries can be resolved. Parse errors are logged and swallowed.
     */
    void parseResourceFile(final String path) {
        File f = new File(path);
        InputStream in = null;

        try {
            if (f.exists()) {
                in = new FileInputStream(f);
                ResourceParser parser = new ResourceParser(new ResourceParser.ResourceListener() {
                    @Override
                    public void addResource(String key, ResourceType type, String value) {
                        ResourceEntry entry = new ResourceEntry(key, type, value, path);
                        entries.put(entry.key, entry);
                    }
                });
                parser.readXML(in);
                OmLogger.v(TAG, "Loading strings from resource file = " + path);
            }
        } catch (FileNotFoundException e) {
            OmLogger.i(TAG, "File not found: " + f.getPath());
        } catch (Exception e) {
            OmLogger.i(TAG, "Exception occured while processing file: " + f.getPath());
            e.printStackTrace();
        } finally {
            closeQuietly(in);
        }
    }

    boolean isUsLocale() {
        return this.isUsLocale;
    }
    /**
     * Looks only one level up: the parent's own map is checked through containsKey, not the
     * parent's parent.
     */
    boolean hasString(String key, boolean checkParent) {
        if (!entries.containsKey(key)) {
            if (checkParent && parentStore != null) {
                return parentStore.containsKey(key);
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Recurses through the whole parent chain, unlike hasString. A missing key yields a Text entry
     * keyed not_found whose value is "String not found: " followed by the key.
     */
    ResourceEntry getEntry(String key) {
        ResourceEntry res = new ResourceEntry("not_found", ResourceType.Text, "String not found: " + key, "");
        if (entries.containsKey(key)) {
            res = entries.get(key);
        } else if (parentStore != null) {
            res = parentStore.getEntry(key);
        }

        return res;
    }

    boolean containsKey(String key) {
        return entries.containsKey(key);
    }

    /**
     * Parses the file into this store, then returns the values of every File entry in the store,
     * including any loaded earlier. The values are raw file names, since readContent is not
     * called.
     */
    List<String> listFileEntries(String fullPath) {
        List<String> fileEntries = new ArrayList<String>();
        parseResourceFile(fullPath);

        for (ResourceEntry e : entries.values()) {
            if (e.getType() == ResourceType.File) {
                fileEntries.add(e.value);
            }
        }
        return fileEntries;
    }

    /**
     * Does nothing when the locale is null; otherwise each origin searches its own set of
     * locations.
     */
    public void loadStrings(Context context) {
        if (this.locale != null) {
            switch (this.source) {
            case iPass:
                this.loadGlobalStrings(context);
                break;
            case Partner:
                this.loadPartnerStrings(context);
                break;
            case Customer:
                this.loadCustomerStrings(context);
            }
        }
    }

}
