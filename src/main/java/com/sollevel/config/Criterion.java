package com.sollevel.config;

import java.util.ArrayList;

/**
 * Each Criterion has a weight of importance and
 * a list of levels where the quality of the criterion is important
 */
public class Criterion
{

	private CriterionType type;
	private float weight;
	/**
	 * The list is returned live, so callers add threshold levels to it directly.
	 */
	private ArrayList<ThresholdLevel> grades = new ArrayList<ThresholdLevel>();
	public ArrayList<ThresholdLevel> getGradeList() {
		return grades;
	}


	public enum CriterionType
	{
		NONE,
		LATENCY,
		PACKETLOSS,
		UPLOAD,
		DOWNLOAD
	}

	/**
	 * Package-private, so Criterion objects are only created inside com.sollevel.config.
	 */
	Criterion(CriterionType t, float w)
	{
		type = t;
		weight = w;	
	}


	public CriterionType getType() {
		return type;
	}

	public float getWeight() {
		return weight;
	}
}
