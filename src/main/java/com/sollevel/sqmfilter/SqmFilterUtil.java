/*
 * Static helpers for the filter rules: turning a backslash-separated element path into an element
 * name for a given record type and subtype, mapping record types to root element names and
 * subtypes, the two filter actions, and MD5 hashing with Base64 output.
 */
package com.sollevel.sqmfilter;

import android.util.Base64;

import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SqmFilterUtil
{

    /**
     * The path is split on single backslashes. A non-empty first part must equal the type's root
     * element name, else the result is null. When a subtype applies and the second part names a
     * different one, the result is null unless that part is geoLocation. Otherwise the text after
     * the last backslash is returned. Example: connection\wifi\ssid gives ssid for a wifi
     * connection record and null for a mobile one.
     */
    public static String getElementNameFromXPath(String xpath, String type, String subType)
    {
        String elementNameValue = null;
        try
        {

            String[] parts = xpath.split("\\\\");
            String recordName = SqmFilterUtil.getRecordTypeRootElement(type);
            String recordSubType = SqmFilterUtil.getRecordSubType(type, subType);
            boolean hasSubType = false;
            
            // An empty first part, as in \ssid, skips both the root check and the subtype check,
            // giving ssid for any type.
            if (!StringUtil2.isNullOrEmpty(parts[0]))
            {
                if (recordName.equalsIgnoreCase(parts[0]))
                {
                    if("connection".contains(type))
                    {
                        hasSubType = true;
                    }
                    else if("device".contains(type)||"application".contains(type))
                    {
                        hasSubType = true;
                    }
                }
                else
                {
                    return elementNameValue;
                }
            }

            if (hasSubType && parts.length > 1)
            {
                //If xpath does not contain subtype then it targets to all the records
                if (!StringUtil2.isNullOrEmpty(parts[1]))
                {
                    if(recordSubType != null && !recordSubType.equalsIgnoreCase(parts[1]))
                    {
                        if(!parts[1].equalsIgnoreCase("geoLocation"))
                            return elementNameValue;
                    }
                }
            }
            if (!StringUtil2.isNullOrEmpty(xpath))
            {
                elementNameValue = xpath.substring(xpath.lastIndexOf('\\') + 1);
            }
            
        }
        catch (NullPointerException ne)
        {
            OmLogger.e("SqmFilterUtil", ne.getMessage());
        }
        
        return elementNameValue;
    }

    public static String getRecordSubType(String type, String subType)
    {
        String ret = null;
        // Only connection records with subtype wifi or mobile get a subtype. Every other case
        // returns null, which makes getElementNameFromXPath skip its subtype check.
        if (!StringUtil2.isNullOrEmpty(type) && !StringUtil2.isNullOrEmpty(subType))
        {
            if (type.equalsIgnoreCase("connection"))
            {
                if (subType.equalsIgnoreCase("wifi"))
                {
                    ret = "wifi";
                }
                else if (subType.equalsIgnoreCase("mobile"))
                {
                    ret = "mobile";
                }
                
            }
            else if (type.equalsIgnoreCase("application"))
            {

            }
            else if (type.equalsIgnoreCase("useracceptance"))
            {

            }
        }
        return ret;
    }

    /**
     * converts the input record type to sub-element of sqmlist
     *
     * @param type the record type
     * @return returns the sub element of the sqmlist
     */
    public static String getRecordTypeRootElement(String type)
    {
        // Application records use sqmlist as their root; an empty or unknown type returns null.
        String ret = null;
        if (!StringUtil2.isNullOrEmpty(type))
        {
            if (type.equalsIgnoreCase("client"))
            {
                ret = "client";
            }
            else if (type.equalsIgnoreCase("connection"))
            {
                ret = "connection";
            }
            else if (type.equalsIgnoreCase("application"))
            {
                ret = "sqmlist";
            }
            else if (type.equalsIgnoreCase("useracceptance"))
            {
                ret = "useracceptance";
            }
            else if (type.equalsIgnoreCase("connectionQuality"))
            {
                ret = "connectionQuality";
            }
            else if (type.equalsIgnoreCase("diag"))
            {
                ret = "diag";
            }
        }
        return ret;
    }

    public enum FilterAction
    {

        replace, discard
    };

    public static String hashData(String data)
    {
        String encryptedString = null;
        MessageDigest digest;  
        try
        {
            // The 16-byte MD5 digest encodes to a 24-character Base64 string. The bytes come from
            // the default charset, and null data throws rather than returning null.
            digest = MessageDigest.getInstance("MD5");
            byte[] inputBytes = data.getBytes();
            digest.update(inputBytes, 0, inputBytes.length);
            encryptedString = Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
        }
        catch (NoSuchAlgorithmException e)
        {
            OmLogger.e("SqmFilterUtil", e.getMessage());
        }
        return encryptedString;
    }
    
}
