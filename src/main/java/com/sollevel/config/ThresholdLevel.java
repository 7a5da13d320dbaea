/*
 * Holds one cutoff level: a minimum metric value, the score it earns and that value's unit. All
 * three are set in the package-private constructor and only read afterwards.
 */
package com.sollevel.config;

/**
 * This class holds the information for a single threhsold level
 * in the connection profiler cutoffs file.
 *
 */
public class ThresholdLevel implements Comparable<ThresholdLevel>
{
	private float minThreshold;
	private int minScore;
	private ConnectionProfilerParser.MetricUnit unit;

	ThresholdLevel(float minThreshold, int minScore, ConnectionProfilerParser.MetricUnit unit)
	{
		this.minThreshold = minThreshold;
		this.minScore = minScore;
		this.unit = unit;
	}

	/**
	 * Orders by minScore alone, so levels with equal scores compare as 0 even when their
	 * thresholds differ. The equals check is Object's identity test, since it is not overridden
	 * here.
	 */
	@Override
	public int compareTo(ThresholdLevel thld) 
	{
		int cmpVal = 0;

		if (!equals(thld))
		{
			if (minScore < thld.minScore) 
			{
				cmpVal = -1;
			}
			else if (minScore > thld.minScore) 
			{
				cmpVal = 1;
			}
		}

		return cmpVal;
	}

	public int getMinScore() 
	{
		return minScore;
	}

	public float getMinThreshold() 
	{
		return minThreshold;
	}

	public ConnectionProfilerParser.MetricUnit getUnit() 
	{
		return unit;
	}
}
