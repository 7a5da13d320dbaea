package com.sollevel.util;

/**
 * Uppercase hex, two characters per byte.
 */
public class HexCodec {
    private static final String baseChars = "0123456789ABCDEF";

    /*
     * Converts hex string to byte array ex: 1A is byte 0x1A
     * If the length of string is odd, we return null;
     * If the string contains non-hex characters, we may not get expected result.
     */
    public static byte[] decode(String str) {
        byte[] arr = null;
        // str must not be null.
        int len = str.length();
        if (len % 2 != 0)
            return arr;
        arr = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Only uppercase A–F are found in the table. E.g. "1A" gives 0x10 | 0x0A = 26.
            int one = baseChars.indexOf(str.charAt(i)) << 4;
            int two = baseChars.indexOf(str.charAt(i + 1));
            int part = one | two;
            // The cast keeps the low 8 bits, so "FF" becomes -1 as a byte.
            arr[i/2] = (byte)part;
        }
        return arr;
    }

    /*
     * Converts bytes array back to hex string
     */
    public static String encode(byte[] bytes) {
        StringBuffer hexStr = new StringBuffer(bytes.length * 2);
        for (byte b : bytes) {
            // For (byte)0xAB, the high nibble gives 10, written as "A", and the low nibble gives
            // 11, written as "B".
            int intermed = b & 0xF0;
            int left = intermed >> 4;
            intermed = b & 0x0F;
            int right = intermed;
            hexStr.append(baseChars.charAt(left));
            hexStr.append(baseChars.charAt(right));
        }
        return hexStr.toString();
    }
}
