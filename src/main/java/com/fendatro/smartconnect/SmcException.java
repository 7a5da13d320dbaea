package com.fendatro.smartconnect;

/**
 * Many apis of {@code SmartConnectSdk} may throw {@code SmcException}.<br/>
 * Common cases include:<br/>
 * 1. SDK is not initialized when a sdk api (except for {@link com.fendatro.smartconnect
 * .SmartConnectSdk#initialize(String, Context)}) is called: the exception message is
 *      "SolleVel is not initialized!".<br/>
 * 2. Pass in null context in {@link com.fendatro.smartconnect.SmartConnectSdk#initialize(String, Context)}: 
 *    the exception message is "Provide context object is not of Application Context".<br/>
 * 3. Pass in null or empty sdk key in {@link com.fendatro.smartconnect.SmartConnectSdk#initialize(String, Context)}:
 *    the exception message is "Provided SDK key is null or empty".
 */

public class SmcException extends Exception {

    /**
     * Construct SmcException with message
     *
     * @param message Message to be used for construction
     */
    public SmcException(String message) {
        // Only the message is carried. Callers tell the cases apart by the message strings listed
        // above.
        super(message);
    }

}
