/*
 * Wraps the app's default SharedPreferences, plus several private preference files (log counters,
 * SSID exclusion and preferred lists, referrer token), behind one process-wide singleton. A few
 * values are read into fields once in the constructor and kept in step by their own setters, while
 * most getters read the store on every call. The client ID path starts in getClientID, which may
 * post RETRIEVE_CLIENT_ID to ClientIdHandler on the main looper; the handler calls
 * retrieveClientId, whose DialerIdRetriever listener posts HANDLE_CLIENT_ID back, and that message
 * saves the ID and broadcasts it. A static ClientIdState, shared with the listener, stops a second
 * retrieval from starting while one is running or after an ID was received.
 */
package com.sollevel.config;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sollevel.R;
import com.sollevel.bus.EventCenter;
import com.sollevel.events.OMClientIDReceivedEvent;
import com.sollevel.events.OMRequestAcaReissueEvent;
import com.sollevel.themis.ThemisKey;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.HexCodec;
import com.sollevel.util.SharedKeyCrypto;
import com.sollevel.util.StringUtil2;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class manages application wide preferences
 *
 * Persistent Data (Preferences):
 * Client ID        - String
 * Last Update time - long
 * Activation State - int
 * Preference profile ID - String
 */
public class ApplicationPrefs
{
    
    /**
     * Created on the first getInstance call and reused after that, so the Context passed by later
     * callers is ignored.
     */
    private static ApplicationPrefs instance;

    /**
     * Only the first call's Context is kept; every later call returns the same object, whose
     * cached fields stay in step only through its own setters.
     */
    public static ApplicationPrefs getInstance(Context context)
    {
        if (instance == null)
            instance = new ApplicationPrefs(context);

        return instance;
    }

    // default activated values
    private static final int        NOT_ACTIVATED             =0;
    /**
     * Values 0 to 3 double as indexes into the name array in getAppActivatedStateString, and
     * getPreSuspensionState's default of 1 assumes ACTIVATED_DEFAULT stays 1, so renumbering these
     * breaks both.
     */
    private static final int        ACTIVATED_DEFAULT         =1;
    private static final int        ACTIVATED_COMPLETE        =2;
    private static final int        ACTIVATED_SUSPENDED       =3;

    // ClientID handler used to trigger retrieving Dialer ID on the main looper
    private static ClientIdHandler  handler                   = null;
    /**
     * The Context from the first getInstance call; used for resources, system services and the
     * separate preference files opened by name below.
     */
    private Context                 context                   = null;

    /**
     * Default shared preferences of the app; most keys in this class live here, including the
     * Themis key entries and the errorcode_bssid JSON.
     */
    private final SharedPreferences prefs;
    /**
     * The fields from here to pendingAdRecord mirror stored keys: each is loaded once in the
     * constructor and changed only by this class's matching setter, so writes to those keys made
     * some other way are not seen by this instance.
     */
    private boolean                 fhisDebugSetting;
    private boolean                 preFroyo;
    private boolean                 simulateWifiOnly;
    private boolean                 clientActivated;
    private boolean                 configUpdated;
    private boolean                 fhisDebugMode;
    private boolean                 dsDebugMode;
    private int                     appDataVersion;
    /**
     * Holds one of the NOT_ACTIVATED to ACTIVATED_SUSPENDED values; getClientID, isSuspended and
     * setLastDemeterUploadTime read this field rather than the store.
     */
    private int                     activatedState;
    private String                  notificationUuid;
    /**
     * Cached copy of the AD_RECORD_POST_STATUS key, returned by getPendingAdIdRecord without
     * touching the store.
     */
    private String                  pendingAdRecord;

    /**
     * Progress of a client ID retrieval: INIT lets retrieveClientId start a request, while
     * RETRIEVING_CLIENT_ID and RECEIVED_CLIENT_ID both make it return without one.
     */
    public enum ClientIdState {
        INIT,
        RETRIEVING_CLIENT_ID,
        RECEIVED_CLIENT_ID
    }

    /**
     * Static so the anonymous DialerIdRetriever listener and retrieveClientId see one value; the
     * listener reads and changes it through getState and setState.
     */
    private static ClientIdState    state                     = ClientIdState.INIT;

    /**
     * Set to true by isWiFiOnly when the device reports no phone type; no code here sets it back
     * to false.
     */
    private boolean                 noTelephony;

    private ApplicationPrefs(Context appContext)
    {
        context = appContext;
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        // The "SimulateEclair" key feeds preFroyo; simulate writes its froyo argument under the
        // same key, so the two must stay paired.
        preFroyo = prefs.getBoolean("SimulateEclair", false);
        simulateWifiOnly = prefs.getBoolean("SimulateWifiOnly", false);

        clientActivated = prefs.getBoolean("client_activated", false);
        configUpdated = prefs.getBoolean("config_updated", false);
        appDataVersion = prefs.getInt("app_data_version", 0);
        // A fresh install has no activated_state key, so the state starts as NOT_ACTIVATED (0).
        activatedState = prefs.getInt("activated_state", NOT_ACTIVATED);
        notificationUuid = prefs.getString("notification_uuid", null);
        pendingAdRecord = prefs.getString("AD_RECORD_POST_STATUS", null);
        fhisDebugSetting = prefs.getBoolean("fhis_debug_setting", false);
        fhisDebugMode = prefs.getBoolean("fhis_debug_mode", false);
        dsDebugMode = prefs.getBoolean("ds_debug_mode", false);
    }

    /**
     * Static so ClientIdHandler can store a received ID with only a Context; writes the "dialerId"
     * key that getClientID, getValidClientId and isDefaultClientId read, and commit writes it
     * before returning.
     */
    public static void setClientID(Context context, String sClientID)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putString("dialerId", sClientID);
        spe.commit();
    }

    /**
     * Reads from the separate "log_pref" file, not the default preferences; 0 when nothing has
     * been stored yet.
     */
    public int getActivationLogCounter()
    {
        SharedPreferences pref = context.getSharedPreferences("log_pref", Context.MODE_PRIVATE);
        return pref.getInt("activation", 0);
    }

    /*
     * Stores the activation log counter in the log shared preference file.
     */
    public void addActivationLogCounter(int increasedCounter)
    {
        SharedPreferences pref = context.getSharedPreferences("log_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // reset the counter value when it reaches 9999.
        if(increasedCounter==9999)
            editor.putInt("activation",0);
        else
            editor.putInt("activation",increasedCounter);
        editor.commit();
    }
    
    /*
     * Retrieve connection log counter.
     */
    public int getConnectionLogCounter()
    {
        SharedPreferences pref = context.getSharedPreferences("log_pref", Context.MODE_PRIVATE);
        return pref.getInt("connection", 0);
    }
    
    /*
     * Stores the connection log counter in the log shared preference file.
     */
    public void addConnectionLogCounter(int increasedCounter)
    {
        SharedPreferences pref = context.getSharedPreferences("log_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Same wrap as the activation counter: passing 9999 stores 0, any other value is stored as
        // given.
        if(increasedCounter==9999)
            editor.putInt("connection",0);
        else
            editor.putInt("connection",increasedCounter);
        editor.commit();
    }
    
    /*
     * Stores the network characterization log counter.
     */
    public void addNetworkLogCounter(int increasedCounter)
    {
        SharedPreferences pref = context.getSharedPreferences("log_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Wraps at 9999 like the other two counters; the key spelling "networkCharecterization"
        // must match getNetworkLogCounter exactly or reads fall back to 0.
        if(increasedCounter==9999)
            editor.putInt("networkCharecterization",0);
        else
            editor.putInt("networkCharecterization",increasedCounter);
        editor.commit();
    }
    
    /*
     * Gets network characterization log counter
     */
    public int getNetworkLogCounter()
    {
        SharedPreferences pref = context.getSharedPreferences("log_pref", Context.MODE_PRIVATE);
        return pref.getInt("networkCharecterization", 0);
    }
    
    /**
     * Clears the whole "log_pref" file, so all three log counters read 0 afterwards.
     */
    public void clearJsonLogPrefStore()
    {
        SharedPreferences pref = context.getSharedPreferences("log_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.commit();
    }
    
    /**
     * Clears every key in the default preferences, including keys this class does not list in
     * clearSdkPrefs, such as session_limit_timeout and the Themis key entries.
     */
    public void clearPrefs()
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }
    
    /**
     * Removes a fixed list of keys from the default preferences, then clears credential data
     * through UserPreferences and the Themis key entries. Keys not in the list, such as
     * session_limit_timeout, sdk_key, cellular_rx, cellular_tx, AD_RECORD_POST_STATUS and the
     * UsageCapWarned keys, survive, as do the separate log, SSID list and referrer files.
     */
    public void clearSdkPrefs()
    {
        SharedPreferences.Editor editor = prefs.edit();
        
        // All removals go into one editor and nothing is written until commit, so the whole batch
        // lands together.
        editor.remove("SimulateEclair");
        editor.remove("SimulateWifiOnly");
        editor.remove("client_activated");
        editor.remove("config_updated");
        editor.remove("app_data_version");
        editor.remove("activated_state");
        editor.remove("notification_uuid");
        editor.remove("show_account_settings");
        editor.remove("aca_migration_attempt_ts");
        editor.remove("preference_profile_id");
        editor.remove("cfc_regcheck_ts");
        editor.remove("client_base_version");
        editor.remove("dialerId");
        editor.remove("GUID");
        editor.remove("performing_silent_provision");
        editor.remove("hsf_google_api_key");
        editor.remove("json_log_dncs");
        editor.remove("last_bundle_extracted");
        editor.remove("last_demeter_upload");
        editor.remove("last_onnet_sent_cal");
        editor.remove("last_successful_act_token");
        editor.remove("lastupdate");
        editor.remove("notification_uuid");
        editor.remove("onnet_success_counter");
        editor.remove("onnet_failure_counter");
        editor.remove("onnet_success_mac_addrs");
        editor.remove("onnet_failure_mac_addrs");
        editor.remove("sdk_base_version");
        editor.remove("AppVersionCode");
        editor.remove("8021x_cert_suffix");
        editor.remove("THEMIS_PROBE_CACHE_TS");
        editor.remove("show_account_settings");
        editor.remove("last_db_maintenance_ts");
        editor.remove("FirstLaunchDone");
        editor.remove("wifi_ip_reporting");
        editor.remove("pre_suspension_state");
        editor.remove("dialer_data_key");
        editor.remove("fhis_debug_setting");
        editor.remove("fhis_debug_mode");
        editor.remove("ds_debug_mode");
        editor.remove("dialerCounter");
        editor.remove("old_logs_deleted");
        editor.remove("ACAMigrated");
        editor.remove("AutoAssigned");
        editor.remove("UserSelected");
        editor.remove("CRED_TYPE");
        editor.remove("cred_verified");
        editor.remove("prefix");
        editor.remove("passwd");
        editor.remove("ACTIVATION_EMAIL");
        editor.remove("username");
        editor.remove("temp_prefix");
        editor.remove("temp_username");
        editor.remove("temp_passwd");
        editor.remove("temp_domain");
        editor.remove("cred_state");
        editor.remove("savepwd");
        editor.remove("auto_connect");
        editor.remove("auto_connect_new");
        editor.remove("timestamp");
        editor.remove("usage_start_date");
        editor.remove("mds_usage_warning");
        editor.remove("mds_usage_limit");
        editor.remove("mds_usage_unit");
        editor.remove("report_interval");
        editor.remove("pin");
        editor.remove("email");
        editor.remove("profile_id");
        editor.remove("scan_notify_enable_state");
        editor.remove("scan_notify_snooze_state");
        editor.remove("next_scan_notify_time");
        editor.remove("white_list_db");
        editor.remove("hotspot_distance_unit");
        editor.remove("hotspot_offline_data_on");
        editor.remove("hsf_site_type_filter");
        editor.remove("last_search_hsf_preview_time");
        editor.remove("offline_download_status");
        editor.remove("offline_regions_status");
        editor.remove("offline_update_retry_hours");
        editor.remove("whats_new_display_launch");
        editor.remove("registration_id");
        editor.remove("settings_language");
        editor.remove("auth_check_result");
        editor.remove("previous_auth_check_result");
        editor.remove("previous_auth_check_NAI");
        editor.remove("vpn_pref");
        editor.remove("themis_min_threshold_ps");
        editor.remove("credentials_checked");
        editor.remove("internet_detection");
        editor.remove("app_version");
        editor.remove("using wifi_a.db");
        editor.remove("debugging");
        editor.remove("log_level");
        editor.remove("null");
        editor.remove("test_profile");
        editor.remove("launch_time");
        editor.remove("using blnwrk_a.db");
        editor.remove("all_notify_enable_state");
        editor.remove("important_notify_enable_state");
        editor.remove("using false_networks_a.db");
        editor.remove("using hotspot_a.db");
        editor.remove("appVersion");
        editor.remove("iseel_keys_valid");
        editor.remove("credentials_checked_remaining_retry");
        editor.remove("credentials_verified_time");
        editor.remove("probe_dialer_counter");
        editor.remove("vpn_app_permission");
        editor.remove("vpn_mode");
        editor.remove("vpn_location");
        editor.remove("ThemisDnsAPQueryLastCallTime");
        editor.remove("ThemisDnsAPQueryTtml");
        editor.remove("ThemisRestAPQueryLastCallTime");
        editor.remove("ThemisRestAPQueryTtml");
        editor.remove("errorcode_bssid");
        editor.remove("aca_suspend_index");
        editor.remove("device_status");
        editor.remove("aca_reissue_attempt_ts");

        // Committing here stores the removals before UserPreferences and deleteThemisKey open
        // their own edits.
        editor.commit();
        UserPreferences.getInstance(context).clearUserCredData();
        UserPreferences.getInstance(context).clearDomain();
        UserPreferences.getInstance(context).clearPassword();
        deleteThemisKey();
    }
    
    /**
     * Removes the whole errorcode_bssid JSON, which also holds retryCount from
     * setAcaReissueRetryCount, so getAcaReissueRetryCount reads 0 afterwards.
     */
    public void clearUniqueBssidList()
    {
        SharedPreferences.Editor editor = prefs.edit();

        editor.remove("errorcode_bssid");

        editor.commit();
    }
    
    /**
     * Reads the versionCode of this app's own package from PackageManager on each call; any
     * exception is logged and the method returns 0.
     */
    public int getVersionCode()
    {
        int iVersionCode = 0;
        try
        {
            iVersionCode = context.getPackageManager().getPackageInfo(
                                   context.getApplicationInfo().packageName, 0).versionCode;
        }
        catch (Exception e)
        {
            com.sollevel.util.OmLogger.error("OM.ApplicationPrefs", "Exception: " + e.getMessage());
            iVersionCode = 0;
        }
        
        com.sollevel.util.OmLogger.info("OM.ApplicationPrefs", "Application Data Version:" + iVersionCode);

        return iVersionCode;
    }

    /**
     * Stores the running version code so that comparing getStoredAppVersionCode with
     * getVersionCode tells whether the installed version differs from the one last stored.
     */
    public void storeCurrentAppVersionCode()
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("AppVersionCode", getVersionCode());
        editor.commit();
    }

    /**
     * @return the stored app version code, 0 if not found
     */
    public int getStoredAppVersionCode()
    {
        return prefs.getInt("AppVersionCode", 0);
    }
    
    
    /**
     * Stored under the "GUID" key; getDeviceId returns null until this is called.
     */
    public void     setDeviceId(String guid)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("GUID", guid);
        editor.commit();
    }

    public String getDeviceId()
    { 
        return prefs.getString("GUID", null);
    }
    
    public int getSDKBaseVersion()
    {
        return prefs.getInt("sdk_base_version", 0);
    }

    public void setSDKBaseVersion(int ver)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("sdk_base_version", ver);
        editor.commit();
    }
    
    public int getClientBaseVersion()
    {
        return prefs.getInt("client_base_version", 0);
    }

    public void setClientBaseVersion(int ver)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("client_base_version", ver);
        editor.commit();
    }

    /**
     * Defaults to 1, the ACTIVATED_DEFAULT value, when savePreSuspensionState has never run.
     */
    public int getPreSuspensionState()
    {
        return prefs.getInt("pre_suspension_state", 1);   // default is ACTIVATED_DEFAULT
    }

    /**
     * Snapshots the in-memory activatedState, not the stored one; restorePreSuspensionState reads
     * it back.
     */
    public void savePreSuspensionState() 
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("pre_suspension_state", activatedState);
        editor.commit();
    }
    
    /**
     * Goes through setActivatedState so both the field and the store change; with no saved
     * snapshot it restores ACTIVATED_DEFAULT.
     */
    public void restorePreSuspensionState() 
    {
        setActivatedState(getPreSuspensionState()); 
    }

    /*
     * getClientID will pull the active dialer id from the SharedPreference if it's defined.
     * Defined dialer Id does not necessary mean it's valid.   
     */
    public String getClientID()
    {
        // "00000" is the value used when no ID is stored; isDefaultClientId and getValidClientId
        // test for the same value.
        String dialerId = prefs.getString("dialerId", "00000");
        // The result depends on the cached state: ACTIVATED_COMPLETE with a missing or malformed
        // ID starts recovery, ACTIVATED_DEFAULT returns the secured device ID, NOT_ACTIVATED
        // returns "00001", and any other state returns the stored value.
        int currentActivatedState = getAppActivatedState();
        
        // If set as "00000" or the dialer Id format is invalid, and activation is complete then retrieve from server
        if ((isDefaultClientId() || (!DialerIdRetriever.isValidDialerId(dialerId))) && ( currentActivatedState == ApplicationPrefs.ACTIVATED_COMPLETE) )
        {
            // if the creds are ACA creds then re-issue ACA, 
            //else get the dialer id from the server 
            if (UserPreferences.getInstance(context).isAutoAssignedCredentials())
            {
                // With auto-assigned credentials no retrieval is posted; only the reissue event
                // goes out, and the stored value is returned as it is.
                com.sollevel.util.OmLogger.info("Client has ACA creds, but client is retrieving dialer id- sending re-issue request");
                EventCenter.getInstance().broadcast(new OMRequestAcaReissueEvent());
            }
            else
            {
                // send asynchronous message that will trigger retrieval of client id with retry on retry required.
                getHandler(context).sendEmpty(ClientIdHandler.RETRIEVE_CLIENT_ID);
                // The retrieval runs later on the main looper, so this call still returns the
                // stored value, for example "00000"; the new ID reaches "dialerId" only when
                // HANDLE_CLIENT_ID is processed, so callers must call again to see it.
                com.sollevel.util.OmLogger.info("OM.ApplicationPrefs", "Getting dialer id from server.");
            }
        } 
        // activated with the default bundle: use the secured device id
        else if (currentActivatedState == ApplicationPrefs.ACTIVATED_DEFAULT) 
        {
            // Replaces any stored ID whenever the app is activated with the default bundle, even a
            // valid one.
            dialerId = DeviceInfo.getSecuredDeviceId(context);
        }
        else if (currentActivatedState == ApplicationPrefs.NOT_ACTIVATED) 
        {
            // assign 00001 if not activated.
            dialerId = "00001";
        }
      
        // Example: stored "00000" and state ACTIVATED_COMPLETE with non-auto-assigned credentials
        // posts a retrieval and returns "00000"; state NOT_ACTIVATED returns "00001" whatever is
        // stored.
        return dialerId;
    }
    
    /**
     * Unlike getClientID, this ignores the activation state and starts no retrieval; it returns
     * null for the "00000" value or a value DialerIdRetriever rejects.
     */
    public String getValidClientId()
    {
      String dialerId = prefs.getString("dialerId", "00000");
    
      if ( dialerId.equals("00000") || ( !DialerIdRetriever.isValidDialerId(dialerId)) ) {
        com.sollevel.util.OmLogger.info("OM.ApplicationPrefs", "client id not available");
        dialerId = null;
      }
      
      return dialerId;
    }

    /**
     * True only when the stored value is "00000" or the key is absent; a malformed stored ID
     * returns false, which is why getClientID also calls DialerIdRetriever.isValidDialerId.
     */
    public boolean isDefaultClientId()
    {
        boolean isClientDialerId = true;
        if (prefs.getString("dialerId", "00000").equals("00000")){
            com.sollevel.util.OmLogger.info("OM.ApplicationPrefs", "client id not available");
        }
        else
            isClientDialerId = false;
        
        return isClientDialerId;
    }
    
    /**
     * Creates the single static ClientIdHandler on first use; its constructor stores the Context
     * in a static field that the main-looper handler uses when it runs.
     */
    private ClientIdHandler getHandler(Context appContext)
    {
        if (handler == null)
            handler = new ClientIdHandler(appContext);

        return handler;
    }
    
    /* Retrieves the client id from the dialer id server unless a retrieval
     * is already running or the client id was already received.
     */
    private void retrieveClientId()
    {
        // Locking the singleton makes the check of state and the move to RETRIEVING_CLIENT_ID one
        // step, so two callers cannot both start a request; the listener's setState changes state
        // without this lock.
        synchronized (this)
        {
            // ClientID assume to reflect the state of the retrieval.
            if ( (state != ClientIdState.RETRIEVING_CLIENT_ID) && (state != ClientIdState.RECEIVED_CLIENT_ID) )
            {
              // retrieve the client id from  the Dialer web server.
              // if it's in the invalid format then you should also send in request.
              // in this case let's change the state so that we don't send multiple request.
              state = ClientIdState.RETRIEVING_CLIENT_ID;
              
              // The URL comes from ConfigManager on every call, so a URL configured after an
              // earlier failed attempt is picked up on the next one.
              ConfigManager configMgr = ConfigManager.getInstance(context);
              final String url = configMgr.getDialerIdUrl();
      
              // A null or empty URL resets state to INIT in the else branch, so a later
              // getClientID can try again.
              if (!StringUtil2.isNullOrEmpty(url))
              {
                  // Builds a query string such as "lang=en_US&targetplatform=Android&...". Values
                  // are URL-encoded before they are joined.
                  StringBuilder params = new StringBuilder();
             
                  // Add all the info that is going out.
                  appendParam(params, "lang", Locale.getDefault().toString());
                  // These values come from app resources and are URL-encoded by appendParam like
                  // the others.
                  appendParam(params, "targetclass", context.getString(R.string.target_class));
                  appendParam(params, "targetplatform", "Android");
                  appendParam(params, "prodname", context.getString(R.string.entity_name));
                  appendParam(params, "prodversion", context.getString(R.string.ipass_internal_version_number));
                  appendParam(params, "guid", DeviceInfo.getSecuredDeviceId(context));
                  appendParam(params, "profile", ConfigManager.getInstance(context).getProfileID());
                  appendParam(params, "customer", ConfigManager.getInstance(context).getCompanyID());
                  
                  // Manufacturer and model are first XML-escaped by StringUtil2 and then
                  // URL-encoded by appendParam.
                  appendParam(params, "manufacturer", StringUtil2.XmlEscape(Build.MANUFACTURER));
                  appendParam(params, "model", StringUtil2.XmlEscape(Build.MODEL));
                  // When no activation email is stored and this returns null, appendParam writes
                  // the pair as "emailaddress=null".
                  appendParam(params, "emailaddress", UserPreferences.getInstance(context).getActivationEmail());
                  
                  
                  // Now that we have built the params start the client id retrieval.
                  new DialerIdRetriever(url, "application/text", context.getResources().getString(R.string.aca_key_value))
                      .getDialerId(url + "?" + params.toString(), 0, new DialerIdRetriever.DialerIdListener()
                      {
                              // Through getState and setState the retriever reads and changes the
                              // same static state retrieveClientId checks, so another request can
                              // start only after the state is set to something other than the two
                              // blocking values.
                              @Override
                              public ClientIdState getState()
                              {
                                  return state;
                              }
      
                              // The ID is not stored here: it is packed into a HANDLE_CLIENT_ID
                              // message so saving and broadcasting happen on the main looper.
                              @Override
                              public void handleReceivedDialerId(String clientId)
                              {
                                  // when retrieved client id then send message to handler to process it.
                                  Message msg = new Message();
                                  msg.what = ClientIdHandler.HANDLE_CLIENT_ID;
                                  
                                  Bundle data = new Bundle();
                                  // ClientIdHandler reads the ID back under this same
                                  // DIALER_DATA_KEY.
                                  data.putString(ClientIdHandler.DIALER_DATA_KEY, clientId);
                                  msg.setData(data);
                                  getHandler(context).send(msg);
                              }
      
                              @Override
                              public void setState(ClientIdState newState)
                              {
                                  state = newState;
                              }
                         });
                }
                else
                {
                    // Without a URL no request is sent, and state goes back to INIT so the next
                    // getClientID call can try again.
                    com.sollevel.util.OmLogger.error("OM.ApplicationPrefs", "invalid dialer id URL");
                    state = ClientIdState.INIT;
                }
          }
          else
          {
              // A retrieval is already running or an ID was already received, so only the current
              // state is logged.
              com.sollevel.util.OmLogger.info("OM.ApplicationPrefs",  "state: " + state.toString());
          }
        } // synchronized
    }

    /**
     * @param param builder the parameter is appended to [param1=value]
     * @param name parameter name param1
     * @param value parameter value
     */
    private void appendParam(StringBuilder param, String name, String value)
    {
        // A null value stays null and String.format then writes it as "null"; if UTF-8 encoding
        // throws, the raw value is used.
        String encoded = value;
        try
        {
            if (value != null)
                encoded = URLEncoder.encode(value, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            com.sollevel.util.OmLogger.error("OM.ApplicationPrefs", "Exception: " + e.getMessage());
        }
        // Example: on an empty builder, appendParam(sb, "lang", "en US") appends "lang=en+US"; a
        // second call with ("guid", "a&b") appends "&guid=a%26b".
        name = String.format("%s=%s", name, encoded);
        
        // A separator is added only once the builder holds a pair, so the query string has no
        // leading '&'.
        if (param.length() != 0)
        {
            param.append("&" + name);  // add '&' if not first param
        }
        else
        {
            param.append(name);
        }
    }

    /**
     * Cached at construction; no method here stores a value under client_activated, so this
     * reflects the value present at startup.
     */
    public boolean isClientActivated()
    {
        return clientActivated;
    }

    public int getAppActivatedState()
    {
        return activatedState;
    }
    
    /**
     * The field is updated first so getters see the new state at once; there is no range check,
     * and a value outside 0 to 3 is stored as given and logged as "?".
     */
    public void setActivatedState(int state)
    {
        com.sollevel.util.OmLogger.info("OM.ApplicationPrefs", "setActivatedState=" + getAppActivatedStateString(state));
        
        activatedState = state;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("activated_state", activatedState);
        editor.commit();
    }

    /**
     * Example: 2 gives "ACTIVATED_COMPLETE", while -1 or 4 fail the range check and give "?".
     */
    public static String getAppActivatedStateString(int state)
    {
        String[] activatedStates =
            { "NOT_ACTIVATED", "ACTIVATED_DEFAULT", "ACTIVATED_COMPLETE", "ACTIVATED_SUSPENDED" };
        String stateName = "?";
        if ((state >= 0) && (state < activatedStates.length))
            stateName = activatedStates[state];
        return stateName;
    }
    
    public void setActivePreferenceProfileIdID(String profileId)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("preference_profile_id", profileId);
        editor.commit();
    }

    public String getActivePreferenceProfileIdID()
    {
        return prefs.getString("preference_profile_id", null);
    }

    /**
     * Returns the app_data_version read at construction; no method here writes that key.
     */
    @Deprecated
    public int getAppDataVersionCode()
    {
        return appDataVersion;
    }

    public void setDeviceStatus(int deviceStatus)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("device_status", deviceStatus);
        editor.commit();
    }
    
    public int getDeviceStatus()
    {
        return prefs.getInt("device_status", 0);
    }
    
    /**
     * Reads the cached field, so it reflects the last setActivatedState call, not writes made to
     * the store some other way.
     */
    public boolean isSuspended()
    {
        boolean isSuspended = false;
        if (getAppActivatedState() == ApplicationPrefs.ACTIVATED_SUSPENDED)
        {
            isSuspended = true;
        }
        return isSuspended;
    }

    public void setLastUpdate(long timeInMillis)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("lastupdate", timeInMillis);
        editor.commit();
    }

    public long getLastUpdate()
    {
        return prefs.getLong("lastupdate", 0);
    }

    /**
     * Returns "" when no update time is stored (0). The formatter is set to GMT so output does not
     * depend on the device time zone; for example 86400000 gives "01/02/1970 00:00:00".
     */
    public String getLastProfileUpdate()
    {
        // GMT timestamp formatted as MM/dd/yyyy HH:mm:ss
        String profileUpdate = "";
        if (0 != getLastUpdate())
        {
            Date currDate = new Date(getLastUpdate());
            SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            String GMTTime = currDate.toGMTString();
                        
            profileUpdate = format.format(currDate);
        }
        return profileUpdate;
    }

    /**
     * Also "" for 0, but this formatter keeps the device's default time zone and Z appends its
     * offset; with a GMT device, 86400000 gives "1970-01-02 00:00:00.000+0000".
     */
    public String getProfileUpdate()
    {
        String profileUpdate = "";
        
            if (0 != getLastUpdate())
            {
                Date currDate = new Date(getLastUpdate());
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
            
                profileUpdate = format.format(currDate);
            }
            return profileUpdate;
        }
    

    public void setJsonLogDncs(long lastUploaded)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("json_log_dncs", lastUploaded);
        editor.commit();
    }
    
    public long getJsonLogDncs()
    {
        return prefs.getLong("json_log_dncs", 0);
    }
    
    public void setLastSuccessfulActivationToken(String token)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("last_successful_act_token", token);
        editor.commit();
    }
    
    public String getLastSuccessfulActivationToken()
    {
        // Defaults to an empty string, not null, when no token has been stored.
        return prefs.getString("last_successful_act_token","");
    }

    public boolean getDoingSilentProvision()
    {
        return prefs.getBoolean("performing_silent_provision", false);
    }

    public void setDoingSilentProvision(boolean doingSilentProvision)
    {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("performing_silent_provision", doingSilentProvision);
        edit.commit();
    }

    public void setHSFGoogleAPIKey(String key)
    {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("hsf_google_api_key", key);
        edit.commit();
    }
    
    /**
     * The froyo argument is stored under "SimulateEclair", which the constructor reads back into
     * preFroyo; both fields change at once so getters agree with the store.
     */
    public void simulate(boolean wifiOnly, boolean froyo)
    {
        simulateWifiOnly = wifiOnly;
        preFroyo = froyo;
        
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("SimulateWifiOnly", wifiOnly);
        edit.putBoolean("SimulateEclair", froyo);
        edit.commit();
    }

    public boolean isPreFroyo()
    {
        return preFroyo;
    }
    
    /**
     * Queries TelephonyManager on each call; once phone type NONE is seen, noTelephony stays true
     * for the life of the instance, and simulateWifiOnly forces true on any device.
     */
    public boolean isWiFiOnly()
    {        
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        {
            noTelephony = true;
        }

        return noTelephony || simulateWifiOnly;
    }
    
    /**
     * The flag selects the key: true reads onnet_success_counter, false reads
     * onnet_failure_counter, each 0 when absent.
     */
    public int getOnNetCounter(boolean isOnNet)
    {
        String counterKey = "onnet_failure_counter"; 
        if (isOnNet)
        {
            counterKey = "onnet_success_counter";
        }

        return prefs.getInt(counterKey, 0);
    }
    
    /**
     * Uses the same key choice as getOnNetCounter; the caller supplies the full new count.
     */
    public void setOnNetCounter(boolean isOnNet, int count)
    {
        String counterKey = "onnet_failure_counter"; 
        if (isOnNet)
        {
            counterKey = "onnet_success_counter";
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(counterKey, count);
        editor.commit();
    }
    
    /**
     * The success and failure lists live under separate keys chosen by isOnNet, as in the counters
     * above.
     */
    public void setOnNetMacAddrs(boolean isOnNet, String value)
    {
        String key = "onnet_failure_mac_addrs"; 
        if (isOnNet)
        {
            key = "onnet_success_mac_addrs";
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }
    
    public String getOnNetMacAddrs(boolean isOnNet)
    {
        String key = "onnet_failure_mac_addrs"; 
        if (isOnNet)
        {
            key = "onnet_success_mac_addrs";
        }

        return prefs.getString(key, "");
    }
    
    public void removeOnNetMacAddrs(boolean isOnNet)
    {
        String key = "onnet_failure_mac_addrs"; 
        if (isOnNet)
        {
            key = "onnet_success_mac_addrs";
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.commit();
    }
    
    /**
     * Defaults to true when the key is absent; no method here writes wifi_ip_reporting.
     */
    public boolean reportWiFiIP()
    {
        return prefs.getBoolean("wifi_ip_reporting", true);
    }

    /**
     * Reads from prefs, the same default file as the local defaultPrefs; the key is absent until
     * setFirstLaunchDone runs, so this returns true until then.
     */
    public boolean isFirstLaunch()
    {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // on the first launch, the preference key is not there yet.
        return !prefs.getBoolean("FirstLaunchDone", false);
    }
    
    public void setFirstLaunchDone()
    {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor spe = prefs.edit();
        spe.putBoolean("FirstLaunchDone", true);
        spe.commit();
    }

    public boolean isAccountSettingsEnabled()
    {
        return prefs.getBoolean("show_account_settings", true);
    }
    
    public void enableAccountSettings(boolean enable)
    {
        SharedPreferences.Editor spe = prefs.edit();
        spe.putBoolean("show_account_settings", enable);
        spe.commit();
    }
    
    /**
     * Keeps a JSON object in errorcode_bssid shaped like
     * {"errorCode":{"5":["cur_status"]},"retryCount":n}. Each entry is currBssid and statusBssid
     * joined by "_", and a new entry is added only when no entry under that error code has the
     * same status part. Example: code 5 with ("a","b") stores "a_b"; a later ("c","b") finds "b"
     * and adds nothing, while ("c","d") adds "c_d".
     */
    public void setErrorCodeWithBssid(int errorCode, String currBssid, String statusBssid)
    {
        String bssid = currBssid +"_"+statusBssid;
        
        String sErrorCode = String.valueOf(errorCode);
        
        String BssidFromPref = prefs.getString("errorcode_bssid","");
        
        JsonObject bssidJsonObject = new JsonObject();
        boolean found = false;

        JsonArray array = null;
        
        if (StringUtil2.isNullOrEmpty(BssidFromPref)==false)
        {    
            JsonParser parser = new JsonParser();
            // The stored object is parsed and rewritten whole, so a retryCount property written by
            // setAcaReissueRetryCount is kept.
            bssidJsonObject = parser.parse(BssidFromPref).getAsJsonObject();
            
            JsonObject errCodeList = bssidJsonObject.getAsJsonObject("errorCode");
            
            //errorCode_bssid of json object is null, then there is no any bssid with status code available in the shared pref,
            //first creating errorCode_bssid json object and then add to bssid json object
            if (errCodeList!= null)
            {
                if(errCodeList.has(sErrorCode))
                {
                    array = errCodeList.getAsJsonArray(sErrorCode);
                    
                    // Entries are added only to an array that already holds at least one element;
                    // an existing empty array is left as it is.
                    if(array.size() > 0)
                    {   
                        Iterator<JsonElement> errIterator = array.iterator();
                        
                        while(errIterator.hasNext())
                        {
                            JsonElement jsonElement = errIterator.next();
                            
                            String sBssidState = jsonElement.getAsString();
                            
                            String[] bssidStateList = sBssidState.split("_");
                            // Only the part after the first "_" is compared, which with the
                            // "cur_status" entry format is the status BSSID, so uniqueness is by
                            // status BSSID alone.
                            if(bssidStateList[1].equals(statusBssid))
                                   {
                                        found = true;
                                           break;
                                   } 
                        }
                        if(found == false)
                        {
                            array.add(bssid);
                            
                            errCodeList.add(sErrorCode, array);
                            
                            bssidJsonObject.add("errorCode", errCodeList);
                        }
                    }
                }
                else
                {
                    array = new JsonArray();
                    array.add(bssid);
                    
                    errCodeList.add(sErrorCode, array);
                    
                    bssidJsonObject.add("errorCode", errCodeList);
                }
            }
            else
            {
                // The stored JSON had no errorCode object, for example when it held only
                // retryCount, so a fresh one with this code's array is added.
                array = new JsonArray();
                array.add(bssid);
                
                JsonObject errJsonObject = new JsonObject();
                errJsonObject.add(sErrorCode, array);
                
                bssidJsonObject.add("errorCode", errJsonObject);
            }
        }
        else
        {
            // Nothing stored yet: the object starts with only the errorCode map holding this one
            // entry.
            array = new JsonArray();
            array.add(bssid);
            
            JsonObject errJsonObject = new JsonObject();
            errJsonObject.add(sErrorCode, array);
            
            bssidJsonObject.add("errorCode", errJsonObject);
        } 
            // The object is written back on every call, even when the entry was already present
            // and nothing changed.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("errorcode_bssid", bssidJsonObject.toString());
            editor.commit();

    }
    
   
    /**
     * Counts the entries stored for one error code by setErrorCodeWithBssid; returns 0 when
     * nothing is stored, there is no errorCode object, or the code is absent. Example: after
     * ("a","b") and ("c","d") under code 5, this returns 2.
     */
    public int getUniqueBssidCount(int errorcode)
    {
        int bssidCount = 0;
        
        String sErrorCode = String.valueOf(errorcode);
        
        String BssIdFromPref = prefs.getString("errorcode_bssid","");

        if (StringUtil2.isNullOrEmpty(BssIdFromPref)==false)
        {
            
            JsonParser parser = new JsonParser();
            JsonObject bssIdJsonObject = parser.parse(BssIdFromPref).getAsJsonObject();
            
            JsonObject errJsonObject = bssIdJsonObject.getAsJsonObject("errorCode");
            
            if((errJsonObject != null) && (errJsonObject.size()>0))
            {
                if(errJsonObject.has(sErrorCode))
                {
                    JsonArray array = errJsonObject.getAsJsonArray(sErrorCode);
                    bssidCount = array.size();
                }
            }
        }
        return bssidCount;
    }
    
    /**
     * A null key is ignored. When an entropy string is already stored, its decoded bytes go to the
     * SharedKeyCrypto constructor; otherwise the no-argument constructor is used. The hex key is
     * decoded and encrypted, and key, uuid and a byte-swapped copy of the secret key are saved
     * together.
     */
    public void setThemisKey(ThemisKey themisKey)
    {
        if (themisKey != null)
        {
            String entropy = prefs.getString("themis_entropy_string", null);
            
            SharedKeyCrypto cryptoProvider;
            
            if (entropy == null) 
            {
                cryptoProvider = new SharedKeyCrypto();
            }
            else 
            {
                cryptoProvider = new SharedKeyCrypto(HexCodec.decode(entropy));
            }
            
            byte[] encKey = null;
            
            if (cryptoProvider.getSecretKey() != null)
                encKey = cryptoProvider.encrypt(HexCodec.decode(themisKey.get_key()));
            

            SharedPreferences.Editor editor = prefs.edit();
            
            if (encKey != null)
            {
                // The encrypted key is stored as hex so it fits in a string preference.
                String hexEncKey = HexCodec.encode(encKey);
                
                // the secret key is stored with bytes 0 and 5 swapped
                
                String hexSecretKey= HexCodec.encode(swapBytes(cryptoProvider.getSecretKey()));
                
                // The secret key is stored with bytes 0 and 5 swapped; getThemisKey swaps them
                // back before building its SharedKeyCrypto, since the swap is its own inverse.
                editor.putString("themis_entropy_string", hexSecretKey);
                editor.putString("themis_key", hexEncKey);
                editor.putString("themis_uuid", themisKey.get_uuid());
                editor.commit();
            }
            else
            {
                // Without a secret key the Themis key is stored in plain hex and no entropy is
                // written; getThemisKey reads a key with no entropy as plain.
                com.sollevel.util.OmLogger.error("OM.ApplicationPrefs", "failed to generate encryption key");
                editor.putString("themis_key", themisKey.get_key());
                editor.putString("themis_uuid", themisKey.get_uuid());
                editor.commit();
            }
        }
    }
    
    
    /**
     * All three entries present: the entropy is unswapped and used to decrypt, giving null if the
     * crypto has no key or decryption fails. Key and uuid but no entropy: the stored value is used
     * as the plain key. A missing key or uuid gives null.
     */
    public ThemisKey getThemisKey()
    {
        ThemisKey key = null;
        // This local shadows the field but opens the same default preferences file.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String encKey = prefs.getString("themis_key", null);
        String entropy = prefs.getString("themis_entropy_string", null);
        String uuid = prefs.getString("themis_uuid", null);
        if (encKey != null && entropy != null && uuid != null)
        {
            SharedKeyCrypto cryptoProvider = 
                new SharedKeyCrypto(swapBytes(HexCodec.decode(entropy)));
                
            if (cryptoProvider.getSecretKey() != null)
            {
                byte[] sharedKey = cryptoProvider.decrypt(HexCodec.decode(encKey));
                if (sharedKey != null)
                {
                    String hexKey = HexCodec.encode(sharedKey);
                    key = new ThemisKey(hexKey, uuid);
                }
            }
        }
        else if (encKey != null && uuid != null)
        {
            // No entropy stored: the key was stored unencrypted
            key = new ThemisKey(encKey, uuid);
        }
        return key;
    }
    
    /**
     * Zero or negative timestamps are ignored, leaving the previous value in place.
     */
    public void	saveCfcRegCheckTS( long ts ) {
        if( ts > 0 ) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong( "cfc_regcheck_ts", ts );
            editor.commit();
        }
    }

    public long getCfcRegCheckTs() { return prefs.getLong(  "cfc_regcheck_ts", 0 ); }
    
    /**
     * Swaps in place and returns the same array, so the caller's array changes too; the array
     * needs at least six bytes, or index 5 throws ArrayIndexOutOfBoundsException. Example:
     * [1,2,3,4,5,6] becomes [6,2,3,4,5,1], and a second call restores it.
     */
    private static byte[] swapBytes(byte[] key)
    {
        byte temp = key[5];
        key[5] = key[0];
        key[0] = temp;
        return key;
    }
    
    /**
     * Removes all three entries so getThemisKey returns null; clearSdkPrefs calls this after its
     * own commit.
     */
    public void deleteThemisKey()
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("themis_entropy_string");
        editor.remove("themis_key");
        editor.remove("themis_uuid");
        editor.commit();
    }
    
    /**
     * Updates the cached field and the store together so isDSDebugModeON sees the change at once.
     */
    public void setDSDebugMode(boolean on)
    {
        dsDebugMode = on;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("ds_debug_mode", on);
        editor.commit();
    }

    public boolean isDSDebugModeON()
    {
        return dsDebugMode;
    }


    public boolean isFhisDebugModeON()
    {
        return fhisDebugMode;
    }

    /**
     * Same pattern as setDSDebugMode: the field and fhis_debug_mode change together.
     */
    public void setFhisDebugModeON(boolean onNotMockFhis)
    {
        fhisDebugMode = onNotMockFhis;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("fhis_debug_mode", onNotMockFhis);
        editor.commit();
    }

    /**
     * Sets whether the Fhis debug setting is shown; showFhisDebugSettings returns the cached
     * value.
     */
    public void showFhisDebugSetting(boolean show)
    {
        fhisDebugSetting = show;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("fhis_debug_setting", show);
        editor.commit();
    }

    public boolean showFhisDebugSettings()
    {
        return fhisDebugSetting;
    }
    
    public void setSessionLimitTimeout(long timeout)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("session_limit_timeout", timeout);
        editor.commit();
    }
    
    public long getSessionLimitTimeout()
    {
        return prefs.getLong("session_limit_timeout", 0);
    }

    public long getThemisProbeCacheTs() {
        return prefs.getLong( "THEMIS_PROBE_CACHE_TS", 0 );
    }

    public void setThemisProbeCacheTs( long ts ) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong( "THEMIS_PROBE_CACHE_TS", ts );
        editor.commit();
    }

    /**
     * Comes from a bool resource fixed when the app is built, not from stored preferences.
     */
    public boolean allowThemisProbe() {
        return context.getResources().getBoolean( R.bool.allow_themis_probe );
    }

    public boolean isDefaultBundle() {
        return context.getResources().getBoolean( R.bool.default_bundle );
    }

    /**
     * On the first call no timestamp is stored, so the current time is recorded and false is
     * returned. Later calls return true only when more than 86,400,000 ms (24 hours) have passed;
     * this method does not reset the time, so the caller must call setLastDbMaintenanceTs after
     * the maintenance runs.
     */
    public boolean isDbMaintenanceRequired()
    {
        boolean maintanenceRequired = false;
        long lastMaintenanceTs = prefs.getLong( "last_db_maintenance_ts", 0 );
        
        if( lastMaintenanceTs == 0 )
            setLastDbMaintenanceTs();	   // first time running 
        else
        {
            // Example: stored 1,000 and now 86,401,001 gives a difference of 86,400,001, so
            // maintenance is required; a difference of exactly 86,400,000 is not. A negative
            // stored value fails the first test and gives false.
            if(( lastMaintenanceTs > 0 ) && (System.currentTimeMillis() - lastMaintenanceTs > ( 1000 * 60 * 60 * 24 )) )
                maintanenceRequired = true;
        }
        
        return maintanenceRequired;
    }

    public void setLastDbMaintenanceTs()
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong( "last_db_maintenance_ts", System.currentTimeMillis() );
        editor.commit();
    }

    public String getLastBundleExtracted()
    {
        return prefs.getString( "last_bundle_extracted", "" );
    }

    public void setLastBundleExtracted( String bundleName )
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("last_bundle_extracted", bundleName);
        editor.commit();
        com.sollevel.util.OmLogger.info("OM.ApplicationPrefs", "setLastBundleExtracted: " + bundleName );
    }

    public void setLastOnNetSentCal(String cal)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString( "last_onnet_sent_cal", cal );
        editor.commit();
    }
    
    public String getLastOnNetSentCal()
    {
        // Defaults to "new" rather than an empty string when nothing has been sent.
        return prefs.getString( "last_onnet_sent_cal", "new" );
    }

    /**
     * The upload time is stored only while the cached state is ACTIVATED_SUSPENDED; in any other
     * state the call does nothing.
     */
    public void setLastDemeterUploadTime(long demeterLastUpload)
    {
        // only stored while in suspended state
        if ( activatedState == ApplicationPrefs.ACTIVATED_SUSPENDED )
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong( "last_demeter_upload", demeterLastUpload );
            editor.commit();
        }
    }

    public long getLastDemeterUploadTime()
    {
        return prefs.getLong( "last_demeter_upload", 0);
    }

    public void setSDKKey( String key ) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString( "sdk_key", key );
        editor.commit();
    }

    public void setCellRxCounter( long value ) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong( "cellular_rx", value );
        editor.commit();        
    }
    
    public long getCellRxCounter() {
        return prefs.getLong( "cellular_rx", 0 );
    }

    public void setCellTxCounter( long value ) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong( "cellular_tx", value );
        editor.commit();
    }

    public long getCellTxCounter() {
        return prefs.getLong( "cellular_tx", 0 );
    }

    /**
     * The caller chooses the key. clearSdkPrefs removes only the Themis Ttml and LastCallTime keys
     * it names, so a value stored under any other key survives it.
     */
    public void setThemisTtml( String  key, long ttml ) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong( key, ttml );
        editor.commit();
    }
    
    public void setThemisLastCallTime( String key, long time ) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong( key, time );
        editor.commit();
    }
    /**
     * Both getters return 0 for a key never written.
     */
    public long getThemisTtml( String key )         { return prefs.getLong( key, 0 ); }
    public long getThemisLastCallTime( String key ) { return prefs.getLong( key, 0 ); }
    
    /**
     * Builds one key per cap index, for example index 2 gives "UsageCapWarned2"; these keys are
     * not in clearSdkPrefs's list.
     */
    private String usageCapKey(int index) { return String.format("UsageCapWarned%d", index); }
    
    public void setWarned(int capIndex, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean( usageCapKey( capIndex ), value );
        editor.commit();
    }
    
    public boolean getWarned(int capIndex) { return prefs.getBoolean( usageCapKey(capIndex), false ); }


    /**
     * Reads the stored suffix, adds one, stores it and returns it, so the first call returns 1;
     * example: a stored 4 returns 5 and leaves 5 stored.
     */
    public long getSuffix() {
        SharedPreferences.Editor editor = prefs.edit();
        long ret = prefs.getLong( "8021x_cert_suffix", 0 ) + 1;
        editor.putLong( "8021x_cert_suffix", ret );
        editor.commit();
        return ret;
    }

    /**
     * Zero or negative timestamps are ignored, as in saveCfcRegCheckTS.
     */
    public void saveACAMigrationAttemptTS(long ts){
        if( ts > 0 ) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong( "aca_migration_attempt_ts", ts );
            editor.commit();
        }
    }
    public long getACAMigrationAttemptTS() { return prefs.getLong(  "aca_migration_attempt_ts", 0 ); }

	   /**
	    * Unlike the migration timestamp, any value, including 0, is stored.
	    */
	   public void saveACAReissueAttemptTS(long ts){
	        SharedPreferences.Editor editor = prefs.edit();
            editor.putLong( "aca_reissue_attempt_ts", ts );
            editor.commit();
	    }
	
	    public long getACAReissueAttemptTS() { return prefs.getLong(  "aca_reissue_attempt_ts", 0 ); }

	public void setAcaSuspendBackOffIndex(int index) {
		SharedPreferences.Editor editor = prefs.edit();

		editor.putInt("aca_suspend_index", index);
		editor.commit();
	}
	
	/**
	 * Defaults to 1 when absent, so resetAcaSuspendIndex, which removes the key, brings the index
	 * back to 1.
	 */
	public int getAcaSuspendBackOffIndex(){
		return (prefs.getInt("aca_suspend_index", 1));
	}
	
	public void resetAcaSuspendIndex() {
		SharedPreferences.Editor editor = prefs.edit();

		editor.remove("aca_suspend_index");
		editor.commit();
	}
	
	/**
	 * The count lives inside the same errorcode_bssid JSON as the BSSID entries, so
	 * clearUniqueBssidList also clears it. Example: nothing stored gives {"retryCount":1}; a
	 * stored retryCount of 3 becomes 4, and any errorCode object is kept.
	 */
	public void setAcaReissueRetryCount() {
		String BssidFromPref = prefs.getString("errorcode_bssid", "");

		JsonObject retryCountJson = new JsonObject();

		if (StringUtil2.isNullOrEmpty(BssidFromPref) == false) {

			JsonParser parser = new JsonParser();
			retryCountJson = parser.parse(BssidFromPref).getAsJsonObject();

			JsonElement retryCount = retryCountJson.get("retryCount");
			int retryValue = 1;
			if (retryCount != null) {
				retryValue = retryCount.getAsInt();
				retryValue++;
			}
			retryCountJson.addProperty("retryCount", retryValue);
		} else
			retryCountJson.addProperty("retryCount", 1);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("errorcode_bssid", retryCountJson.toString());
		editor.commit();
	}
	
	/**
	 * Returns 0 when nothing is stored or the JSON has no retryCount.
	 */
	public int getAcaReissueRetryCount() {
		int retryCount = 0;
		String BssidFromPref = prefs.getString("errorcode_bssid", "");

		if (StringUtil2.isNullOrEmpty(BssidFromPref) == false) {
			JsonParser parser = new JsonParser();
			JsonObject retryCountJson = parser.parse(BssidFromPref).getAsJsonObject();

			JsonElement retryCountElement = retryCountJson.get("retryCount");
			if (retryCountElement != null) {
				retryCount = retryCountElement.getAsInt();
			}

		}
		return retryCount;
	}

    
    /**
     * Resets the older JSON-format list in "exclusivesPref" to an empty JSON array;
     * migrateExcludeNetworksList calls this after copying entries across.
     */
    @Deprecated
    public void cleanExclusiveNetwork(){
        com.sollevel.util.OmLogger.info("OM.ApplicationPrefs", "cleanExclusiveNetwork()");
    
        SharedPreferences sp = context.getSharedPreferences("exclusivesPref", Context.MODE_PRIVATE);
        
        SharedPreferences.Editor editor = sp.edit();
    
        editor.putString("exclusiveNetworks","[]");
    
        editor.commit();
    }
    
    /**
     * Writes to "exclusivesPrefEx", the file used by the colon-separated list, not the one cleared
     * by cleanExclusiveNetwork.
     */
    public void cleanExclusiveNetworkEx(){
        com.sollevel.util.OmLogger.info("OM.ApplicationPrefs", "cleanExclusiveNetworkEx()");
    
        SharedPreferences sp = context.getSharedPreferences("exclusivesPrefEx", Context.MODE_PRIVATE);
        
        SharedPreferences.Editor editor = sp.edit();
    
        editor.putString("exclusiveNetworksEx","[]");
    
        editor.commit();
    }
    
    /**
     * Each SSID is stored as UTF-8 Base64 and entries are joined with ':', which cannot occur in
     * Base64. Base64.DEFAULT adds a trailing line break that decoding ignores, so "Cafe" is stored
     * as "Q2FmZQ==" plus a newline. A match that ignores case, such as "cafe", is not added again;
     * any exception is logged and the list is left unchanged.
     */
    public void appendExclusiveNetworkEx( String sSsid ) {
        
        if (StringUtil2.isNullOrEmpty(sSsid))
            return;
        
        com.sollevel.util.OmLogger.info("OM.ApplicationPrefs", "appendExclusiveNetworkEx(" + sSsid + ")");
        
        SharedPreferences sp = context.getSharedPreferences("exclusivesPrefEx", Context.MODE_PRIVATE);
    
        String oldSsidList = sp.getString("exclusiveNetworksEx", "");
        
        //Check the SSID is already in list
        boolean found = false;

        try 
        {
            StringTokenizer tokens = new StringTokenizer(oldSsidList, ":");
            while (tokens.hasMoreTokens() 
                    && (found == false))
            {
                String ssidCoded = tokens.nextToken();
                byte[] dataDec = Base64.decode(ssidCoded,Base64.DEFAULT);
                String decodeSsid = new String (dataDec,"UTF-8");
                com.sollevel.util.OmLogger.debug("OM.ApplicationPrefs", "decodeSsid:", decodeSsid);

                if ( decodeSsid.compareToIgnoreCase( sSsid ) == 0 )  //SSID were encoded using Base64
                {
                    com.sollevel.util.OmLogger.info( "OM.ApplicationPrefs", "ssid already in list..return" );
                    found = true;
                }
            }
            if ( found == false )
            {   
                String newCoded =  Base64.encodeToString( sSsid.getBytes( "UTF-8"), Base64.DEFAULT );
                if (oldSsidList.length() > 0)
                    oldSsidList += ":";
                
                oldSsidList += newCoded; 

                SharedPreferences.Editor editor = sp.edit();

                editor.putString("exclusiveNetworksEx", oldSsidList);

                editor.commit();
            }
        } 
        catch (Exception e) 
        {
            com.sollevel.util.OmLogger.error("OM.ApplicationPrefs", "Exception", e.getMessage());
        }
    }
   
    // used to update from old json list to new format
    public void migrateExcludeNetworksList() {
        try {
            List<String> oldList = retriveExclusiveNetworks();
            
            if (oldList != null && oldList.size() > 0) {
                for (String ssid: oldList)
                    appendExclusiveNetworkEx(ssid);
                com.sollevel.util.OmLogger.info("OM.ApplicationPrefs", "migrateExcludeNetworksList: migrated ", oldList.size(), " records");
            }
            cleanExclusiveNetwork();
        }
        catch(Exception e) {
            com.sollevel.util.OmLogger.error("OM.ApplicationPrefs", "migrateExcludeNetworksList: ", e.getMessage());
        }

    }
    
    /**
     * Uses the same Base64 and ':' format and duplicate check as appendExclusiveNetworkEx, but in
     * the "preferred_pref" file.
     */
    public void appendPreferredNetwork( String sSsid ) {
        
        if (StringUtil2.isNullOrEmpty(sSsid))
            return;
        
        com.sollevel.util.OmLogger.info("OM.ApplicationPrefs", "appendPreferredNetwork(" + sSsid + ")");
        
        SharedPreferences sp = context.getSharedPreferences("preferred_pref", Context.MODE_PRIVATE);
    
        String oldSsidList = sp.getString("preferred_networks", "");
        
        //Check the SSID is already in list
        boolean found = false;

        try 
        {
            StringTokenizer tokens = new StringTokenizer(oldSsidList, ":");
            while (tokens.hasMoreTokens() 
                    && (found == false))
            {
                String ssidCoded = tokens.nextToken();
                byte[] dataDec = Base64.decode(ssidCoded,Base64.DEFAULT);
                String decodeSsid = new String (dataDec,"UTF-8");
                com.sollevel.util.OmLogger.debug("OM.ApplicationPrefs", "decodeSsid:", decodeSsid);

                if ( decodeSsid.compareToIgnoreCase( sSsid ) == 0 )  //SSID were encoded using Base64
                {
                    com.sollevel.util.OmLogger.info( "OM.ApplicationPrefs", "ssid already in list..return" );
                    found = true;
                }
            }
            if ( found == false )
            {
                String newCoded =  Base64.encodeToString( sSsid.getBytes( "UTF-8"), Base64.DEFAULT );
                if (oldSsidList.length() > 0)
                    oldSsidList += ":";
                
                oldSsidList += newCoded; 

                SharedPreferences.Editor editor = sp.edit();

                editor.putString("preferred_networks", oldSsidList);

                editor.commit();
            }
        } 
        catch (Exception e) 
        {
            com.sollevel.util.OmLogger.error("OM.ApplicationPrefs", "Exception", e.getMessage());
        }

    }

    /**
     * Returns an empty list when nothing is stored, never null. If a token fails to decode, the
     * exception is logged and the SSIDs decoded before it are returned.
     */
    public List<String> getPreferredNetworks() 
    {   
        com.sollevel.util.OmLogger.info("OM.ApplicationPrefs", "getPreferredNetworks()");
        
        List<String> preferredList = new ArrayList<String>();; 
        
        SharedPreferences sp = context.getSharedPreferences("preferred_pref", Context.MODE_PRIVATE);
        
        String listStr = sp.getString("preferred_networks", "");
        
        try 
        {
            StringTokenizer tokens = new StringTokenizer(listStr, ":");
            String decodeSsid;
            // With more than one token, each token is decoded as its own SSID. With exactly one
            // token, the whole stored string is decoded as a single entry.
            if (tokens.countTokens() > 1)
            {
                while (tokens.hasMoreTokens()) 
                {
                    String ssidCoded = tokens.nextToken();
                    byte[] dataDec = Base64.decode(ssidCoded,Base64.DEFAULT);
                    decodeSsid = new String (dataDec,"UTF-8");
                    preferredList.add(decodeSsid);
                    com.sollevel.util.OmLogger.debug("OM.ApplicationPrefs", "decodeSsid:", decodeSsid);
                }
            }
            else if (tokens.countTokens() == 1)
            {
                byte[] dataDec = Base64.decode(listStr,Base64.DEFAULT);
                decodeSsid = new String (dataDec,"UTF-8");
                preferredList.add(decodeSsid);
                com.sollevel.util.OmLogger.debug("OM.ApplicationPrefs", "decodeSsid:", decodeSsid);
            }
            
            if (preferredList != null) 
            {
                com.sollevel.util.OmLogger.info("OM.ApplicationPrefs", "getPreferredNetworks: ", preferredList.toString());
            }
        } 
        catch (Exception e) 
        {
            com.sollevel.util.OmLogger.error("OM.ApplicationPrefs", "Exception", e.getMessage());
        }

        return preferredList;
    }

    /**
     * Reads the same format appendExclusiveNetworkEx writes; returns an empty list when nothing is
     * stored, and on a decode failure the entries decoded so far.
     */
    public List<String> retrieveExclusiveNetworksEx() 
    {   
        com.sollevel.util.OmLogger.info("OM.ApplicationPrefs", "retriveExclusiveNetworksEx()");
        
        List<String> excludeList = new ArrayList<String>();; 
        
        SharedPreferences sp = context.getSharedPreferences("exclusivesPrefEx", Context.MODE_PRIVATE);
        
        String listStr = sp.getString("exclusiveNetworksEx", "");
        
        try 
        {
            StringTokenizer tokens = new StringTokenizer(listStr, ":");
            String decodeSsid;
            if (tokens.countTokens() > 1)
            {
                while (tokens.hasMoreTokens()) 
                {
                    String ssidCoded = tokens.nextToken();
                    byte[] dataDec = Base64.decode(ssidCoded,Base64.DEFAULT);
                    decodeSsid = new String (dataDec,"UTF-8");
                    excludeList.add(decodeSsid);
                    com.sollevel.util.OmLogger.debug("OM.ApplicationPrefs", "decodeSsid:", decodeSsid);
                }
            }
            else if (tokens.countTokens() == 1)
            {
                byte[] dataDec = Base64.decode(listStr,Base64.DEFAULT);
                decodeSsid = new String (dataDec,"UTF-8");
                excludeList.add(decodeSsid);
                com.sollevel.util.OmLogger.debug("OM.ApplicationPrefs", "decodeSsid:", decodeSsid);
            }
            
            if (excludeList != null) 
            {
                com.sollevel.util.OmLogger.info("OM.ApplicationPrefs", "retriveExclusiveNetworksEx: ", excludeList.toString());
            }
        } 
        catch (Exception e) 
        {
            com.sollevel.util.OmLogger.error("OM.ApplicationPrefs", "Exception", e.getMessage());
        }

        return excludeList;
    }
    
    /**
     * Rebuilds the list from the stored Base64 tokens, keeping each one whose SSID does not match
     * sSsid ignoring case, so every matching entry is dropped. The list is written back even when
     * nothing matched; an exception during the loop skips the write and leaves the stored list as
     * it was.
     */
    public void deleteExclusiveNetworksEx(String sSsid) 
    {
        com.sollevel.util.OmLogger.info("OM.ApplicationPrefs", "deleteExclusiveNetworksEx(" + sSsid + ")");
        
        SharedPreferences sp = context.getSharedPreferences("exclusivesPrefEx", Context.MODE_PRIVATE);
        
        String listStr = sp.getString("exclusiveNetworksEx", "");

        String newSsidList = new String();
        try 
        {
            StringTokenizer tokens = new StringTokenizer(listStr, ":");
            while (tokens.hasMoreTokens()) 
            {
                String ssidCoded = tokens.nextToken();
                byte[] dataDec = Base64.decode(ssidCoded,Base64.DEFAULT);
                String decodeSsid = new String (dataDec,"UTF-8");
                com.sollevel.util.OmLogger.debug( "OM.ApplicationPrefs", "decodeSsid:", decodeSsid);

                if ( decodeSsid.compareToIgnoreCase( sSsid ) != 0 )  //SSID were encoded using Base64
                {
                    if (newSsidList.length() > 0)
                        newSsidList += ":";
                    newSsidList += ssidCoded;
                }
                else
                {
                    com.sollevel.util.OmLogger.info("OM.ApplicationPrefs", "delete:", sSsid);
                }
            }

            SharedPreferences.Editor editor = sp.edit();

            editor.putString("exclusiveNetworksEx", newSsidList);
                
            editor.commit();

        } 
        catch (Exception e) 
        {
            com.sollevel.util.OmLogger.error("OM.ApplicationPrefs", "Exception", e.getMessage());
        }
    }

    /**
     * Same rebuild as deleteExclusiveNetworksEx, applied to "preferred_networks" in
     * "preferred_pref".
     */
    public void deletePreferredNetwork(String sSsid) 
    {
        com.sollevel.util.OmLogger.info("OM.ApplicationPrefs", "deletePreferredNetwork(" + sSsid + ")");
        
        SharedPreferences sp = context.getSharedPreferences("preferred_pref", Context.MODE_PRIVATE);
        
        String listStr = sp.getString("preferred_networks", "");

        String newSsidList = new String();
        try 
        {
            StringTokenizer tokens = new StringTokenizer(listStr, ":");
            while (tokens.hasMoreTokens()) 
            {
                String ssidCoded = tokens.nextToken();
                byte[] dataDec = Base64.decode(ssidCoded,Base64.DEFAULT);
                String decodeSsid = new String (dataDec,"UTF-8");
                com.sollevel.util.OmLogger.debug( "OM.ApplicationPrefs", "decodeSsid:", decodeSsid);

                if ( decodeSsid.compareToIgnoreCase( sSsid ) != 0 )  //SSID were encoded using Base64
                {
                    if (newSsidList.length() > 0)
                        newSsidList += ":";
                    newSsidList += ssidCoded;
                }
                else
                {
                    com.sollevel.util.OmLogger.info("OM.ApplicationPrefs", "delete:", sSsid);
                }
            }

            SharedPreferences.Editor editor = sp.edit();

            editor.putString("preferred_networks", newSsidList);
                
            editor.commit();

        } 
        catch (Exception e) 
        {
            com.sollevel.util.OmLogger.error("OM.ApplicationPrefs", "Exception", e.getMessage());
        }
    }

    /**
     * Stops at the first match ignoring case; a decoding error is logged and whatever was found
     * before it is returned, false when nothing matched.
     */
    public boolean foundInExclusivesPrefEx(String sSsid) 
    {
        boolean isFound = false;
        
        SharedPreferences sp = context.getSharedPreferences("exclusivesPrefEx", Context.MODE_PRIVATE);
        
        String listStr = sp.getString("exclusiveNetworksEx", "");
        
        try 
        {
            StringTokenizer tokens = new StringTokenizer(listStr, ":");
            while (tokens.hasMoreTokens() && (isFound == false)) 
            {
                String ssidCoded = tokens.nextToken();
                byte[] dataDec = Base64.decode(ssidCoded,Base64.DEFAULT);
                String deocdeSsid = new String (dataDec,"UTF-8");
                com.sollevel.util.OmLogger.debug("OM.ApplicationPrefs", "decodeSsid:", deocdeSsid);
            
                if ( deocdeSsid.compareToIgnoreCase( sSsid ) == 0 )  //SSID were encoded using Base64
                {
                    isFound = true;
                }
            }
        } catch (Exception e) 
        {
            com.sollevel.util.OmLogger.error("OM.ApplicationPrefs", "foundInExclusivesPrefEx: ", e.getMessage());
        }
    
        return isFound;
    }

    
    /**
     * Reads the older format, a JSON array of plain strings defaulting to "[]"; on a JSONException
     * the entries read so far are returned, so the result is never null.
     */
    @Deprecated
    public List<String> retriveExclusiveNetworks()
    {
        com.sollevel.util.OmLogger.info("OM.ApplicationPrefs", "retriveExclusiveNetworks()");
        
        List<String> excludeList = new ArrayList<String>();;
        
        SharedPreferences sp = context.getSharedPreferences("exclusivesPref", Context.MODE_PRIVATE);
        
        String listStr = sp.getString("exclusiveNetworks","[]");
        
        
        try {
            JSONArray jsonArray = new JSONArray(listStr);

            for (int i = 0; i < jsonArray.length(); i++) {
                excludeList.add(jsonArray.getString(i));
            }
        } catch (JSONException e) {
            com.sollevel.util.OmLogger.error("OM.ApplicationPrefs", "retriveExclusiveNetwork exception to parse");
        }
        
        if (excludeList != null)
        {
            com.sollevel.util.OmLogger.info("OM.ApplicationPrefs", "exclusivelist: "+excludeList.toString());
        }
        
        return excludeList;
    }

    /**
     * After this, isFirstLaunch returns true again until setFirstLaunchDone runs.
     */
    public void clearFirstLaunchFlag()
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("FirstLaunchDone");
        editor.commit();
    }

    /**
     * Kept in its own file opened with MODE_MULTI_PROCESS, so each getSharedPreferences call
     * reloads the file when another process has changed it.
     */
    public void saveReferrerToken(String referrerToken) {
        SharedPreferences preferences = context.getSharedPreferences("referrer_activation_token",
                Context.MODE_MULTI_PROCESS );
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("referrer_activation_token",referrerToken);
        editor.commit();
        com.sollevel.util.OmLogger.debug("OM.ApplicationPrefs", "referrer token saved");
    }

    public String getReferrerToken() {
        SharedPreferences preferences = context.getSharedPreferences("referrer_activation_token",
                Context.MODE_MULTI_PROCESS );
        // "NotFound" is the value meaning no token, both when the key is absent and after
        // cleanReferrerToken.
        return preferences.getString("referrer_activation_token", "NotFound");
    }

    /**
     * Writes the "NotFound" value instead of removing the key; getReferrerToken gives the same
     * result either way.
     */
    public void cleanReferrerToken() {
        SharedPreferences preferences = context.getSharedPreferences("referrer_activation_token",
                Context.MODE_MULTI_PROCESS );
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("referrer_activation_token","NotFound");
        editor.commit();
    }

    /**
     * Updates the cached field and the store together; getPendingAdIdRecord returns the field.
     */
    public void savePendingAidRecord(String record) {
        pendingAdRecord = record;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("AD_RECORD_POST_STATUS", record);
        editor.commit();
    }

    public String getPendingAdIdRecord() {
        return pendingAdRecord;
    }

    /**
     * Clears both the field and the stored key so the pending record is gone for this instance and
     * for the next start.
     */
    public void clearAidRecord() {
        pendingAdRecord = null;
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("AD_RECORD_POST_STATUS");
        editor.commit();
    }

    @Override
    public String toString()
    {
        // Calls DeviceInfo.getSecuredDeviceId and reads a resource flag, so it needs the stored
        // Context to be usable.
        return String.format("### ApplicationPrefs\nActivatedState=%s Guid=%s DefaultBundle=%s\n",
                ApplicationPrefs.getAppActivatedStateString(getAppActivatedState()),
                DeviceInfo.getSecuredDeviceId(context), isDefaultBundle());

    }

    /*
     * ClientIdHandler - used by ApplicationPrefs to trigger the dialer id retrieval and
     * to handle the received dialer id on the main looper.
     */
    private static class ClientIdHandler
    {
        /**
         * Message codes shared by sendEmpty and the listener in retrieveClientId; DIALER_DATA_KEY
         * names the Bundle entry holding the received ID.
         */
        private static final int RETRIEVE_CLIENT_ID = 1;
        private static final int HANDLE_CLIENT_ID = 2;
        private static final String DIALER_DATA_KEY = "dialer_data_key"; 

        /**
         * Static and overwritten by each constructor call; getHandler creates only one
         * ClientIdHandler, so it holds the Context from that first call.
         */
        private static Context appContext;

        /**
         * Bound to the main looper when the class is initialized, so handleMessage, and with it
         * retrieveClientId and setClientID, run on the main thread whichever thread posted the
         * message.
         */
        static Handler handler = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case RETRIEVE_CLIENT_ID:
                        // getInstance returns the existing singleton here; appContext is used only
                        // if none exists yet.
                        getInstance(appContext).retrieveClientId();
                        break;

                    case HANDLE_CLIENT_ID:
                        String clientId = msg.getData().getString(DIALER_DATA_KEY);
                        // A null or empty ID is dropped without a log or a change to the shared
                        // state.
                        if (!StringUtil2.isNullOrEmpty(clientId))
                        {
                            ApplicationPrefs.setClientID(appContext, clientId);
                            // Both broadcasts follow setClientID's commit, so receivers that read
                            // "dialerId" see the new value.
                            Intent miniCheckin = new Intent();
                            miniCheckin.setAction("com.fendaTro.OpenMobile.ClientIDReceived");
                            LocalBroadcastManager.getInstance(appContext).sendBroadcast(miniCheckin);
                            com.sollevel.util.OmLogger.info("OM.ApplicationPrefs", String.format("Retrieved dialer ID [%s]", clientId));
                            EventCenter.getInstance().broadcast(new OMClientIDReceivedEvent(clientId));
                        }
                        
                        break;
                        
                    default:
                }

                super.handleMessage(msg);
            }
        };

        /**
         * Stores the Context in the static field read by the shared handler.
         */
        public ClientIdHandler(Context context)
        {
            appContext = context;
        }

        /*
         * send a message to handler w/o passing a message.
         */
        void sendEmpty(int id)
        {
            // Posts a message with only a code, used for RETRIEVE_CLIENT_ID, which needs no data.
            handler.sendEmptyMessage(id);
        }
        
        /*
         * send - send a message to handler
         */
        void send(Message msg)
        {
            handler.sendMessage(msg);
        }
    }

    /**
     * Clears every key in "preferred_pref", removing the whole preferred SSID list at once.
     */
    public void clearPreferredNetworksPref() {
        SharedPreferences sp = context.getSharedPreferences("preferred_pref", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();

        editor.clear();

        editor.commit();

    }
}
