package com.cytaren.demeter;

/**
 * Parameters handed to the native perceptron of PerceptronJniHelper: the feature vector to
 * predict from or train on, and for training the expected outputs. Read by native code.
 */
public class PerceptronParams {

	public double[] inputs;

	public double[] expected;
}
