package com.ixvirio.hotspot.core;

/**
 * The HttpURLConnection transaction used from KitKat on: each transaction runs on its own instance, which is
 * closed (its connection released) when the transaction ends. The alive-check headers are kept here and handed
 * to each instance.
 */
public class HotspotHttpAutoCloseableUrl implements IHotspotHttp {

	private final java.util.ArrayList<String[]> aliveCheckHeaders = new java.util.ArrayList<String[]>();

	@Override
	public synchronized void addAliveCheckHeader(String key, String value) {
		aliveCheckHeaders.add(new String[] { key, value });
	}

	@Override
	public synchronized void clearAliveCheckHeaders() {
		aliveCheckHeaders.clear();
	}

	@Override
	public String[] httpTransaction(String url, boolean follow_redirects, boolean disconnect, boolean ignore_certs,
			String[] header_names, String[] header_values, String post_data) {
		try (HotspotHttpUrl http = new HotspotHttpUrl()) {
			synchronized (this) {
				for (String[] header : aliveCheckHeaders)
					http.addAliveCheckHeader(header[0], header[1]);
			}
			return http.httpTransaction(url, follow_redirects, disconnect, ignore_certs, header_names, header_values,
					post_data);
		}
	}
}
