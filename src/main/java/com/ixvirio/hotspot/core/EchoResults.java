/*
 * Holds the outcome of one echo measurement: how many pings were sent, statistics for small and
 * large pings, and measured congestion and bandwidth figures. Ping statistics come either through
 * the six-argument constructor or later through setBigPings and setSmallPings. The accessors fall
 * back to values derived from the ping data when no positive measured figure exists. map() gathers
 * those derived values under short keys, and valid() tells whether any small ping was answered.
 */
package com.ixvirio.hotspot.core;

import java.util.HashMap;
import java.util.Locale;

public class EchoResults {
    /**
     * Short keys used only by map(); each names one entry of the returned map.
     */
    private static final String BANDWIDTH_ESTIMATE = "bwe";

    private static final String BANDWIDTH_SCORE = "bws";

    private static final String CONGESTION_SCORE = "con";

    private static final String LARGE_PING_MEAN = "lpm";

    private static final String LARGE_PING_REQUESTS = "lprq";

    private static final String LARGE_PING_RESPONSES = "lprs";

    private static final String LARGE_PING_STANDARD_DEVIATION = "lpsd";

    private static final String SMALL_PING_MEAN = "spm";

    private static final String SMALL_PING_REQUESTS = "sprq";

    private static final String SMALL_PING_RESPONSES = "sprs";

    private static final String SMALL_PING_STANDARD_DEVIATION = "spsd";

    /**
     * Stays null until the six-argument constructor or setBigPings supplies it; every reader
     * checks for null first.
     */
    PingResults mBig = null;

    /**
     * One count serves as the request total for both small and large pings in map().
     */
    int mSent;

    PingResults mSmall = null;

    double mCongestionScore;

    double mBandwidth;

    double mBandwidthScore;

    /**
     * Leaves both ping sets null, so congestionScore() returns 0.0 when the given congestion is
     * not positive.
     */
    public EchoResults(int sent, double congestion, double bandwidth, double bscore) {
        mSent = sent;
        mCongestionScore = congestion;
        mBandwidth = bandwidth;
        mBandwidthScore = bscore;
    }

    public EchoResults(PingResults big, PingResults small, int sent, double congestion,
            double bandwidth, double bscore) {
        mBig = big;
        mSmall = small;
        mSent = sent;
        mCongestionScore = congestion;
        mBandwidth = bandwidth;
        mBandwidthScore = bscore;
    }

    /**
     * A positive measured bandwidth wins. Otherwise, with both ping sets present, large average 20
     * and small 25 yields 100,000,000, while 30 against 25 yields 0.
     */
    public double bandwidth() {
        double result = 0;
        if (mBandwidth > 0) {
            result = mBandwidth;
        } else if (mBig != null && mSmall != null) {
            // Large pings no slower than small ones: assume a very fast link
            result = (mBig.mAverage <= mSmall.mAverage) ? (100 * 1000 * 1000) : 0;
        }
        return result;
    }

    /**
     * Clamped to at most 1.0, and a zero or negative stored score reads as 1.0: 1.7 gives 1.0, 0.4
     * stays 0.4, 0 gives 1.0.
     */
    public double bandwidthScore() {
        double result = 1.0;
        if (mBandwidthScore > 0) {
            result = Math.min(mBandwidthScore, 1.0);
        }
        return result;
    }

    /**
     * A positive stored score is clamped to 1.0. Otherwise the result is 1.0 only when mSmall
     * exists with an empty times array, and 0.0 when mSmall is null.
     */
    public double congestionScore() {
        double result = 1.0;
        if (mCongestionScore > 0) {
            result = Math.min(mCongestionScore, 1.0);
        } else {
            // No score measured: fully congested only when small pings were sent but none answered
            result = (mSmall == null || mSmall.mTimes.length != 0) ? 0.0 : 1.0;
        }
        return result;
    }

    public double getLegacyAvg() {
        return (mSmall != null) ? mSmall.mAverage : 0;
    }

    public int getLegacyPings() {
        return mSent;
    }

    public double getLegacyStddev() {
        return (mSmall != null) ? mSmall.mStddev : 0;
    }

    public int getLegacySuccess() {
        return (mSmall != null) ? mSmall.mTimes.length : 0;
    }

    public HashMap<String, Object> map() {
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put(BANDWIDTH_ESTIMATE, bandwidth());
        result.put(BANDWIDTH_SCORE, bandwidthScore());
        result.put(CONGESTION_SCORE, congestionScore());
        // Rounds to four decimals: 12.345678 becomes 123456.78, rounds to 123457, then 12.3457.
        // The int fallback 0 is promoted by the conditional, so it is stored as a Double 0.0.
        result.put(SMALL_PING_MEAN, (mSmall != null) ? ((double) Math.round(mSmall.mAverage * 10000) / 10000) : 0);
        result.put(SMALL_PING_STANDARD_DEVIATION, (mSmall != null) ? ((double) Math.round(mSmall.mStddev * 10000) / 10000) : 0);
        result.put(SMALL_PING_REQUESTS, mSent);
        // Both branches are int, so this entry is stored as an Integer.
        result.put(SMALL_PING_RESPONSES, (mSmall != null) ? mSmall.mTimes.length : 0);
        result.put(LARGE_PING_MEAN, (mBig != null) ? ((double) Math.round(mBig.mAverage * 10000) / 10000) : 0);
        result.put(LARGE_PING_STANDARD_DEVIATION, (mBig != null) ? ((double) Math.round(mBig.mStddev * 10000) / 10000) : 0);
        result.put(LARGE_PING_REQUESTS, mSent);
        result.put(LARGE_PING_RESPONSES, (mBig != null) ? mBig.mTimes.length : 0);
        return result;
    }

    public void setBigPings(double avg, double stddev, double[] times) {
        // times must be non-null because its length is read for the log line before it is stored.
        Hotspot.hotspotLog("EchoResults", String.format(Locale.US, "setBigPings(%.3f, %.3f, [%d])", avg, stddev, times.length));
        mBig = new PingResults(avg, stddev, times);
    }

    public void setSmallPings(double avg, double stddev, double[] times) {
        Hotspot.hotspotLog("EchoResults", String.format(Locale.US, "setSmallPings(%.3f, %.3f, [%d])", avg, stddev, times.length));
        mSmall = new PingResults(avg, stddev, times);
    }

    @Override
    public String toString() {
        int small = (mSmall != null) ? mSmall.mTimes.length : 0;
        int big = (mBig != null) ? mBig.mTimes.length : 0;
        // Prints the raw fields, not the derived values, so a fallback bandwidth or clamped score
        // does not show here; bandwidth is divided by 1024.
        return String.format(Locale.US, "Sent: %d; Received big/small: %d/%d; Congestion: %.3f; "
                + "Bandwidth Kbps/score: %.1f/%.3f", mSent, big, small, mCongestionScore, mBandwidth / 1024,
                mBandwidthScore);
    }

    /**
     * True only when small pings exist and at least one was answered.
     */
    public boolean valid() {
        return mSmall != null && mSmall.mTimes.length > 0;
    }

    /**
     * Inner, non-static class, so each instance is tied to an enclosing EchoResults; the times
     * array is kept as passed, not copied.
     */
    public class PingResults {
        double mAverage;

        double mStddev;

        double[] mTimes;

        public PingResults(double avg, double stddev, double[] times) {
            mAverage = avg;
            mStddev = stddev;
            mTimes = times;
        }
    }
}
