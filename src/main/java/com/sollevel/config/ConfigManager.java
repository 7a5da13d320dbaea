/*
 * Loads an app's configuration from XML and JSON files under a private profile directory and
 * serves the parsed values through getters. There are two singletons: the live one reads the
 * "Profile" directory, and the update one reads "Profile_update". swapInstances promotes the
 * update instance and moves its directory into place. loadConfig builds fresh parser objects and
 * runs the loaders in a fixed order, and each loader finds its file through findConfigFile and
 * makeConfigPath, taking the first location that holds it. Static state (appContext, profileDir,
 * updateDir and the Themis directory cache) is shared by both instances, and locale events reload
 * the locale-dependent parts.
 */
package com.sollevel.config;

import android.content.Context;
import android.content.res.Resources;

import com.sollevel.R;
import com.sollevel.activation.CredentialType;
import com.sollevel.auth.AuthRecordBuilder;
import com.sollevel.auth.fhis.db.Fhis2DbHelper;
import com.sollevel.auth.fhis.db.FhisDbHelper;
import com.sollevel.bus.EventCenter;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.directory.DirectoryCache;
import com.sollevel.events.OMLocaleEvent;
import com.sollevel.notification.NotificationConfig;
import com.sollevel.policy.CMPolicyManager;
import com.sollevel.policy.SslErrorPolicy;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.themis.ThemisUtil;
import com.sollevel.util.AppUtil;
import com.sollevel.util.AmIOnEntry;
import com.sollevel.util.AmIOnType;
import com.sollevel.util.AppInfo;
import com.sollevel.util.OmLogger;
import com.sollevel.util.CopyableFile;
import com.sollevel.util.StringUtil2;
import com.sollevel.util.ZipUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Queue;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Most getters dereference fields that loadConfig fills. Use an instance obtained from getInstance
 * or getUpdateInstance, since the private constructor alone leaves those fields null.
 */
public class ConfigManager {
    /**
     * Live configuration. getInstance creates it lazily, swapInstances replaces it, and
     * uninitialize clears it.
     */
    private static ConfigManager instance;
    /**
     * Configuration read from Profile_update. swapInstances sets it back to null once it has
     * become the live instance.
     */
    private static ConfigManager updateInstance;
    /**
     * Set only when getInstance first creates the live instance. getUpdateInstance and every
     * loader use it, so getInstance must run first.
     */
    private static Context appContext;
    /**
     * Package-visible so it can be preset. When non-null, getUpdateInstance uses it instead of
     * asking the context for the Profile_update directory.
     */
    static File updateDir = null;
    /**
     * Package-visible so it can be preset. When non-null, getInstance uses it instead of asking
     * the context for the Profile directory.
     */
    static File profileDir = null;
    // placeholder records for Themis authentication directories
    private static HashMap<String, DirectoryInfo> directoryCache = new HashMap<String, DirectoryInfo>();
    /**
     * Cached result of getFHISDirectory. It only holds meaning while fhisLoaded is true, and
     * loadConfig clears both.
     */
    private DirectoryInfo fhisDirectory;
    /**
     * When true, isAutoConnect returns false whatever the profile or user preferences say.
     */
    private boolean sessionAutoConnectDisabled;
    /**
     * Always ends with "/". makeConfigPath joins file names and the "Custom" subdirectory directly
     * onto it.
     */
    private String profilePath;
    /**
     * Parsed engine configuration. It supplies the directory list, the AmIOn list, hotspot URLs
     * and the auto-connect rules used by most getters.
     */
    private EngineConfigParser profileConfig;
    private ServiceInterfaceParser serviceIfConfig;
    private ProfileInfo profileInfo;
    private AccountSettings accounts;
    private UiConfigParser brandingConfig;
    private CmPolicyConfig cmPolicyConfig;
    private SslErrorPolicy secureLoginConfig;
    private ConnectionProfilerParser connectionProfiler;
    /**
     * Parsed network directory files. Depending on loadConfig's first argument, they come from
     * files in the profile or from DirectoryCache.
     */
    private ArrayList<NetworkDirectoryParser> directoryXmlList;
    private SqmFilterConfig sqmFilterConfig;
    private PreAuthParser preAuthConfig;
    /**
     * Collects server URLs. loadProfileInfo and loadServiceInterfaces write into it, and
     * loadServerConfig may attach an override, so it must exist before those run.
     */
    private ProfileBuilder serverUrls;
    private ResourcesParser localizeConfig;
    private SignalThresholdParser signalThresholdConfig;
    private ContactInfoParser contactInfoConfig;
    private VpnConfig vpnConfig;
    private FeaturesConfig featuresConfig;
    private ServerConfigParser serverConfig;
    /**
     * Becomes true only when loadConfig reaches its last step. An exception or a failed directory
     * load leaves it false.
     */
    private boolean valid;
    /**
     * Marks fhisDirectory as computed, including when the result was null, so getFHISDirectory
     * scans the directory list once per load.
     */
    private boolean fhisLoaded;
    /**
     * Read lazily from resources by isBetaCustomer and then reused for the instance's lifetime.
     */
    private String[] betaCustomerIds = null;

    /**
     * Each instance made here subscribes its own listener, including the update instance, so every
     * live object reloads its locale-dependent parts on a locale event.
     */
    private ConfigManager() {
        EventCenter.getInstance().subscribe(OMLocaleEvent.class, new LocaleChangeListener());
    }

    /**
     * Fills the shared cache on first use. Ids outside the three fixed ones yield null.
     */
    private DirectoryInfo getThemisDirectory(String directoryId) {
        if (directoryCache.size() == 0) {
            initThemisDirectories();
        }
        return directoryCache.get(directoryId);
    }

    /**
     * For locale ja_JP, "ContactInformation" becomes "ContactInformation-ja-JP". A null locale
     * keeps the bare base name, which is the oldest naming form.
     */
    private ConfigFileName makeLocalizedFileName(String baseName, Locale locale) {
        String name = locale != null ? baseName + "-" + locale.toString().replace("_", "-") : baseName;
        return new ConfigFileName(name, "XML");
    }

    /**
     * Tries each extension variant of the name in turn. An IOException means that variant is
     * absent, so the next is tried. Returns null when resources is null or no variant opens.
     */
    private static InputStream openAsset(Resources resources, ConfigFileName fileName) {
        if (resources != null) {
            for (String name : fileName.getFileNamesWithVariedExtn()) {
                try {
                    return resources.getAssets().open(name);
                } catch (IOException e) {
                    // try the next extension variant
                }
            }
        }
        return null;
    }

    /**
     * Builds a fully qualified resource name such as "pkg:raw/" plus the file name, so
     * getIdentifier needs no separate type or package. An identifier of 0 means no such resource.
     * Unlike openAsset, resources must be non-null here.
     */
    private static InputStream openResource(Resources resources, String prefix, ConfigFileName fileName) {
        for (String name : fileName.getFileNamesWithVariedExtn()) {
            int identifier = resources.getIdentifier(prefix + name, null, null);
            if (identifier != 0) {
                return resources.openRawResource(identifier);
            }
        }
        return null;
    }

    /**
     * Works in two phases that share one HelpParser. The first looks for a custom or profile
     * "Help" file, and the second walks the partner and global help chain. Each phase stops at the
     * first file that exists. If neither phase finds a file for the current locale, the method
     * calls itself once with useDefaultLocale true. That call sets notFound false, so the
     * recursion goes no deeper than one level.
     */
    private List<SecretQuestion> parseHelpContent(Context context, boolean useDefaultLocale) {
        HelpParser helpParser = new HelpParser();
        ArrayList<SecretQuestion> list = new ArrayList<>();
        ArrayList<String> paths = new ArrayList<>();
        // The custom copy is listed first, so it takes precedence over the profile copy.
        paths.add(makeConfigPath(ConfigLocation.Custom, ConfigSubdir.None, "Help"));
        paths.add(makeConfigPath(ConfigLocation.Profile, ConfigSubdir.None, "Help"));
        boolean notFound = true;
        for (String path : paths) {
            String file;
            // The default-locale path is the base name plus "-en-US.xml", for example
            // ".../Help-en-US.xml".
            if (useDefaultLocale) {
                file = getDefaultLocaleResource(path);
                notFound = false;
            } else {
                file = getLocalizedResource(path);
            }
            // getLocalizedResource returns null for an empty base name or on an exception, hence
            // the null check before testing existence.
            if (file != null && new File(file).exists()) {
                loadHelpFile(file, helpParser);
                notFound = false;
                break;
            }
        }
        addHelpItems(list, helpParser);
        paths.clear();
        // The partner chain checks the custom partnerconfig copy before the bundled one, so a
        // profile can override bundled partner help.
        paths.add(makeConfigPath(ConfigLocation.Custom, ConfigSubdir.PartnerConfig, "PartnerHelp"));
        paths.add(makeConfigPath(ConfigLocation.Bundle, ConfigSubdir.PartnerConfig, "PartnerHelp"));
        // Unbranded apps fall through to custom and bundled omconfig and omclientconfig files.
        // Branded apps only fall back to the bundled omclientconfig GlobalHelp, and only when the
        // iscore_brand resource flag is set.
        if (!AppUtil.isBranded(context)) {
            paths.add(makeConfigPath(ConfigLocation.Custom, ConfigSubdir.OmConfig, "PartnerHelp"));
            paths.add(makeConfigPath(ConfigLocation.Custom, ConfigSubdir.OmConfig, "GlobalHelp"));
            paths.add(makeConfigPath(ConfigLocation.Bundle, ConfigSubdir.OmConfig, "GlobalHelp"));
            paths.add(makeConfigPath(ConfigLocation.Bundle, ConfigSubdir.OmClientConfig, "GlobalHelp"));
        } else if (appContext.getResources().getBoolean(R.bool.iscore_brand)) {
            paths.add(makeConfigPath(ConfigLocation.Bundle, ConfigSubdir.OmClientConfig, "GlobalHelp"));
        }
        boolean found = false;
        for (String path : paths) {
            String file;
            if (useDefaultLocale) {
                file = getDefaultLocaleResource(path);
                notFound = false;
            } else {
                file = getLocalizedResource(path);
            }
            if (new File(file).exists()) {
                loadHelpFile(file, helpParser);
                found = true;
                break;
            }
        }
        // Retries only when the second phase found nothing and the first phase left notFound true,
        // that is, no localized help file was found anywhere.
        boolean retry = !found && notFound;
        if (retry) {
            // nothing found for the current locale, fall back to the en-US files
            return parseHelpContent(context, retry);
        }
        // Items from the second phase are added after those from the first, so personal help
        // questions come before partner or global ones in the list.
        addHelpItems(list, helpParser);
        return list;
    }

    /**
     * Falls back in three steps: the device locale, then en-US, then the unsuffixed file name.
     * Each attempt recreates contactInfoConfig, so the object left behind comes from the last
     * attempt. When all three fail, it is explicitly marked unavailable.
     */
    private void loadContactInfo() {
        OmLogger.i("OM.Config", "Loading ContactInformation file for current locale");
        if (loadContactInfo(Locale.getDefault())) {
            OmLogger.i("OM.Config",
                    "ContactInformation file successfully loaded for " + Locale.getDefault().toString());
        } else {
            OmLogger.i("OM.Config", "Loading ContactInformation file for default locale");
            if (loadContactInfo(Locale.US)) {
                OmLogger.i("OM.Config", "Default ContactInformation file successfully loaded");
            } else {
                OmLogger.i("OM.Config", "Loading old ContactInformation file");
                // The cast selects the Locale overload with a null locale, which produces the bare
                // "ContactInformation" file name.
                if (loadContactInfo((Locale) null)) {
                    OmLogger.i("OM.Config", "Old ContactInformation file successfully loaded");
                } else {
                    OmLogger.i("OM.Config", "ContactInformation file not loaded");
                    contactInfoConfig.setContactInfoAvailable(false);
                }
            }
        }
    }

    /**
     * Looks only in the Custom directory. When ServerConfig is absent, the override is set to null
     * so that a previous override on this ProfileBuilder is not kept. If parsing throws, the error
     * is logged and setOverrideConfig is skipped, although serverConfig already holds the new
     * parser.
     */
    private void loadServerConfig(Context context) {
        FileInputStream stream = null;
        try {
            File file = findConfigFile(new ConfigFile[]{ConfigFile.AppProfile_Custom},
                    new ConfigFileName("ServerConfig", "XML"));
            if (file != null) {
                stream = new FileInputStream(file);
                serverConfig = new ServerConfigParser();
                serverConfig.readXML(stream);
                serverUrls.setOverrideConfig(serverConfig);
            } else {
                serverUrls.setOverrideConfig(null);
            }
        } catch (Exception e) {
            OmLogger.e("OM.Config", "Exception: ", e.getMessage());
        } finally {
            close(stream);
        }
    }

    /**
     * Opens its own stream from file. contactInfoConfig is marked available only after readXML
     * returns, and parse errors propagate to the caller.
     */
    private void readContactInfo(File file, FileInputStream stream) throws IOException, XmlPullParserException {
        FileInputStream fileStream = new FileInputStream(file);
        try {
            contactInfoConfig.readXML(fileStream);
            contactInfoConfig.setContactInfoAvailable(true);
        } finally {
            close(fileStream);
        }
    }

    /**
     * Errors are logged rather than thrown, so a missing or broken help file only leaves the
     * parser with what it had already read. setFileName runs before readXML so the parser knows
     * the source of what it reads.
     */
    private void loadHelpFile(String path, HelpParser helpParser) {
        FileInputStream stream = null;
        try {
            if (path != null) {
                stream = new FileInputStream(path);
                if (helpParser != null) {
                    helpParser.setFileName(path);
                    helpParser.readXML(stream);
                } else {
                    OmLogger.e("OM.Config", helpParser + "file not defined");
                }
            } else {
                OmLogger.e("OM.Config", "file not defined: " + path);
            }
        } catch (Exception e) {
            OmLogger.e("OM.Config", "failed to load: " + path + e.getMessage());
        } finally {
            close(stream);
        }
    }

    /**
     * Consumes the parser's queue two entries at a time, as question then answer. With an odd
     * count, for example [Q1, A1, Q2], the second remove throws NoSuchElementException, which is
     * caught. The result is one item, and the unpaired Q2 is dropped.
     */
    private void addHelpItems(List<SecretQuestion> list, HelpParser helpParser) {
        if (helpParser != null && list != null) {
            Queue<String> queAnsQueue = new LinkedList<>();
            queAnsQueue = helpParser.getQueAnsQueue();
            try {
                // the queue holds alternating questions and answers
                while (!queAnsQueue.isEmpty()) {
                    list.add(new SecretQuestion(queAnsQueue.remove(), queAnsQueue.remove()));
                }
            } catch (NoSuchElementException e) {
                OmLogger.e("OM.Config", "No such element found in queue : " + e.getMessage());
            }
        } else {
            OmLogger.e("OM.Config", "Could not find file : " + helpParser);
        }
    }

    /**
     * For a directory file "dir1", it looks for "dir1.zip" in Profile_update and unzips it in
     * place. Returns true when no zip exists, since there is nothing to apply, or when unzipping
     * succeeds, and false only when a zip exists and extraction fails.
     */
    private boolean extractDirectoryUpdate(Context context, String name) {
        boolean success = false;
        String zipName = name + ".zip";
        File file = new File(context.getDir("Profile_update", Context.MODE_PRIVATE), zipName);
        if (file.exists()) {
            OmLogger.d("OM.Config", String.format("%s file found", zipName));
            OmLogger.d("OM.Config", String.format("extracting file %s", zipName));
            if (!ZipUtil.extractZipFile(context, "Profile_update", zipName, "Profile_update")) {
                OmLogger.i("OM.Config", String.format("failed to unzip %s", zipName));
            } else {
                OmLogger.i("OM.Config", String.format("successfully unzipped %s", zipName));
                success = true;
            }
            // The zip is deleted after any extraction attempt, successful or not, so the next load
            // does not try the same archive again.
            file.delete();
        } else {
            OmLogger.i("OM.Config", String.format("%s not found", zipName));
            success = true;
        }
        return success;
    }

    /**
     * Searches the profile first, then the Custom directory, then the bundled omclientconfig copy.
     * Returns false when no file is found or reading throws. The exception path also marks the
     * info unavailable.
     */
    private boolean loadContactInfo(Locale locale) {
        boolean loaded = true;
        contactInfoConfig = new ContactInfoParser();
        try {
            ConfigFileName fileName = makeLocalizedFileName("ContactInformation", locale);
            File file = findConfigFile(new ConfigFile[]{ConfigFile.AppProfile, ConfigFile.AppProfile_Custom,
                    ConfigFile.AppBundle_OmClientConfig}, fileName);
            if (file != null) {
                OmLogger.i("OM.Config", "Loading from path = " + file.getPath());
                readContactInfo(file, null);
            } else {
                loaded = false;
            }
        } catch (Exception e) {
            OmLogger.e("OM.Config", "Failed to load ContactInfoConfig " + e.getMessage());
            contactInfoConfig.setContactInfoAvailable(false);
            return false;
        } finally {
            close(null);
        }
        return loaded;
    }

    /**
     * A profile that lists no directories counts as success. Any exception while building the list
     * turns into false, which makes loadConfig stop before marking the config valid.
     */
    private boolean loadDirectoryFiles(boolean extractUpdates) {
        boolean success = true;
        try {
            if (profileConfig.getDirectoryList().size() != 0) {
                success = createDirectoryXmlList(extractUpdates);
            }
        } catch (Exception e) {
            OmLogger.e("OM.Config", "Exception:", e.getMessage());
            success = false;
        }
        return success;
    }

    /**
     * An empty or null base name gives "" rather than null. new File("").exists() is false, so
     * callers simply see no file.
     */
    private String getDefaultLocaleResource(String baseName) {
        String path = "";
        if (!StringUtil2.isNullOrEmpty(baseName)) {
            path = baseName + "-en-US.xml";
        } else {
            OmLogger.i("OM.Config", "loadLocalizeResource: Resource file is Not specified");
        }
        return path;
    }

    /**
     * Checks the Custom directory before the profile and the bundle, so a custom copy wins. A
     * missing file leaves the freshly created parser with its defaults.
     */
    private void loadSignalThresholdConfig() {
        signalThresholdConfig = new SignalThresholdParser();
        FileInputStream stream = null;
        try {
            File file = findConfigFile(new ConfigFile[]{ConfigFile.AppProfile_Custom, ConfigFile.AppProfile,
                    ConfigFile.AppBundle_OmClientConfig}, SignalThresholdParser.FILE_NAME);
            if (file != null) {
                OmLogger.i("OM.Config", "Loading from path = " + file.getPath());
                stream = new FileInputStream(file);
                signalThresholdConfig.readXML(stream);
            } else {
                OmLogger.i("OM.Config", "File not found, fileName = " + SignalThresholdParser.FILE_NAME);
            }
        } catch (Exception e) {
            OmLogger.e("OM.Config", "failed to load XML configuration files: " + e.getMessage());
        } finally {
            close(stream);
        }
    }

    /**
     * Checks only en-US file names, over a narrower set of paths than parseHelpContent: there is
     * no custom partnerconfig entry, and the custom omconfig GlobalHelp is left out. Returns at
     * the first path that exists.
     */
    private boolean defaultHelpFileExists(Context context) {
        ArrayList<String> paths = new ArrayList<>();
        paths.add(makeConfigPath(ConfigLocation.Custom, ConfigSubdir.None, "Help"));
        paths.add(makeConfigPath(ConfigLocation.Profile, ConfigSubdir.None, "Help"));
        paths.add(makeConfigPath(ConfigLocation.Bundle, ConfigSubdir.PartnerConfig, "PartnerHelp"));
        if (!AppUtil.isBranded(appContext)) {
            paths.add(makeConfigPath(ConfigLocation.Bundle, ConfigSubdir.OmConfig, "GlobalHelp"));
            paths.add(makeConfigPath(ConfigLocation.Bundle, ConfigSubdir.OmClientConfig, "GlobalHelp"));
        } else if (appContext.getResources().getBoolean(R.bool.iscore_brand)) {
            paths.add(makeConfigPath(ConfigLocation.Bundle, ConfigSubdir.OmClientConfig, "GlobalHelp"));
        }
        for (String path : paths) {
            String file = getDefaultLocaleResource(path);
            if (new File(file).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * For each listed directory, it optionally applies a pending update zip, then parses
     * profilePath plus the directory file name. An entry that parses as invalid is only skipped. A
     * missing file, a failed extraction or any exception aborts the whole list with false. Entries
     * already added before an abort stay in directoryXmlList.
     */
    private boolean createDirectoryXmlList(boolean extractUpdates) {
        try {
            OmLogger.i("OM.Config", "Creating DirectoryXmlList...");
            for (DirectoryInfo directoryInfo : profileConfig.getDirectoryList()) {
                String dirFileName = directoryInfo.getDirFileName();
                NetworkDirectoryParser directoryParser = new NetworkDirectoryParser(dirFileName);
                String path = profilePath + directoryParser.getFileName();
                OmLogger.i("OM.Config", "Creating List directory id =" + directoryInfo.getDirectoryId() + ", filename = "
                        + directoryParser.getFileName());
                // Extraction runs before the file is opened, so the freshly unzipped version is
                // the one parsed.
                if (extractUpdates && !extractDirectoryUpdate(appContext, dirFileName)) {
                    OmLogger.e("OM.Config", "Invalid directory file : ", dirFileName);
                    return false;
                }
                FileInputStream stream = null;
                try {
                    stream = new FileInputStream(path);
                    directoryParser.readXML(stream);
                    if (directoryParser.isValid()) {
                        directoryXmlList.add(directoryParser);
                    } else {
                        OmLogger.e("OM.Config", "Invalid directory entry : ", directoryParser.getFileName());
                    }
                } catch (FileNotFoundException e) {
                    OmLogger.e("OM.Config", "File not found: ", directoryParser.getFileName(), e.getMessage());
                    return false;
                } catch (Exception e) {
                    OmLogger.e("OM.Config", "Exception for file: ", directoryParser.getFileName(), e.getMessage());
                    return false;
                } finally {
                    close(stream);
                }
            }
            return true;
        } catch (Exception e) {
            OmLogger.e("OM.Config", "Exception: " + e.getMessage());
            return false;
        }
    }

    /**
     * Uses the same Custom-then-profile-then-bundle order as the signal threshold config. Errors
     * are logged, and the connectionProfiler object created in loadProfileConfigs keeps its
     * defaults.
     */
    private void loadConnectionProfiler() {
        FileInputStream stream = null;
        try {
            File file = findConfigFile(new ConfigFile[]{ConfigFile.AppProfile_Custom, ConfigFile.AppProfile,
                    ConfigFile.AppBundle_OmClientConfig}, ConnectionProfilerParser.FILE_NAME);
            if (file != null) {
                OmLogger.i("OM.Config", "Loading from path = " + file.getPath());
                stream = new FileInputStream(file);
                connectionProfiler.readXML(stream);
            } else {
                OmLogger.i("OM.Config", "File not found, fileName = " + ConnectionProfilerParser.FILE_NAME);
            }
        } catch (Exception e) {
            OmLogger.e("OM.Config", "failed to load connections profiler: ", e.getMessage());
        } finally {
            close(stream);
        }
    }

    /**
     * Acts on the live instance only, so getInstance must have created it. The call is
     * synchronized on the class, like the other static entry points.
     */
    public static synchronized void clearDirectories() {
        instance.profileConfig.clearDirectories();
    }

    /**
     * Null streams are ignored and IOExceptions from close are only logged, so it can sit in every
     * finally block without masking an earlier exception.
     */
    public static void close(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                OmLogger.e("OM.Config", "IOException: ", e.getMessage());
            }
        }
    }

    /**
     * Reads only from the Custom directory. A missing file or a parse failure clears the filter
     * records, so no partially read filters stay active.
     */
    private void loadSqmFilterConfig() {
        FileInputStream stream = null;
        sqmFilterConfig = new SqmFilterConfig();
        try {
            File file = findConfigFile(new ConfigFile[]{ConfigFile.AppProfile_Custom}, SqmFilterConfig.FILE_NAME);
            if (file != null) {
                stream = new FileInputStream(file);
                sqmFilterConfig.readXML(stream);
            } else {
                OmLogger.i("OM.Config", "File not found, fileName = " + SqmFilterConfig.FILE_NAME);
                sqmFilterConfig.clearFilterRecord();
            }
        } catch (Exception e) {
            OmLogger.e("OM.Config", "failed to load XML SQMFilters " + e.getMessage());
            sqmFilterConfig.clearFilterRecord();
        } finally {
            close(stream);
        }
    }

    /**
     * Order matters. serverUrls is created before loadServerConfig, loadProfileInfo and
     * loadServiceInterfaces write into it. The first three loaders let IOException and
     * XmlPullParserException through, so a failure in any of them skips every later loader in this
     * block. The skipped parts keep the defaults of the objects just created.
     */
    private void loadProfileConfigs() {
        profileConfig = new EngineConfigParser();
        profileInfo = new ProfileInfo();
        accounts = new AccountSettings();
        serverUrls = new ProfileBuilder(appContext);
        loadServerConfig(appContext);
        connectionProfiler = new ConnectionProfilerParser();
        serviceIfConfig = new ServiceInterfaceParser();
        featuresConfig = new FeaturesConfig();
        try {
            loadProfileInfo();
            loadDirectoryConfig();
            loadServiceInterfaces();
            setUpAccounts();
            loadConnectionProfiler();
            loadFeaturesConfig();
        } catch (FileNotFoundException e) {
            OmLogger.e("OM.Config", "File not found: " + e.getMessage());
        } catch (Exception e) {
            OmLogger.e("OM.Config", "failed to load XML configuration files: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Prefers a custom features file. Otherwise it parses the bundled "features.json" asset.
     * AssetManager.open throws when that asset is missing, and the catch then logs a warning,
     * leaving featuresConfig with its defaults.
     */
    private void loadFeaturesConfig() {
        InputStream stream = null;
        try {
            File file = findConfigFile(new ConfigFile[]{ConfigFile.AppProfile_Custom}, FeaturesConfig.FILE_NAME);
            if (file == null) {
                // no custom attachment, use the bundled defaults
                OmLogger.i("OM.Config", "File not found in Custom Attachment = " + FeaturesConfig.FILE_NAME);
                stream = appContext.getResources().getAssets().open("features.json", 0);
                if (stream != null) {
                    featuresConfig.parseStream(stream);
                }
            } else {
                stream = new FileInputStream(file);
                featuresConfig.parseStream(stream);
            }
        } catch (Exception e) {
            OmLogger.w("OM.Config", String.format("%s not found", FeaturesConfig.FILE_NAME));
        } finally {
            close(stream);
        }
    }

    /**
     * Tries the sources in the order the caller gives and returns the first stream that opens, or
     * null. It uses the static appContext, so getInstance must have run before it.
     */
    public static InputStream findBundledResource(ResourceSource[] locations, ConfigFileName fileName) {
        InputStream stream = null;
        Resources resources = appContext.getResources();
        String packageName = appContext.getPackageName();
        for (ResourceSource location : locations) {
            switch (location) {
                case Res_Raw:
                    stream = openResource(resources, String.format("%s:raw/", packageName), fileName);
                    break;
                case Res_Xml:
                    stream = openResource(resources, String.format("%s:xml/", packageName), fileName);
                    break;
                case Assets:
                    stream = openAsset(resources, fileName);
                    break;
                default:
                    break;
            }
            if (stream != null) {
                break;
            }
        }
        return stream;
    }

    /**
     * Creates three fixed records that share the same icon and have directory auto-connect
     * enabled. HashMap.put replaces existing keys, so calling this again only refreshes them.
     */
    private static void initThemisDirectories() {
        DirectoryInfo directory108 = new DirectoryInfo("-108", "", "", "", "themis_unknown_icon", true, "", false,
                EngineConfigParser.AutoConnectMode.DIR_AC_ENABLED);
        directoryCache.put("-108", directory108);
        DirectoryInfo directory109 = new DirectoryInfo("-109", "", "", "", "themis_unknown_icon", true, "", false,
                EngineConfigParser.AutoConnectMode.DIR_AC_ENABLED);
        directoryCache.put("-109", directory109);
        DirectoryInfo directory111 = new DirectoryInfo("-111", "", "", "", "themis_unknown_icon", true, "", false,
                EngineConfigParser.AutoConnectMode.DIR_AC_ENABLED);
        directoryCache.put("-111", directory111);
    }

    /**
     * The context is stored only on first creation, and later calls ignore their argument.
     * loadConfig(true, false) parses the directory files but applies no pending update zips.
     */
    public static synchronized ConfigManager getInstance(Context context) {
        if (instance == null) {
            appContext = context;
            instance = new ConfigManager();
            if (profileDir == null) {
                profileDir = context.getDir("Profile", Context.MODE_PRIVATE);
            }
            instance.profilePath = profileDir.toString() + "/";
            instance.loadConfig(true, false);
        }
        return instance;
    }

    /**
     * Returns null until getInstance has set profileDir or it was preset.
     */
    public static String getProfilePath() {
        return profileDir != null ? profileDir.toString() : null;
    }

    /**
     * Mirrors getInstance for Profile_update but does not set appContext. It therefore depends on
     * getInstance having run first, because loading reads appContext throughout.
     */
    public static synchronized ConfigManager getUpdateInstance(Context context) {
        if (updateInstance == null) {
            updateInstance = new ConfigManager();
            if (updateDir == null) {
                updateDir = context.getDir("Profile_update", Context.MODE_PRIVATE);
            }
            updateInstance.profilePath = updateDir.toString() + "/";
            updateInstance.loadConfig(true, false);
            OmLogger.i("OM.Config", "PATH: " + updateDir.toString());
        }
        return updateInstance;
    }

    /**
     * Used when the profile provides no AmIOn entries. The URL and expected response come from
     * AppInfo and are tagged as the DEFAULT type.
     */
    private AmIOnEntry createDefaultAmIOn() {
        String amIOnUrl = AppInfo.getAmIOnUrl();
        String amIOnResponse = AppInfo.getAmIOnResponse();
        return new AmIOnEntry(amIOnUrl, amIOnResponse, AmIOnType.DEFAULT);
    }

    /**
     * Reads only from the profile directory. A missing file leaves profileConfig empty, while IO
     * and parse errors propagate so loadProfileConfigs can skip the dependent loaders.
     */
    private void loadDirectoryConfig() throws IOException, XmlPullParserException {
        FileInputStream stream = null;
        try {
            File file = findConfigFile(new ConfigFile[]{ConfigFile.AppProfile}, EngineConfigParser.FILE_NAME);
            if (file != null) {
                stream = new FileInputStream(file);
                profileConfig.readXML(stream);
            } else {
                OmLogger.e("OM.Config", "File not found, fileName = " + EngineConfigParser.FILE_NAME);
            }
        } finally {
            close(stream);
        }
    }

    /**
     * Besides parsing, it copies the profile id and account id into serverUrls, which must already
     * exist. Getters such as getProfileID and getCompanyID read them from there.
     */
    private void loadProfileInfo() throws IOException, XmlPullParserException {
        FileInputStream stream = null;
        try {
            File file = findConfigFile(new ConfigFile[]{ConfigFile.AppProfile}, ProfileInfo.FILE_NAME);
            if (file != null) {
                stream = new FileInputStream(file);
                profileInfo.readXML(stream);
                serverUrls.setProfileId(profileInfo.getProfileId());
                serverUrls.setCompanyId(profileInfo.getAccountId());
            } else {
                OmLogger.e("OM.Config", "File not found, fileName = " + ProfileInfo.FILE_NAME);
            }
        } finally {
            close(stream);
        }
    }

    /**
     * The URL copying runs even when the file is missing, so serverUrls then receives whatever
     * defaults the empty parser returns. setAidFeedUrl takes no arguments and runs last, after the
     * other URLs are set.
     */
    private void loadServiceInterfaces() throws IOException, XmlPullParserException {
        FileInputStream stream = null;
        try {
            File file = findConfigFile(new ConfigFile[]{ConfigFile.AppProfile}, ServiceInterfaceParser.FILE_NAME);
            if (file == null) {
                OmLogger.e("OM.Config", "File not found, fileName = " + ServiceInterfaceParser.FILE_NAME);
            } else {
                stream = new FileInputStream(file);
                serviceIfConfig.readXML(stream);
            }
            OmLogger.i("OM.Config", "useDogFoodUrl is disabled");
            String sqmClientUrl = serviceIfConfig.getSqmClientUrl();
            serverUrls.setSQMClientURL(sqmClientUrl);
            String sqmConnectionQualityUrl = serviceIfConfig.getSqmConnectionQualityUrl();
            serverUrls.setSQMConnectionQualityURL(sqmConnectionQualityUrl);
            String sqmUrl = serviceIfConfig.getSqmUrl();
            serverUrls.setSQMFalsePositiveURL(sqmUrl);
            String sqmConnectionUrl = serviceIfConfig.getSqmConnectionUrl();
            serverUrls.setSQMConnectionUrl(sqmConnectionUrl);
            String sqmFhisUrl = serviceIfConfig.getSqmFhisUrl();
            serverUrls.setSQMFhisUrl(sqmFhisUrl);
            String iseelVerificationURL = serviceIfConfig.getISEELVerificationURL();
            serverUrls.setISEELVerificationURL(iseelVerificationURL);
            serverUrls.setAidFeedUrl();
        } finally {
            close(stream);
        }
    }

    /**
     * With auto-assigned credentials, the existing accounts object is configured from flags
     * derived from the file's settings and the stored user name, and ACA stays false unless the
     * credential type is ACA_MIGRATED. That branch needs accounts to be non-null, which
     * loadProfileConfigs and createAccounts ensure. Otherwise accounts is replaced by the parsed
     * settings.
     */
    private void setUpAccounts() {
        boolean acaDisabled = false;
        AccountSettings settings = readAccounts();
        if (UserPreferences.getInstance(appContext).isAutoAssignedCredentials()) {
            OmLogger.i("OM.Config", "AutoAssigned credentials, skipping reading of accounts xml");
            UserPreferences preferences = UserPreferences.getInstance(appContext);
            String prefix = settings.getPrefix();
            boolean hasPrefix = !StringUtil2.isNullOrEmpty(prefix);
            boolean hasUserName = !StringUtil2.isNullOrEmpty(preferences.getUserName().trim());
            boolean acaEnabled = UserPreferences.getInstance(appContext).getCredType() == CredentialType.ACA_MIGRATED
                    ? settings.getIsAcaEnabled() : acaDisabled;
            boolean isPreAuthValidationEnabled = settings.getIsPreAuthValidationEnabled();
            String authFormat = settings.getAuthFormat();
            accounts.setUpAutoAssignedAccounts(hasPrefix, prefix, hasUserName, acaEnabled, isPreAuthValidationEnabled,
                    authFormat, settings.getResourceFilename());
        } else {
            accounts = settings;
        }
    }

    /**
     * Replaces the live instance's engine configuration with a fresh parser and rereads only that
     * file. Directory XML, URLs and all other parsed state are left as they were. On an error,
     * profileConfig stays the fresh parser with whatever was read before the failure.
     */
    public static synchronized void loadDirectories() {
        try {
            instance.profileConfig = new EngineConfigParser();
            instance.loadDirectoryConfig();
        } catch (Exception e) {
            OmLogger.e("OM.Config", e.getMessage());
        }
    }

    /**
     * Always returns an object. It is empty when the file is missing or reading fails, so
     * setUpAccounts never receives null.
     */
    private AccountSettings readAccounts() {
        FileInputStream stream = null;
        AccountSettings settings = new AccountSettings();
        try {
            File file = findConfigFile(new ConfigFile[]{ConfigFile.AppProfile}, AccountSettings.FILE_NAME);
            if (file != null) {
                stream = new FileInputStream(file);
                settings.readXML(stream);
            } else {
                OmLogger.e("OM.Config", "File not found, fileName = " + AccountSettings.FILE_NAME);
            }
        } catch (Exception e) {
            OmLogger.e("OM.Config", e.getMessage());
        } finally {
            close(stream);
        }
        return settings;
    }

    /**
     * A missing file resets the policy config. A parse exception is only logged, so whatever was
     * read before the failure remains.
     */
    private void loadCmPolicy() {
        FileInputStream stream = null;
        try {
            File file = findConfigFile(new ConfigFile[]{ConfigFile.AppProfile}, CmPolicyConfig.FILE_NAME);
            if (file == null) {
                OmLogger.i("OM.Config", "File not found, fileName = " + CmPolicyConfig.FILE_NAME);
                cmPolicyConfig.reset();
            } else {
                stream = new FileInputStream(file);
                cmPolicyConfig.readXML(stream);
            }
        } catch (Exception e) {
            OmLogger.w("OM.Config", String.format("%s not included in profile", CmPolicyConfig.FILE_NAME));
        } finally {
            close(stream);
        }
    }

    /**
     * Reads only from the Custom directory. A missing file resets the policy, and a parse failure
     * is logged as absent without resetting.
     */
    private void loadSecureLoginConfig() {
        FileInputStream stream = null;
        try {
            File file = findConfigFile(new ConfigFile[]{ConfigFile.AppProfile_Custom}, SslErrorPolicy.FILE_NAME);
            if (file == null) {
                OmLogger.i("OM.Config", "File not found, fileName = " + SslErrorPolicy.FILE_NAME);
                secureLoginConfig.reset();
            } else {
                stream = new FileInputStream(file);
                secureLoginConfig.readXML(stream);
            }
        } catch (Exception e) {
            OmLogger.w("OM.Config", String.format("%s not included in profile", SslErrorPolicy.FILE_NAME));
        } finally {
            close(stream);
        }
    }

    /**
     * Reads only from the profile directory. When the file is absent, the UiConfigParser created
     * by loadConfig keeps its defaults.
     */
    private void loadBrandingConfig() {
        FileInputStream stream = null;
        try {
            File file = findConfigFile(new ConfigFile[]{ConfigFile.AppProfile}, UiConfigParser.FILE_NAME);
            if (file == null) {
                OmLogger.i("OM.Config", "File not found, fileName = " + UiConfigParser.FILE_NAME);
            } else {
                stream = new FileInputStream(file);
                brandingConfig.readXML(stream);
            }
        } catch (Exception e) {
            OmLogger.w("OM.Config", String.format("%s does not exist", UiConfigParser.FILE_NAME));
        } finally {
            close(stream);
        }
    }

    /**
     * A custom copy takes precedence over the profile copy. Read errors are logged and leave
     * preAuthConfig as created in loadConfig.
     */
    private void loadPreAuthConfig() {
        FileInputStream stream = null;
        try {
            File file = findConfigFile(new ConfigFile[]{ConfigFile.AppProfile_Custom, ConfigFile.AppProfile},
                    PreAuthParser.FILE_NAME);
            if (file == null) {
                OmLogger.i("OM.Config", "File not found, fileName = ", PreAuthParser.FILE_NAME);
            } else {
                OmLogger.i("OM.Config", "Loading...", PreAuthParser.FILE_NAME);
                stream = new FileInputStream(file);
                preAuthConfig.readXML(stream);
                close(stream);
            }
        } catch (Exception e) {
            OmLogger.e("OM.Config", "Error while Pre auth XML");
        } finally {
            close(stream);
        }
    }

    /**
     * Steps run in order. The update instance becomes live with its path pointed at Profile,
     * because its files are about to move there. CopyableFile.delete is called on the Profile
     * directory before Profile_update is renamed onto it. The update slot is then cleared, the
     * Themis cache refreshed and the server override reread from the new location. Other parsed
     * values stay as the update instance loaded them, and an exception part-way is only logged.
     */
    public static synchronized void swapInstances(Context context) {
        OmLogger.i("OM.Config", "Swapping instances");
        try {
            instance = updateInstance;
            instance.profilePath = profileDir.toString() + "/";
            File dir = context.getDir("Profile_update", Context.MODE_PRIVATE);
            CopyableFile profile = new CopyableFile(context.getDir("Profile", Context.MODE_PRIVATE).toString());
            profile.delete();
            dir.renameTo(profile);
            updateInstance = null;
            initThemisDirectories();
            instance.loadServerConfig(context);
        } catch (Exception e) {
            OmLogger.e("OM.Config", "Exception: " + e.getMessage());
        }
    }

    /**
     * Only the two instance references are dropped. The static context, directories and Themis
     * cache stay, so the next getInstance reloads from the same directories.
     */
    public static synchronized void uninitialize() {
        instance = null;
        updateInstance = null;
    }

    /**
     * Delegates to the SSL error policy that loadSecureLoginConfig filled, or reset when its file
     * was absent.
     */
    public boolean allowedInSecureLogin(String url) {
        return secureLoginConfig.allowedInSecureLogin(url);
    }

    /**
     * Starts from an empty AccountSettings because the auto-assigned branch of setUpAccounts fills
     * the existing object rather than replacing it. Exceptions are logged, not thrown.
     */
    public void createAccounts() {
        try {
            accounts = new AccountSettings();
            setUpAccounts();
        } catch (Exception e) {
            OmLogger.e("OM.Config", "createAccounts: exception while creating accounts", e.getMessage());
        }
    }

    public void disableSessionAutoConnect(boolean disabled) {
        sessionAutoConnectDisabled = disabled;
    }

    /**
     * Turns each location into a directory path, keeping the caller's order, then returns the
     * first file that searchIgnoringExtnCase finds. Returns null if none is found. For example,
     * {AppProfile_Custom, AppProfile} searches profilePath plus "Custom/" and then profilePath
     * itself. A location not handled by the switch adds an empty path.
     */
    public File findConfigFile(ConfigFile[] locations, ConfigFileName fileName) {
        LinkedList<String> paths = new LinkedList<>();
        for (ConfigFile location : locations) {
            String path = "";
            switch (location) {
                case AppBundle_OmClientConfig:
                    path = makeConfigPath(ConfigLocation.Bundle, ConfigSubdir.OmClientConfig, "");
                    break;
                case AppBundle_OmConfig:
                    path = makeConfigPath(ConfigLocation.Bundle, ConfigSubdir.OmConfig, "");
                    break;
                case AppBundle_PartnerConfig:
                    path = makeConfigPath(ConfigLocation.Bundle, ConfigSubdir.PartnerConfig, "");
                    break;
                case AppProfile:
                    path = makeConfigPath(ConfigLocation.Profile, ConfigSubdir.None, "");
                    break;
                case AppProfile_Custom:
                    path = makeConfigPath(ConfigLocation.Custom, ConfigSubdir.None, "");
                    break;
                case AppProfile_OmConfig:
                    path = makeConfigPath(ConfigLocation.Custom, ConfigSubdir.OmConfig, "");
                    break;
                case AppProfile_PartnerConfig:
                    path = makeConfigPath(ConfigLocation.Custom, ConfigSubdir.PartnerConfig, "");
                    break;
                default:
                    break;
            }
            paths.add(path);
        }
        File file = null;
        for (String path : paths) {
            file = fileName.searchIgnoringExtnCase(path);
            if (file != null) {
                OmLogger.i("OM.Config", "File found: " + fileName + " at: " + file.getPath());
                break;
            }
        }
        return file;
    }

    public String getACAMigrationURL() {
        return serverUrls.getACAMigrationURL();
    }

    public String getAcaReissueURL() {
        return serverUrls.getACACredReissueURL();
    }

    public AccountSettings getAccounts() {
        return accounts;
    }

    public String getActivationConfirmURL() {
        return serverUrls.getActivationRecordPostURL();
    }

    public String getActivationLoginURL() {
        return serverUrls.getActivationLoginURL();
    }

    public String getActivationServerURL() {
        return serverUrls.getActivationServerURL();
    }

    public String getAidFeedUrl() {
        return serverUrls.getAidFeedUrl();
    }

    /**
     * When the profile gives an empty list, the default entry is added to that list. When it gives
     * null, a new list holding only the default is returned. Either way the result has at least
     * one entry.
     */
    public ArrayList<AmIOnEntry> getAmIOnList() {
        ArrayList<AmIOnEntry> amIOnList = profileConfig.getAmIOnList();
        if (amIOnList != null) {
            if (amIOnList.size() == 0) {
                amIOnList.add(createDefaultAmIOn());
            }
        } else {
            amIOnList = new ArrayList<>();
            amIOnList.add(createDefaultAmIOn());
        }
        return amIOnList;
    }

    public String getAmIOnUrl() {
        return AppInfo.getAmIOnUrl();
    }

    public String getAppName() {
        return brandingConfig.getTitle();
    }

    /**
     * A non-empty per-directory auth format overrides the account-wide one. An unknown directory
     * id falls back to the account format.
     */
    public String getAuthFormat(String directoryId) {
        DirectoryInfo dirInfo = profileConfig.getDirInfo(directoryId);
        return dirInfo != null && dirInfo.getAuthFormat() != null && dirInfo.getAuthFormat().length() > 0
                ? dirInfo.getAuthFormat() : accounts.getAuthFormat();
    }

    public String getAuthorizationUrl() {
        return serverUrls.getAuthorizationURL();
    }

    public CmPolicyConfig.Policy getCMPolicy(String name) {
        return cmPolicyConfig.getPolicy(name);
    }

    public String getCfcRegistrationCheckURL() {
        return serverUrls.getCfcRegistrationCheckURL();
    }

    public String getCompanyID() {
        return serverUrls.getCompanyID();
    }

    public ConnectionProfilerParser getConnectionProfiler() {
        return connectionProfiler;
    }

    public ContactInfoParser getContactInfoConfig() {
        return contactInfoConfig;
    }

    public String getCredentialsCheckURL() {
        return serverUrls.getCredentialsCheckURL();
    }

    public String getCustomerAuthPrefix() {
        return accounts.getPrefix();
    }

    public String getDSRegistrationUrl() {
        return serverUrls.getDSRegistrationURL();
    }

    public String getDialerIdUrl() {
        return serverUrls.getDialerIdURL();
    }

    public ArrayList<DirectoryInfo> getDirectoryList() {
        return profileConfig.getDirectoryList();
    }

    /**
     * Ids recognised as Themis auth directories come from the static cache. Null, empty and all
     * other ids go to the profile's directory list.
     */
    public DirectoryInfo getDirectoryRecord(String directoryId) {
        return !StringUtil2.isNullOrEmpty(directoryId) && ThemisUtil.isThemisAuthDirectoryId(directoryId)
                ? getThemisDirectory(directoryId) : profileConfig.getDirInfo(directoryId);
    }

    public ArrayList<NetworkDirectoryParser> getDirectoryXmlList() {
        return directoryXmlList;
    }

    public String getDynamicCodeValidationURL() {
        return serverUrls.getDynamicCodeActivationURL();
    }

    public String getEmailSendTo() {
        return profileConfig.getEmailSendTo();
    }

    public String getEmailTextResourceId() {
        return profileConfig.getEmailTextResourceId();
    }

    /**
     * Scans every profile directory against the names in the fhis_directories resource by
     * substring match on the file name, and the last match wins. The result, including null, is
     * cached until the next loadConfig.
     */
    public synchronized DirectoryInfo getFHISDirectory() {
        if (fhisLoaded) {
            return fhisDirectory;
        }
        fhisDirectory = null;
        String[] fhisDirectoryNames = appContext.getResources().getStringArray(R.array.fhis_directories);
        for (DirectoryInfo directoryInfo : profileConfig.getDirectoryList()) {
            for (String name : fhisDirectoryNames) {
                if (directoryInfo.getDirFileName().contains(name)) {
                    fhisDirectory = directoryInfo;
                }
            }
        }
        if (fhisDirectory == null) {
            OmLogger.e("OM.Config", "FHIS directory not present. Will not read FHIS2 DB");
        }
        fhisLoaded = true;
        return fhisDirectory;
    }

    public String getGcmAcknowledgmentURL() {
        return serverUrls.getGcmAcknowledgmentPostURL();
    }

    public String getGcmRegistrationURL() {
        return serverUrls.getGcmRegistrationPostURL();
    }

    public String getHotspotFinderUrl() {
        return profileConfig.getHotspotFinderUrl();
    }

    public String getHotspotHostname() {
        return profileConfig.getHotspotHostname();
    }

    public String getHotspotWebBasedUrl() {
        return profileConfig.getHotspotWebBasedUrl();
    }

    public String getISEELAlgorithm() {
        return profileConfig.getISEELAlgorithm();
    }

    public String getISEELKeyVersion() {
        return profileConfig.getISEELKeyVersion();
    }

    public String getISEELPublicKey() {
        return profileConfig.getISEELPublicKey();
    }

    public String getISEELVerificationURL() {
        return serverUrls.getISEELVerificationURL();
    }

    public String getKronosDnsHostNameSuffix() {
        return serverUrls.getKronosDnsHostNameSuffix();
    }

    public String getKronosEcdhKeyExchangeUrl() {
        return serverUrls.getKronosKeyExchangeUrl();
    }

    public String getKronosRestAPQueryApi() {
        return serverUrls.getKronosRestAPQueryApi();
    }

    public ResourcesParser getLocalize() {
        return localizeConfig;
    }

    /**
     * Tries the full locale tag first. For de_AT it checks "base-de-AT.xml", and if that is
     * missing it returns "base-de-DE.xml" without checking that it exists. Returns null for an
     * empty base name or on any exception.
     */
    public String getLocalizedResource(String baseName) {
        try {
            String path;
            if (!StringUtil2.isNullOrEmpty(baseName)) {
                String locale = Locale.getDefault().toString();
                String languageTag = locale.replace("_", "-");
                path = baseName + "-" + languageTag + ".xml";
                if (!new File(path).exists()) {
                    OmLogger.i("OM.Config", path + " Not present");
                    String language = Locale.getDefault().getLanguage();
                    // Fallback language suffixes: en maps to en-US and ja to ja-JP. zh maps to
                    // zh-CN for Hans or CN locales, to zh-TW for Hant or TW locales, and otherwise
                    // keeps the full tag. Any other language is doubled in upper case, for example
                    // fr-FR.
                    path = baseName + "-" + (language.equalsIgnoreCase("en") ? language + "-US"
                            : language.equalsIgnoreCase("ja") ? language + "-JP"
                            : language.equalsIgnoreCase("zh")
                            ? !locale.contains("Hans") && !locale.contains("CN")
                            ? !locale.contains("Hant") && !locale.contains("TW") ? languageTag : language + "-TW"
                            : language + "-CN"
                            : language + "-" + language.toUpperCase(Locale.ENGLISH)) + ".xml";
                }
            } else {
                OmLogger.i("OM.Config", "loadLocalizeResource: Resource file is Not specified");
                path = null;
            }
            return path;
        } catch (Exception e) {
            OmLogger.e("OM.Config", "failed to find device's localdata: " + e.getMessage());
            return null;
        }
    }

    public String getLogServiceUrl() {
        return serverUrls.getLogServiceUrl();
    }

    /**
     * Unlike the other branding getters, this one tolerates a null brandingConfig and returns ""
     * in that case.
     */
    public String getLogoImage() {
        return brandingConfig != null ? brandingConfig.getLogoImage() : "";
    }

    public String getNetworkAlertMessage() {
        return brandingConfig.getNetworkAvailableMessage();
    }

    public String getOaaAuthRequestURL() {
        return serverUrls.getOaaAuthRequestUrl();
    }

    public String getOaaSessionStopURL() {
        return serverUrls.getOaaSessionStopUrl();
    }

    /**
     * Starts with the device locale. parseHelpContent falls back to en-US files by itself.
     */
    public List<SecretQuestion> getParsedHelpContent(Context context) {
        return parseHelpContent(context, false);
    }

    public String getPlatform() {
        return profileInfo.getPlatform();
    }

    public List<String> getPolicyFilesList() {
        return profileConfig.getPolicyFiles();
    }

    public String getProfileFinderURL() {
        return serverUrls.getProfileFinderURL();
    }

    public String getProfileID() {
        return serverUrls.getProfileID();
    }

    public boolean getProfileISEELSupported() {
        return profileConfig.getProfileISEELSupported();
    }

    public boolean getProfileUSIDEnabled() {
        return profileConfig.getProfileUSIDEnabled();
    }

    public String getProfileVersion() {
        return profileInfo.getVersion();
    }

    /**
     * Defaults to allowing cached passwords when no account settings are loaded.
     */
    public boolean getRememberPassword() {
        AccountSettings accountSettings = getAccounts();
        return accountSettings != null ? accountSettings.allowEditCache() : true;
    }

    public SqmFilterConfig getSQMFilterConfig() {
        return sqmFilterConfig;
    }

    public SignalThresholdParser getSignalThresholdConfig() {
        return signalThresholdConfig;
    }

    public String getSplashScreen() {
        return brandingConfig.getSplashScreen();
    }

    public String getSqmClientUrl() {
        return serverUrls.getSQMClientURL();
    }

    public String getSqmConnectionQualityUrl() {
        return serverUrls.getSQMConnectionQualityURL();
    }

    public String getSqmConnectionUrl() {
        return serverUrls.getSQMConnectionUrl();
    }

    public String getSqmFalsePositiveUrl() {
        return serverUrls.getSQMFalsePositiveURL();
    }

    public String getSqmFhisUrl() {
        return serverUrls.getSQMFhisUrl();
    }

    public String getTitle() {
        return brandingConfig.getTitle();
    }

    public String getTokenValidationURL() {
        return serverUrls.getTokenValidationURL();
    }

    public String getUpdateURL() {
        return serverUrls.getProfilePinURL();
    }

    /**
     * Appends one "&phonebookid=<id>.V<version>" per parsed directory. Two directories with ids 10
     * and 20 and versions 3 and 5 give "&phonebookid=10.V3&phonebookid=20.V5". Any exception on
     * the way yields "" instead of a partial URL.
     */
    public String getUpdateUrl(String baseUrl, NotificationConfig notificationConfig) {
        try {
            String phonebookIds;
            if (directoryXmlList != null) {
                phonebookIds = "";
                for (NetworkDirectoryParser directoryParser : directoryXmlList) {
                    phonebookIds = phonebookIds + "&phonebookid=" + directoryParser.getId() + ".V"
                            + directoryParser.getVersion();
                }
            } else {
                OmLogger.e("OM.Config", "mDirectoryXmlList is null");
                phonebookIds = "";
            }
            String policyIds = CMPolicyManager.getInstance().getPolicyIds();
            String contractId = AuthRecordBuilder.getInstance().getContractId();
            String notificationsVersion = notificationConfig != null ? notificationConfig.getNotificationsVersion() : "";
            String preAuthVersion = PreAuthParser.getVersion(appContext, ConfigFile.AppProfile);
            String fhis2Version = Fhis2DbHelper.getInstance(appContext).getVersion();
            OmLogger.i("OM.Config", "FHIS2 DB version = ", fhis2Version);
            String fhisVersion = FhisDbHelper.getInstance(appContext).getVersion();
            OmLogger.i("OM.Config", "FHIS DB version = ", fhisVersion);
            // Order of the query: the base update URL from the service interface, then phonebook
            // ids, policy ids, contract id, notifications version, pre-auth version, FHIS version
            // and FHIS2 version. Each part is appended exactly as returned.
            return serviceIfConfig.getUpdateUrl(baseUrl, profileInfo.getProfileId(), profileInfo.getVersion(),
                    profileInfo.isTestProfile()) + phonebookIds + policyIds + contractId + notificationsVersion
                    + preAuthVersion + fhisVersion + fhis2Version;
        } catch (Exception e) {
            OmLogger.e("OM.Config", "Exception occured in getUpdateUrl " + e);
            return "";
        }
    }

    public VpnConfig getVpnConfig() {
        return vpnConfig;
    }

    public String getiPassNetworkIcon() {
        return "ipass.png";
    }

    public boolean hasForceAutoConnectDir() {
        return profileConfig.hasForceAutoConnectDirectory();
    }

    /**
     * Checks localized file names across the help paths first. If none exist, it falls back to the
     * en-US check in defaultHelpFileExists.
     */
    public boolean helpFileExists() {
        ArrayList<String> paths = new ArrayList<>();
        paths.add(makeConfigPath(ConfigLocation.Custom, ConfigSubdir.None, "Help"));
        paths.add(makeConfigPath(ConfigLocation.Profile, ConfigSubdir.None, "Help"));
        paths.add(makeConfigPath(ConfigLocation.Bundle, ConfigSubdir.PartnerConfig, "PartnerHelp"));
        if (!AppUtil.isBranded(appContext)) {
            paths.add(makeConfigPath(ConfigLocation.Custom, ConfigSubdir.OmConfig, "GlobalHelp"));
            paths.add(makeConfigPath(ConfigLocation.Bundle, ConfigSubdir.OmConfig, "GlobalHelp"));
            paths.add(makeConfigPath(ConfigLocation.Bundle, ConfigSubdir.OmClientConfig, "GlobalHelp"));
        } else if (appContext.getResources().getBoolean(R.bool.iscore_brand)) {
            paths.add(makeConfigPath(ConfigLocation.Bundle, ConfigSubdir.OmClientConfig, "GlobalHelp"));
        }
        for (String path : paths) {
            String localizedResource = getLocalizedResource(path);
            if (new File(localizedResource).exists()) {
                return true;
            }
        }
        return defaultHelpFileExists(appContext);
    }

    public boolean isACAEnaledInAccounts() {
        return accounts.getIsAcaEnabled();
    }

    public boolean isAllowDefaultEmailText() {
        return profileConfig.isAllowDefaultEmailText();
    }

    /**
     * A session-level disable always wins. When the administrator controls auto-connect, the
     * profile value applies. If the profile hides the Wi-Fi toggle, the stored user preference is
     * removed so it cannot take effect later; if the toggle is shown and a preference exists, the
     * preference overrides. Without admin control, only the user preference counts.
     */
    public boolean isAutoConnect() {
        UserPreferences preferences = UserPreferences.getInstance(appContext);
        boolean autoConnect = false;
        if (!isSessionAutoConnectDisabled()) {
            if (profileConfig.isAutoConnectAdminCotrolled()) {
                autoConnect = profileConfig.isWifiAutoConnectEnabled();
                if (!profileConfig.showAutoConnectForWiFi()) {
                    preferences.removeAutoconnectPref();
                } else if (preferences.autoConnectPrefExists()) {
                    autoConnect = preferences.isAutoconnect();
                }
            } else {
                autoConnect = preferences.isAutoconnect();
            }
        }
        return autoConnect;
    }

    /**
     * Looks the record up on the live singleton rather than on this instance. A missing record
     * counts as disabled.
     */
    public boolean isAutoConnectEnabledinDir(String directoryId) {
        DirectoryInfo directoryRecord = getInstance(appContext).getDirectoryRecord(directoryId);
        return directoryRecord != null
                ? directoryRecord.getDirAutoConnect().equals(EngineConfigParser.AutoConnectMode.DIR_AC_ENABLED) : false;
    }

    /**
     * The account id must match a beta_customer resource entry exactly, including case. An empty
     * account id is never a beta customer.
     */
    public boolean isBetaCustomer() {
        String accountId = profileInfo.getAccountId();
        if (betaCustomerIds == null) {
            betaCustomerIds = appContext.getResources().getStringArray(R.array.beta_customer);
        }
        if (!StringUtil2.isNullOrEmpty(accountId) && betaCustomerIds != null) {
            for (String betaCustomerId : betaCustomerIds) {
                if (betaCustomerId.equals(accountId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Both the profile's credentials-check flag and permission to edit cached credentials are
     * required. getAccounts must be non-null here.
     */
    public boolean isCheckCredEnabled() {
        boolean credentialsCheck = profileConfig.getCredentialsCheck();
        return getAccounts().allowEditCache() && credentialsCheck;
    }

    /**
     * Any mode other than DIR_NO_AUTOCONNECT counts as defined, so enabled and any other
     * configured mode both return true. network must be non-null, and the record comes from the
     * live singleton.
     */
    public boolean isDirAutoConnectDefined(WifiNetwork network) {
        DirectoryInfo directoryRecord = getInstance(appContext).getDirectoryRecord(network.getDirID());
        if (directoryRecord != null) {
            OmLogger.i("OM.Config", "Directory auto connect type is " + directoryRecord.getDirAutoConnect());
            if (!directoryRecord.getDirAutoConnect().equals(EngineConfigParser.AutoConnectMode.DIR_NO_AUTOCONNECT)) {
                return true;
            }
        }
        return false;
    }

    public boolean isDirUsidEnabled(String directoryId) {
        DirectoryInfo dirInfo = profileConfig.getDirInfo(directoryId);
        return dirInfo != null ? dirInfo.isUsidEnabled() : false;
    }

    public boolean isManualQualityTestAllowed() {
        return connectionProfiler.isManualTestEnabled();
    }

    public boolean isRebranded() {
        return brandingConfig.hasRebrandId();
    }

    public boolean isReplaceProfileEnabled() {
        return profileInfo.isReplaceProfileEnabled();
    }

    public boolean isSessionAutoConnectDisabled() {
        return sessionAutoConnectDisabled;
    }

    public boolean isTestProfile() {
        return profileInfo.isTestProfile();
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Accepts the profile platform "Android" in any letter case. A missing profile or platform is
     * logged and rejected.
     */
    public boolean isValidPlatform() {
        String platform = null;
        if (profileInfo != null) {
            platform = profileInfo.getPlatform();
        }
        if (!StringUtil2.isNullOrEmpty(platform) && platform.equalsIgnoreCase("Android")) {
            return true;
        }
        OmLogger.e("OM.Config", platform + " profile request is invalid");
        return false;
    }

    /**
     * Resets cached state and creates the parsers whose loaders fill an existing object. It then
     * loads in order: profile configs first, because loadLocalizeResource needs accounts' resource
     * file name. valid turns true only at the end. A failed directory load returns early, which
     * skips pre-auth, AuthRecordBuilder.init and VPN config.
     */
    public void loadConfig(boolean loadDirectoryFiles, boolean extractUpdates) {
        // Logs the caller's full stack trace at debug level, which shows what triggered a reload.
        OmLogger.d("OM.Config", "loadConfig: " + Arrays.toString(Thread.currentThread().getStackTrace()));
        valid = false;
        fhisDirectory = null;
        fhisLoaded = false;
        brandingConfig = new UiConfigParser();
        cmPolicyConfig = new CmPolicyConfig(appContext);
        directoryXmlList = new ArrayList<>();
        preAuthConfig = new PreAuthParser();
        secureLoginConfig = new SslErrorPolicy();
        try {
            loadProfileConfigs();
            loadLocalizeResource();
            loadSignalThresholdConfig();
            loadContactInfo();
            loadSqmFilterConfig();
            loadCmPolicy();
            loadBrandingConfig();
            loadSecureLoginConfig();
            // With false, directory data is copied from DirectoryCache instead of parsing files,
            // so pending update zips are neither applied nor read.
            if (loadDirectoryFiles) {
                if (!loadDirectoryFiles(extractUpdates)) {
                    return;
                }
            } else {
                directoryXmlList.addAll(DirectoryCache.getInstance(appContext).getDirectoryXmlList());
            }
            loadPreAuthConfig();
            // Receives this instance's profilePath. For the update instance that is the
            // Profile_update directory.
            AuthRecordBuilder.init(profilePath);
            loadVpnConfig();
            valid = true;
        } catch (Exception e) {
            OmLogger.e("OM.Config", "failed to load XML configuration files: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Needs accounts to be loaded. For resource name "Res" and locale de_CH, it tries "Res-de-CH",
     * then "Res-de-DE", then "Res-en-US" in profilePath. If even en-US is missing, file is null,
     * and the FileInputStream constructor throws NullPointerException, which is caught and logged,
     * leaving an empty parser.
     */
    public void loadLocalizeResource() {
        localizeConfig = new ResourcesParser();
        FileInputStream stream = null;
        try {
            if (!StringUtil2.isNullOrEmpty(accounts.getResourceFilename())) {
                String locale = Locale.getDefault().toString();
                String languageTag = locale.replace("_", "-");
                String name = accounts.getResourceFilename() + "-" + languageTag;
                ConfigFileName fileName = new ConfigFileName(name, "XML");
                if (fileName.searchIgnoringExtnCase(profilePath) == null) {
                    OmLogger.i("OM.Config", fileName + " Not present");
                    String language = Locale.getDefault().getLanguage();
                    // Same language fallback as getLocalizedResource except that Chinese locales
                    // get no special case: zh becomes zh-ZH.
                    String suffix = language.equalsIgnoreCase("en") ? language + "-US"
                            : language.equalsIgnoreCase("ja") ? language + "-JP"
                            : language + "-" + language.toUpperCase(Locale.ENGLISH);
                    name = accounts.getResourceFilename() + "-" + suffix;
                }
                OmLogger.i("OM.Config", fileName);
                String resolvedName = new ConfigFileName(name, "XML").searchIgnoringExtnCase(profilePath) == null
                        ? accounts.getResourceFilename() + "-en-US" : name;
                File file = new ConfigFileName(resolvedName, "XML").searchIgnoringExtnCase(profilePath);
                stream = new FileInputStream(file);
                localizeConfig.readXML(stream);
            } else {
                OmLogger.i("OM.Config", "loadLocalizeResource: Resource file is Not specified");
            }
        } catch (Exception e) {
            OmLogger.e("OM.Config", "failed to load XML configuration files: " + e.getMessage());
        } finally {
            close(stream);
        }
    }

    /**
     * Reloads only profile info, the service interfaces and server URLs. Everything else loaded
     * earlier stays as it was.
     */
    public void loadProfileFile() {
        // serverUrls is recreated before loadServerConfig and loadProfileInfo, because both write
        // into it.
        profileInfo = new ProfileInfo();
        serverUrls = new ProfileBuilder(appContext);
        loadServerConfig(appContext);
        try {
            loadProfileInfo();
            loadServiceInterfaces();
        } catch (FileNotFoundException e) {
            OmLogger.e("OM.Config", "File not found: " + e.getMessage());
        } catch (Exception e) {
            OmLogger.e("OM.Config", "failed to load XML configuration files: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Builds a new VpnConfig bound to this instance on each call, so locale changes and reloads
     * replace the previous object.
     */
    public void loadVpnConfig() {
        OmLogger.i("OM.Config", "loadVpnConfig");
        vpnConfig = new VpnConfig(appContext, this);
    }

    /**
     * Profile returns profilePath plus name directly and ignores subDir. Bundle uses the app's
     * private "bundle" directory, and Custom uses profilePath plus "Custom/". For example, Custom
     * with OmConfig and "GlobalHelp" gives profilePath + "Custom/omconfig/GlobalHelp". An
     * unhandled root leaves the base empty, so the result is relative.
     */
    public String makeConfigPath(ConfigLocation rootDir, ConfigSubdir subDir, String name) {
        String base = "";
        switch (rootDir) {
            case Bundle:
                base = appContext.getDir("bundle", Context.MODE_PRIVATE).getPath() + File.separatorChar;
                break;
            case Profile:
                return profilePath + name;
            case Custom:
                base = profilePath + "Custom" + File.separatorChar;
                break;
            default:
                break;
        }
        String path;
        switch (subDir) {
            case OmClientConfig:
                path = base + "omclientconfig" + File.separatorChar + name;
                break;
            case OmConfig:
                path = base + "omconfig" + File.separatorChar + name;
                break;
            case PartnerConfig:
                path = base + "partnerconfig" + File.separatorChar + name;
                break;
            case None:
                path = base + name;
                break;
            default:
                path = "";
                break;
        }
        return path;
    }

    public void setProfileISEELSupported(boolean supported) {
        profileConfig.setProfileISEELSupported(supported);
    }

    /**
     * Both the app resource flag and the profile must allow the auto-connect control.
     */
    public boolean showAutoConnect() {
        return appContext.getResources().getBoolean(R.bool.show_auto_connect_control)
                && profileConfig.showAutoConnectForWiFi();
    }

    @Override
    public String toString() {
        // For a valid config, it lists values through the public getters, so it requires loaded
        // branding, accounts and URLs. An invalid config prints only a one-line marker.
        return !valid ? "### Config (not valid)\n"
                : new StringBuilder().append("### Config\ngetCompanyID=")
                .append(StringUtil2.isNullOrEmpty(getCompanyID()) ? "" : getCompanyID().toString())
                .append("\ngetAmIOnList=").append(getAmIOnList().toString()).append("\ngetAppName=")
                .append(getAppName()).append("\ngetCustomerAuthPrefix=").append(getCustomerAuthPrefix())
                .append("\ngetDialerIdUrl=").append(getDialerIdUrl()).append("\ngetDSRegistrationUrl=")
                .append(getDSRegistrationUrl()).append("\ngetHotspotFinderUrl=").append(getHotspotFinderUrl())
                .append("\ngetiPassNetworkIcon=").append(getiPassNetworkIcon()).append("\ngetSplashScreen=")
                .append(getSplashScreen()).append("\ngetSqmClientUrl=").append(getSqmClientUrl())
                .append("\ngetSqmConnectionUrl=").append(getSqmConnectionUrl()).append("\ngetTitle=").append(getTitle())
                .append("\nisTestProfie=").append(isTestProfile() ? "true" : "false").append("\nisValid=")
                .append(isValid() ? "true" : "false").append("\n").toString();
    }

    /**
     * Reloads only the locale-dependent parts: the localized resources, contact information and
     * VPN config. Everything else parsed earlier stays.
     */
    private class LocaleChangeListener extends EventSubscriber<OMLocaleEvent> {
        @Override
        public void onEvent(OMLocaleEvent event) {
            OmLogger.i("OM.Config", "received local change");
            ConfigManager.this.loadLocalizeResource();
            ConfigManager.this.loadContactInfo();
            ConfigManager.this.loadVpnConfig();
        }
    }

    /**
     * The order of trial is set by the array passed to findBundledResource, not by the order
     * declared here.
     */
    public enum ResourceSource {
        Res_Raw,
        Res_Xml,
        Assets
    }

    /**
     * findConfigFile maps each constant to a directory. The AppProfile_* partner and omconfig
     * entries sit under the Custom directory, and the AppBundle_* entries under the app's bundle
     * directory.
     */
    public enum ConfigFile {
        AppProfile_PartnerConfig,
        AppProfile_OmConfig,
        AppProfile_Custom,
        AppProfile,
        AppBundle_PartnerConfig,
        AppBundle_OmConfig,
        AppBundle_OmClientConfig
    }

    /**
     * Root directories for makeConfigPath. Profile and Custom both derive from profilePath, so
     * they move with the instance.
     */
    public enum ConfigLocation {
        Custom,
        Profile,
        Bundle
    }

    /**
     * Subdirectory names appended under a Bundle or Custom root. None appends the file name
     * directly.
     */
    public enum ConfigSubdir {
        None,
        OmClientConfig,
        OmConfig,
        PartnerConfig
    }
}
