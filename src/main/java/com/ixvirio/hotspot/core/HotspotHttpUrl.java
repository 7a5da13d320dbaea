package com.ixvirio.hotspot.core;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Use HttpURLConnection to make an HTTP transaction
 * 
 */
public class HotspotHttpUrl implements IHotspotHttp, Closeable {

	private final int default_http_response = 999;
	private int mResCode = default_http_response;
	private String mRedirectLocation = null;
	private String mUrl = null;
	private int mRedirectCount = 0;
	private int mRedirectMaxCount = 10;
	private ArrayList<String[]> mAliveCheckHeaders = new ArrayList<String[]>();
	private HttpURLConnection mConnection = null;
	private static SSLSocketFactory sDefaultSocketFactory = null;

	/**
	 * Constructor
	 */
	public HotspotHttpUrl() {

		if (sDefaultSocketFactory == null) {
			sDefaultSocketFactory = HttpsURLConnection
					.getDefaultSSLSocketFactory();
			Hotspot.hotspotLog(TAG,
					"Caching default socket factory object: "
							+ sDefaultSocketFactory);
		}
	}

	/**
	 * Connect to host
	 * 
	 * @param post
	 *            - boolean true == POST false == GET
	 * @param follow_redirects
	 *            - boolean true == follow redirects
	 * @param ignore_certs
	 *            - boolean true == ignore SSL certificates
	 * @param header_names
	 *            - String[] header names
	 * @param header_values
	 *            - String[] header values
	 * @param post_data
	 *            - String post data
	 * @throws IOException
	 */
	private void connect(final boolean post, final boolean follow_redirects,
			final boolean ignore_certs, final String[] header_names,
			final String[] header_values, final String post_data)
			throws IOException {

		mConnection.setReadTimeout(30000);
		mConnection.setConnectTimeout(30000);
		mConnection.setInstanceFollowRedirects(follow_redirects);
		mConnection.setRequestMethod(post ? "POST" : "GET");
		this.addHeaders(post, header_names, header_values);

		if (mConnection instanceof HttpsURLConnection) {
			if (ignore_certs) {
				this.ignoreAllCertificates();
			} else {
				this.verifyCertificates();
			}
		}

		mConnection.setDoInput(true);
		mConnection.setDoOutput(post);

		if (post) {
			this.addPostData(post_data);
		}

		mConnection.connect();
		mResCode = mConnection.getResponseCode();
	}

	/**
	 * Get response text
	 * 
	 * @param inputStream
	 *            - InputStream of connection
	 * @return Response text or ""
	 */
	private String getResponseText(final InputStream inputStream) {
		String response = "";
		try {
			response = this.httpGetResponseText(inputStream);
		} catch (Throwable t) {
		}

		return response;
	}

	/**
	 * Get URL from connection
	 * 
	 * @return URL string
	 */
	private String getUrlString() {
		String url = null;

		try {
			url = mConnection.getURL().toString();
		} catch (Throwable t) {
		}

		if (url == null || url.length() < 1) {
			url = mUrl;
		}
		return url;
	}

	/**
	 * Add a header that is sent along with X-DS-ALIVE requests
	 * 
	 * @param key
	 *            String key
	 * @param value
	 *            String value
	 */
	@Override
	public void addAliveCheckHeader(final String key, final String value) {
		String[] temp = { key, value };
		mAliveCheckHeaders.add(temp);
	}

	/**
	 * Add headers
	 * 
	 * @param post
	 *            - boolean true == doing a POST
	 * @param header_names
	 *            - String[] header names
	 * @param header_values
	 *            - String[] header values
	 */
	void addHeaders(final boolean post, final String[] header_names,
			final String[] header_values) {
		if (header_names != null) {
			for (int i = 0; i < header_names.length; i++) {
				mConnection.setRequestProperty(header_names[i], header_values[i]);
			}
		}
		mConnection.setRequestProperty("User-Agent", Hotspot.userAgent());

		String ds_alive = mConnection.getRequestProperty("X-DS-ALIVE");
		if (!post && ds_alive != null && ds_alive.length() > 0) {
			if (mAliveCheckHeaders.size() > 0) {
				for (String[] pair : mAliveCheckHeaders) {
					mConnection.setRequestProperty(pair[0], pair[1]);
				}
			}

			Map<String, List<String>> requestHeaders = mConnection
					.getRequestProperties();
			for (String headerName : requestHeaders.keySet()) {
				StringBuilder logHeader = new StringBuilder(headerName);

				char delim = ':';
				for (String headerValue : requestHeaders.get(headerName)) {
					logHeader.append(delim).append(headerValue);
					delim = ',';
				}
			}
		}
	}

	/**
	 * Add POST data
	 * 
	 * @param postData
	 *            POST data
	 */
	protected void addPostData(final String postData) {
		OutputStream os = null;

		try {
			os = mConnection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
					os, "UTF-8"));
			writer.write(postData);
			writer.flush();
			writer.close();
		} catch (UnsupportedEncodingException e) {
			Hotspot.hotspotLogStackTrace(TAG, e);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					Hotspot.hotspotLogStackTrace(TAG, e);
				}
			}
		}
	}

	/**
	 * Clear alive check header vector
	 */
	@Override
	public void clearAliveCheckHeaders() {
		mAliveCheckHeaders.clear();
	}

	/**
	 * close connection
	 */
	@Override
	public void close() {
		Hotspot.hotspotLog(TAG, Log.ERROR, "Closeable called close");
		disconnect(true);
	}

	/**
	 * Disconnect
	 * 
	 * @param disconnect
	 *            - boolean true = disconnect
	 */
	protected void disconnect(final boolean disconnect) {
		if (disconnect) {
			mConnection.disconnect();

		}
	}

	/**
	 * Handle failed stream - nothing to read
	 */
	protected String[] failedStream() {
		String result[] = new String[4];

		result[0] = Integer.toString(mResCode);
		result[1] = "";
		result[2] = this.getUrlString();
		if (mRedirectLocation != null) {
			result[3] = mRedirectLocation;
		}

		return result;
	}

	/**
	 * Perform HTTP GET
	 * 
	 * @return result
	 */
	protected String[] httpGet(String url, boolean follow_redirects,
			final boolean disconnect, final boolean ignore_certs,
			final String[] header_names, final String[] header_values) {
		String result[] = null;
		InputStream stream = null;
		try {
			stream = this.openHttpConnection(url, false, follow_redirects,
					ignore_certs, header_names, header_values, null);
			if (stream != null) {
				result = readStream(stream);
			} else {
				Hotspot.hotspotLog(TAG, Log.ERROR, "Not reading from stream");
				result = failedStream();
			}
		} catch (Exception e) {
			Hotspot.hotspotLogStackTrace(TAG, e);
			result = failedStream();
		} finally {
			try {
				this.disconnect(disconnect);
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {
				Hotspot.hotspotLog(TAG, "Exception in httpGet finally: "
						+ e.toString());
			}
		}

		return (result);
	}

	/**
	 * Read the response text
	 * 
	 * @param stream
	 * @return response text String
	 */
	protected String httpGetResponseText(InputStream stream) {
		try {
			BufferedReader streamReader = new BufferedReader(
					new InputStreamReader(stream));
			StringBuilder responseBuilder = new StringBuilder();
			String inputStr;

			try {
				while ((inputStr = streamReader.readLine()) != null) {
					responseBuilder.append(inputStr).append('\n');
				}
				return (responseBuilder.toString());
			} catch (Exception e) {
				Hotspot.hotspotLogStackTrace(TAG, e);
				return ("Exception #1 " + e.toString());
			}

		} catch (Exception e) {
			Hotspot.hotspotLogStackTrace(TAG, e);
			return ("httpGetResponseText failed: " + e.toString());
		}
	}

	/**
	 * Perform HTTP POST
	 * 
	 * @param url
	 *            - String url to post to
	 */
	protected String[] httpPost(final String url,
			final boolean follow_redirects, final boolean disconnect,
			final boolean ignore_certs, final String[] header_names,
			final String[] header_values, final String post_data) {
		String result[] = null;
		InputStream stream = null;
		try {
			stream = this.openHttpConnection(url, true, follow_redirects,
					ignore_certs, header_names, header_values, post_data);
			if (stream != null) {
				result = readStream(stream);
			} else {
				Hotspot.hotspotLog(TAG, Log.ERROR, "Not reading from stream");
				result = failedStream();
			}
		} catch (Exception e) {
			Hotspot.hotspotLogStackTrace(TAG, e);
			result = failedStream();
		} finally {
			try {
				this.disconnect(disconnect);
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {
			}
		}

		return (result);
	}

	/**
	 * Perform a HTTP Transaction
	 * 
	 * @param url
	 *            String url
	 * @param follow_redirects
	 *            true == follow redirects
	 * @param disconnect
	 *            true == close transaction
	 * @param ignore_certs
	 *            true == ignore SSL certificates
	 * @param header_names
	 *            String[] names of headers
	 * @param header_values
	 *            String[] values of headers
	 * @param post_data
	 *            String post data
	 * @return String[] status code, text response, url string of connection
	 */
	@Override
	public String[] httpTransaction(String url, boolean follow_redirects,
			final boolean disconnect, final boolean ignore_certs,
			final String[] header_names, final String[] header_values,
			final String post_data) {

		mRedirectCount = 0;
		mUrl = url;
		mResCode = default_http_response;

		synchronized (OneTransactionAtATime) {

			if (post_data == null) {
				return (this.httpGet(url, follow_redirects, disconnect,
						ignore_certs, header_names, header_values));
			}

			return (this.httpPost(url, follow_redirects, disconnect,
					ignore_certs, header_names, header_values, post_data));
		}
	}

	/**
	 * Ignore all SSL certificates on the current connection
	 */
	protected void ignoreAllCertificates() {
		SSLContext sslContext;
		try {
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, trustAllCerts, new SecureRandom());
			if (mConnection instanceof HttpsURLConnection) {
				((HttpsURLConnection) mConnection).setSSLSocketFactory(sslContext
						.getSocketFactory());
			}
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			Hotspot.hotspotLogStackTrace(TAG, e);
		}
	}

	/**
	 * Open HTTP Connection, retrying with a sanitized URL on an IO error
	 */
	boolean openConnection(final String url) {
		boolean result = true;

		if (url == null || url.length() < 7) {
			result = false;
		} else {
			try {
				mConnection = (HttpURLConnection) (new URL(url))
						.openConnection();
			} catch (IOException e) {
				// Try to sanitize the URL
				try {
					mConnection = (HttpURLConnection) (new URL(sanitize(url)))
							.openConnection();
				} catch (IOException ex) {
					Hotspot.hotspotLogStackTrace(TAG, ex);
					return false;
				}
			}

			if (mConnection == null) {
				result = false;
			} else {
				mConnection.setAllowUserInteraction(false);
			}
		}
		return result;
	}

	/**
	 * Open connection and return the input stream
	 * 
	 * @param post
	 *            - true == POST false == GET
	 * @param follow_redirects
	 *            - true == follow redirects
	 * @param header_names
	 *            - String[] header names
	 * @param header_values
	 *            - String[] header values
	 * @param post_data
	 *            - String post data
	 * @return InputStream or null
	 */
	protected InputStream openHttpConnection(final String url,
			final boolean post, final boolean follow_redirects,
			final boolean ignore_certs, final String[] header_names,
			final String[] header_values, final String post_data) {

		try {
			if (this.openConnection(url)) {
				this.connect(post, follow_redirects, ignore_certs,
						header_names, header_values, post_data);

				mRedirectLocation = mConnection.getHeaderField("Location");

				switch (mResCode) {
				case HttpURLConnection.HTTP_OK:
					return mConnection.getInputStream();
				case HttpURLConnection.HTTP_MOVED_PERM:
				case HttpURLConnection.HTTP_MOVED_TEMP:
				case HttpURLConnection.HTTP_SEE_OTHER:
				case 307:
					if (follow_redirects) {
						if (mRedirectLocation != null
								&& mRedirectCount <= mRedirectMaxCount) {
							Hotspot.hotspotLog(TAG, Log.DEBUG, "Redirecting to "
									+ mRedirectLocation + " count "
									+ mRedirectCount);
							mRedirectCount++;

							return openHttpConnection(new URL(mConnection.getURL(),
									mRedirectLocation).toString(), false,
									follow_redirects, ignore_certs,
									header_names, header_values, null);
						}
						break;
					}
					return mConnection.getInputStream();
				default:
					Hotspot.hotspotLog(TAG, Log.ERROR,
							"failed to get input stream - mResCode:" + mResCode);
				}
			}
		} catch (Throwable t) {
			Hotspot.hotspotLogStackTrace(TAG, t);
		}

		return (null);
	}

	/**
	 * Read the stream and return the contents
	 * 
	 * @param stream
	 *            - InputStream received from open connection
	 * @return String[] with mResCode, response, url and optionally
	 *         mRedirectLocation
	 */
	protected String[] readStream(InputStream stream) {
		String result[] = new String[4];

		result[0] = Integer.toString(mResCode);
		result[1] = this.getResponseText(stream);
		result[2] = this.getUrlString();
		if (mRedirectLocation != null) {
			result[3] = mRedirectLocation;
		}

		return result;
	}

	/**
	 * Sanitize URL for IOException
	 * 
	 * @param url
	 *            URL that could not be opened
	 * @return sanitized URL
	 */
	protected String sanitize(final String url) {
		String result = url.replace(" ", "%20").replace("\\", "/")
				.replace("#", "%23").replaceAll("%([^0-9A-Fa-f][^0-9A-Fa-f])", "%25$1")
				.replaceAll("%[^0-9A-Fa-f]", "%25")
				.replaceAll("%([0-9a-fA-F][^0-9a-fA-F])", "%25$1");
		Hotspot.hotspotLog(TAG, "Sanitized URL: " + result);
		return result;
	}

	/**
	 * Switch to verifying SSL certificates (if we were previously ignoring
	 * them)
	 */
	protected void verifyCertificates() {
		if (sDefaultSocketFactory != null) {
			Hotspot.hotspotLog(TAG, "Switching to default SSL socket factory");
			HttpsURLConnection
					.setDefaultSSLSocketFactory(sDefaultSocketFactory);
		} else {
			Hotspot.hotspotLog(TAG, "Default SSL socket factory is NULL");
		}
	}

	final static String TAG = "HotspotHttpUrl";
	final Object OneTransactionAtATime = new Object();

	/**
	 * SSL Trust Manager 
	 */
	// Create a trust manager that does not validate certificate chains
	private static TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
		private void displayCert(final String from,
				final java.security.cert.X509Certificate[] certs,
				final String authType) {
			for (int i = 0; i < certs.length; i++) {
				Hotspot.hotspotLog(TAG, from + certs[i].toString());
			}
			Hotspot.hotspotLog(TAG, from + authType);
		}

		@Override
		public void checkClientTrusted(
				final java.security.cert.X509Certificate[] certs,
				final String authType) {
			displayCert("checkClientTrusted:", certs, authType);
		}

		@Override
		public void checkServerTrusted(
				final java.security.cert.X509Certificate[] certs,
				final String authType) {
			displayCert("checkServerTrusted:", certs, authType);
		}

		@Override
		public java.security.cert.X509Certificate[] getAcceptedIssuers() {
			return null;
		}
	} };
}
