package com.ixvirio.hotspot.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Validation results gathered while the hotspot library runs; the analytics reporter sends them as "val_<key>"
 * and empties the map after each report.
 */
public final class Validation {

	private static final Map<String, Object> validationMap = new HashMap<String, Object>();

	private Validation() {
	}

	public static Map<String, Object> getValidationMap() {
		return validationMap;
	}
}
