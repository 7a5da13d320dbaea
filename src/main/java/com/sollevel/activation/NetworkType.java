package com.sollevel.activation;

public enum NetworkType {

	/**
	 * Starting state (Default value)
	 */
	Undefined,  

	/**
	 * WIFI and MDS are the only values besides the initial Undefined.
	 */
	WIFI, 		

	MDS 		
}
