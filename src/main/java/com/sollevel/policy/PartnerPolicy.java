package com.sollevel.policy;

import android.content.Context;

import com.sollevel.bus.ConnectedEvent;
import com.sollevel.bus.EventCenter;
import com.sollevel.bus.EventManager;
import com.sollevel.bus.TypedEventListener;
import com.sollevel.activation.ConnectionSource;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.config.ConfigFileName;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.ConfigManager.ConfigFile;
import com.sollevel.config.RoamingPolicyParser;
import com.sollevel.events.OMIgnoreConnectEvent;
import com.sollevel.events.OMLoginEvent;
import com.sollevel.events.OMPreConnectEvent;
import com.sollevel.events.OMPreLoginEvent;
import com.sollevel.notification.AlertCallback;
import com.sollevel.notification.NotificationHandler;
import com.sollevel.util.OmFormat;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * This class encapsulates access to Partner Specific policies. - Load
 * information from policy file. - Get alert text for an auth method
 */
public class PartnerPolicy
{
  private static final ConfigFileName policyFile = new ConfigFileName("PartnerCMPolicy", "XML");
  private static final String logTag = PartnerPolicy.class.getSimpleName();
  private boolean alertsEnabled = false;
  private AuthMethodPolicy activeAlert;
  private NotificationHandler alertPresenter;
  /**
   * Stays null until load() runs. findPolicy() iterates it without a null check, so load() must
   * come first.
   */
  private Map<String, AuthMethodPolicy> policies = null;

  private TypedEventListener<ConnectedEvent> connectionListener;

  /**
   * Locates the correct policy entry from cache
   *
   * @param authMethod
   *          authentication method
   * @return AuthMethodPolicy
   */
  private AuthMethodPolicy findPolicy(String authMethod)
  {
    // A null or empty auth method never matches, so the network is not treated as roaming.
    if (authMethod == null || authMethod.length() <= 0) {
      return null;
    }

    AuthMethodPolicy policy;
    // Matching is by prefix, so a policy for "PEAP" covers "PEAP with PAP". HashMap order is
    // unspecified, so if several keys are prefixes of the method, which one wins is not fixed.
    for (Iterator<AuthMethodPolicy> it = policies.values().iterator(); it.hasNext();) {
      policy = it.next();
      // Eg. "PEAP with PAP"
      if (authMethod.startsWith(policy.authMethod)) {
        return policy;
      }
    }

    return null;
  }

  /**
   * Wrapper which allows to avoid unwanted exception.
   *
   * @param stream
   */
  private void closeQuietly(FileInputStream stream)
  {
    if (stream != null) {
      try {
        stream.close();
      } catch (IOException e) {
        OmLogger.error(logTag, "IOException: ", e.getMessage());
      }
    }
  }

  /**
   * Shows the roaming alert of the network's auth method policy.
   *
   * @param network
   *          network
   * @return true if the alert was shown
   */
  private boolean handleRoaming(final WifiNetwork network, final ConnectionSource source,
      final ConnectCallback callback)
  {
    // The policy is non-null here because both callers first pass isRoaming(), which requires a
    // matching policy.
    final AuthMethodPolicy policy = findPolicy(network.getAuthMethod());
    AlertCallback alertCallback = new AlertCallback()
      {
        @Override
        public void onAccept()
        {
          callback.proceedConnect(network, source);
        }

        @Override
        public void onDefault()
        {
          OMIgnoreConnectEvent ignoreEvt = new OMIgnoreConnectEvent(network);
          EventCenter.getInstance().broadcast(ignoreEvt);
        }
      };

    // Any earlier alert is dismissed first, so at most one roaming alert is tracked in
    // activeAlert.
    dismissAlert();
    boolean alertShown = alertsEnabled && alertPresenter != null && alertPresenter.showAlert(policy.alertText, alertCallback);
    if (alertShown) {
      // The ConnectedEvent listener is attached only once an alert is actually shown. A later
      // connection then dismisses it.
      resetListener();
      activeAlert = policy;
      // Mark that we showed a roaming alert for this network in order to avoid
      // it later.
      network.setRoamingAlertShown(true);
    }
    return alertShown;
  }

  /**
   * Wrapper for parsing the file. First checks for file existence and later
   * parses it.
   *
   * @param configPolicyFile
   */
  private boolean loadFile(File configPolicyFile)
  {
    // Parse failures are logged and reported as false. Entries added to the map before the failure
    // stay in it.
    if (configPolicyFile.exists()) {
      try {
        parseFile(configPolicyFile);
        return true;
      } catch (Exception e) {
        OmLogger.error(logTag, "Exception occured while loading file...");
        e.printStackTrace();
      }
    }
    return false;
  }

  /**
   * Detaching before attaching keeps at most one ConnectedEvent listener registered by this
   * object.
   */
  private void resetListener()
  {
    // Clear the previous connection listener and create a new one.
    EventManager.getInstance().detachListener(connectionListener);
    connectionListener = new TypedEventListener<ConnectedEvent>(ConnectedEvent.class)
      {
        @Override
        public void onEvent(ConnectedEvent evt)
        {
          dismissAlert();
        }
      };
    EventManager.getInstance().attachListener(connectionListener);
  }

  /**
   * Load policy from the given file
   *
   * @param configPolicyFile
   */
  private void parseFile(File configPolicyFile) throws IOException, XmlPullParserException
  {
    RoamingPolicyParser.RoamingPolicyHandler handler = new RoamingPolicyParser.RoamingPolicyHandler()
      {
        @Override
        public void addAlert(String authMethod, String alertText)
        {
          AuthMethodPolicy entry = new AuthMethodPolicy(authMethod, alertText);
          policies.put(authMethod, entry);
        }

        @Override
        public void enableAlerts(boolean enable)
        {
          alertsEnabled = enable;
        }

        // An exclusion is kept only if its auth method already has an alert entry. Exclusions read
        // before their alert element are silently dropped.
        @Override
        public void exludeNetwork(String authMethod, String ssid, String bssid)
        {
          AuthMethodPolicy entry = policies.get(authMethod);
          if (entry != null) {
            ExcludedNetwork net = new ExcludedNetwork(ssid, bssid);
            entry.addExcludedNetwork(net);
          }
        }
      };
    RoamingPolicyParser parser = new RoamingPolicyParser(handler);

    FileInputStream inputStream = null;
    try {
      inputStream = new FileInputStream(configPolicyFile);
      parser.readXML(inputStream);
    } catch (Exception e) {
      throw e;
    } finally {
      closeQuietly(inputStream);
    }
  }

  /**
   * dismissAlert - dismisses currently showing connection event alert
   */
  private void dismissAlert()
  {
    // The listener is detached only when an alert is active. Without an active alert there is
    // nothing to dismiss and the listener is left as is.
    if (activeAlert != null) {
      if (alertPresenter != null) {
        alertPresenter.dismissAlert(activeAlert.alertText);
      }
      activeAlert = null;
      EventManager.getInstance().detachListener(connectionListener);
      connectionListener = null;
    }
  }

  /**
   * Loads the file containing Partner specific policies.
   *
   * @param context
   *          current context
   * @param notificationHandler
   *          to be used to display alerts for roaming
   */
  void load(Context context, NotificationHandler notificationHandler)
  {
    ConfigManager configManager = ConfigManager.getInstance(context);

    // A fresh map on every load, so a reload drops policies from the previous file.
    policies = new HashMap<String, AuthMethodPolicy>();

    /** Load partner CM policy file */
    ConfigFile[]
        files =
            new ConfigFile[]{ConfigFile.AppProfile_PartnerConfig, ConfigFile.AppProfile,
                ConfigFile.AppBundle_PartnerConfig};

    // Partner config locations are listed ahead of the plain app profile and the bundled partner
    // config.
    File cfgFile = configManager.findConfigFile(files, policyFile);
    if (cfgFile != null) {
      loadFile(cfgFile);
      OmLogger.info(logTag, "Loading from path = " + cfgFile.getPath());
    } else {
      OmLogger.info(logTag, "File not found fileName = " + policyFile);
    }

    // Assigned after parsing. Until load() runs, handleRoaming() shows no alert and returns false.
    alertPresenter = notificationHandler;
  }

  /**
   * Is the network considered as 'Roaming' based on the auth methods map
   *
   * @param network
   *          current network.
   */
  public boolean isRoaming(WifiNetwork network)
  {
    boolean result = false;
    // Exclusive networks are never roaming. Otherwise a network is roaming when an auth method
    // policy matches and the network is not on that policy's exclusion list.
    if (!network.isExclusive()) {
      AuthMethodPolicy policy = findPolicy(network.getAuthMethod());
      result = policy == null ? false :
                  !policy.isExcluded(policy, network);
    }
    return result;
  }

  /**
   * Processes preconnect events and display alert for partner specific roaming
   * networks.
   *
   * @param preconnectEvt
   *          current event
   * @param callback
   *          connect actions to run when the alert is accepted.
   * @return event processed.
   */
  public boolean processPreconnectEvent(OMPreConnectEvent preconnectEvt, final ConnectCallback callback)
  {
    WifiNetwork network = preconnectEvt.getWifiNetwork();
    ConnectionSource source = preconnectEvt.getConnectionMode();

    // The flag is cleared on every attempt, so it reflects only an alert shown for this connect.
    network.setRoamingAlertShown(false);

    // If CM handles roaming for the network
    // display roaming alert if necessary
    if (this.isRoaming(network)) {
      // If an alert is shown, false is returned and the connect waits for the user. onAccept then
      // proceeds through the callback.
      return !handleRoaming(network, preconnectEvt.getConnectionMode(), callback);
    }
    return true;
  }

  /**
   * Processes prelogin events and display alert for partner specific roaming
   * networks. Post alert, broadcasts available events
   *
   * @param prelogin
   *          current event
   * @return event processed.
   */
  public boolean processPreloginEvent(OMPreLoginEvent prelogin)
  {
    final WifiNetwork network = prelogin.getWifiNetwork();
    if (this.isRoaming(network)) {
      ConnectCallback callback = new ConnectCallback()
        {
          @Override
          public void proceedConnect(WifiNetwork network, ConnectionSource source)
          {
            /** Broadcast OMLoginEvent after alerting. */
            OMLoginEvent loginEvt = new OMLoginEvent(network);
            EventCenter.getInstance().broadcast(loginEvt);
          }
        };
      if (!handleRoaming(network, prelogin.getConnectionMode(), callback)) {
        callback.proceedConnect(network, prelogin.getConnectionMode());
      }
    }
    // Always false, whether or not an alert was shown. Login continues through the OMLoginEvent
    // broadcast on accept, or at once when no alert is shown.
    return false;
  }

  /**
   * Encapsulates Excluded network details to be used to ignore roaming alerts.
   */
  class ExcludedNetwork
  {
    private String ssid;
    private String realm;

    public ExcludedNetwork(String ssid, String realm)
    {
      this.ssid = ssid;
      this.realm = OmFormat.convertToOMFormat(realm);
    }

    /**
     * Compare with another excluded network. If this realm is null or empty,
     * it matches any realm.
     *
     * @param network
     * @return true or false
     */
    public boolean compareTo(ExcludedNetwork network)
    {
      // Called on the excluded entry with the incoming network as argument. An exclusion without a
      // realm matches that SSID on any realm. SSID and realm compare case-insensitively, and ssid
      // must not be null.
      return (this.ssid.compareToIgnoreCase(network.ssid) == 0 && (StringUtil2.isNullOrEmpty(this.realm) || (network.realm != null && this.realm
                                                                                                                        .compareToIgnoreCase(network.realm) == 0)));
    }

    /**
     * toString - returns the ssid and, if present, the realm. Added for debug purposes
     */
    @Override
    public String toString()
    {
      return (realm == null) ? ssid : ssid + " <" + realm + ">";
    }
  }

  class AuthMethodPolicy
  {
    private String alertText = null;
    private String authMethod = null;
    private List<ExcludedNetwork> excludedNetworks = null;

    AuthMethodPolicy(String authMethod, String alertText)
    {
      this.authMethod = authMethod;
      this.alertText = alertText;
      excludedNetworks = new LinkedList<ExcludedNetwork>();
    }

    /**
     * Add an OM SSID to network exclusion list for the AuthMethodPolicy
     *
     * @param network
     *          Details of Excluded network
     */
    void addExcludedNetwork(ExcludedNetwork network)
    {
      excludedNetworks.add(network);
    }

    /**
     * Checks if a network is on the list of auth-methods exclusions
     *
     * @param policy
     *          not used.
     * @param network
     *          current network.
     * @return true or false
     */
    boolean isExcluded(AuthMethodPolicy policy, WifiNetwork network)
    {
      // The incoming network goes through the same constructor as file entries, so its realm is
      // converted the same way before comparison.
      ExcludedNetwork incomingNetwork = new ExcludedNetwork(network.ssid, network.bssid);
      boolean result = false;
      /** Check for existence of network in excluded list */
      for (ExcludedNetwork excludedNetwork : excludedNetworks) {
        if (excludedNetwork.compareTo(incomingNetwork)) {
          OmLogger.info(logTag, "Network " + incomingNetwork.toString() + "is excluded from roaming alerts...");
          return true;
        }
      }
      return result;
    }
  }

  /**
   * Callback to connect a WiFi network after the roaming alert was accepted.
   */
  public interface ConnectCallback
  {
    /*
     * Proceeds with the connect attempt.
     * @param network network to connect to
     * @param source current active source
     */
    void proceedConnect(WifiNetwork network, ConnectionSource source);
  }
}
