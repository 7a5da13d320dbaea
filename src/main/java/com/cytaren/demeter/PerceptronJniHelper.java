package com.cytaren.demeter;

/**
 * Prediction, training and the trained check are native methods. The 0 and 1 state values are
 * mutable statics, not constants.
 */
public class PerceptronJniHelper {

	private static String logTag = "OM.PerceptronJniHelper";

	public static int STATE_UNTRAINED = 0;
	public static int STATE_TRAINED =1;

	private static boolean initialized = false;

	/*
	 * Method to get the prediction.
	 */
	public native double[] predict(PerceptronParams params);
	
	/*
	 * Training models for demeter
	 */	
	public native int train(PerceptronParams params);

	/*
	 * Checks whether the model is trained
	 */	
	public native int isTrained(int status);
}
