package com.sollevel.util;

/**
 * Encodes a counter in base 64 (URL-safe digits A-Z, a-z, 0-9, '-', '_'), most significant digit
 * first, left-padded to a fixed width; only the low width digits are kept, so a width of n holds
 * counters below 64^n.
 */
public final class CounterEncoder {

    private static final char[] DIGITS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();

    private CounterEncoder() {
    }

    public static String getEncodedCounter(long counter, int width) {
        char[] out = new char[width];
        long value = counter < 0 ? 0 : counter;
        for (int i = width - 1; i >= 0; i--) {
            out[i] = DIGITS[(int) (value & 63)];
            value >>>= 6;
        }
        return new String(out);
    }
}
