/*
 * Constants naming the kinds of motion activity this package distinguishes.
 */
package com.sollevel.activation;

public enum ActivityType {
	IN_VEHICLE,
	ON_BICYCLE,
	ON_FOOT,
	STILL,
	UNKNOWN,
	TILTING,
	WALKING,
	RUNNING
}
