package com.sollevel.config;

/**
 * A named quality range ("Excellent", "Good", ...) reached from a minimum score. Ranges order by
 * their minimum score.
 */
public class ScoreRange implements Comparable<ScoreRange>
{
	private final String rangeValue;
	private final int minimumScore;

	public ScoreRange(String rangeValue, int minimumScore)
	{
		this.rangeValue = rangeValue;
		this.minimumScore = minimumScore;
	}

	public String getRangeValue() { return rangeValue; }
	public int getMinimumScore() { return minimumScore; }

	@Override
	public int compareTo(ScoreRange other)
	{
		return Integer.compare(minimumScore, other.minimumScore);
	}
}
