/*
 * Forwards debug, error and info messages to the logger installed by createInstance, first joining
 * the message parts into one string. Calls made before a logger is installed, or after null is
 * installed, are dropped.
 */
package com.bramevel.util;

/**
 * Utility class for logging.
 */
public class Log {
	private static ILSLogger mLogger;

	public static void createInstance(ILSLogger logger) {
		mLogger = logger;
	}

	public static void d(String logTag, Object... msg) {
		if (mLogger != null)
			mLogger.d(logTag, getConcatenatedString(msg));
	}

	public static void e(String logTag, Object... msg) {
		if (mLogger != null)
			mLogger.e(logTag, getConcatenatedString(msg));
	}

	/**
	 * Each non-null part is followed by one space, so ("a", null, 3) gives "a 3 " with a trailing
	 * space. A null array gives "".
	 */
	private static String getConcatenatedString (Object... msg) {
		StringBuilder msgBuilder = new StringBuilder();
		if (null != msg) {
			for (Object obj : msg) {
				if (null != obj )
					msgBuilder.append(obj).append(" ");
			}
		}
		return msgBuilder.toString();
	}

	public static void i(String logTag, Object... msg) {
		if (mLogger != null)
			mLogger.i(logTag, getConcatenatedString(msg));
	}
}
