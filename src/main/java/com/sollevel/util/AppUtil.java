package com.sollevel.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.sollevel.AppResources;
import com.sollevel.config.UserPreferences;
import com.sollevel.themis.EcCrypto;

import java.io.File;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Common applications utility functions.
 */

public class AppUtil
{
    private static final String TAG = "OM.Core.Util";

    // All-zero mac address.
    private static final String[] zeroMacAddresses = {
            "00:00:00:00:00:00",
    };

    /**
     * Encloses the input in the "!!!" delimiters marking a part to be encrypted or hashed.
     * @param input
     * @return the input between "!!!" delimiters, "" for null input
     */
    public static String addEncDelimiter(String input)
    {
        // Null input gives "!!!!!!", which getLogFilteredString still matches as an empty marked
        // part.
        return "!!!" + StringUtil2.null2Empty(input) + "!!!";
    }

    private static boolean matchesRegex(String pattern, String input)
    {
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(input);
        // find() reports any occurrence, not only a match of the whole string.
        return m.find();
    }

    // Member variable to store the application id.
    private static String appId = null;
    /**
     * Get application id.
     * 
     * @param context context
     * @return application id
     */
    public static String getAppId(final Context context)
    {
        // The first package name seen is kept in a static field for the life of the process.
        if (StringUtil2.isNullOrEmpty(appId))
        {
            appId = context.getPackageName();
        }
        return appId;
    }

    /**
     *
     * Return the free internal storage in bytes
     * @return long, free internal storage
     */
    public static long getFreeInternalMemoryInKB()
    {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getAbsolutePath());
        long blockSize;
        long availableBlocks;

        // From API 18, getAvailableBytes already gives bytes, so availableBlocks is set to 1 and
        // the product below stays in bytes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            blockSize = stat.getAvailableBytes();
            availableBlocks = 1;
        }
        else
        {
            // Both ints are widened to long before the multiply, so large volumes do not overflow
            // int.
            availableBlocks = stat.getAvailableBlocks();
            blockSize = stat.getBlockSize();
        }

        // The value is in bytes in both branches.
        long kbsFree = (blockSize * availableBlocks);
        OmLogger.info(TAG, "free memory of internal storage : ", kbsFree);
        return kbsFree;
    }

    /**
     *
     * Return the free internal storage in MB's
     * @return long, free internal storage
     */
    public static long getFreeInternalMemoryInMB()
    {
        long kbsFree = getFreeInternalMemoryInKB();
        // Bytes to MB: 3,221,225,472 gives 3072.
        long mbsFree = kbsFree/(1024*1024); 
        OmLogger.info(TAG, "free memory of internal storage in MB's: ", mbsFree);
        return mbsFree;
    }

    /**
     * Encrypts (mode 1) or hashes (mode 2) every part of the string enclosed in "!!!" delimiters,
     * or the whole string if it has no such part.
     */
    public static String getLogFilteredString(String str, int encMode)
    {
        String retVal = str;

        try
        {
            if (StringUtil2.isNullOrEmpty(retVal))
            {
                retVal = "";
            }
            else
            {
                // The lazy .*? stops at the next delimiter, so "!!!a!!! x !!!b!!!" gives two
                // parts, not one span; "." does not cross line breaks.
                final String ATMD_REGEX = "!!!.*?!!!";

                if (AppUtil.matchesRegex(ATMD_REGEX, retVal))
                {
                    Pattern p = Pattern.compile(ATMD_REGEX);
                    // The matcher keeps scanning the original text, so values written into retVal
                    // are not searched again.
                    Matcher m = p.matcher(retVal);

                    while (m.find())
                    {
                        String nextMatch = m.group();
                        String cryptoStr = nextMatch.replaceAll("!!!", "");

                        // Any mode other than 1 or 2 leaves the part unchanged but keeps its
                        // delimiters.
                        if (encMode == 1)
                        {
                            cryptoStr = EncryptionUtil.encryptLogUsingAESWithPasswordIV(cryptoStr);
                        }
                        else if (encMode == 2)
                        {
                            // A SHA-256 digest is 32 bytes, so the Base64 text is 44 characters
                            // with no line breaks.
                            cryptoStr = android.util.Base64.encodeToString(
                                    // SHA256 hashing is done using THEMIS crypt provider
                                    EcCrypto.getInstance()
                                            .getSha256Digest(cryptoStr.getBytes()),
                                    android.util.Base64.NO_WRAP);
                        }

                        // Replaces every copy of an identical marked part at once; a later match
                        // of the same part then finds nothing left to replace.
                        retVal = retVal.replace(nextMatch, "!!!" + cryptoStr + "!!!");
                    }
                }
                else
                {
                    if (encMode == 1)
                    {
                        retVal = EncryptionUtil.encryptLogUsingAESWithPasswordIV(retVal);
                    }
                    else if (encMode == 2)
                    {
                        retVal = android.util.Base64.encodeToString(
                                // SHA256 hashing is done using THEMIS crypt provider
                                EcCrypto.getInstance()
                                        .getSha256Digest(retVal.getBytes()),
                                android.util.Base64.NO_WRAP);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // On failure the partly processed string is returned.
            OmLogger.error(TAG, e.getMessage());
        }

        return retVal;
    }

    /**
     * Get product name.
     * 
     * @param context context
     * @return product name
     */
    public static String getProductName(Context context)
    {
        String appname = "unknown";
        try
        {
            String packageName = context.getPackageName();
            // NameNotFoundException gives "not found"; "unknown" stays only if no ApplicationInfo
            // comes back.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            if (appInfo != null)
            {
                appname = (String) context.getPackageManager().getApplicationLabel(appInfo);
            }
        } catch (NameNotFoundException e)
        {
            OmLogger.error(TAG, "NameNotFoundException", e.getMessage());
            appname = "not found";
        }
        return appname;
    }

    /**
     * Get product version.
     * @param context
     * @return the version name, or "not found" if the package is unknown
     */
    public static String getProductVersion(Context context)
    {
        String versionName = "";
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (NameNotFoundException e)
        {
            OmLogger.error(TAG, "NameNotFoundException", e.getMessage());
            versionName = "not found";
        }
        return versionName;
    }

    /**
     * Return the SDK version.
     *
     * @return sdk version String
     */
    public static String getSDKVersion()
    {
        return "1.11.1.653";
    }

    /**
     * Get application sub-directory, creating it if it doesn't exist yet.
     *
     * @param context context
     * @param fileDir directory of the file 
     * @param fileName name of the file under given directory
     * @return the sub-directory, or null if fileName is empty or an error occurred
     */
    public static File getSubDirectory(final Context context,
            final String fileDir, final String fileName)
    {
        File file = null;
        try
        {
            // getDir creates the directory if needed, and the platform prefixes its name with
            // "app_".
            File dir = context.getDir(fileDir, Context.MODE_PRIVATE);
            if (!StringUtil2.isNullOrEmpty(fileName))
            {
                file = new File(dir, fileName);
                if (!file.exists())
                {
                    // The File is returned whether or not mkdirs succeeds; an exception leaves it
                    // null.
                    file.mkdirs();
                }
            }
        }
        catch (Exception e)
        {
        }
        
        return file;
    }

    /**
     * Gets the target version the package was built for.
     */
    public static int getTargetVersion(Context context)
    {
        int nTargetVersion = 0;

        try
        {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // Stays 0 if the package is not found.
            nTargetVersion = packageInfo.applicationInfo.targetSdkVersion;
        }
        catch (NameNotFoundException e)
        {
            OmLogger.error(TAG, e.getMessage());
        }

        return nTargetVersion;
    }

    /**
     * Converts the input to hex if it contains any of the characters ?/<>|*:"{\}.
     *
     * @param input username or password
     * @return filtered username or password, "" for null input
     */
    public static String invalidCharacterCheck(String input)
    {
        String filteredInput = "";

        try
        {
            if (input != null)
            {
                // matches() needs the whole string, hence the leading and trailing .*; "." does
                // not match line breaks, so input containing one comes back unchanged. "a/b" gives
                // "612f62".
                String matchedPattern = ".*[?/<>|*:\"{\\\\}].*";

                if (input.matches(matchedPattern))
                {
                    filteredInput = StringUtil2.asciiToHex(input);
                }
                else
                {
                    filteredInput = input;
                }
            }
        }
        catch (NullPointerException e)
        {
            OmLogger.error(e.getMessage());
        }

        return filteredInput;
    }

    public static boolean isAnalyticsDisabled(Context context)
    {
        boolean result = false;
        final String packageName = context.getPackageName();

        try
        {
            // Any failure to read the list leaves analytics enabled.
            String[] analyticsOffPackages = context.getResources().getStringArray(AppResources.PackageLists.packages_analytic_off);
            result = Arrays.asList(analyticsOffPackages).contains(packageName);  //search packageName existence in composite array
        }
        catch (Exception e)
        {
            OmLogger.error(TAG, e.getMessage());
        }

        return result;
    }

    /**
     * Check to see if we are using a branded application.
     */
    public static boolean isBranded(Context context)
    {
        boolean result = true;
        final String packageName = context.getPackageName();

        try
        {
            // True unless the package is in the list; a failure to read the list gives false.
            String[] unbrandedPackages = context.getResources().getStringArray(AppResources.PackageLists.packages_ipass);
            result = !Arrays.asList(unbrandedPackages).contains(packageName);  //search packageName existence in composite array
        }
        catch (Exception e)
        {
            OmLogger.error(TAG, e.getMessage());
            result = false;
        }

        return result;
    }

    // Check to see if the application is debuggable.
    public static boolean isDebuggable(Context context)
    {
        // FLAG_DEBUGGABLE: "ApplicationInfo.java: Value for flags: If set, the application is declaring that it is debuggable."
        return (android.os.Build.VERSION.SDK_INT >= 19
                && (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)));
    }

    /* Replaces paramToUse in paramToObfuscate with its encrypted (mode 1), hashed (mode 2) or unchanged form. */
    public static String obfuscateParam(String paramToObfuscate, String paramToUse, int encMode, boolean formatFlag)
    {
        String returnStr = paramToObfuscate;
        String enc_paramToUse = null;

        try
        {
            if (!StringUtil2.isNullOrEmpty(paramToObfuscate)
                && !StringUtil2.isNullOrEmpty(paramToUse))
            {
                // Modes other than 1 or 2 keep the value in plain text, still wrapped when
                // formatFlag is set.
                if (encMode == 1)
                {
                    enc_paramToUse = EncryptionUtil.encryptLogUsingAESWithPasswordIV(paramToUse);
                }
                else if (encMode == 2)
                {
                    enc_paramToUse = android.util.Base64.encodeToString(
                            // SHA256 hashing is done using THEMIS crypt provider
                            EcCrypto.getInstance()
                                    .getSha256Digest(paramToUse.getBytes()),
                            android.util.Base64.NO_WRAP);
                }
                else
                {
                    enc_paramToUse = paramToUse;
                }

                // Match and replace literally, not as regular expressions.
                String replacement = formatFlag ? "!!!" + enc_paramToUse + "!!!" : enc_paramToUse;
                // Pattern.quote keeps a user name like "a.b" from also matching "axb", and
                // quoteReplacement keeps "$" or "\" in the new value from being read as group
                // references.
                returnStr = returnStr.replaceAll(Pattern.quote(paramToUse),
                        replacement == null ? null : Matcher.quoteReplacement(replacement));
            }
            else
            {
                // When either argument is empty, null input becomes "" and other input is returned
                // unchanged.
                returnStr = StringUtil2.null2Empty(returnStr);
            }
        }
        catch (Exception e)
        {
            OmLogger.error(TAG, e.getMessage());
        }

        return returnStr;
    }

    public static String obfuscateUsername(String input, int encMode, boolean formatFlag, Context context)
    {
        // Without a stored user name, the input comes back unchanged, or "" if it was null.
        String paramToUse = UserPreferences.getInstance(context).getUserName();
        return obfuscateParam(input, paramToUse, encMode, formatFlag);
    }

    public static long totalInternalMemoryInMB()
    {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getAbsolutePath());
        // Below API 18 the result is 0, which cannot be told apart from a volume under 1 MB.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            // Holds bytes, not blocks.
            long totalBlocks = stat.getTotalBytes();
            return totalBlocks / (1024 * 1024);
        }
        else
            return 0;
    }
}
