/*
 * Rates speed test results against the connection profiler obtained from ConfigManager. Measured
 * download and upload rates are divided by eight to match byte-per-second thresholds. Each
 * criterion is graded against its threshold list and weighted, and the results are averaged by
 * total weight into a score, which getQualityString maps onto the configured score ranges.
 * hasQuality instead checks raw measurements against the limits of every application profile of
 * one traffic type.
 */
package com.fendaTro.OpenMobile.quality;

import android.content.Context;

import com.fendatro.smartconnect.nettest.SpeedTestStats;
import com.sollevel.config.ApplicationProfile;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.ConnectionProfilerParser;
import com.sollevel.config.ConnectionProfilerParser.MetricUnit;
import com.sollevel.config.ConnectionProfilerParser.TrafficType;
import com.sollevel.config.Criterion;
import com.sollevel.config.Criterion.CriterionType;
import com.sollevel.config.ScoreRange;
import com.sollevel.config.ThresholdLevel;
import com.sollevel.util.OmLogger;

import java.util.ArrayList;
import java.util.Collections;

/**
 * <p>Evaluates the connection quality engine</p> <br>
 */
public class ConnectionQualityEvaluator
{
    /**
     * Read once in the constructor, so later configuration changes are not seen by an existing
     * instance.
     */
    private ConnectionProfilerParser connectionProfiler;
    private Context context;
    private static String logTag = "OM.ConnectionQualityEvaluate";
    public static String startTestAction = "com.Ipass.OpenMobile.speedtest.ACTION_START_CONNECTION_QUALITY_TEST";
    // constructor
    public ConnectionQualityEvaluator(Context context)
    {
        this.context = context;
        connectionProfiler = ConfigManager.getInstance(context).getConnectionProfiler();
    }
    
    private float weightedScore(Criterion.CriterionType criterionType, double value)
    {
        float score = 0;
        // Example: a weight of 2 and a grade of 80 give 160.
        score = connectionProfiler.getParameter(criterionType).getWeight() * gradeScore(criterionType, value);
        OmLogger.debug(logTag, criterionType.toString(), "weight score: ", Float.toString(score));
        return score;
    }

    /**
     * Returns the minimum score of the first threshold whose minimum the value reaches, or 0 when
     * none does. Download and upload lists are first sorted, in place, into the reverse of
     * ThresholdLevel's natural order. Latency and packet loss lists are walked in the order the
     * profiler returns them.
     */
    private int gradeScore(CriterionType type, double value)
    {
        long score = 0;
        ArrayList<ThresholdLevel> gradeList = connectionProfiler.getParameter(type).getGradeList();
        if (type == CriterionType.DOWNLOAD || type == CriterionType.UPLOAD)
        {
            Collections.sort(gradeList, Collections.reverseOrder());
        }

        for (int i = 0; i < gradeList.size(); i++)
        {
            ThresholdLevel thresholdLevel = gradeList.get(i);
            MetricUnit unit = thresholdLevel.getUnit();
            float minVal = thresholdLevel.getMinThreshold();

            if (unit == MetricUnit.MEGABITSPERSEC)
            {
                // 1024 × 128 = 131,072 bytes per second per megabit, so a 2 Mbps threshold becomes
                // 262,144 and is compared with the byte-scaled rate.
                minVal = minVal * (1024 * 128);
            }

            if (value >= minVal)
            {
                score = thresholdLevel.getMinScore();
                break;
            }
        }
        OmLogger.info(logTag, type.toString(), "Score:", Long.toString(score));
        return (int)score;
    }

    private int computeScore(SpeedTestStats stats)
    {
        int score = 0;
        double avg_ul = 0;
        double avg_dl = 0;
        float latency = 0;

        // Null stats log an error and leave the score at 0.
        if (stats == null)
        {
            OmLogger.error(logTag, "stats instance is null");
        }
        else
        {
            avg_dl = stats.getAverageDownloadRate() * 0.125;
            avg_ul = stats.getAverageUploadRate() * 0.125;
        
            latency = stats.getAverageRttTime();
            // packetloss percentage
            int packetloss_percentage = stats.getPacketLossPercentage();
            float ws_dl = weightedScore(CriterionType.DOWNLOAD, avg_dl);
            float ws_ul = weightedScore(CriterionType.UPLOAD, avg_ul);
            float ws_latency = weightedScore(CriterionType.LATENCY, latency);

            float ws_packetloss = weightedScore(CriterionType.PACKETLOSS, packetloss_percentage);
            // total score
            score = (int)((ws_dl + ws_ul + ws_latency + ws_packetloss)
                    / (getWeight(CriterionType.DOWNLOAD) + getWeight(CriterionType.LATENCY) + getWeight(CriterionType.UPLOAD) + getWeight(CriterionType.PACKETLOSS)));
        }
        return score;
    }

    // method to get connection quality string
    public String getQualityString(SpeedTestStats stats)
    {
        int score = computeScore(stats);
        String quality;
        ArrayList<ScoreRange> rangeArray = connectionProfiler.getQualityProfile().getRangeList();
        // Ranges are sorted, in place, into the reverse of ScoreRange's natural order, and the
        // first range whose minimum the score reaches wins. If none does, the last range after
        // sorting is the default, so the range list must be non-empty for get(size - 1) to
        // succeed.
        Collections.sort(rangeArray, Collections.reverseOrder());
        quality = rangeArray.get(rangeArray.size() - 1).getRangeValue();
        for (int i = 0; i < rangeArray.size(); i++)
        {
            if (score >= rangeArray.get(i).getMinimumScore())
            {
                quality = rangeArray.get(i).getRangeValue();
                break;
            }
        }
        OmLogger.info(logTag, "connection quality:", quality);
        return quality;
    }

    // method to get the absolute weight of a criterion
    public float getWeight(CriterionType criterionType)
    {
        // This is the same per-criterion weight applied in weightedScore; computeScore sums the
        // four of them as its divisor.
        return connectionProfiler.getParameter(criterionType).getWeight();
    }

    /**
     * 
     * Returns true if the measured stats meet the thresholds of every application profile of the given traffic type.
     */
    public boolean hasQuality(TrafficType trafficType, SpeedTestStats stats)
    {
        // Starts false, so null stats report no quality.
        boolean found = false;
        if (stats == null)
        {
            OmLogger.error(logTag, "stats instance is null");
        }
        else
        {
            // get application list
            ArrayList<ApplicationProfile> applications = connectionProfiler.getQualityProfile().getApplicationList();
            // The average round-trip time is truncated to whole units before it is compared with
            // each profile's maximum latency.
            int avg_latency = (int)stats.getAverageRttTime();
            int packetloss_percentage = stats.getPacketLossPercentage();
            double avg_ul = 0;
            double avg_dl = 0;
            
            avg_dl = stats.getAverageDownloadRate() * 0.125;
            avg_ul = stats.getAverageUploadRate() * 0.125;
            // stays true unless a matching profile's threshold is not met
            found = true;
            for (int i = 0; i < applications.size(); i++)
            {
                ApplicationProfile appProfile = applications.get(i);
                TrafficType appType = appProfile.getAppType();
                if (appType == trafficType)
                {
                    int latency = appProfile.getMaxLatency();
                    long dl = appProfile.getMinDownloadBytesPerSecond();
                    long ul = appProfile.getMinUploadBytesPerSecond();
                    int pl = appProfile.getPacketLossPercent();
                    // Each limit is checked only when it is not UNDEFINED. Download and upload
                    // minimums must not exceed the measured rates, while latency and packet-loss
                    // maxima must be at least the measured values. Because found is ANDed, one
                    // failed limit in any matching profile makes the result false. Example: a
                    // profile needing 100,000 bytes/s download fails when the scaled average is
                    // 90,000.
                    if (dl != ApplicationProfile.UNDEFINED)
                        found = found && dl <= avg_dl;
                    if (ul != ApplicationProfile.UNDEFINED)
                        found = found && ul <= avg_ul;
                    if (latency != ApplicationProfile.UNDEFINED)
                        found = found && latency >= avg_latency;
                    if (pl != ApplicationProfile.UNDEFINED)
                        found = found && pl >= packetloss_percentage;
                }
            }
        }
        return found;
    }
}
