/*
 * Turns a set of string parameters into an ECC user name and an encrypted password by calling the
 * native SPAP encryptor through the SpapJniHelper singleton. SPAPEncrypt drives spapEncryptOnce in
 * a loop and keeps the first result whose user name has no '/' and whose password has no
 * whitespace or control characters at either end. The user name goes into results[0] and the
 * password into results[1], so callers must pass at least two builders and at least seven
 * parameters. setConfig points native logging at the app's private LOG directory.
 */
package com.cytaren.iSEEL;

import android.content.Context;

import com.sollevel.util.OmLogger;

import java.util.ArrayList;

public class IseelSpapHelper
{
    /**
     * Caps the number of attempts; once 50 results have been rejected, SPAPEncrypt returns false.
     */
    private static int MAX_SPAP_RETRY = 50;

    public static boolean isNullOrEmpty(String str)
    {
        return str == null || str.length() == 0;
    }

    public static boolean setConfig(Context context)
    {
        return SetLogConfigParams(context);
    }

    /**
     * Any exception, including one from the native helper, is logged and turned into false rather
     * than thrown.
     */
    public static boolean SetLogConfigParams(Context context)
    {
        boolean success;
        try
        {
            SpapJniHelper.getInstance().setLogConfigParams(context.getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath(), OmLogger.getLogLevel());
            success = true;
        } catch (Exception exception)
        {
            OmLogger.error("OM.ISEELHelper", exception);
            success = false;
        }
        return success;
    }

    /**
     * Defaults encryptFlag to true and turns any exception escaping the loop into false, such as
     * one from a results list with fewer than two builders.
     */
    public static boolean SPAPEncrypt(ArrayList<String> params, ArrayList<StringBuilder> results)
    {
        boolean success;
        try
        {
            success = SPAPEncrypt(params, results, true);
        } catch (Exception exception)
        {
            OmLogger.error("OM.ISEELHelper", exception);
            success = false;
        }
        return success;
    }

    public static boolean SPAPEncrypt(ArrayList<String> params, ArrayList<StringBuilder> results, boolean encryptFlag)
    {
        // Counts rejected attempts and is logged as SPAPCounter.
        int i = 0;
        boolean success;
        // Retry until the ECC user name has no '/' and the encrypted password has no surrounding spaces
        while (true)
        {
            if (i >= MAX_SPAP_RETRY)
            {
                success = false;
                break;
            }
            // The first attempt appends to the builders exactly as the caller passed them; later
            // attempts clear both so results from separate attempts are not concatenated.
            if (i > 0)
            {
                results.get(0).setLength(0);
                results.get(1).setLength(0);
            }
            // A core failure ends the loop at once with no retry, because only the shape of a
            // successful result is worth retrying.
            if (!spapEncryptOnce(params, results, encryptFlag))
            {
                OmLogger.error("OM.ISEELHelper", "Core spap encryption failed");
                success = false;
                break;
            }
            String userName = results.get(0).toString();
            if (userName.contains("/"))
            {
                String message = String.format("Generating one more ECCString as ECCUserName contains /. ECCUserName=%s, SPAPCounter=%d", new Object[] {
                    userName, Integer.valueOf(i)
                });
                OmLogger.info("OM.ISEELHelper", new Object[] {
                    message
                });
            } else
            {
                String password = results.get(1).toString();
                // trim() strips every character up to U+0020, so a leading tab or newline also
                // forces another attempt.
                if (password.equals(password.trim()))
                {
                    success = true;
                    break;
                }
                // Only a plain space is named here; other trimmed characters at either end leave
                // the position empty in the log message.
                String position = "";
                if (password.startsWith(" "))
                {
                    position = "start";
                } else
                if (password.endsWith(" "))
                    position = "End";
                String message = String.format("Generating one more ECCString as Encrypted password has space at %s, SPAPCounter=%d", new Object[] {
                    position, Integer.valueOf(i)
                });
                OmLogger.info("OM.ISEELHelper", new Object[] {
                    message
                });
            }
            i++;
        }
        // On success i is the number of rejected attempts, so success on the third try logs
        // SPAPCounter=2.
        String message = String.format("SPAPEncrypt returncode=%s, SPAPCounter=%d", new Object[] {
            Boolean.toString(success), Integer.valueOf(i)
        });
        OmLogger.info("OM.ISEELHelper", new Object[] {
            message
        });
        return success;
    }

    /**
     * Reads params[1] as the password, params[3] as the dialer counter and params[4..6] as raw
     * public key, key version and algorithm, and passes params[2] and params[3] on to the native
     * call.
     */
    private static boolean spapEncryptOnce(ArrayList<String> params, ArrayList<StringBuilder> results, boolean encryptFlag)
    {
        try
        {
            String rawPublicKey = params.get(4);
            String keyVersion = params.get(5);
            String algorithm = params.get(6);
            // Turns an XML-escaped ampersand in the key back into a plain '&'.
            String publicKey = rawPublicKey.replace("&amp;", "&");
            int passwordLength = params.get(1).length();
            String lengthMessage = String.format("Raw Password Length = %s", new Object[] {
                Integer.valueOf(passwordLength)
            });
            OmLogger.verbose("OM.ISEELHelper", lengthMessage);
            // The first splitIndex characters of the ECC string become the password and the rest
            // goes into the user name; with an 8-character password the split is 15, so a
            // 40-character ECC string gives a 15-character password and 25 characters after
            // keyVersion plus algorithm.
            int splitIndex = Math.max(15, passwordLength);
            String settingsMessage = String.format("iSEEL: Algorithm=%s,PublicKey=%s,KeyVersion=%s,DialerCounter=%s", new Object[] {
                algorithm, publicKey, keyVersion, params.get(3)
            });
            OmLogger.info("OM.ISEELHelper", new Object[] {
                settingsMessage
            });
            SpapJniHelper helper = SpapJniHelper.getInstance();
            IpSpapReturnInfo returnInfo = helper.spapEncrypt(algorithm, publicKey, params.get(1), params.get(2), params.get(3), null, null);
            String eccString = returnInfo.getEccString();
            if (eccString == null)
            {
                String message = String.format("Core spap encryption failed with code = %d", new Object[] {
                    Integer.valueOf(returnInfo.getRetCode())
                });
                OmLogger.info("OM.ISEELHelper", new Object[] {
                    message
                });
                return false;
            } else
            {
                StringBuilder builder = results.get(0);
                builder.append(keyVersion);
                builder.append(algorithm);
                // An ECC string exactly splitIndex long adds nothing here.
                if (eccString.length() > splitIndex)
                    builder.append(eccString.substring(splitIndex));
                // Only algorithm "S" with a non-empty params[2] appends params[2] and then
                // params[3] to the user name.
                if (!isNullOrEmpty(params.get(2)) && true == algorithm.equals("S"))
                    builder.append(params.get(2)).append(params.get(3));
                // An ECC string shorter than splitIndex throws here, and the catch turns that into false.
                // By then the user-name builder has already been appended to.
                results.get(1).append(eccString.substring(0, splitIndex));
                return true;
            }
        } catch (Exception exception)
        {
            String message = String.format("Exception in SPAPEncrpyt : %s", new Object[] {
                exception.getMessage()
            });
            OmLogger.error("OM.ISEELHelper", message);
        }
        return false;
    }
}
