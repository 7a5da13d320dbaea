package com.sollevel.activation;

/**
 * Location request priorities, ordered from highest to lowest power expense
 */
public enum LocationPriority {
	
	/*
	 * Highest accuracy, using the most battery power.
	 */
	PRIORITY_HIGH_ACCURACY,
		
	/*
	 * Balanced power and accuracy.
	 */
	PRIORITY_BALANCED_POWER_ACCURACY,
	
	
	/*
	 * No power priority.
	 */
	PRORITY_NO_POWER
}
