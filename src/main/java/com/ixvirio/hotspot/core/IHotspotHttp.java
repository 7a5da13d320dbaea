package com.ixvirio.hotspot.core;

/**
 * HTTP transactions made for the hotspot library (its login scripts fetch and post through these).
 */
public interface IHotspotHttp {

	/**
	 * A header sent with the alive-check requests (those that carry the X-DS-ALIVE header).
	 */
	void addAliveCheckHeader(String key, String value);

	void clearAliveCheckHeaders();

	/**
	 * GET (post_data null) or POST the URL.
	 *
	 * @return {status code, body, final URL, redirect location}
	 */
	String[] httpTransaction(String url, boolean follow_redirects, boolean disconnect, boolean ignore_certs,
			String[] header_names, String[] header_values, String post_data);
}
