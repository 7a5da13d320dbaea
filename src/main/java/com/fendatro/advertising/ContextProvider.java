package com.fendatro.advertising;

/** A provider of Android context.
 * @see AdvertisingIdClient
 */
public interface ContextProvider {

	/** Get the underlying Android context, nominally an android.content.Context instance. */
	public Object getContext();
}
