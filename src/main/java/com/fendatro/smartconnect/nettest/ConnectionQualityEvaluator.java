/*
 * Turns speed-test statistics into a quality level, using the weights, grade thresholds and score
 * ranges of the profile given to the constructor. getQualityType calls computeScore, which grades
 * each of four criteria through gradeScore and weights them into one integer score, and then
 * matches that score against the profile's ranges. gradeScore and getQualityType both sort the
 * profile's lists in place, so those lists stay reordered after a call.
 */
package com.fendatro.smartconnect.nettest;

import com.sollevel.config.Criterion.CriterionType;
import com.sollevel.config.ConnectionProfilerParser;
import com.sollevel.config.ConnectionProfilerParser.MetricUnit;
import com.sollevel.config.ScoreRange;
import com.sollevel.config.ThresholdLevel;
import com.sollevel.util.OmLogger;

import java.util.ArrayList;
import java.util.Collections;

public class ConnectionQualityEvaluator
{
	private ConnectionProfilerParser profile;
	private static String logTag = "OM.ConnectionQualityEvaluate";

	public ConnectionQualityEvaluator(ConnectionProfilerParser object)
	{
		profile = object;
	}

	private float weightedScore(CriterionType criterionType, double value)
	{
		float score;

		// The grade is scaled by its criterion weight; computeScore divides the sum of these by
		// the total weight, which gives a weighted average.
		score = gradeScore(criterionType, value) * profile.getParameter(criterionType).getWeight();

		OmLogger.debug(logTag, criterionType.toString(), "weight score: ", Float.toString(score));

		return score;
	}

	private int computeScore(SpeedTestStats stats)
	{
		float score = 0;
		int normScore;

		// A null stats object yields score 0, which getQualityType then matches like any other
		// score.
		if (stats == null)
		{
			OmLogger.error(logTag, "stats instance is null");
		}
		else
		{
			// bit rates converted to byte rates
			double megaDownloadspeed = stats.getAverageDownloadRate() * 0.125;
			double megaUploadspeed = stats.getAverageUploadRate() * 0.125;
			float latency = stats.getAverageRttTime();
			int packetloss = stats.getPacketLossPercentage();

			score = (weightedScore(CriterionType.DOWNLOAD, megaDownloadspeed) + weightedScore(CriterionType.UPLOAD, megaUploadspeed) + weightedScore(CriterionType.LATENCY, latency) + weightedScore(CriterionType.PACKETLOSS, packetloss));
			// Example: grades 80, 60, 100 and 40 with weights 2, 1, 1 and 1 give (160+60+100+40)/5
			// = 72; the int cast below drops any fraction.
			score = score / (getWeight(CriterionType.DOWNLOAD) + getWeight(CriterionType.LATENCY) + getWeight(CriterionType.UPLOAD) + getWeight(CriterionType.PACKETLOSS));
			normScore = (int) score;

			return normScore;
		}

		return 0;

	}

	private int gradeScore(CriterionType criterionType, double value)
	{
		int score = 0;

		ArrayList<ThresholdLevel> gradeList = profile.getParameter(criterionType).getGradeList();

		// sort in reverse order for download and upload criterion
		if (criterionType == CriterionType.DOWNLOAD || criterionType == CriterionType.UPLOAD)
		{
			// The shared list is sorted in reverse of its natural order for the rate criteria,
			// while latency and packet loss keep the list's existing order. The first level whose
			// minimum threshold the value reaches supplies the score, and a value below every
			// threshold scores 0.
			Collections.sort(gradeList, java.util.Collections.reverseOrder());
		}

		for (int index = 0; index < gradeList.size(); index++)
		{
			ThresholdLevel gradePoint = gradeList.get(index);

			MetricUnit thresholdUnit = gradePoint.getUnit();
			float minThreshold = gradePoint.getMinThreshold();

			if (thresholdUnit == MetricUnit.MEGABITSPERSEC)
			{
				// A megabit threshold is multiplied by 1024 × 128, so a threshold of 1 becomes
				// 131072 before it is compared with the value.
				minThreshold = minThreshold * 1024 * 128;
			}

			if (value >= minThreshold)
			{
				score = gradePoint.getMinScore();
				break;
			}
		}

		OmLogger.info(logTag, criterionType.toString(), "Score:", Long.toString(score));

		return score;
	}

	public SpeedTestStats.QualityLevel getQualityType(SpeedTestStats stats)
	{
		String rangeType;
		SpeedTestStats.QualityLevel quality;
		int normScore = computeScore(stats);

		ArrayList<ScoreRange> rangeList = profile.getQualityProfile().getRangeList();
		// Descending order lets the loop stop at the highest range whose minimum the score
		// reaches. The last entry is the default when no minimum is reached, so the range list
		// must not be empty.
		Collections.sort(rangeList, java.util.Collections.reverseOrder());

		rangeType = rangeList.get(rangeList.size() - 1).getRangeValue();

		for (int index = 0; index < rangeList.size(); index++)
		{
			if (normScore >= rangeList.get(index).getMinimumScore())
			{
				rangeType = rangeList.get(index).getRangeValue();
				break;
			}
		}

		OmLogger.info(logTag, "connection quality:", rangeType);

		// Labels are matched case-insensitively: "Excellent" gives EXCELLENT, "Good" gives
		// VERY_GOOD, "Fair" gives GOOD, and any other label gives FAIR.
		if (rangeType.equalsIgnoreCase("Excellent"))
		{
			quality = SpeedTestStats.QualityLevel.EXCELLENT;
		}
		else if (rangeType.equalsIgnoreCase("Good"))
		{
			quality = SpeedTestStats.QualityLevel.VERY_GOOD;

		}
		else if (rangeType.equalsIgnoreCase("Fair"))
		{
			quality = SpeedTestStats.QualityLevel.GOOD;

		}
		else
		{
			quality = SpeedTestStats.QualityLevel.FAIR;

		}

		return quality;
	}

	// Accessor method to get the weight assigned to each criterion.
	public float getWeight(CriterionType criterionType)
	{
		return profile.getParameter(criterionType).getWeight();
	}

}
