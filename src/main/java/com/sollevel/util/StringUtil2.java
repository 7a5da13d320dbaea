package com.sollevel.util;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class StringUtil2
{
    /**
     * One shared SecureRandom serves randomChars, and so both randomPassword and randomString.
     */
    private static final SecureRandom random = new SecureRandom();

    /**
     * XML Escape special characters.
     */
    public static String XmlEscape(String xml)
    {
        String escaped_xml = xml;
        // The ampersand must be replaced first; otherwise the "&" of each entity added below would
        // be escaped again, giving "&amp;quot;".
        escaped_xml = escaped_xml.replace("&", "&amp;");
        escaped_xml = escaped_xml.replace("\"", "&quot;");
        escaped_xml = escaped_xml.replace("'", "&apos;");
        escaped_xml = escaped_xml.replace("<", "&lt;");
        escaped_xml = escaped_xml.replace(">", "&gt;");
        return escaped_xml;
    }

    /**
     * Return a random String of the seed characters
     *
     * @param seed Given seed of characters
     * @param len  Length of string
     * @return random string with the given seed characters
     */
    private static String randomChars(String seed, int len)
    {
        // An empty seed makes nextInt(0) throw IllegalArgumentException, and a negative len fails
        // on the builder capacity.
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++)
            sb.append(seed.charAt(random.nextInt(seed.length())));
        return sb.toString();
    }

    /**
     * Splits the string on whitespace and collects the bigrams of every word.
     */
    private static ArrayList toBigramList(String str)
    {
        ArrayList bigrams = new ArrayList();
        // Splits on single whitespace characters, so two spaces in a row give an empty word, which
        // adds no bigrams.
        String[] words = str.split("\\s");
        for (int i = 0; i < words.length; i++)
            Collections.addAll(bigrams, toBigrams(words[i]));
        return bigrams;
    }

    public static String asciiToHex(String asciiStr)
    {
        char[] chars = asciiStr.toCharArray();
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < chars.length; i++)
        {
            // Hex digits are not zero-padded: 'A' gives "41" but a tab (9) gives "9", so the
            // output cannot always be split back into two-digit pairs.
            hex.append(Integer.toHexString((int) chars[i]));
        }
        return hex.toString();
    }

    /**
     * Returns all pairs of adjacent characters of the given string.
     */
    private static String[] toBigrams(String str)
    {
        // Strings shorter than two characters give no bigrams; "abc" gives "ab" and "bc".
        int size = (str.length() - 1 > 0) ? str.length() - 1 : 0;
        String[] bigrams = new String[size];
        for (int j = 0; j < bigrams.length; j++)
            bigrams[j] = str.substring(j, j + 2);
        return bigrams;
    }

    /**
     * Tests if this string contains searchStr, case insensitive.
     *
     * @param str
     * @param searchStr
     * @return boolean representing whether this string contains the string searchStr
     */
    public static boolean containsIgnoreCase(String str, String searchStr)
    {
        if (str == null || searchStr == null) return false;

        final int length = searchStr.length();
        // An empty searchStr returns false, unlike String.contains.
        if (length == 0) return false;

        // Scans from the last possible start backward; when searchStr is longer than str the start
        // is negative and the loop never runs.
        for (int i = str.length() - length; i >= 0; i--)
            if (str.regionMatches(true, i, searchStr, 0, length)) return true;

        return false;
    }

    /**
     * Surround an input String with <![CDATA[ ]]>.
     *
     * @param text String with special characters.
     * @return String containing given string and starting <![CDATA[ and ]]>
     */
    public static String encloseWithinCData(String text)
    {
        // A space is added inside each delimiter, and text containing "]]>" would close the
        // section early.
        return "<![CDATA[ " + text + " ]]>";
    }

    public static String getDateTimeString(Date time, Context context)
    {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe; it
        // uses the default locale and time zone.
        DateFormat fmt;
        if (android.text.format.DateFormat.is24HourFormat(context))
            fmt = new SimpleDateFormat("EEE MMM dd HH:mm");
        else
            fmt = new SimpleDateFormat("EEE MMM dd h:mm a");

        return fmt.format(time);
    }

    public static String getDecimalString(double aNumber)
    {
        // Rounds to at most one decimal with the default half-even mode: 3.14 gives "3.1", 2.0
        // gives "2", 0.25 gives "0.2". The decimal separator follows the default locale.
        DecimalFormat df = new DecimalFormat("#.#");
        return df.format(aNumber);
    }

    /**
     * Given two strings, computes their similarity (ratio from 0 to 1). Does so by comparing pairs of tokens and
     * computing a total final score for the two given strings.
     *
     * <p>Score calculated by comparing all bi-gram pairs in each string. For example, the bi-grams
     * for "night" and "nacht" are:
     * {NI, IG, GH, HT} and
     * {NA, AC, CH, HT}
     * The number of matching bigrams can be multiplied by 2: {HT} // 1 pair
     * Total of all elements = sum all elements of each array = 4 + 4 = 8
     * Matching bi-grams pairs divided by total elements: 2 * 1 / 8 = .25
     *
     * @param first  String to be compared
     * @param second String to be compared
     * @return Percentage of how similar the two strings are (0-1.0)
     */
    public static double getSimilarityPercentage(String first, String second)
    {
        ArrayList pairs1 = toBigramList(first.toUpperCase());
        ArrayList pairs2 = toBigramList(second.toUpperCase());
        // If no word in either string has two characters, union is zero and the result is NaN (0.0
        // / 0).
        int union = pairs1.size() + pairs2.size();
        int intersection = 0;
        for (int i = 0; i < pairs1.size(); i++)
        {
            Object pair1 = pairs1.get(i);
            for (int j = 0; j < pairs2.size(); j++)
            {
                Object pair2 = pairs2.get(j);
                if (pair1.equals(pair2))
                {
                    intersection++;
                    // Removing the matched bigram stops it being counted twice: "AAA" against "AA"
                    // has {AA, AA} and {AA}, giving 2*1/3, about 0.67, not 2*2/3.
                    pairs2.remove(j);
                    break;
                }
            }
        }
        return (2.0 * intersection) / union;
    }

    /**
     * Get the date and time SQL-ready string from a timestamp in UTC timezone. It must use Locale.US, because
     * time string in sql language do not use local time format. It shall use constant time format.
     *
     * @param currentTimeMillis: current time in milliseconds since January 1, 1970 00:00:00.0 UTC.
     * @return time string with format: YYYY-MM-DD HH:MM:SS
     */
    public static String getTimeSqlInUTC(long currentTimeMillis)
    {
        // Example: 0 gives "1970-01-01 00:00:00".
        DateFormat mLogTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.US);
        mLogTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = new Date(currentTimeMillis);
        return mLogTimeFormat.format(date);
    }

    public static String getTimeString(Date time, Context context)
    {
        DateFormat fmt;
        if (android.text.format.DateFormat.is24HourFormat(context))
            fmt = new SimpleDateFormat("HH:mm");
        else
            fmt = new SimpleDateFormat("h:mm a");

        return fmt.format(time);
    }

    /**
     * translation a hex-string to a ASCII-string
     *
     * @param hexStr
     * @return s
     */
    public static String hexToAscii(String hexStr)
    {
        StringBuilder s = new StringBuilder("");
        if (isNullOrEmpty(hexStr))
            return s.toString();
        //hex-string length must be even
        if (hexStr.length() % 2 != 0)
            return s.toString();

        // "4142" gives "AB"; a pair that is not valid hex throws NumberFormatException.
        for (int i = 0; i < hexStr.length(); i += 2)
            s.append((char) Integer.parseInt(hexStr.substring(i, i + 2), 16));

        return s.toString();
    }

    /**
     * Parses the 32 bit int value of the raw IP and gives back the human readable presentation.
     *
     * @param rawIP The IP in 32 bit int format, lowest byte first.
     * @return A string in the format a.b.c.d.
     */
    public static String ipAddressToString(int rawIP)
    {
        StringBuffer ip = new StringBuffer();
        ip.append(rawIP & 0xFF).append('.');
        rawIP = rawIP >>> 8;
        ip.append(rawIP & 0xFF).append('.');
        rawIP = rawIP >>> 8;
        ip.append(rawIP & 0xFF).append('.');
        rawIP = rawIP >>> 8;
        ip.append(rawIP & 0xFF);
        return ip.toString();
    }

    /**
     * Returns whether a given string is null or empty.
     *
     * @param str The string presented for evaluation.
     * @return A boolean, true if null or empty; false otherwise.
     */
    public static boolean isNullOrEmpty(String str)
    {
        return str == null || str.length() == 0;
    }

    public static String maskString(String str)
    {
        String maskedStr = "";

        // The output has one '*' per input character; null stays null and "" stays "".
        if (!isNullOrEmpty(str))
        {
            char[] chrList = str.toCharArray();
            for (int i = 0; i < chrList.length; i++)
            {
                maskedStr = maskedStr.concat("*");
            }
        } else
            maskedStr = str;  //for null String

        return maskedStr;
    }

    public static String networkType2String(int networkType)
    {
        // The array index is the network type number, so the order of entries must not change;
        // out-of-range values map to "UNKNOWN".
        String[] networkTypes = {"UNKNOWN", "GPRS", "EDGE", "UMTS", "CDMA", "EVDO_0", "EVDO_A", "1xRTT",
                "HSDPA", "HSUPA", "HSPA", "IDEN", "EVDO_B", "LTE"};
        if ((networkType >= 0) && (networkType < networkTypes.length)) return networkTypes[networkType];
        return networkTypes[0];
    }

    /**
     * If a string is null, returns "", else returns an unchanged string.
     *
     * @param str The string presented for evaluation.
     * @return A String, "" if null; unchanged otherwise.
     */
    public static String null2Empty(String str)
    {
        return str == null ? "" : str;
    }

    /**
     * Returns a random password with an uppercase letter, a lowercase letter, a number, and a special character
     * (!@#$%&*()_+-=[]|,./?>< .
     *
     * @param length length
     * @return Random password
     */
    public static String randomPassword(int length)
    {
        final String ALPHA_CAPS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        final String ALPHA = "abcdefghijklmnopqrstuvwxyz";
        final String NUMERIC = "01234567890";
        final String SPECIAL = "!@#$%&*()_+-=[]|,./?><";

        String password = randomChars(ALPHA_CAPS, 1);
        List<String> remainingChars = new LinkedList<String>();

        // The result has length characters for values above 4 and length + 3 otherwise: 8 gives
        // one capital, five lowercase, one digit and one special; 4 gives seven characters.
        int charsToAddLength = length > 4 ? length - 3 : length;
        for (int i = 0; i < charsToAddLength; i++)
            remainingChars.add(randomChars(ALPHA, 1));
        remainingChars.add(randomChars(NUMERIC, 1));
        remainingChars.add(randomChars(SPECIAL, 1));
        // Only the remaining characters are shuffled; the capital letter always comes first.
        Collections.shuffle(remainingChars);

        StringBuilder sb = new StringBuilder();
        sb.append(password);
        for (String value : remainingChars)
            sb.append(value);

        return sb.toString();
    }

    /**
     * Return a random string made out of upper and lower case letters.
     *
     * @param len Length of string
     * @return random string with upper and lower case characters
     */
    public static String randomString(int len)
    {
        final String ALPHA_NUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        return randomChars(ALPHA_NUMERIC, len);
    }

    /**
     * Replaces the characters that cannot be used to name a File or Directory with an underline.
     *
     * @param fileName file name
     * @return the file name with every invalid character replaced by "_"
     */
    public static String removeInvalidCharsOfFile(String fileName)
    {
        // Example: "a:b/c" gives "a_b_c".
        return fileName.replaceAll("[:\\\\/*\"?|<>]", "_");
    }

    /**
     * Converts a string to the hex representation of its URL-encoded utf-8 form.
     *
     * @param utf8Str: a utf-8 format string
     * @return hex string, or null if the encoding is not supported
     */
    public static String stringToUTF8Hex(String utf8Str)
    {
        String result = null;
        try
        {
            // URL-encoding leaves only ASCII characters, so each gives exactly two hex digits: "a
            // b" becomes "a+b" and then "612b62".
            String ecodeStr = URLEncoder.encode(utf8Str, "utf-8");
            char[] chars = ecodeStr.toCharArray();
            StringBuffer hex = new StringBuffer();
            for (int i = 0; i < chars.length; i++)
            {
                hex.append(Integer.toHexString((int) chars[i]));
            }
            result = hex.toString();
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Removes ':' from BSSID
     */
    public static String stripBssid(String bssid)
    {
        String stripedBssid = "";

        // Null gives ""; "aa:bb:cc" gives "aabbcc".
        if (bssid == null)
            return stripedBssid;

        for (int i = 0; i < bssid.length(); i++)
            if (bssid.charAt(i) != ':')
                stripedBssid += bssid.charAt(i);

        return stripedBssid;
    }
}
