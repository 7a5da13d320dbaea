/*
 * Process-wide holder of the connection-manager policies: it loads each policy object from the
 * app's profile files, listens on the event center for pre-connect, pre-login and
 * connection-progress events, and answers per-SSID questions by delegating to the matching policy.
 * initialize must run first, because it stores the shared static context and the notification
 * listener that the event handlers, reinit and the session-limit logic read later. Connection
 * progress drives the session limit controller, and pre-connect events pass through the partner
 * policy before an OMProceedConnectEvent is broadcast. Both initialize and reinit end by
 * broadcasting OMPolicyLoadedEvent.
 */
package com.sollevel.policy;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.sollevel.activation.AuthMethod;
import com.sollevel.activation.ConnectionSource;
import com.sollevel.activation.NetworkType;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.AutoRedirectEntry;
import com.sollevel.config.CMPolicyLoader;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.DirectoryInfo;
import com.sollevel.config.NonPortalCurationPolicyLoader;
import com.sollevel.config.StoreInfoParser;
import com.sollevel.inflight.AuthServiceConfig;
import com.sollevel.inflight.InflightPolicy;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMPolicyLoadedEvent;
import com.sollevel.events.OMPreConnectEvent;
import com.sollevel.events.OMPreLoginEvent;
import com.sollevel.events.OMProceedConnectEvent;
import com.sollevel.notification.NotificationHandler;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.util.OmLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CMPolicyManager {

    /**
     * Created lazily by getInstance; no shown method resets it.
     */
    private static CMPolicyManager instance;
    /**
     * Static and shared by every instance; set by initialize and setContext and read by the event
     * handlers and reinit.
     */
    private static Context appContext;
    /**
     * Receives pre-connect decisions and supplies the session-limit handler; while null,
     * pre-connect events never lead to a proceed broadcast and session control starts with a null
     * handler.
     */
    private NotificationHandler listener = null;
    /**
     * Store info parsed from the policy files, keyed by name; rebuilt on every initialize and
     * reinit and read by getPolicyIds.
     */
    private Map<String, PolicyInfo> storeInfos = new HashMap<>();

    private PartnerPolicy preconnectProcessor = new PartnerPolicy();
    private TimeoutPolicy timeoutPolicy = new TimeoutPolicy();
    private TlsProtocolPolicy tlsPolicy = new TlsProtocolPolicy();
    private AutoRedirectPolicy autoRedirectPolicy = new AutoRedirectPolicy();
    private SslPolicy sslErrorPolicy = new SslPolicy();
    private InflightPolicy authServicePolicy = new InflightPolicy();
    private AmIonPolicy amIonPolicy = new AmIonPolicy();
    /**
     * Replaced in initialize with instances built from the supplied context.
     */
    private ProbePolicy probeExclusionPolicy = new ProbePolicy(appContext);
    private NonPortalCurationPolicyLoader vicinityPolicy = new NonPortalCurationPolicyLoader(appContext);
    private CMPolicyLoader logUploadPolicy = new CMPolicyLoader();
    private SessionLimitPolicy sessionLimitPolicy = new SessionLimitPolicy();

    private ConnectionProgressSubscriber connectionProgressSubscriber = new ConnectionProgressSubscriber();
    private PreConnectSubscriber preConnectSubscriber = new PreConnectSubscriber();
    private PreLoginSubscriber preLoginSubscriber = new PreLoginSubscriber();

    private CMPolicyManager() {
    }

    private void subscribeEvents() {
        // Dropping the existing registrations first keeps a repeated initialize from adding the
        // same subscribers a second time.
        unsubscribeEvents();
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, connectionProgressSubscriber);
        EventCenter.getInstance().subscribe(OMPreConnectEvent.class, preConnectSubscriber);
        EventCenter.getInstance().subscribe(OMPreLoginEvent.class, preLoginSubscriber);
    }

    private void loadLogUploadPolicy(Context ctx) {
        File policyFile;
        ConfigManager.ConfigFile[] configFileTypes = {ConfigManager.ConfigFile.AppProfile};
        // The located file goes to the loader even when the lookup finds nothing; handling of that
        // case is left to CMPolicyLoader.
        policyFile = ConfigManager.getInstance(ctx).findConfigFile(configFileTypes, CMPolicyLoader.globalPolicyFile);

        logUploadPolicy.initialize(policyFile);
    }

    public double getNonPortalCurationVicinity() {
        return vicinityPolicy.getVicinityDistance();
    }

    public TimeoutPolicy.Timeout getTimeout(String ssid, TimeoutPolicy.TimeoutType timeoutType) {
        return timeoutPolicy.getTimeout(ssid, timeoutType);
    }

    /*
    * Return tlsProtocol for the given ssid
    * */
    public String[] getTLSProtocols(String ssid) {
        return tlsPolicy.getTLSProtocols(ssid);
    }

    public List<ProbePolicy.ExcludedManufacturer> getProbeExcludedManufacturers() {
        return probeExclusionPolicy.getProbeExcludedManufacturers();
    }

    /**
     * The second argument is passed on as the response code that AmIonPolicy compares against its
     * configured codes.
     */
    public boolean isAmIonRequired(String ssid, int retryCount) {
        return amIonPolicy.isAmIonRequired(ssid, retryCount);
    }

    public boolean shouldProcessError(String ssid, SslPolicy.SslErrorType errorType) {
        // Only the first entry whose type matches counts, and its ignore flag is returned; no
        // entries for the SSID or no matching type gives false.
        List<SslPolicy.SslErrorEntry> errorEntries = sslErrorPolicy.getSslConfig(ssid);
        if (errorEntries != null) {
            for (SslPolicy.SslErrorEntry errorEntry : errorEntries) {
                if (errorEntry.getErrorType() == errorType) {
                    return errorEntry.shouldIgnore();
                }
            }
        }
        return false;
    }

    public boolean isAutoRedirectEnabled(String ssid, AutoRedirectPolicy.RedirectType redirectType) {
        // Example: entries [AM_I_ON enabled=false, AM_I_ON enabled=true] for an SSID yield false,
        // since the loop returns at the first AM_I_ON entry; an unknown SSID yields false.
        List<AutoRedirectEntry> settings = autoRedirectPolicy.getAutoRedirectConfig(ssid);
        if (settings != null) {
            for (AutoRedirectEntry redirectEntry : settings) {
                if (redirectEntry.getType() == redirectType) {
                    return redirectEntry.getIsEnabled();
                }
            }
        }
        return false;
    }

    private void onPreLogin(OMPreLoginEvent preLoginEvent) {
        preconnectProcessor.processPreloginEvent(preLoginEvent);
    }

    private void onPreConnect(OMPreConnectEvent preConnectEvent) {
        // Lets the partner policy resume later from its own callback, through the same listener
        // check as the immediate path.
        PartnerPolicy.ConnectCallback callback = new PartnerPolicy.ConnectCallback() {
            @Override
            public void proceedConnect(WifiNetwork network, ConnectionSource source) {
                proceedIfNotHandled(network, source);
            }
        };

        // proceed right away when the partner policy reports so; otherwise the callback proceeds later
        if (preconnectProcessor.processPreconnectEvent(preConnectEvent, callback)) {
            proceedIfNotHandled(preConnectEvent.getWifiNetwork(), preConnectEvent.getConnectionMode());
        }
    }

    private void proceedIfNotHandled(WifiNetwork wifiNetwork, ConnectionSource source) {
        // only proceed when the listener does not handle the pre-connect event itself
        if (listener != null && !listener.handlePreConnectEvent(wifiNetwork)) {
            // A null listener skips this as well, so before initialize no proceed event is ever
            // broadcast.
            EventCenter.getInstance().broadcast(new OMProceedConnectEvent(wifiNetwork, source));
        }
    }

    private void onConnectionProgress(OMConnectionProgressEvent connectionProgressEvent) {
        switch (connectionProgressEvent.getStatus()) {
            case CONNECTED:
                OmLogger.info("OM.CMPolicyManager", "connection type is ", connectionProgressEvent.getNetworkType());
                // Only Wi-Fi connections are examined further; other network types just log.
                if (connectionProgressEvent.getNetworkType() == NetworkType.WIFI) {
                    WifiNetwork network = (WifiNetwork) connectionProgressEvent.getNetwork();
                    String id = network.getDirID();
                    // The directory record's forced auto-connect flag exempts the network from
                    // session limits; with no record the flag stays false.
                    DirectoryInfo directoryInfo =
                            ConfigManager.getInstance(appContext).getDirectoryRecord(id);
                    boolean fconnect = false;
                    if (directoryInfo != null) {
                        fconnect = directoryInfo.getForcedAutoConnect();
                    }
                    SessionLimitController sessionLimitController = SessionLimitController.getInstance(appContext);
                    // Example: a GIS network reporting 17050 takes this branch and starts control
                    // with true; a GIS network reporting 17408 fails this test and falls to the
                    // next branch, which checks only the status code.
                    if (network.getAccessType() == AuthMethod.GIS &&
                            connectionProgressEvent.getStatusCode() == 17050) {
                        // Session limits apply only when the controller has timeouts enabled and
                        // the network is neither forced to auto-connect nor exclusive.
                        if (sessionLimitController.isTimeoutEnabled()
                                && !fconnect && !network.isExclusive()) {
                            OmLogger.info("OM.CMPolicyManager", "Starting wifi session control");
                            sessionLimitController.startControl(listener != null ? listener.getWifiSessionLimitHandler() : null,true);
                        } else {
                            OmLogger.info("OM.CMPolicyManager", "Session limits is not applied");
                        }
                    } else if (connectionProgressEvent.getStatusCode() == 17408) {
                        if (sessionLimitController.isTimeoutEnabled()
                                && !fconnect && !network.isExclusive()) {
                            // When the limit is already used up, the controller disconnects and
                            // the local session broadcast is sent; otherwise control resumes,
                            // started with false instead of true.
                            if (sessionLimitController.isSessionLimitExceed()) {
                                OmLogger.info("OM.CMPolicyManager", "Session Limit already exceeded, disconnecting from the network");
                                sessionLimitController.handleDisconnect();
                                Intent intent = new Intent("com.fendaTro.OpenMobile.intent.Session");
                                LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
                            } else {
                                OmLogger.info("OM.CMPolicyManager", "Starting wifi session control for remeaning time");
                                sessionLimitController.startControl(listener != null ? listener.getWifiSessionLimitHandler() : null,false);
                            }
                        } else {
                            OmLogger.info("OM.CMPolicyManager", "Session limits is not applied");
                        }
                    }
                }
                break;
            case DISCONNECTED:
                // On a Wi-Fi disconnect any pending session alert is cancelled and the same local
                // session broadcast is sent; other statuses are ignored.
                if (connectionProgressEvent.getNetworkType() == NetworkType.WIFI) {
                    OmLogger.info("OM.CMPolicyManager", "network disconnected");
                    SessionLimitController sessionLimitController = SessionLimitController.getInstance(appContext);
                    sessionLimitController.cancelAlert();
                    Intent intent = new Intent("com.fendaTro.OpenMobile.intent.Session");
                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);

                }
                break;
            default:
                break;
        }

    }

    /**
     * Each subscriber drops null events and forwards the rest to the matching private handler on
     * the manager.
     */
    private class ConnectionProgressSubscriber extends EventSubscriber<OMConnectionProgressEvent> {
        @Override
        public void onEvent(OMConnectionProgressEvent event) {
            if (event != null) {
                onConnectionProgress(event);
            }
        }
    }

    private class PreConnectSubscriber extends EventSubscriber<OMPreConnectEvent> {
        @Override
        public void onEvent(OMPreConnectEvent event) {
            if (event != null) {
                onPreConnect(event);
            }
        }
    }

    private class PreLoginSubscriber extends EventSubscriber<OMPreLoginEvent> {
        @Override
        public void onEvent(OMPreLoginEvent event) {
            if (event != null) {
                onPreLogin(event);
            }
        }
    }

    private void unsubscribeEvents() {
        EventCenter.getInstance().unsubscribe(connectionProgressSubscriber);
        EventCenter.getInstance().unsubscribe(preConnectSubscriber);
        EventCenter.getInstance().unsubscribe(preLoginSubscriber);
    }

    public static CMPolicyManager getInstance() {
        if (instance == null) {
            instance = new CMPolicyManager();
        }
        return instance;
    }

    /**
     * Order matters: context and listener are stored before anything else, the partner policy gets
     * the listener, the probe and vicinity loaders are rebuilt from ctx before their initialize,
     * subscriptions are set up, and OMPolicyLoadedEvent is broadcast only after every policy and
     * policy file has been read.
     */
    public void initialize(Context ctx, NotificationHandler listener) {
        appContext = ctx;
        this.listener = listener;

        preconnectProcessor.load(ctx, listener);
        timeoutPolicy.initialize(ctx);
        tlsPolicy.initialize(ctx);
        autoRedirectPolicy.initialize(ctx);
        sslErrorPolicy.initialize(ctx);
        authServicePolicy.initialize(ctx);
        amIonPolicy.initialize(ctx);
        probeExclusionPolicy = new ProbePolicy(ctx);
        vicinityPolicy = new NonPortalCurationPolicyLoader(ctx);
        probeExclusionPolicy.initialize();
        vicinityPolicy.initialize();
        loadLogUploadPolicy(ctx);
        sessionLimitPolicy.initialize(ctx);
        subscribeEvents();
        storeInfos.clear();
        loadPolicyFiles(appContext);
        EventCenter.getInstance().broadcast(new OMPolicyLoadedEvent());
    }

    private void loadPolicyFiles(Context context) {
        String storeInfoFilePath;
        // Each listed file is looked up under the profile path; missing files are skipped, and a
        // failure in one file is logged without stopping the rest.
        List<String> policyFileList = ConfigManager.getInstance(context).getPolicyFilesList();
        for (String policyFileName :
                policyFileList) {
            try {
                storeInfoFilePath = ConfigManager.getProfilePath();
                File storeInfoFile = new File(storeInfoFilePath, policyFileName);
                if (storeInfoFile.exists()) {
                    FileInputStream fileInputStream = null;
                    try {
                        fileInputStream = new FileInputStream(storeInfoFile);
                        // A store info name seen again, in the same or a later file, overwrites
                        // the earlier entry.
                        StoreInfoParser storeInfoParser = new StoreInfoParser(new StoreInfoParser.StoreInfoListener() {
                            @Override
                            public void addStoreInfo(String name, String path, String query, String fragment) {
                                // Arguments are reordered for the constructor: path becomes
                                // leadingPart, query middlePart and fragment trailingPart.
                                PolicyInfo storeInfo = new PolicyInfo(name, path, fragment, query);
                                storeInfos.put(name, storeInfo);
                            }
                        }, policyFileName);
                        storeInfoParser.readXML(fileInputStream);
                    } catch (Exception ex) {
                        OmLogger.error("OM.CMPolicyManager", "Exception:", ex.getMessage());
                    } finally {
                        closeQuietly(fileInputStream);
                    }
                }
            } catch (Exception ex) {
                // The outer catch covers errors outside the per-file parse, such as resolving the
                // profile path.
                OmLogger.error("OM.CMPolicyManager", "Exception :", ex.getMessage());
            }
        }

    }

    private void closeQuietly(FileInputStream fileInputStream) {
        if (fileInputStream != null) {
            try {
                fileInputStream.close();
            } catch (IOException e) {
                OmLogger.error("OM.CMPolicyManager", "IOException: ", e.getMessage());
            }
        }
    }

    /**
     * Builds one "&policyid=" segment per store info with a non-empty value, in the HashMap's
     * unspecified order; for example values "a/x" and "b" give "&policyid=a/x&policyid=b" or the
     * reverse, and no store infos give an empty string.
     */
    public String getPolicyIds() {
        StringBuilder ids = new StringBuilder();
        if (storeInfos != null) {
            for (PolicyInfo storeInfo : storeInfos.values()) {
                String value = storeInfo.policyIdValue();
                if (value.length() > 0) {
                    ids.append("&policyid=").append(value);
                }
            }
        }
        OmLogger.info("OM.CMPolicyManager", "Returning policyids= " + ids.toString());
        return ids.toString();

    }

    /**
     * This method returns the AuthService data from profile for the given ssid
     */
    public List<AuthServiceConfig> getAuthServices(String ssid) {
        return authServicePolicy.getAuthServices(ssid);
    }

    public boolean isRoaming(WifiNetwork wifiNetwork) {
        return preconnectProcessor.isRoaming(wifiNetwork);
    }

    /**
     * Reloads every policy with the context and listener saved by initialize, so initialize must
     * have run; the probe and vicinity loaders are reused rather than rebuilt, and subscriptions
     * are left as they are.
     */
    public void reinit() {
        preconnectProcessor.load(appContext, listener);
        storeInfos.clear();
        loadPolicyFiles(appContext);
        tlsPolicy.initialize(appContext);
        timeoutPolicy.initialize(appContext);
        autoRedirectPolicy.initialize(appContext);
        sslErrorPolicy.initialize(appContext);
        authServicePolicy.initialize(appContext);
        amIonPolicy.initialize(appContext);
        probeExclusionPolicy.initialize();
        vicinityPolicy.initialize();
        loadLogUploadPolicy(appContext);
        sessionLimitPolicy.initialize(appContext);
        SessionLimitController sessionLimitController = SessionLimitController.getInstance(appContext);
        // If the reloaded policy has turned timeouts off while session control is still running,
        // the alert is cancelled and the session broadcast sent, matching the disconnect path.
        if (!sessionLimitController.isTimeoutEnabled() && sessionLimitController.isSessionControlRunning()) {
            sessionLimitController.cancelAlert();
            Intent intent = new Intent("com.fendaTro.OpenMobile.intent.Session");
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        }
        EventCenter.getInstance().broadcast(new OMPolicyLoadedEvent());
    }

    /**
     * Only swaps the shared context; no policy is reloaded until the next initialize or reinit.
     */
    public void setContext(Context context){
        appContext = context;
    }

    public List<Integer> getLogUploadPolicyErrors() {
        return logUploadPolicy.getCommonErrors();
    }

    /**
     * Pieces of one store info entry; policyId holds the name, and the value used by getPolicyIds
     * joins the leading, middle and trailing parts.
     */
    private class PolicyInfo {
        private String policyId;
        private String leadingPart;
        private String trailingPart;
        private String middlePart;

        private PolicyInfo(String policyId, String leadingPart, String trailingPart, String middlePart) {
            this.policyId = policyId;
            this.leadingPart = leadingPart;
            this.trailingPart = trailingPart;
            this.middlePart = middlePart;
        }

        private String policyIdValue() {
            // Example: path "p", query "q", fragment "f" give "pqf", that is path, then query,
            // then fragment.
            return leadingPart + middlePart + trailingPart;
        }
    }
}
