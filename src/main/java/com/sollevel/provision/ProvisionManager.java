/*
 * Runs profile provisioning as one shared instance. It handles activation by profile id or PIN
 * login, activation from wizard XML, loading the profile shipped in the bundle, and silent or
 * immediate updates. The HTTP status code in HttpResponseHandler picks the next step. A resource
 * list then flows through processResources, a download thread, onDownloadStatusNotify and
 * processDownloadedData, which posts the config swap to DeactivationHandler. UpdateStateMachine
 * gates every entry point and holds the silent-retry flag, while provisionState and
 * provisionResult feed getLastProvisionStatus. Connectivity, screen-on, TIME_SET and a five-minute
 * handler message trigger update checks with doubling back-off.
 */
package com.sollevel.provision;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.fendatro.smartconnect.SmartConnectSdk;
import com.sollevel.AppResources;
import com.sollevel.activation.ActivationMode;
import com.sollevel.activation.ConnectionState;
import com.sollevel.activation.CredentialType;
import com.sollevel.aca.AcaMigrationPayload;
import com.sollevel.aca.OMAcaStateChangeEvent;
import com.sollevel.auth.fhis.db.Fhis2DbHelper;
import com.sollevel.auth.fhis.db.FhisDbHelper;
import com.sollevel.bus.EventCenter;
import com.sollevel.cert.CertificateManager;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.ConfigManager.ConfigLocation;
import com.sollevel.config.ConfigManager.ConfigSubdir;
import com.sollevel.config.DsPrefs;
import com.sollevel.config.NetworkListStore;
import com.sollevel.config.PasswordPrefs;
import com.sollevel.config.ResourceItem;
import com.sollevel.config.UpdateResponseXml;
import com.sollevel.config.UserPreferences;
import com.sollevel.config.WizardData;
import com.sollevel.f.blacklist.BlacklistNetworkDb;
import com.sollevel.conn.mds.MdsUtil;
import com.sollevel.conn.wlan.WifiUtil;
import com.sollevel.demeter.DemeterManager;
import com.sollevel.events.OMActivationEvent;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMLocationEvent;
import com.sollevel.events.OMLocationRequestEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMScreenEvent;
import com.sollevel.history.WifiNetworkHelper;
import com.sollevel.http.HttpCallback;
import com.sollevel.http.HttpRequest2;
import com.sollevel.http.OMHttpClient;
import com.sollevel.jsonlog.activation.ActivationLog;
import com.sollevel.network.NetworkService;
import com.sollevel.notification.NotificationHandler;
import com.sollevel.oaa.storage.OAAPrefs;
import com.sollevel.policy.CMPolicyManager;
import com.sollevel.sqm.SqmRecord;
import com.sollevel.diagnostics.SqmConnectionHelper;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.util.AppConstants;
import com.sollevel.util.CopyableFile;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.DozeUtil;
import com.sollevel.util.NaiBuilder;
import com.sollevel.util.NamedThread;
import com.sollevel.util.OMConfigMigrator;
import com.sollevel.util.StringUtil2;
import com.sollevel.util.ZipUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Singleton that handles profile provisioning, activation and updates.
 */
public class ProvisionManager implements ProfileDownloadStatus
{
    private static final String TAG = "SMC.ProvisionManager";

    /**
     * Built once by getInstance; the context argument of every later call is ignored.
     */
    static private ProvisionManager instance = null;
    /**
     * Set only by the constructor, so the static helpers getProfileUpdateDir and extractFHIS2DB
     * need getInstance to have run first.
     */
    static private Context appContext = null;
    /**
     * Static monitor held for the whole download task, so two runs of that task never fill
     * Profile_update at the same time.
     */
    static private final Object lock = new Object();
    /**
     * Minimum gap in milliseconds between automatic updates: 86,400,000 ms is 24 hours. The field
     * is static, so setDailyUpdateTimeInterval changes it for every reader. The hour counts in the
     * logs are this value divided by 3,600,000.
     */
    static private long dailyUpdateInterval = 86400000L;
    private String profileId;
    private String pin = "";
    private String email = "";
    /**
     * Coordinates from the last OMLocationEvent. They stay empty strings in the activation record
     * until a location event arrives.
     */
    private String latitude = "";
    private String longitude = "";
    /**
     * Wizard token kept only while an activation runs. saveActivationToken stores it when it is
     * non-empty and then clears it.
     */
    private String activationToken = "";
    /**
     * True once activation has moved to the PIN-login request. processResources and the 403 branch
     * use it to refuse a second PIN attempt and report a failure instead.
     */
    private boolean pinMode = false;
    /**
     * Caller's test flag, sent as the test query parameter when the download URL is built after a
     * PIN login.
     */
    private boolean testMode = false;
    /**
     * Set by checkForUpdate and cleared by doProvision. While true, the activation record, log
     * collection and PIN save are skipped, and an empty resource list means the profile is up to
     * date.
     */
    private boolean updateRequested;
    /**
     * Handler passed into processDownloadedData. sendStatus posts to it only when it is non-null.
     */
    private Handler statusHandler;
    /**
     * Step of the current request. HttpResponseHandler passes it to handleHttpResponse to decide
     * what a 200 response means.
     */
    private ProvisionState provisionState = ProvisionState.NONE;
    private ProvisionResult provisionResult = ProvisionResult.NONE;
    /**
     * A no-argument Handler binds to the Looper of the thread that builds this object. It runs
     * deactivation, restart, swap and activation tasks one at a time in posting order.
     */
    private DeactivationHandler deactivationHandler = new DeactivationHandler();
    private SqmRecord.ActivationSource activationSource;
    private ContextHolder smcManager;
    private ApplicationPrefs settings;
    private BundleState bundleState = BundleState.NONE;
    /**
     * Deployment credentials from doProvision, applied in processDownloadedData. checkForUpdate
     * clears them so an update does not reapply them.
     */
    private Configuration2 provisionParams;
    private LocationEventListener locationListener = new LocationEventListener();
    /**
     * Posts message 2 to itself every five minutes (300,000 ms) to look for due or pending
     * updates.
     */
    private PeriodicUpdateHandler periodicHandler = new PeriodicUpdateHandler();
    /**
     * Resource list of the current download. It is set by processResources and read by the
     * download thread and onDownloadStatusNotify.
     */
    private UpdateResponseXml resourceDescriptor = null;
    private NamedThread downloadThread = null;
    private UpdateStateMachine stateMachine;
    /**
     * Static notification handler set through setProvisionManagerCallback. It is used for update
     * URLs, config migration, the post-swap update notice and deactivation notices.
     */
    private static NotificationHandler provisionManagerCallback;
    private ActivationMode activationType = ActivationMode.NONE;
    private PreferenceProfileManager profileManager;
    private WizardData wizardData;
    /**
     * Back-off hours for failed silent updates: resetRetry sets 1 and scheduleRetry doubles it up
     * to a cap of 8.
     */
    private int retryHours = 1;
    private boolean receiversRegistered = false;
    /**
     * Time of the last scheduled retry. doUpdate sets it to 0 so the next pending check starts at
     * once.
     */
    private long lastRetryTime = 0L;
    /**
     * When true, the process is killed after a successful swap or credential change. It is set
     * from doProvision's onResume and cleared for updates.
     */
    private boolean restartAfterProvision;
    /**
     * Value of the X-OM-ACA-Key header on activation requests and on the download that follows a
     * PIN login; update requests do not send it.
     */
    private final String acaKey;

    private ProvisionManager(Context context)
    {
        // Overwrites the static context before anything below runs, since every helper call that
        // follows reads appContext.
        appContext = context;
        settings = ApplicationPrefs.getInstance(appContext);
        // UpdateStateMachine starts OFFLINE, where setState is ignored. The connectivity check
        // that follows moves it to IDLE if MdsUtil reports a connection or Wi-Fi is connected;
        // otherwise the first ONLINE event does.
        stateMachine = new UpdateStateMachine();
        // Check if the device is already online...
        stateMachine.onConnectivityStateChange(MdsUtil.isMdsConnected(appContext)
                || WifiUtil.getsInstance(appContext).isConnected());
        // The profile id read here is the default for later activation records and download URLs
        // until doProvision replaces it.
        ConfigManager profile = ConfigManager.getInstance(context);
        profileId = profile.getProfileID();
        // Connectivity and screen-on events both end in checkPeriodicUpdate. The guard inside
        // makes the subscription happen once.
        registerReceivers();
        // Kick the periodic update timer after an initial delay
        periodicHandler.sendEmptyMessageDelayed(2, 300000L);

        // registers for the TIME_SET broadcast intent
        new ActivationTimeReceiver(appContext);
        // Location events fill the latitude and longitude sent in activation records.
        this.registerLocationListener();
        // Read once from app resources and reused for every request header.
        acaKey = context.getResources().getString(AppResources.StringRes.aca_key_value);
    }

    private void resetRetry()
    {
        // Restores the first back-off step; checkForUpdate calls this only when starting from
        // IDLE.
        retryHours = 1;
    }

    private void scheduleRetry()
    {
        // Doubles the wait and caps it. Starting from resetRetry's 1 hour, the retries come 2, 4,
        // 8, 8, ... hours after each failure, measured from now.
        lastRetryTime = System.currentTimeMillis();
        retryHours *= 2;
        retryHours = retryHours < 8 ? retryHours : 8;
        ActivationLog.i(TAG, "The next update retry will run after " + retryHours + " hours");
    }

    private void retryPendingUpdate()
    {
        // A lastRetryTime of 0 means no back-off is running, as after doUpdate, so the update
        // starts at once. Otherwise it waits retryHours from the last failure; 2 hours is
        // 7,200,000 ms. checkForUpdate is called directly rather than doUpdate, so lastRetryTime
        // and the back-off survive the retry.
        if (lastRetryTime != 0)
        {
            if (System.currentTimeMillis() >= lastRetryTime + (retryHours * 3600000L))
            {
                ActivationLog.i(TAG, "Initiating pending retry updates ..");
                checkForUpdate(true);
            }
        }
        else
        {
            ActivationLog.i(TAG, "Initiating pending updates ..");
            checkForUpdate(true);
        }
    }

    private boolean registerReceivers()
    {
        ActivationLog.i(TAG, "register BCR");
        // A second call returns true without subscribing again, so the listeners are not doubled.
        if (receiversRegistered)
        {
            return receiversRegistered;
        }
        EventCenter.getInstance().subscribe(OMConnectivityEvent.class, new ConnectivityEventListener());
        EventCenter.getInstance().subscribe(OMScreenEvent.class, new ScreenEventListener());
        receiversRegistered = true;
        return receiversRegistered;
    }

    private boolean isUpdateDue()
    {
        // No update is due while the device dozes. Otherwise an update is due when the elapsed
        // time reaches the interval. With the last update at 1,000,000 ms and now at 87,400,000
        // ms, the difference is exactly 86,400,000 ms, which is due.
        if (!DozeUtil.isDozing(appContext))
        {
            ApplicationPrefs settings = ApplicationPrefs.getInstance(appContext);
            return (System.currentTimeMillis() - settings.getLastUpdate() >= dailyUpdateInterval);
        }
        return false;
    }

    /**
     * Determines if an update should be performed and does the update.
     */
    private void checkPeriodicUpdate()
    {
        // Only activated state 2 allows updates. Activation sets that state for a non-default
        // bundle, and checkForUpdate repeats the same check.
        if (ApplicationPrefs.getInstance(appContext).getAppActivatedState() != 2)
        {
            ActivationLog.v(TAG, "Updates not allowed in default mode");
            return;
        }
        // IDLE starts an update only when isUpdateDue. UPDATE_PENDING retries under the back-off.
        // The active and offline states do nothing.
        switch (stateMachine.getState())
        {
            case IDLE:
                if (isUpdateDue())
                {
                    ActivationLog.i(TAG, "Initiating auto-update");
                    ProvisionManager.getInstance(appContext).doUpdate();
                }
                break;
            case UPDATE_PENDING:
                retryPendingUpdate();
                break;
            case UPDATE_ACTIVE:
                ActivationLog.i(TAG, "Active Update is in progress");
                break;
            case OFFLINE:
                break;
            default:
                ActivationLog.i(TAG, "unknown state");
                break;
        }
    }

    /**
     * Factory method
     */
    public synchronized static ProvisionManager getInstance(Context context)
    {
        // Synchronized, so concurrent first calls still build a single instance.
        if (instance == null)
        {
            ActivationLog.i(TAG, "new instance");
            instance = new ProvisionManager(context);
        }
        return instance;
    }

    public PreferenceProfileManager getSMCPreferenceProfileManager()
    {
        // Null until loadSMCManagerData runs; the swap task calls it after every swap.
        return profileManager;
    }

    public static File getProfileUpdateDir()
    {
        // Android's getDir creates the directory if it is missing. loadFromBundle, the download
        // task and getCustomConfigDir all work inside this Profile_update tree.
        return appContext.getDir("Profile_update", Context.MODE_PRIVATE);
    }

    private String extractUpdateResponse(String resources)
    {
        // Cuts the first UpdateResponse element, tags included, out of the wizard job data. For
        // "x<UpdateResponse>a</UpdateResponse>y", begin is 1 and end is 18. Adding the
        // 17-character closing tag gives substring(1, 35), which is the whole element.
        if (StringUtil2.isNullOrEmpty(resources))
            throw new IllegalStateException("resources cannot be empty");

        int begin = resources.indexOf("<UpdateResponse>");
        int end = resources.indexOf("</UpdateResponse>");

        // Missing tags throw IllegalStateException, which loadActivationData passes on to its
        // caller.
        if (begin == -1 || end == -1)
            throw new IllegalStateException("resource data corrupt");

        String updateResponse = resources.substring(begin, end + "</UpdateResponse>".length());
        if (StringUtil2.isNullOrEmpty(updateResponse))
            throw new IllegalStateException("no resource found");
        return updateResponse;
    }

    /**
     * Handle an HTTP response.
     */
    private void handleHttpResponse(OMHttpClient client, ProvisionState expectedProvisionState)
    {
        // A response for a step other than the current one is dropped without touching any state.
        if (provisionState != expectedProvisionState)
        {
            ActivationLog.e(TAG, "State mismatch! Discarding state: " + expectedProvisionState.toString());
            return;
        }
        String response = client.getResponseData();

        switch (expectedProvisionState)
        {
            case REQUEST_AUTHORIZED:
            {
                ConfigManager profile = ConfigManager.getInstance(appContext);
                ApplicationPrefs appSettings = ApplicationPrefs.getInstance(appContext);
                String urlToDownload;
                String configVersion = appContext.getString(AppResources.StringRes.ipass_configuration_version);
                // An update uses the profile's update URL. Otherwise the URL carries the client
                // id, the profile id with ".V0" appended (as in the login post data) and the test
                // flag. Both ask for zipped content and send the configuration version.
                if(updateRequested)
                {
                    urlToDownload = profile.getUpdateUrl(appSettings.getClientID(), provisionManagerCallback) + "&acceptszip=true&cv=" + configVersion;
                }
                else
                {
                    urlToDownload = profile.getUpdateURL() + "?id=" +
                            URLEncoder.encode(appSettings.getClientID()) +
                            "&profileid=" +
                            URLEncoder.encode(profileId + ".V0") +
                            "&test=" + (testMode ? "true" : "false") + "&acceptszip=true&cv=" + configVersion;
                }
                
                try
                {
                    // Copies the login response's Set-Cookie header into the WebView cookie store
                    // for the download URL. Any failure here ends the attempt in IDLE, reports
                    // INVALID_PIN, and no download is sent.
                    CookieSyncManager.createInstance(appContext).sync();
                    CookieManager manager = CookieManager.getInstance();
                    String cookie = client.getResponseHeader("Set-Cookie");
                    manager.setCookie(urlToDownload, cookie);
                }
                catch (Exception e)
                {
                    ActivationLog.e(TAG, "Exception occured :" + e.getMessage());
                    stateMachine.setState(UpdateState.IDLE);
                    sendProvisionIntent(ProvisionState.PROVISION_COMPLETED, ProvisionResult.INVALID_PIN);
                    break;
                }
    
                // Begin downloading resources
                ActivationLog.i(TAG, "sendHttpRequest to download profile");
                // Reuses the same client, so the download goes out within the login session.
                // Moving to JOB_REQUEST_SUCCESS makes the next 200 response go to
                // processResources.
                client.setHeader("X-OM-ACA-Key", acaKey);
                client.sendHttpRequest(urlToDownload, 0, null);
                setState(ProvisionState.JOB_REQUEST_SUCCESS);
                break;
            }
            case JOB_REQUEST_SUCCESS:
                // A non-empty resource list starts the download thread. Empty or invalid lists are
                // fully handled inside processResources.
                if (processResources(response))
                {
                    ActivationLog.i(TAG, "Resources found");
                    startDownloadThread();
                }
                break;
            default:
                // Any other step, such as NONE after resetProvisionState, ends in IDLE and
                // re-broadcasts the stored state and result.
                ActivationLog.e(TAG, String.format("unknown detailed state %s", expectedProvisionState.toString()));
                stateMachine.setState(UpdateState.IDLE);
                sendProvisionIntent(provisionState, provisionResult);
                break;
        }
    }

    /**
     * Downloads the resources of the current descriptor into the Profile_update directory,
     * extracting a compressed profile there, and reports the result via onDownloadStatusNotify.
     *
     * Runs on its own thread to avoid blocking the UI while the download is in progress.
     */
    private Runnable downloadTask = new Runnable()
    {
        @Override
        public void run()
        {
            // Holds the static lock for the whole run. Every exit path reports through
            // onDownloadStatusNotify except an interrupt.
            synchronized (lock)
            {
                // Remove old profile data and make sure Profile_update dir exists
                CopyableFile profileUpdateDir = new CopyableFile(appContext.getDir("Profile_update", Context.MODE_PRIVATE).toString());

                // Decided before the directory is cleaned. A compressed Profile resource will
                // refill it; otherwise the current profile is copied in first.
                boolean hasCompressedProfile = false;
                for (ResourceItem r : resourceDescriptor.getResourceList())
                {
                    if (r.getName().equals("Profile") && r.isCompressed())
                    {
                        hasCompressedProfile = true;
                        break;
                    }
                }
                try
                {
                    ActivationLog.i(TAG, "Cleaning Profile_update directory");
                    // Deleting and then recreating leaves an empty directory. A failure here
                    // reports DOWNLOAD_INTERNAL_ERROR and nothing is downloaded.
                    profileUpdateDir.delete();
                    profileUpdateDir.mkdirs();
                }
                catch (Exception e)
                {
                    ActivationLog.e(TAG, e.getMessage());
                    onDownloadStatusNotify(ProfileDownloadStatus.Result.DOWNLOAD_INTERNAL_ERROR);
                    return;
                }


                if (hasCompressedProfile)
                {
                    ActivationLog.i(TAG, "Update contains profile");
                }
                // Without a profile in the update, start from a copy of the current profile
                else
                {
                    ActivationLog.i(TAG, "Update does not contain profile, copying Profile to Profile_update");
                    CopyableFile profileDir = new CopyableFile(appContext.getDir("Profile", Context.MODE_PRIVATE).toString());
                    try
                    {
                        // The update then lays only its own resources over a full copy of the
                        // current profile, so files the update does not carry remain in
                        // Profile_update.
                        profileUpdateDir.copyDir(profileDir);
                    }

                    catch(Exception exception)
                    {
                        onDownloadStatusNotify(ProfileDownloadStatus.Result.DOWNLOAD_INTERNAL_ERROR);
                        ActivationLog.e(TAG, exception.getMessage());
                        return;
                    }
                }

               
                // Iterate through resource items and download files.  For compressed
                // Profile downloads, extract the file into the Profile_update directory.

                try
                {
                    for (ResourceItem r : resourceDescriptor.getResourceList())
                    {
                        // Each resource is saved into Profile_update. The first failed download
                        // stops the loop and reports DOWNLOAD_FAILED, leaving earlier files in
                        // place.
                        if (!r.downloadToInternalMemory(appContext, "Profile_update"))
                        {
                            ActivationLog.e(TAG, String.format("download failed %s", r.getUrl()));
                            onDownloadStatusNotify(ProfileDownloadStatus.Result.DOWNLOAD_FAILED);
                            return;
                        }

                        // A compressed Profile is unpacked into the same directory right after its
                        // own download, before later resources are fetched. A failed extraction
                        // reports DOWNLOAD_FAILED.
                        if (r.getName().equals("Profile") && r.isCompressed())
                        {
                            // Decompress into the update directory
                            if (!ZipUtil.extractZipFile(appContext, "Profile_update", r.getFilename(), "Profile_update"))
                            {
                                ActivationLog.e(TAG, "Error while extracting the zip file");
                                onDownloadStatusNotify(ProfileDownloadStatus.Result.DOWNLOAD_FAILED);
                                return;
                            }
                        }
                        // Checked after each resource, so abortDownloadIfInProgress stops the loop
                        // between items. Thread.interrupted also clears the flag.
                        if (Thread.interrupted())
                            throw new InterruptedException();
                    }
                    // Reached only after every resource has downloaded and any Profile zip has
                    // been extracted.
                    onDownloadStatusNotify(ProfileDownloadStatus.Result.DOWNLOAD_SUCCESSFUL);
                }
                catch (InterruptedException e)
                {
                    // An abort leaves state NONE and the machine IDLE, with no provision broadcast
                    // and no retry. Files already written stay in Profile_update.
                    ActivationLog.e(TAG, "download interrupted");
                    resetProvisionState();
                    stateMachine.setState(UpdateState.IDLE);
                }
            }
        }
    };

    private void loadProfileFiles(ConfigManager profile)
    {
        try
        {
            // Only an update that carries a profile gets its config zips unpacked and synced. Any
            // exception is logged and swallowed, so onDownloadStatusNotify still loads and
            // validates the config.
            if (resourceDescriptor.hasProfile())
            {
                unzipConfigs(profile, getCustomConfigDir().getPath());
                syncConfigFiles(profile);
            }
        }
        catch (Exception e)
        {
            ActivationLog.e(TAG, "Exception: ", e.getMessage());
        }
    }
    
    private void unzipConfigs(ConfigManager configManager, String path)
    {
        // Maps each zip under the Custom directory to a folder of the same base name beside it.
        // omconfig is handled first, and partner-file migration runs right after it is unpacked,
        // before partnerconfig. A missing zip is skipped.
        Map<String, String> zipFilesMap = new HashMap<String, String>();
        String omConfigZip = path + File.separator + "omconfig.zip";
        String pConfigZip = path + File.separator + "partnerconfig.zip";
        zipFilesMap.put(pConfigZip, path + File.separator + "partnerconfig");
        zipFilesMap.put(omConfigZip, path + File.separator + "omconfig");
        
        for (String zip : new String[]{omConfigZip, pConfigZip})
        {
            CopyableFile src = new CopyableFile(zip);
            if (src.exists())
            {
                ZipUtil.unzip(zip, zipFilesMap.get(zip));
                if (zip.equals(omConfigZip))
                {
                    OMConfigMigrator.migratePartnerFiles(configManager, ConfigLocation.Custom, provisionManagerCallback);
                }
            }
        }
    }

    public void sendProvisionIntent(ProvisionState state_flag, ProvisionResult
            result_flag)
    {
        // Stores the state and result before broadcasting, so getLastProvisionStatus reflects the
        // event even if no listener handles it. The deploy flag is whether the current config has
        // a force-auto-connect directory.
        provisionState = state_flag;
        provisionResult = result_flag;
        
        boolean provisionViaDeploy = ConfigManager.getInstance(appContext).hasForceAutoConnectDir();

        OMProvisionEvent provisionEvent = new OMProvisionEvent(state_flag, result_flag, provisionViaDeploy, false);
        EventCenter.getInstance().broadcast(provisionEvent);
    }

    public void sendProvisionIntent(ProvisionState state_flag, ProvisionResult
            result_flag, boolean provisionFromBundle)
    {
        // Same as the overload above, with the from-bundle flag chosen by the caller.
        // loadFromBundle passes true when it reuses already extracted data.
        provisionState = state_flag;
        provisionResult = result_flag;

        boolean provisionViaDeploy = ConfigManager.getInstance(appContext).hasForceAutoConnectDir();

        OMProvisionEvent provisionEvent = new OMProvisionEvent(state_flag, result_flag, provisionViaDeploy, provisionFromBundle);
        EventCenter.getInstance().broadcast(provisionEvent);
    }

    public void sendStatus(ProvisionState state_flag, ProvisionResult
            result_flag)
    {
        // Only posts message 6 to the handler given to processDownloadedData; the state and result
        // arguments are not passed on. Nothing happens while the handler is null.
        if (statusHandler != null)
        {
            statusHandler.sendEmptyMessage(6);
        }
    }

    private void setState(ProvisionState state_flag)
    {
        // Changes the step without broadcasting, unlike sendProvisionIntent.
        provisionState = state_flag;
    }

    private void deleteStaleFiles(File destDir, File srcDir)
    {
        // Deletes each entry of destDir that has no entry of the same name in srcDir. With dest
        // holding a and b and src holding only a, b is deleted. File.list returns null for a
        // missing directory, which leaves nothing to delete.
        String[] targetList = destDir.list(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String filename)
            {
                return (new File(srcDir, filename).exists() == false);
            }
        });
        if (targetList != null)
        {
            for (String target : targetList)
            {
                File f = new File(destDir, target);
                if (f.exists())
                {
                    f.delete();
                }
            }
        }
    }

    private void syncConfigFiles(ConfigManager profile)
    {
        // Handles the omconfig and partnerconfig subfolders. A Custom source prunes the Bundle
        // target to the names the source holds; with no source, the Bundle target is deleted.
        // Files are only removed here, not copied.
        for (ConfigSubdir sub : new ConfigSubdir[]{ConfigSubdir.OmConfig, ConfigSubdir.PartnerConfig})
        {
            String targetPath = ConfigManager.getInstance(appContext).makeConfigPath(ConfigLocation.Bundle, sub, "");
            CopyableFile targetDir = new CopyableFile(targetPath);
            String srcPath = profile.makeConfigPath(ConfigLocation.Custom, sub, "");
            CopyableFile srcDir = new CopyableFile(srcPath);
            if (srcDir.exists())
            {
                deleteStaleFiles(targetDir, srcDir);
                ActivationLog.i(TAG, "Synchronize files src=", srcDir, ", Dest=", targetDir);
            }
            else if (targetDir.exists())
            {
                targetDir.delete();
                ActivationLog.i(TAG, "Deleting " + targetDir);
            }
        }
    }

    private void sendActivationRecord(String profileId, String profileVersion, String password,
                                      String user, String status)
    {

        // Updates send no activation record. Activations and failed activations do.
        if (updateRequested)
            return;

        String bundleClass = appContext.getString(AppResources.StringRes.target_class);
        String bundleName = appContext.getString(AppResources.StringRes.entity_name);
        String version = appContext.getString(AppResources.StringRes.ipass_internal_version_number);
        String deviceID = DeviceInfo.getSecuredDeviceId(appContext);
        String customerId = ConfigManager.getInstance(appContext).getCompanyID();
        String authFormat = ConfigManager.getInstance(appContext).getAccounts().getAuthFormat();
        UserPreferences prefs = UserPreferences.getInstance(appContext);
        NaiBuilder nb = new NaiBuilder();
        nb.setAuthFormat(authFormat);
        nb.setUserName(prefs.getUserName());
        nb.setCustomerPrefix(prefs.getPrefix());
        // The NAI is the plain user name unless both the domain and the user name are set. In that
        // case NaiBuilder formats it from the account's auth format, prefix and domain.
        String NAI = prefs.getUserName();

        if (!StringUtil2.isNullOrEmpty(prefs.getDomain()) && !StringUtil2.isNullOrEmpty(NAI))
        {
            nb.setDomain(prefs.getDomain());
            NAI = nb.naiString(ConfigManager.getInstance(appContext));
        }

        SqmRecord.ActivationRecord rec = new SqmRecord.ActivationRecord();

        rec.setAttribute("bundleClass", bundleClass);
        rec.setAttribute("name", bundleName);
        rec.setAttribute("platform", "Android");
        rec.setAttribute("version", version);
        rec.setAttribute("profileId", profileId);
        rec.setAttribute("profileVersion", profileVersion);
        rec.setAttribute("pin", password);
        rec.setAttribute("companyId", customerId);
        rec.setAttribute("email", user);
        rec.setAttribute("guid", deviceID);
        rec.setAttribute("nai", NAI);
        rec.setAttribute("status", status);
        // Coordinates are empty strings until a location event has arrived.
        rec.setAttribute("lat", latitude);
        rec.setAttribute("lng", longitude);

        rec.sendActivationConfirmRecord(appContext, activationSource);

    }

    private void onActivationDone(boolean updating, boolean isProfileFromBundle)
    {
        // updating becomes the task's activation flag. isProfileFromBundle makes the task run
        // synchronously instead of being posted to the handler.
        deactivationHandler.recordActivationEvent(updating, isProfileFromBundle);

        // The PIN is saved only for a first activation, not during any update.
        if ((!updating) && (!updateRequested))
        {
            UserPreferences prefs = UserPreferences.getInstance(appContext);
            prefs.setPin(pin);
        }
        // Reported as an extra CERTIFICATE_INSTALL_PENDING step after the activation task has run
        // or been queued.
        if (CertificateManager.needToInstallCerts())
        {
            this.sendProvisionIntent(ProvisionState.CERTIFICATE_INSTALL_PENDING, ProvisionResult.SUCCESS);
            ActivationLog.i(TAG, "certificates are pending to be installed");
        }

    }

    /**
     * Start download thread that downloads zipped.
     */
    private synchronized void startDownloadThread()
    {
        // While a download is alive, a second call starts nothing and the running download keeps
        // going.
        if (downloadThread == null || !downloadThread.isAlive())
        {
            downloadThread = new NamedThread(downloadTask, "OM.ProvisionMgr.downloadThread");
            downloadThread.start();
        }
    }

    private boolean processResources(String resources)
    {
        boolean downloadStarted = false;

        // Replaces the field the download thread reads, so this must happen before
        // startDownloadThread.
        resourceDescriptor = new UpdateResponseXml("", resources);
        if (!resourceDescriptor.isValid())
        {
            ActivationLog.e(TAG, "DOWNLOAD_FAILED");

            // An invalid response fails and schedules a retry only when a silent retry is pending.
            // Otherwise the resource-list size below decides the outcome.
            if (stateMachine.isPending())
            {
                stateMachine.setState(UpdateState.UPDATE_PENDING);
                this.scheduleRetry();
                sendProvisionIntent(ProvisionState.PROVISION_COMPLETED, ProvisionResult.FAILED);
                return downloadStarted; //false
            }

        }

        // Any resource means the caller starts the download. An empty list counts as a finished
        // check and stamps the last-update time.
        if (resourceDescriptor.getResourceList().size() != 0)
        {
            downloadStarted = true;
        }
        else
        {
            ApplicationPrefs.getInstance(appContext).setLastUpdate(System.currentTimeMillis());

            // Process an empty auto-update
            stateMachine.setState(UpdateState.IDLE);
            // An empty list has three outcomes. An update is reported up to date. A profile-finder
            // activation (pinMode false) retries as a PIN login through activate, which is allowed
            // because the machine was just set IDLE. An empty list after a PIN login reports
            // INVALID_PROFILE_MODE.
            if (updateRequested)
            {
                ActivationLog.i(TAG, "PROFILE_UP_TO_DATE");
                ActivationLog.i(TAG, "The next update is scheduled to run after  " + dailyUpdateInterval / 3600000L + " hours");
                sendProvisionIntent(ProvisionState.PROVISION_COMPLETED, ProvisionResult.PROFILE_UP_TO_DATE);
            }
            else if (!pinMode)
            {
                ActivationLog.i(TAG, "NO_RESOURCES");
                activate(profileId, pin, true);
            }
            // If we have no resources and we've already checked pin mode, then this is an invalid profile
            else
            {
                ActivationLog.i(TAG, "INVALID_MODE");
                sendProvisionIntent(ProvisionState.PROVISION_COMPLETED, ProvisionResult.INVALID_PROFILE_MODE);
            }
        }

        return downloadStarted;
    }

    /**
     * ************************** ProfileDownloadStatus interface ************************************************
     */

    @Override
    public void onDownloadStatusNotify(ProfileDownloadStatus.Result
                                               downloadEvent)
    {
        ActivationLog.i(TAG, "Download Status: " + downloadEvent.toString());
        // Starts as INTERNAL_ERROR, which is kept when the downloaded config proves invalid.
        ProvisionResult activationResult = ProvisionResult.INTERNAL_ERROR;

        switch (downloadEvent)
        {
            case DOWNLOAD_SUCCESSFUL:
                // Works on the update instance of ConfigManager. It is loaded from the freshly
                // downloaded files after loadProfileFiles has unpacked and pruned them.
                ConfigManager profile = ConfigManager.getUpdateInstance(appContext);
                loadProfileFiles(profile);
                profile.loadConfig(true, true);
                if (!profile.isValid())
                {
                    ActivationLog.e(TAG, "invalid configuration found!!");
                    break;
                }
                else if (!profile.isValidPlatform())
                {
                    activationResult = ProvisionResult.INVALID_PROFILEID;
                    sendLogCollection("INVALID_PROFILE_ID");
                    break;
                }
                // Passes the descriptor's directory, policy (as blacklist) and profile flags, and
                // marks this as not an activation, so the swap task skips the activation task. It
                // also passes no status handler, resume-on-swap set, and no callback.
                activationResult = processDownloadedData(resourceDescriptor.hasDirectory(), resourceDescriptor.hasPolicy(), resourceDescriptor.hasProfile(),
                        false, null, true, null);
                break;
            case DOWNLOAD_FAILED:
                // DOWNLOAD_FAILED while offline is reported as NO_INTERNET_CONNECTION. It then
                // falls through to the shared failure logging and the NotActivated record.
                if (stateMachine.getState() == UpdateState.OFFLINE)
                    activationResult = ProvisionResult.NO_INTERNET_CONNECTION;
            case DOWNLOAD_INTERNAL_ERROR:
            default:
                ActivationLog.e(TAG, "Failed to download");
                this.sendLogCollection("FAIL");
                sendActivationRecord(profileId, "0.000", pin, email, "NotActivated");
        }
        // The activation task is posted behind the swap task that processDownloadedData already
        // queued, so it runs once the swap is done. No broadcast is sent here because the swap
        // task sends PROVISION_COMPLETED with SUCCESS.
        if (activationResult == ProvisionResult.SUCCESS)
        {
            ActivationLog.i(TAG, "provisioned successfully");
            ActivationLog.i(TAG, "The next update will run after  " + dailyUpdateInterval / 3600000L + " hours");
            onActivationDone(false, false);
            stateMachine.setState(UpdateState.IDLE);
        }
        else
        {
            // A pending silent update moves to UPDATE_PENDING and backs off; other failures return
            // to IDLE. Either way, PROVISION_COMPLETED carries the failure.
            if (stateMachine.isPending())
            {
                stateMachine.setState(UpdateState.UPDATE_PENDING);
                this.scheduleRetry();
            }
            else
                stateMachine.setState(UpdateState.IDLE);
            sendProvisionIntent(ProvisionState.PROVISION_COMPLETED, activationResult);
        }
    }

    /**
     * Returned by the public entry points and by getLastProvisionStatus.
     */
    public enum ProvisionStatus
    {
        NONE, STATUS_UPDATE_IN_PROGRESS, STATUS_PROVISION_IN_PROGRESS,
        STATUS_CONFIGURATION_IN_PROGRESS, STATUS_BUSY, STATUS_PROVISION_SUCCESSFUL,
        STATUS_PROVISION_FAILED, STATUS_NO_UPDATES, STATUS_UPDATE_INTERNAL_ERROR,
        STATUS_NOT_POSSIBLE, STATUS_INTERNAL_ERROR,
        STATUS_INVALID_PROFILE, STATUS_INCOMPATIBLE_DOMAIN,STATUS_INCOMPATIBLE_PREFIX,
        STATUS_SERVER_ERROR, STATUS_ACTIVATION_ERROR, STATUS_INVALID_PIN,
        STATUS_INVALID_PROFILE_MODE
    }

    /**
     * Outcome stored in provisionResult and broadcast in OMProvisionEvent.
     */
    public enum ProvisionResult
    {
        NONE, SUCCESS, FAILED, INTERNAL_ERROR, INVALID_PROFILEID, INCOMPATIBLE_USERNAME,
        INCOMPATIBLE_DOMAIN, INCOMPATIBLE_PASSWORD, INCOMPATIBLE_PREFIX,
        INCOMPATIBLE_AUTO_CONNECT, SERVER_ERROR, ACTIVATION_ERROR, NO_INTERNET_CONNECTION,
        INVALID_PIN, INVALID_PROFILE_MODE, PROFILE_UP_TO_DATE
    }

    /**
     * Step of a provisioning request. REQUEST_AUTHORIZED and JOB_REQUEST_SUCCESS decide what
     * handleHttpResponse does with a 200 response.
     */
    public enum ProvisionState
    {
        NONE, REQUEST_AUTHORIZED, JOB_REQUEST_SUCCESS, DOWNLOADED_RESOURCES,
        CERTIFICATE_INSTALL_PENDING, PROVISION_COMPLETED
    }

    /**
     * States of UpdateStateMachine. PROVISION_ACTIVE and UPDATE_ACTIVE make new requests report
     * busy.
     */
    private enum UpdateState
    {
        IDLE, UPDATE_PENDING, UPDATE_ACTIVE, PROVISION_ACTIVE, OFFLINE
    }

    /**
     * Class to keep the update "state" (if any) that is currently in progress.
     */
    private class UpdateStateMachine
    {
        /**
         * Starts OFFLINE until connectivity is known.
         */
        private UpdateState pending = UpdateState.OFFLINE;
        /**
         * Set for silent updates. It decides whether failures back off into UPDATE_PENDING and
         * whether reconnecting resumes a pending update.
         */
        private boolean retryPending = false;

        UpdateState getState()
        { 
        	return pending; 
        }

        /**
         * While OFFLINE, every call is ignored, so only onConnectivityStateChange can leave
         * OFFLINE. Entering IDLE clears the retry flag.
         */
        void setState(UpdateState newState)
        {
            //once offline, state can only be changed by connectivity events
            if (pending != UpdateState.OFFLINE)
            {
                pending = newState;
                //once the current state is IDLE, device is connected, so update pending flag is not necessary
                if (pending == UpdateState.IDLE)
                    this.setPending(false);
            }
        }

        void setPending(boolean retry)
        { 
        	retryPending = retry; 
        }

        boolean isPending() 
        { 
        	return retryPending; 
        }
        
        /**
         * When connectivity state changes, the update state machine should react by changing state
         * @param inConnected
         */
        public void onConnectivityStateChange(boolean inConnected)
        {
            // Example: an update fails with the flag set, the device goes offline, and on ONLINE
            // the state becomes UPDATE_PENDING, so the next check calls retryPendingUpdate.
            // Without the flag it becomes IDLE. An ONLINE event while already online changes
            // nothing.
            if (inConnected)
            {
                if (pending == UpdateState.OFFLINE)
                {
                    if (this.isPending())
                        pending = UpdateState.UPDATE_PENDING;
                    else
                        pending = UpdateState.IDLE;
                }
            }
            else
                setState(UpdateState.OFFLINE);
        }
    }

    /**
     * Set by loadFromBundle. onProvisionFailed treats any value other than NONE as an update.
     */
    public enum BundleState
    {
        NONE, PROCESSING, SUCEEDED, FAILED
    }

    public void loadSMCManagerData()
    {
        // Rebuilt by the swap task after each swap; getSMCPreferenceProfileManager returns null
        // before the first call.
        profileManager = new PreferenceProfileManager(appContext);
        smcManager = new ContextHolder(appContext);
    }

    public void registerLocationListener()
    {
        EventCenter.getInstance().subscribe(OMLocationEvent.class, locationListener);
    }

    public void registerLocationRequest()
    {
        // Asks for a location fix. Any answer arrives as an OMLocationEvent and is handled by
        // LocationEventListener.
        OMLocationRequestEvent reqEvent = new OMLocationRequestEvent(0, 0, true);
        EventCenter.getInstance().broadcast(reqEvent);
    }

    public void setProvisionManagerCallback(NotificationHandler notificationHandler)
    {
        // Static and shared by every path in this class. Deactivation tasks check it for null
        // before calling it.
        provisionManagerCallback = notificationHandler;
    }

    /**
     * Loads the profile shipped in the app bundle, unless the same profile version
     * was already extracted, in which case the existing app data is used.
     */
    public void loadFromBundle()
    {
        ActivationLog.i(TAG, "loadFromBundle entered");
        // PROVISION_ACTIVE makes other requests report busy. Every path, early returns included,
        // reaches the finally block, which returns the machine to IDLE and broadcasts unless the
        // result is SUCCESS.
        stateMachine.setState(UpdateState.PROVISION_ACTIVE);
        this.bundleState = BundleState.PROCESSING;
        // Stays INTERNAL_ERROR for a missing, unextractable or invalid bundle profile.
        ProvisionResult activationResult = ProvisionResult.INTERNAL_ERROR;
        File profileUpdateDir = getProfileUpdateDir();

        try
        {
            WifiNetworkHelper helper = WifiNetworkHelper.getInstance(appContext);
            helper.logDbFileState(appContext);

            // Clears the old Profile_update contents before the bundled profile is zipped and
            // extracted into it.
            if (ProvisionUtil.isNonEmptyProfilePresent(appContext))
            {
                // Delete old profile update data
                new CopyableFile(profileUpdateDir.getAbsolutePath()).delete();

                if (!ProvisionUtil.createProfileZip(appContext))
                {
                    ActivationLog.e(TAG, "Bundle profile not found");
                    return;
                }

                if (ProvisionUtil.extractProfileZip(appContext))
                {
                    ConfigManager updateProfile = ConfigManager.getUpdateInstance(appContext);
                    ConfigManager oldProfile = ConfigManager.getInstance(appContext);
                    // profileId-version of the bundle that was extracted last
                    String alreadyExtracted = settings.getLastBundleExtracted();
                    updateProfile.loadProfileFile();
                    ActivationLog.i(TAG, String.format("installed: %s %s bundle: %s %s lastBundleExtracted: %s",
                            oldProfile.getProfileID(), oldProfile.getProfileVersion(),
                            updateProfile.getProfileID(), updateProfile.getProfileVersion(),
                            alreadyExtracted));
                    // Compares "id-version" strings. For profile abc at version 1.2,
                    // lastBundleExtracted must equal "abc-1.2" for the stored data to be reused;
                    // any other value reloads and reprocesses the bundle.
                    if (!alreadyExtracted.equals(versionedProfileId(updateProfile.getProfileID(), updateProfile.getProfileVersion())))
                    {
                        ActivationLog.i(TAG, "Loading  complete config from bundle update");
                        updateProfile.loadConfig(true, false);
                        if (!updateProfile.isValid())
                        {
                            ActivationLog.i(TAG, "invalid bundle profile");
                            return;
                        }
                        if (!updateProfile.isValidPlatform())
                        {

                            activationResult = ProvisionResult.INVALID_PROFILEID;
                        }
                        else
                            activationResult = this.processDownloadedData(true, true, true, true, null, true, null);
                        // processDownloadedData was called as an activation, so its swap task also
                        // runs the activation task synchronously. Only SUCCESS records the bundle
                        // as extracted, so a failed bundle is tried again on the next call.
                        if (activationResult == ProvisionResult.SUCCESS)
                        {
                            ActivationLog.i(TAG, "using data from bundle");
                            settings.setLastBundleExtracted(versionedProfileId(updateProfile.getProfileID(), updateProfile.getProfileVersion()));
                        }
                    }
                    else
                    {
                        // Same profile and version as last time: the installed config is loaded
                        // and the result is reported with the from-bundle flag.
                        ActivationLog.i(TAG, "using existing app data");
                        oldProfile.loadConfig(false, false);
                        activationResult = ProvisionResult.SUCCESS;
                        stateMachine.setState(UpdateState.IDLE);
                        sendProvisionIntent(ProvisionState.PROVISION_COMPLETED, activationResult, true);
                    }
                }
            }
            else
            {
                ActivationLog.e(TAG, "Failed to unzip");
            }
        }
        finally
        {
            // Only failures are broadcast here. Successes were broadcast by the reuse branch or
            // are broadcast later by the swap task.
            if (activationResult != ProvisionResult.SUCCESS)
            {
                stateMachine.setState(UpdateState.IDLE);
                sendProvisionIntent(ProvisionState.PROVISION_COMPLETED, activationResult);
            }
            if (activationResult == ProvisionResult.SUCCESS)
                this.bundleState = BundleState.SUCEEDED;
            else
            {
                ActivationLog.e(TAG, "failed to load bundle");
                this.bundleState = BundleState.FAILED;
            }
        }
        // Not logged when an early return or exception leaves the method.
        ActivationLog.i(TAG, "loadFromBundle returned: " + activationResult.toString());
    }

    /**
     * Process the result of a successful download, according to explicit passed-in options.
     *
     * @return the result of processing the downloaded data
     */
    public ProvisionResult processDownloadedData(boolean hasDirectory, boolean hasBlackList, boolean setupHardware, boolean isActivation, Handler activationHandler, boolean activateOnResume, DownloadCallback callback)
    {
        // Remembers the caller's handler for sendStatus and broadcasts DOWNLOADED_RESOURCES as a
        // progress step.
        this.statusHandler = activationHandler;
        // Send this message to allow for a progress meter
        sendProvisionIntent(ProvisionState.DOWNLOADED_RESOURCES, ProvisionResult.SUCCESS);

        ProvisionResult activationResult = ProvisionResult.SUCCESS;
        WifiNetworkHelper helper = WifiNetworkHelper.getInstance(appContext);


        try
        {

            ConfigManager profile = ConfigManager.getUpdateInstance(appContext);
            UserPreferences prefs = UserPreferences.getInstance(appContext);
            logConfigValidity(true);
            // Makes network-record loading all or nothing: the transaction is committed only when
            // the finally block sees SUCCESS.
            helper.beginTransaction();

            // If we have deployment credentials, then apply them now
            if(provisionParams!=null){
                // Deployment credentials are applied to the update config first. If they fail to
                // resolve, that result is returned before any records load, and the finally block
                // ends the transaction uncommitted.
                activationSource = SqmRecord.ActivationSource.API;
                activationResult = provisionParams.resolveCredentials(profile, prefs);
                if(activationResult != ProvisionResult.SUCCESS)
                {
                    ActivationLog.e(TAG, "Failed to apply the configuration");
                    if(callback != null)
                        callback.onDownloadFail();
                    return activationResult;
                }
            }
            ActivationLog.i(TAG, "Loading directory data");
            // Load network records
            if (!helper.loadRecords())
            {
                // Failing to load the network records aborts with INTERNAL_ERROR and notifies the
                // callback.
                activationResult = ProvisionResult.INTERNAL_ERROR;
                if(callback != null)
                    callback.onDownloadFail();
                return activationResult;
            }

            // Load blacklist records
            if (hasBlackList)
            {
                // A failed blacklist load is only a warning. Clearing hasBlackList keeps the swap
                // task from swapping the blacklist database.
                if (!BlacklistNetworkDb.loadBlacklistNetworkRecords(appContext))
                {
                    ActivationLog.w(TAG, "Failed to load black list records");
                    hasBlackList = false;
                }
            }

            // Register local cert folder so that certificates can be added to the
            // key and trust stores
            File certDir = getCustomConfigDir();
            // Certificates in the Custom folder of Profile_update are registered so they can later
            // be installed into the key and trust stores.
            CertificateManager certManager = new CertificateManager(appContext);
            certManager.registerCertDirForInstall(certDir);

            // Global notifications and the FHIS databases are unpacked from the update config
            // before the swap is queued.
            unzipGlobalNotifications(profile);
            extractAndSyncConfig(appContext, profile);

            // Only queued here. The swap runs later on DeactivationHandler, after the transaction
            // below has been committed.
            deactivationHandler.swapDbConfig(hasDirectory, hasBlackList, isActivation, activateOnResume, callback);
        }
        finally
        {
            // The machine returns to IDLE only on success; the failure state is left to the
            // caller.
            if (activationResult == ProvisionResult.SUCCESS)
            {
                ActivationLog.i(TAG, "Successfully loaded directory data");
                ActivationLog.i(TAG, "The next update will run after  " + dailyUpdateInterval / 3600000L + " hours");
    
                stateMachine.setState(UpdateState.IDLE);
                // Set successful and commit as close to finally block as possible
                helper.setTransactionSuccessful();
            }
            helper.endTransaction();
            logConfigValidity(false);
        }
        if (callback != null && activationResult != ProvisionResult.SUCCESS)
            callback.onDownloadFail();
        return activationResult;
    }

    /**
     * processDownloadedData's failure paths call onDownloadFail. The swap task's finally block
     * calls onDownloadSucess, even when a swap step threw.
     */
    public interface DownloadCallback
    {
        public void onDownloadFail();

        public void onDownloadSucess();
    }

    private void broadcastActivationSuccess(boolean isUpdate)
    {
        try
        {
            ActivationLog.i(TAG, "onActivationSuccess");
            // The event carries how activation started and whether this was an update.
            // Auto-assigned credentials also trigger an ACA success event with the device id,
            // profile id and company id. Any exception is only logged.
            OMActivationEvent activationEvent = new OMActivationEvent(activationType, true, isUpdate);
            EventCenter.getInstance().broadcast(activationEvent);

            if (UserPreferences.getInstance(appContext).getCredType() == CredentialType.AUTO_ASSIGNED)
            {
                AcaMigrationPayload payload = new AcaMigrationPayload();
                payload.request.setGuid(DeviceInfo.getSecuredDeviceId(appContext));
                ConfigManager configManager = ConfigManager.getInstance(appContext);
                payload.request.setProfileid(configManager.getProfileID());
                payload.request.setCustomerid(configManager.getCompanyID());
                OMAcaStateChangeEvent omAcaStateChangeEvent = new OMAcaStateChangeEvent(OMAcaStateChangeEvent.AcaState.aca_success, payload, CredentialType.AUTO_ASSIGNED);
                EventCenter.getInstance().broadcast(omAcaStateChangeEvent);
            }
        }
        catch (Exception e)
        {
            ActivationLog.e(TAG, "onActivationEvent failed to send event " + e);
        }
    }

    private void onProvisionFailed()
    {
        try
        {
            ActivationLog.i(TAG, "onProvisionFailed");
            this.sendLogCollection("FAIL");
            // isUpdate becomes true once loadFromBundle has set bundleState, whatever that call's
            // outcome.
            boolean isUpdate = true;

            if (getBundleState() == BundleState.NONE)
            {
                isUpdate = false;
            }
            int activationState = ApplicationPrefs.getInstance(appContext).getAppActivatedState();
            // The failure event goes out only in activated states 0 and 1, the states set by
            // deactivation and by a default-bundle activation.
            if((activationState == 0) || (activationState == 1)){
                OMActivationEvent activationEvent = new OMActivationEvent(activationType, false, isUpdate);
                EventCenter.getInstance().broadcast(activationEvent);
            }
        }

        catch (Exception e)
        {
            ActivationLog.e(TAG, "onActivationEvent failed to send event " + e);
        }
    }

    private class LocationEventListener extends EventSubscriber<OMLocationEvent>
    {
        @Override
        public void onEvent(OMLocationEvent locationIntent)
        {
            // Null events are ignored, and each new fix replaces the previous one.
            if (locationIntent != null)
            {
                latitude = locationIntent.getLat();
                longitude = locationIntent.getLong();
            }

        }
    }

    private class PeriodicUpdateHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
          // Locks the manager, so a periodic check cannot overlap doProvision, doUpdate or
          // activate.
          synchronized (ProvisionManager.this)
          {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case 2:
                    UpdateState state = stateMachine.getState();
                    ActivationLog.i(TAG, "Received PERIODIC_UPDATE_MSG. Current state = ", state);

                    // Returning here skips the re-arm at the end, so the five-minute cycle stops
                    // until a TIME_SET broadcast posts message 2 again.
                    if (ApplicationPrefs.getInstance(appContext).getAppActivatedState() != 2)
                    {
                        ActivationLog.v(TAG, "Updates not allowed in default mode");
                        return;
                    }

                    // Same decisions as checkPeriodicUpdate.
                    switch (state)
                    {
                        case IDLE:
                            if (isUpdateDue())
                            {
                                ActivationLog.i(TAG, "Initiating daily updates ..");
                                (ProvisionManager.getInstance(appContext)).doUpdate();
                            }
                            break;
                        case UPDATE_PENDING:
                            retryPendingUpdate();
                            break;
                        case UPDATE_ACTIVE:
                            ActivationLog.i(TAG, "Active Update is in progress");
                            break;
                        case OFFLINE:
                            break;
                        default:
                            ActivationLog.i(TAG, "unknown state");
                            break;
                    }
                    // Re-armed only if no message 2 is already queued, so a TIME_SET message does
                    // not start a second cycle.
                    if (!this.hasMessages(2))
                        sendEmptyMessageDelayed(2, 300000L);
                    break;
                default:
                    break;
            }
          }
        }
    }

    private class ConnectivityEventListener extends EventSubscriber<OMConnectivityEvent>
    {
        @Override
        public void onEvent(OMConnectivityEvent event)
        {
            if (event != null)
                onConnectivityEvent(event);
        }
    }

    private class ScreenEventListener extends EventSubscriber<OMScreenEvent>
    {
        @Override
        public void onEvent(OMScreenEvent event)
        {
            // Only screen-on events trigger an update check.
            if (event != null && event.isScreenOn())
                checkPeriodicUpdate();
        }
    }

    /**
     * Updates the update state machine on connectivity changes and checks whether an update is due.
     */
    private void onConnectivityEvent(OMConnectivityEvent event)
    {
        // ONLINE and DISCONNECTED drive the state machine. Other connection states only trigger
        // the update check below.
        if (event != null)
        {
            ConnectionState state = event.getConnectionState();
            switch (state)
            {
                case ONLINE:
                    stateMachine.onConnectivityStateChange(true);
                    break;
                case DISCONNECTED:
                    stateMachine.onConnectivityStateChange(false);
                    break;
                default:
                    break;
            }
        }
        ActivationLog.i(TAG, "Status:", event.getConnectionState(), ", Network Type:", event.getNetworkType(), ", State: ", stateMachine.getState());
        // Runs for every connectivity event, so reconnecting with a due update or a pending retry
        // starts it at once.
        checkPeriodicUpdate();
    }

    private class ActivationTimeReceiver
    {
        public ActivationTimeReceiver(Context context)
        {
            // Registration happens in the constructor, so creating the object is enough and no
            // reference to it is kept.
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            context.registerReceiver(timeSetReceiver, filter);
        }

        BroadcastReceiver timeSetReceiver = new BroadcastReceiver()
        {

            @Override
            public void onReceive(Context context, Intent intent)
            {
                synchronized (ProvisionManager.this)
                {
                  String action = intent.getAction();
                  ActivationLog.i(TAG, "Received intent: " + action);

                  // ACTION_TIME_CHANGED carries this action string. A clock change queues an
                  // immediate periodic check.
                  if (action.equals("android.intent.action.TIME_SET"))
                  {
                      ActivationLog.i(TAG, "Update State: " + stateMachine.toString());
                      Message msg = Message.obtain(periodicHandler, 2, 0);
                      periodicHandler.sendMessage(msg);
                  }
                }
            }
        };
    }

    private class HttpResponseHandler implements HttpCallback
    {

        OMHttpClient client = null;

        public HttpResponseHandler(String appName)
        {
            // Each handler owns one client, so a response is always read from the client that sent
            // the request.
            client = new OMHttpClient(this, appName);
        }

        public OMHttpClient getHttpClient()
        {
            return client;
        }

        public void sendHttpRequest(String urlToDownload, int type, String data)
        {
            client.sendHttpRequest(urlToDownload, type, data);
        }

        @Override
        public void httpInterfaceCallback(HttpRequest2 request)
        {
          // Locks only this handler object, not the manager.
          synchronized (this)
          {
            int returnCode = client.getStatusCode();
            switch (returnCode)
            {
                // For a 200 response, the current provisionState decides whether it answered the
                // PIN login or returned the resource list.
                case HttpsURLConnection.HTTP_OK:
                    handleHttpResponse(client, provisionState);
                    break;
                // A 404 is reported as INVALID_PIN, with a NotActivated record and a failure
                // event.
                case HttpsURLConnection.HTTP_NOT_FOUND:
                    ActivationLog.i(TAG, "not found");
                    stateMachine.setState(UpdateState.IDLE);
                    sendProvisionIntent(ProvisionState.PROVISION_COMPLETED, ProvisionResult.INVALID_PIN);
                    sendActivationRecord(profileId, "0.000", pin, email, "NotActivated");
                    onProvisionFailed();
                    break;

                // With a pin, retry the activation to authorize the request
                case HttpsURLConnection.HTTP_FORBIDDEN:
                    // A 403 with no PIN, or after the PIN login already ran, is final and stamps
                    // the last-update time. With a non-empty PIN from a profile-finder request,
                    // the machine goes IDLE so activate accepts a PIN-login retry.
                    if (StringUtil2.isNullOrEmpty(pin) || pinMode)
                    {
                        ActivationLog.i(TAG, "no pin");
                        ApplicationPrefs.getInstance(appContext).setLastUpdate(System.currentTimeMillis());
                        stateMachine.setState(UpdateState.IDLE);
                        sendProvisionIntent(ProvisionState.PROVISION_COMPLETED, ProvisionResult.INVALID_PIN);
                        sendActivationRecord(profileId, "0.000", pin, email, "NotActivated");
                        onProvisionFailed();

                    }
                    else
                    {
                        ActivationLog.i(TAG, "Authorizing the request");
                        stateMachine.setState(UpdateState.IDLE);
                        activate(profileId, pin, true);
                    }
                    break;

                case HttpsURLConnection.HTTP_UNAUTHORIZED:
                    ActivationLog.i(TAG, "pin mismatch");
                    stateMachine.setState(UpdateState.IDLE);
                    sendProvisionIntent(ProvisionState.PROVISION_COMPLETED, ProvisionResult.INVALID_PIN);
                    sendActivationRecord(profileId, "0.000", pin, email, "NotActivated");
                    onProvisionFailed();
                    break;

                default:
                    ProvisionResult result = ProvisionResult.ACTIVATION_ERROR;
                    onProvisionFailed();
                    // Negative codes come from the client's exception path and are reported as
                    // SERVER_ERROR; other HTTP codes are reported as ACTIVATION_ERROR. A pending
                    // silent update backs off into UPDATE_PENDING.
                    if (returnCode < 0)
                    {
                        result = ProvisionResult.SERVER_ERROR;
                        ActivationLog.e(TAG, "socket exception: " + client.getExceptionMessage());
                    }
                    else
                        ActivationLog.e(TAG, "server error: " + client.getStatusCode());

                    if (stateMachine.isPending())
                    {
                        stateMachine.setState(UpdateState.UPDATE_PENDING);
                        scheduleRetry();
                    }
                    else
                        stateMachine.setState(UpdateState.IDLE);
                    sendProvisionIntent(ProvisionState.PROVISION_COMPLETED, result);
                    break;
            }
          }
        }
    }

    /**
     * Activation API methods.
     */
    public ProvisionStatus doProvision(String id, String pin, String email, boolean test, Configuration2 config, boolean onResume, ActivationMode activationMode)
    {
        // The counter is bumped before the lock is taken, so every call is counted even if it then
        // waits.
        ActivationLog.incrementCounter();
        synchronized (this)
        {
            ActivationLog.i(TAG, String.format("doProvision: profileId=%s pin=%s test=%s config[%s] restart=%s",
                    id, (pin != null) ? "*" : "null", test, (config == null) ? "" : config.toString(), onResume));

            // Captured before any change; it decides whether credentials may be applied to the
            // current profile.
            int origState = ApplicationPrefs.getInstance(appContext).getAppActivatedState();
            ProvisionStatus status = ProvisionStatus.NONE;
            this.activationType = activationMode;

            switch (stateMachine.getState())
            {
                case OFFLINE:
                    // When not yet logged in, the params may only be configuration credentials
                    this.provisionParams = config;
                    this.restartAfterProvision = onResume;

                    updateRequested = false;

                    // Offline, a null id with activated state 2 applies the credentials locally,
                    // and supplying no parameters counts as success. An unactivated app reports an
                    // invalid profile, and any profile id is refused.
                    if (id == null)
                    {
                        if (ApplicationPrefs.getInstance(appContext).getAppActivatedState() == 2)
                        {
                            if (provisionParams == null || provisionParams.hasAnyCredential() == false)
                            {
                                ActivationLog.e(TAG, "No provision parameters supplied");

                                status = ProvisionStatus.STATUS_PROVISION_SUCCESSFUL;
                                break;
                            }

                            ProvisionResult confResult = provisionParams.resolveCredentials(ConfigManager.getInstance(appContext),
                                    UserPreferences.getInstance(appContext));
                            sendProvisionIntent(ProvisionState.PROVISION_COMPLETED, confResult);
                            status = ProvisionStatus.STATUS_PROVISION_IN_PROGRESS;
                            // A successful credential change posts RestartTask, which kills the
                            // process.
                            if (confResult == ProvisionResult.SUCCESS)
                                this.deactivationHandler.restart();
                        }
                        else
                        {
                            ActivationLog.e(TAG, "Cannot provision credentials to unactivated client");
                            sendLogCollection("FAIL");
                            status = ProvisionStatus.STATUS_INVALID_PROFILE;
                        }
                    }
                    else
                    {
                    	ActivationLog.e(TAG, "Cannot provision profile in OFFLINE state");
                        sendLogCollection("FAIL");
                        status = ProvisionStatus.STATUS_NOT_POSSIBLE;
                    }
                    break;
                case IDLE:
                case UPDATE_PENDING:

                    this.provisionParams = config;
                    this.restartAfterProvision = onResume;

                    updateRequested = false;
                    this.email = email;   //remember for sqm

                    // A profile id starts a new activation and stores the PIN and test flag for
                    // later steps. test true goes straight to the PIN login.
                    if (!StringUtil2.isNullOrEmpty(id))
                    {
                        profileId = id;
                        this.pin = pin;
                        testMode = test;
                        // Save provisioning state for SQM activation record
                        activationSource = SqmRecord.ActivationSource.Code;
                        status = activate(id, pin, test);
                    }

                    else if (provisionParams != null)
                    {
                        // Without an id: state 2 applies credentials as the offline branch does,
                        // state 3 does nothing and returns NONE, and any other state reports an
                        // invalid profile. An empty id with a null config also returns NONE.
                        switch (origState)
                        {
                            case 2:
                                if (provisionParams.hasAnyCredential() == false)
                                {
                                    ActivationLog.e(TAG, "No provision parameters supplied");
                                    // Returns before the closing log line.
                                    return ProvisionStatus.STATUS_PROVISION_SUCCESSFUL;
                                }

                                activationSource = SqmRecord.ActivationSource.API;
                                ProvisionResult result = provisionParams.resolveCredentials(ConfigManager.getInstance(appContext),
                                        UserPreferences.getInstance(appContext));
                                sendProvisionIntent(ProvisionState.PROVISION_COMPLETED, result);
                                status = ProvisionStatus.STATUS_PROVISION_IN_PROGRESS;
                                if (result == ProvisionResult.SUCCESS)
                                    this.deactivationHandler.restart();

                                break;
                            case 3:
                                ActivationLog.i(TAG, "SDK is in suspended state, not performing update");
                                break;
                            default:
                                if(provisionParams!=null && provisionParams.hasAnyCredential())
                                    ActivationLog.e(TAG, "Cannot provision credentials to unactivated client");
                                else
                                {
                                	ActivationLog.e(TAG, "Invalid profile id");
                                    sendLogCollection("INVALID_PROFILE_ID");
                                }
                                status = ProvisionStatus.STATUS_INVALID_PROFILE;
                                break;
                        }
                    }
                    break;
                case PROVISION_ACTIVE:
                case UPDATE_ACTIVE:
                    status = ProvisionStatus.STATUS_BUSY;
                    break;
                default:
                    status = ProvisionStatus.STATUS_NOT_POSSIBLE;
                    break;
            }

            ActivationLog.i(TAG, String.format("doProvision: state_machine=%s status=%s", stateMachine.getState().toString(), status.toString()));
            return status;
        }
    }

    /**
     * update a configuration without changing any credentials
     */
    public ProvisionStatus doUpdate()
    {
        synchronized (this)
        {
            // Resets back-off timing so a requested silent update runs now rather than waiting out
            // retryHours.
            lastRetryTime = 0;
            return checkForUpdate(true);
        }
    }

    /**
     * Starts a non-silent update.
     */
    public ProvisionStatus doUpdateImmediate()
    {
        synchronized (this)
        {
            // Non-silent: from IDLE no retry flag is set, so a failure goes straight to IDLE.
            // While offline it returns STATUS_NOT_POSSIBLE.
            return checkForUpdate(false);
        }
    }

    /**
     * Kick-start an update, if profile and state are appropriate.
     */
    private ProvisionStatus checkForUpdate(boolean inSilent)
    {
        synchronized (this)
        {
            if (ApplicationPrefs.getInstance(appContext).getAppActivatedState() != 2)
            {
                ActivationLog.v(TAG, "Updates not allowed in default mode");
                return ProvisionStatus.NONE;
            }
            // Clears deployment credentials so processDownloadedData does not apply them during an
            // update.
            provisionParams = null;
            ActivationLog.i(TAG, "checkForUpdate: entering with state: " + stateMachine.getState());

            // Quick "unsatisfactory" escapes...
            switch (stateMachine.getState())
            {
                case PROVISION_ACTIVE:
                    return ProvisionStatus.STATUS_UPDATE_IN_PROGRESS;
                case UPDATE_ACTIVE:
                    ActivationLog.i(TAG, "An update is already in progress");
                    // A silent request while an update runs only marks the running update for
                    // retry.
                    stateMachine.setPending(inSilent || stateMachine.isPending());
                    return ProvisionStatus.STATUS_UPDATE_IN_PROGRESS;
                case OFFLINE:
                    // Offline, a silent request sets the retry flag so reconnecting goes to
                    // UPDATE_PENDING and the update resumes then.
                    if(inSilent)
                    {
                        stateMachine.setPending(true);

                        if (stateMachine.getState() == UpdateState.IDLE)
                        {
                            this.resetRetry();
                            stateMachine.setState(UpdateState.UPDATE_PENDING);
                        }
                        return ProvisionStatus.STATUS_UPDATE_IN_PROGRESS;
                    }

                    else
                        return ProvisionStatus.STATUS_NOT_POSSIBLE;
                default:
                    break;
            }

            // Marks this as an update for the later steps: no restart, no activation record or log
            // collection, and empty resources mean up to date.
            restartAfterProvision = false;
            updateRequested = true;
            pinMode = false;
            // From IDLE, the back-off restarts at 1 hour and the flag follows this call. From
            // UPDATE_PENDING an existing flag is kept, so an immediate update made during a
            // pending retry still retries on failure.
            if(stateMachine.getState() == UpdateState.IDLE)
            {
                this.resetRetry();
                stateMachine.setPending(inSilent);
            }

            // Set pending update flag, if provision is not considered silent or if
            // an update was already pending
            else
                stateMachine.setPending(inSilent || stateMachine.isPending());
            stateMachine.setState(UpdateState.UPDATE_ACTIVE);

            ConfigManager profile = ConfigManager.getInstance(appContext);
            ApplicationPrefs appSettings = ApplicationPrefs.getInstance(appContext);
            // Set call handlers for the update process
            HttpResponseHandler updateHttpHandler = new HttpResponseHandler(AppConstants.appName);
            // Clear session cookie
            updateHttpHandler.getHttpClient().clearCookies();

            String configVersion = appContext.getString(AppResources.StringRes.ipass_configuration_version);
            
            // Unlike activation, the update request sends no ACA key header. It starts at
            // JOB_REQUEST_SUCCESS, so its 200 response goes to processResources.
            String urlToDownload = profile.getUpdateUrl(appSettings.getClientID(), provisionManagerCallback) + "&acceptszip=true&cv=" + configVersion;
            ActivationLog.i(TAG, "sendHttpRequest to download profile");
            updateHttpHandler.sendHttpRequest(urlToDownload, 0, null);
            setState(ProvisionState.JOB_REQUEST_SUCCESS);
            return ProvisionStatus.STATUS_UPDATE_IN_PROGRESS;
        }
    }

    private void resetProvisionState()
    {
        // Used after an aborted download and by deactivation. An idle machine then reports NONE
        // from getLastProvisionStatus.
        provisionState = ProvisionState.NONE;
        provisionResult = ProvisionResult.NONE;
    }

    public ProvisionStatus loadActivationData(InputStream istream, String activationToken)
            throws IOException, XmlPullParserException
    {
        synchronized (this)
        {
            // Register for location update
            this.registerLocationRequest();
    
            ProvisionStatus status = ProvisionStatus.NONE;
            activationSource = SqmRecord.ActivationSource.Wizard;
            // Cleared first, so a failed attempt leaves saveActivationToken nothing to store.
            this.activationToken = ""; // assume unsuccessful activation...
    
            switch (stateMachine.getState())
            {
                case IDLE:
                case UPDATE_PENDING:
                    wizardData = new WizardData();
                    // Parses the wizard XML and takes its PIN and the token. A missing
                    // UpdateResponse then throws IllegalStateException with those already set.
                    wizardData.readXML(istream);
                    pin = wizardData.getPin();
                    this.activationToken = activationToken;
                    String updateResources = extractUpdateResponse(wizardData.getJobData());
                    // processResources rebuilds the descriptor from the same text, so this
                    // assignment is replaced at once.
                    resourceDescriptor = new UpdateResponseXml("", updateResources);

                    if (processResources(updateResources))
                    {
                        // PROVISION_ACTIVE is set only when there is something to download. An
                        // empty or invalid list was already handled inside processResources.
                        stateMachine.setState(UpdateState.PROVISION_ACTIVE);
                        startDownloadThread();
                        status = ProvisionStatus.STATUS_PROVISION_IN_PROGRESS;
                    }
                    else
                    {
                        ActivationLog.e(TAG, "no resources found");
                        status = ProvisionStatus.STATUS_INTERNAL_ERROR;
                    }
                    activationType = ActivationMode.WEB_WIZARD;
                    String profileId =  wizardData.getProfileId();
                    // The wizard's profile id is stored whatever the outcome above.
                    // activateProfile later compares it with the installed profile.
                    UserPreferences.getInstance(appContext).setProfileID(profileId);
    
                    break;
                case PROVISION_ACTIVE:
                case UPDATE_ACTIVE:
                    ActivationLog.e(TAG, "provision/update in progress");
                    status = ProvisionStatus.STATUS_BUSY;
                    break;
                default:
                    ActivationLog.e(TAG, "no internet connection");
                    status = ProvisionStatus.STATUS_NOT_POSSIBLE;
                    break;
    
            }
    
            return status;
        }
    }

    private void saveWizardData()
    {
        // Stores the wizard data and drops the reference. Only the non-persisting activation task
        // calls this.
        ActivationDataWriter writer = new ActivationDataWriter(appContext);
        writer.save(wizardData);
        wizardData = null;
    }


    public BundleState getBundleState()
    {
        return bundleState;
    }

    /**
     * How the current profile was activated (recorded with the collected logs).
     */
    public ActivationMode getActivationType()
    {
        return activationType;
    }

    /**
     * Returns the status of the last provision or update.
     */
    public ProvisionStatus getLastProvisionStatus()
    {
        // Busy states are checked first: an update in progress, then PROVISION_ACTIVE mapped by
        // step, then OFFLINE. Only an idle or pending machine reports the stored result.
        ProvisionStatus ret = ProvisionStatus.NONE;
        if (stateMachine.getState() == UpdateState.UPDATE_ACTIVE)
            ret = ProvisionStatus.STATUS_UPDATE_IN_PROGRESS;
        else if (stateMachine.getState() == UpdateState.PROVISION_ACTIVE)
        {
            if (provisionState == ProvisionState.DOWNLOADED_RESOURCES)
                ret = ProvisionStatus.STATUS_CONFIGURATION_IN_PROGRESS;
            else if (provisionState == ProvisionState.PROVISION_COMPLETED)
                ret = ProvisionStatus.STATUS_PROVISION_SUCCESSFUL;
            else
                ret = ProvisionStatus.STATUS_PROVISION_IN_PROGRESS;
        }
        else if (stateMachine.getState() == UpdateState.OFFLINE)
            ret =ProvisionStatus.STATUS_NOT_POSSIBLE;
        else
        {
            // Results without a case here (NONE, INCOMPATIBLE_USERNAME, INCOMPATIBLE_PASSWORD and
            // INCOMPATIBLE_AUTO_CONNECT) report NONE.
            switch (provisionResult)
            {
                case SUCCESS:
                    ret = ProvisionStatus.STATUS_PROVISION_SUCCESSFUL;
                    break;
                case ACTIVATION_ERROR:
                    ret = ProvisionStatus.STATUS_ACTIVATION_ERROR;
                    break;
                case FAILED:
                    ret = ProvisionStatus.STATUS_PROVISION_FAILED;
                    break;
                case INTERNAL_ERROR:
                    ret = ProvisionStatus.STATUS_INTERNAL_ERROR;
                    break;
                case INVALID_PIN:
                    ret = ProvisionStatus.STATUS_INVALID_PIN;
                    break;
                case INVALID_PROFILEID:
                    ret = ProvisionStatus.STATUS_INVALID_PROFILE;
                    break;
                case INVALID_PROFILE_MODE:
                    ret = ProvisionStatus.STATUS_INVALID_PROFILE_MODE;
                    break;
                case SERVER_ERROR:
                    ret = ProvisionStatus.STATUS_SERVER_ERROR;
                    break;
                case NO_INTERNET_CONNECTION:
                    ret = ProvisionStatus.STATUS_NOT_POSSIBLE;
                    break;
                case INCOMPATIBLE_DOMAIN:
                    ret = ProvisionStatus.STATUS_INCOMPATIBLE_DOMAIN;
                    break;
                case PROFILE_UP_TO_DATE:
                    ret = ProvisionStatus.STATUS_NO_UPDATES;
                    break;
                case INCOMPATIBLE_PREFIX:
                    ret = ProvisionStatus.STATUS_INCOMPATIBLE_PREFIX;
                    break;
                default:
                    ret = ProvisionStatus.NONE;
            }
        }
        return ret;
    }

    /**
     * Use to send a log collection record to the server when activation is complete
     *
     * @param result - The activation/update result
     */
    private void sendLogCollection(String result)
    {
        // Skipped for updates. A failing log call is logged and not passed on.
        try
        {
            // log collection is only sent for activations, not for updates
            if (updateRequested == false)
                ActivationLog.collectLog(result);
        }
        catch (Exception exception)
        {
            ActivationLog.e(TAG, exception.getMessage());
        }
    }

    private void unzipGlobalNotifications(ConfigManager profile)
    {
        // The zip name is joined without a separator, so the returned profile path must end in
        // one. The archive unpacks into the profile directory itself.
        String profileDir = profile.makeConfigPath(ConfigLocation.Profile, ConfigSubdir.None, "");
        String zipPath = profileDir + "GlobalNotifications.zip";
        File zipFile = new File(zipPath);
        if (zipFile.exists())
        {
            ActivationLog.i(TAG, "Unzipping " + zipPath);
            ZipUtil.unzip(zipPath, profileDir);
        }

    }

    public void abortDownloadIfInProgress()
    {
        // Interrupting only sets the flag. The download task checks it between resources and, on
        // seeing it, resets the state and goes IDLE.
        if (downloadThread != null && downloadThread.isAlive())
        {
            ActivationLog.i(TAG, "abortDownloadIfInProgress: download is in progress aborting download");
            downloadThread.interrupt();
        }
        else
        {
            ActivationLog.i(TAG, "abortDownloadIfInProgress: download is not in progress not doing anything");
        }
    }

    public void deactivate(boolean clearSdkOnly)
    {
        // Posted to DeactivationHandler. It is skipped in state 0 unless only SDK data is being
        // cleared.
        deactivationHandler.deactivate(clearSdkOnly);
    }

    public void deactivate(boolean notifyDeactivated, boolean restart, Intent restartIntent)
    {
        // The first argument reaches DeactivateTask as its notify flag. This path does not
        // restrict clearing to SDK data, and it does nothing in state 0.
        deactivationHandler.deactivate(notifyDeactivated, restart, restartIntent);
    }

    /**
     * Schedules the given intent to be started after the delay and exits the process.
     */
    public void doRestart(Intent intent, long delayMillis)
    {
        try
        {
            // Schedules the intent to fire delayMillis from now on the wall clock, then
            // System.exit ends this process at once. A null intent just exits.
            if (appContext == null)
            {
                ActivationLog.i(TAG, "doRestart:Was not able to restart application, Context null");
            }
            else
            {
                ActivationLog.i(TAG, "doing Restart");
                if (appContext != null)
                {
                    if (intent != null)
                    {
                        // Newer Android versions reject a PendingIntent without a mutability flag.
                        PendingIntent activity = PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
                        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + delayMillis, activity);
                    }
                    System.exit(0);
                }
            }
        }
        catch (Exception e)
        {
            ActivationLog.e(TAG, "Was not able to restart application");
        }
    }

    private class RestartTask implements Runnable
    {
        @Override
        public void run()
        {
            ActivationLog.i(TAG, "RESTARTING...");
            // Ends the process without scheduling a relaunch.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    private class SwapDbConfigTask implements Runnable
    {
        private boolean swapDb;
        private boolean swapBlacklist;
        private boolean notifyActivated;
        private boolean startServiceOnResume;
        private DownloadCallback callback;

        SwapDbConfigTask(boolean swapDb, boolean swapBlacklist, boolean notifyActivated, boolean startServiceOnResume, DownloadCallback callback)
        {
            this.swapDb = swapDb;
            this.swapBlacklist = swapBlacklist;
            this.notifyActivated = notifyActivated;
            this.startServiceOnResume = startServiceOnResume;
            this.callback = callback;
        }

        @Override
        public void run()
        {
            // Any exception in the swap steps is logged, and the finally block still notifies,
            // reports SUCCESS and may restart.
            try
            {
                ActivationLog.i(TAG, String.format("swapDbConfig: swapDb=%s", this.swapDb));

                if (this.swapBlacklist)
                {
                    ActivationLog.i(TAG, "Swap BlacklistNetwork DB");
                    // The blacklist database is swapped only when it loaded; the ConfigManager
                    // swap always runs.
                    BlacklistNetworkDb.swapInstances(appContext);
                }

                ConfigManager.swapInstances(appContext);
                NetworkListStore.getInstance(appContext).clearCache();
                provisionManagerCallback.handleUpdate();
                CMPolicyManager.getInstance().reinit();

                // Stamping the update time here restarts isUpdateDue's interval count.
                settings.setLastUpdate(System.currentTimeMillis());
                ConfigManager configManager = ConfigManager.getInstance(appContext);
                String profileId = configManager.getProfileID();
                String profileVersion = configManager.getProfileVersion();
                // Sends the Activated record with the newly current profile id and version;
                // sendActivationRecord skips it for updates.
                sendActivationRecord(profileId, profileVersion, pin, email, "Activated");
            }
            catch (Exception e)
            {
                ActivationLog.e(TAG, e.getMessage());
            }

            finally
            {
                // In this class only loadFromBundle passes true. The activation task then runs
                // synchronously before the machine returns to IDLE.
                if (notifyActivated)
                {
                    onActivationDone(true, true);
                    stateMachine.setState(UpdateState.IDLE);
                }
                // When the app is in state 3, which doProvision logs as suspended, and
                // startServiceOnResume is set, the SDK is resumed after the swap.
                boolean isSuspended = (ApplicationPrefs.getInstance(appContext).getAppActivatedState() == 3);
                //resume sdk
                if (isSuspended && startServiceOnResume)
                {
                    SmartConnectSdk.resume(true);
                }

                loadSMCManagerData();

                if (callback != null)
                    callback.onDownloadSucess();

                // The handler message and PROVISION_COMPLETED with SUCCESS follow the callback. A
                // restart requested through doProvision then kills the process.
                sendStatus(ProvisionState.PROVISION_COMPLETED, ProvisionResult.SUCCESS);
                sendProvisionIntent(ProvisionState.PROVISION_COMPLETED, ProvisionResult.SUCCESS);
                if (restartAfterProvision)
                    deactivationHandler.restart();
            }
        }
    }

    private class DeactivationHandler extends Handler
    {
        public void deactivate(boolean clearSdkOnly)
        {
            // if we are unactivated, then don't do redundant
            // work  (unless we actually are doing the case where
            // only SDK related stuff is deleted)
            if ((settings.getAppActivatedState() != 0) || clearSdkOnly)
                post(new DeactivateTask(clearSdkOnly));
        }

        public void deactivate(boolean clearSdkOnly, boolean restart, Intent restartIntent)
        {
            // if we are unactivated, then don't do redundant work
            if ((settings.getAppActivatedState() != 0))
                post(new DeactivateTask(clearSdkOnly, restart, restartIntent));
        }

        public void recordActivationEvent(boolean updating, boolean synchronous)
        {
            // Synchronous when the swap task calls for a bundle activation, so the activation
            // state is set before the success broadcast that follows. Otherwise the task is posted
            // behind any queued swap.
            if (synchronous)
            {
                ActivationLog.i(TAG, "calling ActivateEvent synchronously..");
                (new ActivateEventTask(updating)).run();
            }
            else
            {
                ActivationLog.i(TAG, "calling ActivateEvent asynchronously..");
                post(new ActivateEventTask(updating));
            }
        }

        public void restart()
        {
            post(new RestartTask());
        }

        public void swapDbConfig(boolean swapDb, boolean swapBlacklist, boolean notifyActivated, boolean startServiceOnResume, DownloadCallback callback)
        {
            // Queued, so the swap runs on the handler's thread after the caller returns.
            post(new SwapDbConfigTask(swapDb, swapBlacklist, notifyActivated, startServiceOnResume, callback));
        }

        private class DeactivateTask implements Runnable
        {
            private boolean clearSdkOnly;
            private boolean notifyProvisionDeactivated;
            private boolean restartAfterDeactivate;
            private Intent restartIntent;

            DeactivateTask(boolean sdkOnly)
            {
                // sdkOnly clears only SDK preferences and sends no provision-deactivated notice;
                // otherwise everything is cleared and the watcher is notified.
                if (sdkOnly)
                    clearSdkOnly = true;
                else
                    notifyProvisionDeactivated = true;
            }

            DeactivateTask(boolean notifyDeactivated, boolean restart, Intent restartIntent)
            {
                this.notifyProvisionDeactivated = notifyDeactivated;
                this.restartAfterDeactivate = restart;
                this.restartIntent = restartIntent;
            }

            /**
             * Do a real uninitialization via SqmConnectionHelper and notify watcher
             */
            private void uninitializeAndNotify()
            {
                SqmConnectionHelper.getInstance(appContext).uninitialize();

                if (this.notifyProvisionDeactivated && provisionManagerCallback != null)
                    provisionManagerCallback.handleProvisionDeactivated();
            }

            private void clearPreferences(boolean clearSdkOnly)
            {
                ActivationLog.i(TAG, "clearing preferences");

                // An SDK-only clear keeps user preferences. Both paths clear network, password, DS
                // and OAA preferences and set activated state 0.
                if (clearSdkOnly)
                    settings.clearSdkPrefs();
                else
                {
                    settings.clearPrefs();

                    UserPreferences userPrefs = UserPreferences.getInstance(appContext);
                    userPrefs.clearPrefs();
                }

                settings.cleanExclusiveNetwork();

                settings.cleanReferrerToken();
                settings.cleanExclusiveNetworkEx();
                settings.clearPreferredNetworksPref();
                settings.clearJsonLogPrefStore();
                PasswordPrefs passwordPrefs = PasswordPrefs.getInstance(appContext);
                passwordPrefs.clearPrefs();

                DsPrefs dsPrefs = DsPrefs.getInstance(appContext);
                dsPrefs.clearDsPref();
                
                OAAPrefs.clearOAAPrefs(appContext);
                settings.setActivatedState(0);
                DemeterManager.getInstance(appContext).updateDeviceRecord();
            }

            private void clearNetworkCache()
            {
                try
                {
                    ActivationLog.i(TAG, "clearing network records/cache");
                    WifiNetworkHelper.getInstance(appContext).handleDeactivation();
                    NetworkListStore.getInstance(appContext).clearCache();

                }
                catch (Exception exception)
                {
                    ActivationLog.e(TAG, "clearNetworkStores: " + exception.getMessage());
                }
            }

            private void deleteProfileDirs()
            {
                // Each directory is deleted on its own. A failure is logged and the remaining
                // directories are still deleted.
                String[] deleteDirs = {"Profile", "databases", "shared_prefs"};
                for (String dir : deleteDirs)
                {
                    try
                    {
                        File targetFile = appContext.getDir(dir, Context.MODE_PRIVATE);
                        CopyableFile targetDir = new CopyableFile(targetFile.toString());
                        if (targetDir.delete() == false)
                            ActivationLog.e(TAG, String.format("failed to delete directory - %s", dir));
                        else
                            ActivationLog.i(TAG, String.format("deleted directory - %s", dir));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        ActivationLog.e(TAG, String.format("Error deleting directory - %s", dir));
                    }
                }
            }

            @Override
            public void run()
            {
                ActivationLog.i(TAG, "deactivation - start");
                // The download is stopped before the Profile directories are deleted, and stored
                // data is removed before uninitializing and notifying. A restart exits the
                // process, so the SDK-only notice below follows only when no restart was
                // requested.
                abortDownloadIfInProgress();
                clearNetworkCache();
                if (provisionManagerCallback != null)
                {
                    provisionManagerCallback.deleteHotspotDb(appContext);
                }
                deleteProfileDirs();
                clearPreferences(clearSdkOnly);
                NetworkService.getInstance(appContext).deleteAllCachedData();
                uninitializeAndNotify();
                resetProvisionState();
                if (restartAfterDeactivate)
                    doRestart(restartIntent, 100);
                if (provisionManagerCallback != null && clearSdkOnly)
                    provisionManagerCallback.handleDeactivated();
                ActivationLog.i(TAG, "deactivation - end");
            }
        }

        private class ActivateEventTask implements Runnable
        {
            private boolean persistActivation;

            ActivateEventTask(boolean isActivation)
            {
                this.persistActivation = isActivation;
            }

            private void activateProfile()
            {
                // States 2 and 3 keep their state: nothing is broadcast and no update starts.
                if ((settings.getAppActivatedState() == 2) || 
                        ((settings.getAppActivatedState() == 3)))
                    ; //do nothing
                else if (persistActivation)
                {
                    // A default bundle is set to state 1 with no broadcast, and the method returns
                    // before the profile-change check.
                    if (settings.isDefaultBundle())
                    {
                        settings.setActivatedState(1);
                        ActivationLog.i(TAG, "activated default profile");
                        return;
                    }
					else
					{
						 // Sets state 2 after broadcasting and starts a silent update at once,
						 // which checkForUpdate allows only in state 2.
						 broadcastActivationSuccess(persistActivation);
	                        settings.setActivatedState(2);
	                        doUpdate();
					}
                }
                else
                {
                    // Non-persisting path, used after downloads: broadcast, state 2, and a SUCCESS
                    // log collection.
                    broadcastActivationSuccess(persistActivation);
                    settings.setActivatedState(2);
                    sendLogCollection("SUCCESS");
                    ActivationLog.i(TAG, "activated successfully");
                }
                // a different profile than the last one was chosen
                try
                {
                    // For activations, a stored profile id that differs from the installed one
                    // sets the source to Generic for later activation records.
                    if (!updateRequested)
                    {
                        UserPreferences userPref = UserPreferences.getInstance(appContext);
                        String lastProfile = userPref.getProfileID();
                        if (lastProfile != null)
                        {
                            ConfigManager config = ConfigManager.getInstance(appContext);
                            if (!config.getProfileID().equals(lastProfile))
                            {
                                activationSource = SqmRecord.ActivationSource.Generic;
                            }
                        }

                    }
                }
                catch (Exception exception)
                {
                    ActivationLog.e(TAG, exception.getMessage());
                }
            }

            @Override
            public void run()
            {
                ActivationLog.i(TAG, "running ActivateEvent");
                // Wizard data and the token are saved only on the non-persisting path; the
                // persisting path comes from bundle activations.
                if (!persistActivation)
                {
                    saveWizardData();
                    saveActivationToken();
                }
                activateProfile();

            }

            public void saveActivationToken()
            {
                // Only a non-empty token is stored; it is cleared either way.
                if (!StringUtil2.isNullOrEmpty(activationToken))
                {
                    ApplicationPrefs.getInstance(appContext).setLastSuccessfulActivationToken(activationToken);
                }
                activationToken = "";
            }
        }
    }

    public void setDailyUpdateTimeInterval(long millisecond)
    {
        // Also changes the hours shown in logs: 43,200,000 ms logs 12 hours, and anything under
        // 3,600,000 ms logs 0 because of integer division.
        dailyUpdateInterval = millisecond;
    }

    private File getCustomConfigDir()
    {
        // Gives <Profile_update>/Custom, where unzipConfigs and certificate registration look.
        String targetPath = getProfileUpdateDir().getAbsolutePath().concat("/")
                .concat("Custom");
        return new File(targetPath);
    }
    
    private void logConfigValidity(boolean logB4Load)
    {
        WifiNetworkHelper helper = WifiNetworkHelper.getInstance(appContext);
        // Logs the current ConfigManager's validity, not the update instance's, together with the
        // network record count.
        int count = helper.getRecordCount();
        boolean isValid = ConfigManager.getInstance(appContext).isValid();
        ActivationLog.i(TAG, "Valid config " + (logB4Load ? "before" : "after") + " upgrade: " + Boolean.toString(isValid) + ", record count = ", count);
    }

    private static void extractAndSyncConfig(Context context, ConfigManager profile)
    {
        try
        {
            // The FHIS2 and FHIS databases are replaced in that order. An exception in the first
            // skips the second and is only logged.
            extractFHIS2DB(context, profile);
            extractFhisDb(appContext, profile);
        }
        catch (Exception exception)
        {
            ActivationLog.e(TAG, exception.getMessage());
        }
    }

    public static void extractFHIS2DB(Context context, ConfigManager profile)
    {
        // Holds the helper's lock and closes the helper so its database file can be replaced. The
        // profile folder is searched before the bundle's client config, and only the first folder
        // holding fhis21.sqlite.zip is used.
        synchronized (Fhis2DbHelper.lock)
        {
            // Replace FHIS database with one in the profile
            Fhis2DbHelper.getInstance(appContext).close();

            ArrayList<String> fhisPaths = new ArrayList<String>();

            fhisPaths.add(profile.makeConfigPath(ConfigLocation.Profile, ConfigSubdir.None, ""));

            fhisPaths.add(profile.makeConfigPath(ConfigLocation.Bundle, ConfigSubdir.OmClientConfig, ""));
            for (String fhis : fhisPaths)
            {
                CopyableFile targetDir = new CopyableFile(fhis + "fhis21.sqlite.zip");
                if (targetDir.exists() == false)
                    continue;

                ActivationLog.i(TAG, "FHIS2 file ", targetDir, " exists");

                // Copies the zip into the app's databases folder, deletes the old unpacked
                // database, unpacks the copy there and then deletes the copy.
                String targetPath = context.getApplicationInfo().dataDir + "/databases/";
                CopyableFile targetSqlite = new CopyableFile(targetPath + "fhis21.sqlite.zip");
                if (targetSqlite.exists())
                    targetSqlite.delete();
                try
                {
                    targetSqlite.copyFile(targetDir);
                }
                catch (Exception e)
                {
                    ActivationLog.e(TAG, "Exception", e.getMessage());
                }

                File nakedSqlite = new File(targetPath, "fhis21.sqlite");
                if (nakedSqlite.exists())
                    nakedSqlite.delete();

                ZipUtil.unzip(targetSqlite.toString(), targetPath);

                if (targetSqlite.exists())
                    targetSqlite.delete();
                ActivationLog.d(TAG, "Done loadFHIS2DBConfig()");
                break;
            }
        }
    }

    private static void extractFhisDb(Context context, ConfigManager profile)
    {
        // Same steps as extractFHIS2DB but for fhis.sqlite.zip, searching Custom, then Profile,
        // then the bundle's client config.
        synchronized (FhisDbHelper.lock)
        {
            // Replace FHIS database with one in the profile
            FhisDbHelper.getInstance(appContext).close();

            ArrayList<String> fhisPaths = new ArrayList<String>();

            fhisPaths.add(profile.makeConfigPath(ConfigLocation.Custom, ConfigSubdir.None, ""));

            fhisPaths.add(profile.makeConfigPath(ConfigLocation.Profile, ConfigSubdir.None, ""));

            fhisPaths.add(profile.makeConfigPath(ConfigLocation.Bundle, ConfigSubdir.OmClientConfig, ""));
            for (String fhis : fhisPaths)
            {
                CopyableFile targetDir = new CopyableFile(fhis + "fhis.sqlite.zip");
                if (targetDir.exists() == false)
                    continue;

                ActivationLog.i(TAG, targetDir, " exists");

                String targetPath = context.getApplicationInfo().dataDir + "/databases/";
                CopyableFile targetSqlite = new CopyableFile(targetPath + "fhis.sqlite.zip");
                if (targetSqlite.exists())
                    targetSqlite.delete();
                try
                {
                    targetSqlite.copyFile(targetDir);
                }
                catch (Exception e)
                {
                    ActivationLog.e(TAG, "Exception", e.getMessage());
                }

                File nakedSqlite = new File(targetPath, "fhis.sqlite");
                if (nakedSqlite.exists())
                    nakedSqlite.delete();

                ZipUtil.unzip(targetSqlite.toString(), targetPath);

                if (targetSqlite.exists())
                    targetSqlite.delete();
                ActivationLog.d(TAG, "Done loadFHISDBConfig()");
                break;
            }
        }
    }

	private String versionedProfileId(String id, String version)
	{
		// For "abc" and "1.2" this gives "abc-1.2", the form stored by setLastBundleExtracted.
		return id + "-" + version;
	}



	private ProvisionStatus activate(String profileId, String pin, boolean test)
	{
		synchronized (this)
		{
			ProvisionStatus status;

			ActivationLog.i(TAG, "activate: entering with state: " + stateMachine.getState());
			// Requests a location fix so the activation record can carry coordinates.
			this.registerLocationRequest();

			// Quick "unsatisfactory" escapes...
			switch (stateMachine.getState())
			{
				// Only IDLE or UPDATE_PENDING may start an activation. Callers that retry set IDLE
				// just before calling.
				case IDLE:
				case UPDATE_PENDING:
					break;
				default:
					return ProvisionStatus.STATUS_NOT_POSSIBLE;
			}

			//set boolean flag pinMode
			this.pinMode = test;
			// With test true, the login request goes out with the profile id plus ".V0" and the
			// PIN as post data. Its 200 response reaches the REQUEST_AUTHORIZED case, which then
			// downloads. With test false, the profile-finder URL is fetched directly and its 200
			// response goes to processResources.
			if (test)
			{
				String postData = buildProfileQuery(profileId, ".V0", pin);
				String activationLoginUrl = ConfigManager.getInstance(appContext).getActivationLoginURL();

				stateMachine.setState(UpdateState.PROVISION_ACTIVE);
				setState(ProvisionState.REQUEST_AUTHORIZED);
				HttpResponseHandler pinHandler = new HttpResponseHandler(AppConstants.appName);
				pinHandler.getHttpClient().setHeader("X-OM-ACA-Key", acaKey);
				pinHandler.getHttpClient().clearCookies();
				pinHandler.sendHttpRequest(activationLoginUrl, 1, postData);
			}
			else
			{
				String configVersion = appContext.getString(AppResources.StringRes.ipass_configuration_version);

				// The id is trimmed and URL-encoded, so " abc " is sent as abc. The target class
				// comes from app resources.
				String urlToDownload = ConfigManager.getInstance(appContext).getProfileFinderURL() +
						"?targetplatform=Android&targetclass=" + appContext.getString(AppResources.StringRes.target_class) +
						"&profileid=" + URLEncoder.encode(profileId.trim()) +
						"&acceptszip=true&cv=" + configVersion;

				stateMachine.setState(UpdateState.PROVISION_ACTIVE);
				setState(ProvisionState.JOB_REQUEST_SUCCESS);
				HttpResponseHandler updateHttpHandler = new HttpResponseHandler(AppConstants.appName);
				updateHttpHandler.getHttpClient().setHeader("X-OM-ACA-Key", acaKey);
				updateHttpHandler.sendHttpRequest(urlToDownload, 0, null);
			}
			// Returned at once; the outcome arrives later as an OMProvisionEvent.
			status = ProvisionStatus.STATUS_PROVISION_IN_PROGRESS;
			return status;
		}
	}

	/**
	 * Builds the url-encoded post data for the activation login.
	 * 
	 * @param profileId given profile id
	 * @param version version to which given profile id has to append to
	 * @param pin The pin to auth in the server
	 * @return the post data, empty if the profile id is empty
	 */
	private static String buildProfileQuery(String profileId, String version, String pin)
	{
		// Example: " abc ", ".V0" and PIN "12 34" give "profileid=abc.V0&pin=12+34", because
		// URLEncoder turns spaces into plus signs.
		StringBuffer buff = new StringBuffer();
		if(StringUtil2.isNullOrEmpty(profileId)){
			ActivationLog.e(TAG, "profile ID is empty!!");
		}
		else{
			String id = URLEncoder.encode(profileId.trim() + version);
			pin = URLEncoder.encode(pin);
			buff.append("profileid=" + id);
			buff.append("&pin=" + pin);
		}

		return buff.toString();
	}
}
