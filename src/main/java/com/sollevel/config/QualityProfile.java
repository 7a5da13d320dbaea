package com.sollevel.config;

import java.util.ArrayList;

/**
 * The connection quality profile of ConnectionsProfiler.xml: the weighted criteria, the
 * per-traffic application thresholds, the score ranges and the manual, mini and full speed
 * test settings.
 */
public class QualityProfile
{
	private final ArrayList<Criterion> paramList = new ArrayList<Criterion>();
	private final ArrayList<ApplicationProfile> applicationList = new ArrayList<ApplicationProfile>();
	private final ArrayList<ScoreRange> rangeList = new ArrayList<ScoreRange>();

	public TestSettings manualTest;
	public TestSettings miniTest;
	public TestSettings fullTest;

	public ArrayList<Criterion> getParamList() { return paramList; }
	public ArrayList<ApplicationProfile> getApplicationList() { return applicationList; }
	public ArrayList<ScoreRange> getRangeList() { return rangeList; }
	public TestSettings getManualTestParams() { return manualTest; }
	public TestSettings getMiniTestParams() { return miniTest; }
	public TestSettings getFullTestParams() { return fullTest; }
}
