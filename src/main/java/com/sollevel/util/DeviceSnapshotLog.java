/*
 * Builds a one-off JSON snapshot of the device and app and writes it to deviceSnapshotLog.json in
 * the app's private LOG directory, replacing any earlier snapshot. createSnapshot calls one
 * builder each for device hardware and OS, platform ids, and app and activation details, and adds
 * the user's account fields only when asked. Each result is nested under its own key. The builders
 * catch errors raised while filling their objects and return what was filled so far, so one bad
 * value gives a partial section rather than no file. The static getters read Build fields and
 * /proc/cpuinfo and keep no state, and the shared date formatter is only reached from inside the
 * synchronized createSnapshot.
 */
package com.sollevel.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.sollevel.AppResources;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.DsPrefs;
import com.sollevel.config.UserPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to log details about the device and the application. Snapshot details include
 * the date the app was installed, the app package name, the deviceid and the app activation status.
 */
public class DeviceSnapshotLog {

    /**
     * Formats the install time with milliseconds and a numeric zone offset such as +0000.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);

    static String getCpuArchitecture()
    {
        BufferedReader cpuInfoReader = null;
        String architecture = "";

        try {
            // Every line of /proc/cpuinfo is checked. A line containing "aarch64" in any case means
            // 64-bit and anything else means 32-bit. The result is an empty string when the file
            // cannot be opened or read.
            cpuInfoReader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            // Read errors are caught here so the outer finally still closes the reader;
            // architecture then stays empty because the assignment below is skipped.
            try {
                String line;
                boolean is64bitProcessor = false;
                // The loop stops at the first aarch64 line, so the rest of the file is not read
                // once 64-bit is known.
                while (!is64bitProcessor && (line = cpuInfoReader.readLine()) != null)
                    is64bitProcessor = line.toLowerCase(Locale.US).contains("aarch64");
                architecture = (is64bitProcessor ? "64-bit" : "32-bit");
            } catch (IOException e) {
                OmLogger.error("OM.DeviceSnapshotLog", e.getMessage());
            }
        } catch (FileNotFoundException e) {
            OmLogger.error("OM.DeviceSnapshotLog", e.getMessage());
        } finally {
            // The reader is null only when opening the file failed, and then there is nothing to
            // close.
            if (cpuInfoReader != null) {
                try {
                    cpuInfoReader.close();
                } catch (IOException e) {
                    OmLogger.error("OM.DeviceSnapshotLog", e.getMessage());
                }
            }
        }

        return architecture;
    }

    static String getHardware(){ return StringUtil2.null2Empty(Build.HARDWARE); }

    /**
     * From API 21 the full ordered ABI list is used; older releases get a two-element array of the
     * primary and secondary ABI fields, which buildDeviceInfo serializes as it is.
     */
    static String[] getSupportedAbis(){
        String[] abi;
        if (Build.VERSION.SDK_INT >= 21)
            abi = Build.SUPPORTED_ABIS;
        else
            abi = new String[] { Build.CPU_ABI, Build.CPU_ABI2 };

        return abi;
    }

    static String getBoard(){ return StringUtil2.null2Empty(Build.BOARD); }

    static String getDisplay(){ return StringUtil2.null2Empty(Build.DISPLAY); }

    static String getProduct(){
        return StringUtil2.null2Empty(Build.PRODUCT);
    }

    public static String getManufacturer(){
        return StringUtil2.null2Empty(Build.MANUFACTURER);
    }

    public static String getDevice(){ return StringUtil2.null2Empty(Build.DEVICE); }

    public static String getModel(){ return StringUtil2.null2Empty(Build.MODEL); }

    static String getBootloader() { return StringUtil2.null2Empty(Build.BOOTLOADER); }

    /* Helper function that sets key with provided value in a JSONObject
     * @param jObj JSONObject object to add value
     * @param key String key associated with value is added to JSONObject
     * @param value String value stored in JSONObject
     * @return JSONObject that represents the updated JSONObject
     */
    public static JSONObject setValue(JSONObject jObj, String key, String value){
        try {
            // Null and empty strings both become JSONObject.NULL, so the key is kept with a JSON
            // null, while a plain put of a null value would drop the key instead. The same object
            // is returned so calls can be chained.
            if (!StringUtil2.isNullOrEmpty(value))
                jObj.put(key, value);
            else
                jObj.put(key, JSONObject.NULL);
        } catch (JSONException e) {
            OmLogger.error("OM.DeviceSnapshotLog", e.getMessage());
        }
        return jObj;
    }

    private static JSONObject buildPrivateInfo(Context context) {

        boolean bAutoAssignedCredentials = UserPreferences.getInstance(context).isAutoAssignedCredentials();
        UserPreferences userPrefs = UserPreferences.getInstance(context);

        String activationEmail = userPrefs.getActivationEmail();
        String cdpEmail = userPrefs.getEmail();
        String cdpUserName = userPrefs.getUserName();
        String cdpPrefix = userPrefs.getPrefix();
        String cdpDomain = userPrefs.getDomain();

        JSONObject privateInfo = new JSONObject();
        try{

            // With auto-assigned credentials every key is written, and empty values become JSON
            // null. Otherwise values go in as they are, so a null field leaves its key out and an
            // empty one stays an empty string.
            if (bAutoAssignedCredentials) {
                privateInfo = setValue(privateInfo, "activationemail", activationEmail);
                privateInfo = setValue(privateInfo, "email", cdpEmail);
                privateInfo = setValue(privateInfo, "username", cdpUserName);
                privateInfo = setValue(privateInfo, "prefix", cdpPrefix);
                privateInfo = setValue(privateInfo, "domain", cdpDomain);
            } else {
                privateInfo.put("activationemail", activationEmail);
                privateInfo.put("email", cdpEmail);
                privateInfo.put("username", cdpUserName);
                privateInfo.put("prefix", cdpPrefix);
                privateInfo.put("domain", cdpDomain);
            }

        } catch (JSONException e) {
            OmLogger.error("OM.DeviceSnapshotLog", e.getMessage());
        }
        return privateInfo;
    }

    private static JSONObject buildAppInfo(Context context){
        JSONObject appInfo = new JSONObject();

        try {

            ConfigManager config = ConfigManager.getInstance(context);
            ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(context);

            // Reuses the cached or stored secured id, and on first use generates one and saves it
            // to prefs.
            String securedDeviceId = DeviceInfo.getSecuredDeviceId(context);
            String internalBuildVersion = context.getString(AppResources.StringRes.ipass_internal_version_number);
            String configVersion = context.getString(AppResources.StringRes.ipass_configuration_version);
            String companyId = StringUtil2.null2Empty(config.getCompanyID());
            String profileId = StringUtil2.null2Empty(config.getProfileID());
            // A missing profile version becomes the text "null", whereas missing company and
            // profile ids become empty strings.
            String profileVersion = (config.getProfileVersion() != null) ? config.getProfileVersion() : "null";

            String appInstallDate = null;
            // If the package lookup fails, appInstallDate stays null and installationdate is
            // written as an empty string. DateFormat.format accepts the install time as a Number
            // of epoch milliseconds.
            try {
                long installDateValue = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
                appInstallDate = dateFormat.format(installDateValue);
            } catch (PackageManager.NameNotFoundException e) {
                OmLogger.error("OM.DeviceSnapshotLog", e.getMessage());
            }

            String clientId = StringUtil2.null2Empty(ApplicationPrefs.getInstance(context).getClientID());
            String duuid = DsPrefs.getInstance(context).getUuid();
            int activationState = appPrefs.getAppActivatedState();

            String appActivationState = "";
            // Maps the stored state number to a label, for example 2 to Activated; any value
            // outside 0 to 3 leaves activationstatus empty.
            switch (activationState) {
                
                case 0:
                    appActivationState = "Unactivated";
                    break;
                case 1:
                    appActivationState = "Default";
                    break;
                case 2:
                    appActivationState = "Activated";
                    break;
                case 3:
                    appActivationState = "Suspended";
                    break;
            }

            appInfo.put("brandname", context.getString(AppResources.StringRes.entity_name));
            appInfo.put("packagename", context.getPackageName());
            appInfo.put("activationstatus", appActivationState);
            appInfo.put("deviceid", securedDeviceId);
            appInfo.put("installationdate", StringUtil2.null2Empty(appInstallDate));

            // Written through setValue, so a missing update date becomes JSON null instead of
            // dropping the key.
            appInfo = setValue(appInfo, "profileupdateddate", appPrefs.getProfileUpdate());

            appInfo.put("ipassinternalversion", internalBuildVersion);
            appInfo.put("ipassconfigurationversion", configVersion);
            appInfo.put("sdkversion", AppUtil.getSDKVersion());
            appInfo.put("productname", AppUtil.getProductName(context));
            appInfo.put("productversion", AppUtil.getProductVersion(context));
            appInfo.put("companyid", companyId);
            appInfo.put("profileid", profileId);
            appInfo.put("profileversion", profileVersion);
            appInfo.put("clientId", clientId);

            // An empty value is stored as JSON null.
            appInfo = setValue(appInfo, "duuid", duuid);

        } catch (Exception e){
            // Any failure, such as a missing string resource, ends the filling here; keys already
            // put stay in the returned object and later ones are absent.
            OmLogger.error("OM.DeviceSnapshotLog", e.getMessage());
        }

        return appInfo;
    }

    private static JSONObject buildPlatformInfo(Context context){
        JSONObject platformInfo = new JSONObject();
        try {
            platformInfo.put("androidsdk", DeviceInfo.getAndroidSdkVersion());
            // This is a fresh call, so when the system id is missing or is the shared default,
            // each snapshot gets a new random value that differs from the one hashed into
            // deviceid.
            platformInfo.put("androidid", DeviceInfo.generateAndroidId(context));
            platformInfo.put("bootloader", getBootloader());
        } catch (JSONException e){
            e.printStackTrace();
        }

        return platformInfo;
    }

    private static JSONObject buildDeviceInfo(Context context){
        JSONObject deviceInfo = new JSONObject();
        try {
            String platform = ConfigManager.getInstance(context).getPlatform();
            // Falls back to Android when the config has no platform.
            if (StringUtil2.isNullOrEmpty(platform))
                platform = "Android";

            // Requests the daylight-time short name in English even when daylight time is not in
            // effect, so a US Pacific zone is reported as PDT all year.
            String timeZone = TimeZone.getDefault().getDisplayName(true,TimeZone.SHORT, Locale.ENGLISH);
            long memoryAvailable = AppUtil.getFreeInternalMemoryInMB();
            long totalMemory = AppUtil.totalInternalMemoryInMB();

            deviceInfo.put("platform", platform);
            deviceInfo.put("osversion", DeviceInfo.getAndroidRelease());
            deviceInfo.put("vendor", getManufacturer());
            deviceInfo.put("model", getModel());
            // The Locale object itself is stored and serialized through its toString, for example
            // en_US.
            deviceInfo.put("locale", Locale.getDefault());
            deviceInfo.put("hardwarevendor", getHardware());
            deviceInfo.put("architecture", getCpuArchitecture());

            JSONArray jsonArr = new JSONArray();
            // Every reported ABI is kept, in the order it was reported.
            for (String str : getSupportedAbis())
                jsonArr.put(str);
            deviceInfo.put("supportedabi", jsonArr);

            deviceInfo.put("board", getBoard());
            deviceInfo.put("product", getProduct());
            deviceInfo.put("display", getDisplay());
            deviceInfo.put("industrialdesignname", getDevice());
            deviceInfo.put("timezone", timeZone);
            deviceInfo.put("totalinternalmemory", totalMemory);
            deviceInfo.put("totalavailablememory", memoryAvailable);

        }catch (Exception e){
            OmLogger.error("OM.DeviceSnapshotLog", e.getMessage());
        }

        return deviceInfo;
    }

    public synchronized static void createSnapshot(Context context, boolean bIncludePrivateInfo){
        File file = null;
        PrintWriter out = null;

        // getDir creates the LOG directory if it does not exist yet; DeviceEventLog writes to the
        // same directory.
        String logPath = context.getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath();

        //Get a handle to the log file
        file = new File(logPath + File.separator + "deviceSnapshotLog.json");

        try {
            // Append is false, so opening the file truncates it at once and each call replaces the
            // previous snapshot; if an exception escapes after this point, the file is left empty.
            out = new PrintWriter(new FileWriter(file, false));
            JSONObject json = new JSONObject();

            json.put("deviceinfo", buildDeviceInfo(context));
            json.put("platform", buildPlatformInfo(context));
            json.put("appinfo", buildAppInfo(context));
            // Account details are added only when the caller asks for them.
            if (bIncludePrivateInfo)
            json.put("privateinfo", buildPrivateInfo(context));

            String jsonContent = json.toString();
            // The whole snapshot is written as one line with no trailing newline, unlike the
            // one-entry-per-line event log.
            out.write(jsonContent);
            out.flush();
        } catch (Exception e) {
            OmLogger.error("OM.DeviceSnapshotLog", e.getMessage());
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }
}
