/*
 * Java side of the native Themis library reached through JNI, with plain holder classes for access
 * points, BSSIDs, cellular networks, location, message headers, prepared queries and response
 * actions that are passed to the native message builders and parsers. The static initializer tries
 * to load the library once and records the outcome in themisLoaded. Each public Jni* wrapper
 * checks that flag and either calls the private native method or logs an error; the int-returning
 * ones then return THEMIS_API_RET_UNKNOWN. The first constructor call in the process configures
 * native logging, guarded by a lock on the class.
 */
package com.cytaren.themis.dns;

import android.content.Context;
import android.os.Environment;

import com.cytaren.proguard.NonObfuscateable;
import com.sollevel.themis.EcCrypto;
import com.sollevel.util.OmLogger;

import java.nio.charset.Charset;
import java.util.ArrayList;

public class JniHelper implements NonObfuscateable
{
    /**
     * Wi-Fi access point with its SSID, the hex form of the SSID, an open flag and its BSSIDs; the
     * fields are public and read directly.
     */
    public static class AccessPoint
        implements NonObfuscateable
    {

        public int bssidCount;
        public ArrayList<BSSID> bssidList;
        public boolean isOpen;
        public String SSID;
        public String SSIDHex;

        /**
         * bssidCount stays in step with the list only when it is set through this method; a null
         * list throws.
         */
        public void setBssidList(ArrayList<BSSID> list)
        {
            bssidList = list;
            bssidCount = bssidList.size();
        }

        public void setSSID(String ssid)
        {
            SSID = ssid;
            // SSIDHex is EcCrypto.toHex applied to the SSID's UTF-8 bytes, so non-ASCII names keep
            // their full byte sequence; a null ssid throws.
            SSIDHex = EcCrypto.toHex(ssid.getBytes(Charset.forName("UTF-8")));
        }

        /**
         * SSID "Cafe", open, with one BSSID "001122334455" gives "{ SSID = Cafe, se = 1, BSSIDs =
         * [001122334455,]}", with a comma after every BSSID; a null bssidList throws.
         */
        public String toString()
        {
            StringBuilder builder = new StringBuilder();
            builder.append('{');
            builder.append((new StringBuilder()).append(" SSID = ").append(SSID).toString());
            builder.append((new StringBuilder()).append(", se = ").append(isOpen ? 1 : 0).toString());
            builder.append(", BSSIDs = ");
            builder.append('[');
            for (BSSID bssid : bssidList)
            {
                builder.append(bssid.value);
                builder.append(',');
            }

            builder.append((new StringBuilder()).append("]").append('}').toString());
            return builder.toString();
        }
    }

    public static class BSSID
        implements NonObfuscateable
    {

        public String value;

        public BSSID(String bssid)
        {
            value = stripBssid(bssid);
        }

        /**
         * Removes every ':' and keeps all other characters, so "00:11:22:33:44:55" becomes
         * "001122334455"; null gives "".
         */
        public String stripBssid(String bssid)
        {
            String stripped;
            if (bssid == null)
            {
                stripped = "";
            } else
            {
                stripped = "";
                int i = 0;
                while (i < bssid.length()) 
                {
                    char c = bssid.charAt(i);
                    if (c != ':')
                    {
                        StringBuilder builder = (new StringBuilder()).append(stripped);
                        stripped = builder.append(bssid.charAt(i)).toString();
                    }
                    i++;
                }
            }
            return stripped;
        }
    }

    /**
     * Immutable description of a cell tower; mobileNetworkCode is a string and every other
     * identifier is an int.
     */
    public static class CellularNetwork
        implements NonObfuscateable
    {

        public final int baseStationId;
        public final int cellularId;
        public final int locationAreaCode;
        public final int mobileCountryCode;
        public final String mobileNetworkCode;
        public final int networkId;
        public final int systemId;

        /**
         * mcc 310, network code 5, lac 1, cid 2 and the rest 0 give
         * "{mcc=310:mnc=05:lac=1:cid=2:sid=0:nid=0:bid=0}".
         */
        public String toString()
        {
            String mcc = "mcc=" + mobileCountryCode;
            String mnc = ":mnc=" + mobileNetworkCode;
            String lac = ":lac=" + locationAreaCode;
            String cid = ":cid=" + cellularId;
            String sid = ":sid=" + systemId;
            String nid = ":nid=" + networkId;
            String bid = ":bid=" + baseStationId;
            return (new StringBuilder()).append("{").append(mcc).append(mnc).append(lac).append(cid).append(sid).append(nid).append(bid).append("}").toString();
        }

        /**
         * Arguments arrive as station, network id, then system id, an order that differs from
         * toString; %02d pads to at least two digits, so 5 becomes "05" and 410 stays "410".
         */
        public CellularNetwork(int countryCode, int networkCode, int areaCode, int cellId, int stationId, int netId, int sysId)
        {
            mobileCountryCode = countryCode;
            // Two-digit network code, empty when not known
            if (networkCode != 0)
                mobileNetworkCode = String.format("%02d", new Object[] {
                    Integer.valueOf(networkCode)
                });
            else
                mobileNetworkCode = "";
            locationAreaCode = areaCode;
            cellularId = cellId;
            baseStationId = stationId;
            networkId = netId;
            systemId = sysId;
        }
    }

    public static class LocationInfo
        implements NonObfuscateable
    {

        public double Latitude;
        public double Longitude;

        public LocationInfo()
        {
        }
    }

    public static class PreparedQuery
        implements NonObfuscateable
    {

        public String query;

        public PreparedQuery()
        {
        }
    }

    /**
     * All three fields start as empty strings, not null.
     */
    public static class ThemisMessageHeader
        implements NonObfuscateable
    {

        public String encryptionKey;
        public String iv;
        public String UUID;

        public ThemisMessageHeader()
        {
            UUID = "";
            encryptionKey = "";
            iv = "";
        }
    }

    /**
     * mResponseAction holds a ThemisAction code, not an enum position; Java code here only reads
     * these fields.
     */
    public static class ThemisResponseMsgAction
        implements NonObfuscateable
    {

        public int mResponseAction;
        public String mResponseData;

        /**
         * Compares against each constant's code, so 10 maps to THEMIS_BAD_PACKET and an unlisted
         * value such as 5 maps to THEMIS_UNKNOWN.
         */
        public ThemisAction getAction()
        {
            ThemisAction actions[] = ThemisAction.values();
            int i = actions.length;
            for (int j = 0; j < i; j++)
            {
                ThemisAction action = actions[j];
                if (mResponseAction == action.getOrdinal())
                    return action;
            }

            return ThemisAction.THEMIS_UNKNOWN;
        }

        public String toString()
        {
            Object args[] = new Object[2];
            args[0] = getAction().toString();
            args[1] = mResponseData;
            return String.format("Action = %s, JsonData = %s", args);
        }

        public ThemisResponseMsgAction()
        {
        }
    }

    /**
     * getOrdinal returns the assigned code, not Enum.ordinal(); THEMIS_BAD_PACKET has ordinal 5
     * but code 10.
     */
    public enum ThemisAction
    {
        THEMIS_INVALID_RESPONSE_MSG(-3),
        THEMIS_UNKNOWN(-2),
        THEMIS_FAILURE(-1),
        THEMIS_SUCCESS(0),
        THEMIS_MISC_FAILURE(1),
        THEMIS_BAD_PACKET(10),
        THEMIS_BAD_CRYPTO(11);

        private int code;

        ThemisAction(int code)
        {
            this.code = code;
        }

        public int getOrdinal()
        {
            return code;
        }
    }

    /**
     * Return codes of the int-returning Jni* wrappers.
     */
    public static final int THEMIS_API_RET_ERROR_INVALID_INPUT = 1;
    public static final int THEMIS_API_RET_SUCCESS = 0;
    public static final int THEMIS_API_RET_TOO_LARGE_INPUT = 2;
    /**
     * Also returned by the Jni* wrappers that return a code when the native library failed to
     * load.
     */
    public static final int THEMIS_API_RET_UNKNOWN = 3;
    /**
     * Absolute external-storage path ending in '/', with OM_DIR being that path plus "OM/"; both
     * are set in the static initializer.
     */
    public static final String OM_DIR;
    public static final String SDCARD_DIR;
    private String defaultOmDir;
    /**
     * Process-wide flag so native logging is configured only by the first constructor call; it is
     * read and written under the class lock.
     */
    private static boolean logConfigSet = false;
    /**
     * Written once by the static initializer and checked by every wrapper before a native call.
     */
    private static boolean themisLoaded;

    /**
     * Native entry points are private; callers go through the Jni* wrappers so an unloaded library
     * is handled instead of throwing UnsatisfiedLinkError.
     */
    private native int CreateThemisMsgAPQuery(ThemisMessageHeader header, int i, String profileIdName, String dialerId, int accessPointCount, AccessPoint accessPoints[], int networkCount, CellularNetwork networks[], LocationInfo locationInfo, String dnsSuffix, 
            PreparedQuery query);

    private native int CreateThemisMsgKeyExchange(ThemisMessageHeader header, String s, String publicKeyXHex, String publicKeyYHex, String dnsSuffix, PreparedQuery query);

    private native void ProcessThemisMsgAPQueryResponse(ThemisMessageHeader header, int requestCount, int networkCount, String rawResponse, ThemisResponseMsgAction action);

    private native void ProcessThemisMsgKeyExchangeResponse(ThemisMessageHeader header, String rawResponse, ThemisResponseMsgAction action);

    private native int SetThemisLogConfig(String logDir, int logLevel);

    /**
     * Returns the native result code unchanged, or THEMIS_API_RET_UNKNOWN without touching header
     * or query when the library is missing.
     */
    public int JniCreateThemisMsgAPQuery(ThemisMessageHeader header, int i, String profileIdName, String dialerId, int accessPointCount, AccessPoint accessPoints[], int networkCount, CellularNetwork networks[], LocationInfo locationInfo, 
            String dnsSuffix, PreparedQuery query)
    {
        int result;
        if (themisLoaded)
        {
            result = CreateThemisMsgAPQuery(header, i, profileIdName, dialerId, accessPointCount, accessPoints, networkCount, networks, locationInfo, dnsSuffix, query);
        } else
        {
            OmLogger.error("OM.JniHelper", "ThemisLib library not loaded.CreateThemisMsgAPQuery Failed.");
            result = THEMIS_API_RET_UNKNOWN;
        }
        return result;
    }

    public int JniCreateThemisMsgKeyExchange(ThemisMessageHeader header, String s, String publicKeyXHex, String publicKeyYHex, String dnsSuffix, PreparedQuery query)
    {
        int result;
        if (themisLoaded)
        {
            result = CreateThemisMsgKeyExchange(header, s, publicKeyXHex, publicKeyYHex, dnsSuffix, query);
        } else
        {
            OmLogger.error("OM.JniHelper", "ThemisLib library not loaded.CreateThemisMsgKeyExchange Failed.");
            result = THEMIS_API_RET_UNKNOWN;
        }
        return result;
    }

    /**
     * When the library is missing, the action object reaches no native code, so its fields keep
     * whatever they held before the call.
     */
    public void JniProcessThemisMsgAPQueryResponse(ThemisMessageHeader header, int requestCount, int networkCount, String rawResponse, ThemisResponseMsgAction action)
    {
        if (themisLoaded)
            ProcessThemisMsgAPQueryResponse(header, requestCount, networkCount, rawResponse, action);
        else
            OmLogger.error("OM.JniHelper", "ThemisLib library not loaded.ProcessThemisMsgAPQueryResponse Failed.");
    }

    public void JniProcessThemisMsgKeyExchangeResponse(ThemisMessageHeader header, String rawResponse, ThemisResponseMsgAction action)
    {
        if (themisLoaded)
            ProcessThemisMsgKeyExchangeResponse(header, rawResponse, action);
        else
            OmLogger.error("OM.JniHelper", "ThemisLib library not loaded.ProcessThemisMsgKeyExchangeResponse Failed.");
    }

    /**
     * Appends a trailing '/' to the private LOG directory path before handing it to the native
     * logger with the current OmLogger level.
     */
    private int setLogConfgParams(Context context)
    {
        int result;
        if (themisLoaded)
        {
            String logDir = (new StringBuilder()).append(context.getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath()).append("/").toString();
            result = SetThemisLogConfig(logDir, OmLogger.getLogLevel());
        } else
        {
            OmLogger.error("OM.JniHelper", "ThemisLib library not loaded.setLogConfig Failed.");
            result = THEMIS_API_RET_UNKNOWN;
        }
        return result;
    }

    /**
     * The first check skips the lock once logging is configured; the second check inside the lock
     * ensures only one constructor runs setLogConfgParams. The flag is set even when the library
     * is missing and the result code is ignored.
     */
    public JniHelper(Context context)
    {
        defaultOmDir = "//sdcard//OM";
        if (!logConfigSet)
            synchronized (JniHelper.class)
            {
                if (!logConfigSet)
                {
                    setLogConfgParams(context);
                    logConfigSet = true;
                    OmLogger.info("OM.JniHelper", new Object[] {
                        "setLogConfig called IsLogConfigSet = true"
                    });
                } else
                {
                    OmLogger.verbose("OM.JniHelper", "setLogConfig is already called");
                }
            }
    }

    /**
     * Runs once when the class loads, before any constructor; catching UnsatisfiedLinkError keeps
     * the class usable, with every wrapper falling back to its error path.
     */
    static 
    {
        try
        {
            System.loadLibrary("Themis");
            themisLoaded = true;
            OmLogger.info("OM.JniHelper", new Object[] {
                "Themis library loaded successfully"
            });
        } catch (UnsatisfiedLinkError error)
        {
            OmLogger.error("OM.JniHelper", "Unable to load Themis library. - Themis will not be supported");
            themisLoaded = false;
        }
        // Computed whether or not the library loaded.
        SDCARD_DIR = (new StringBuilder()).append(Environment.getExternalStorageDirectory().getAbsolutePath()).append("/").toString();
        OM_DIR = (new StringBuilder()).append(SDCARD_DIR).append("OM/").toString();
    }
}
