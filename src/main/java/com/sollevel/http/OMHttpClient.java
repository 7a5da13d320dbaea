/*
 * Sends one GET, POST, HEAD or PUT request through an Apache DefaultHttpClient, either on the
 * caller's thread or on a new named thread, and keeps the status code, response headers and body
 * in fields that the getters read afterwards. A send call stores a HttpRequest2 in requestInfo,
 * and sendRequest then clears the per-request flags, builds the Apache request, runs it and, in
 * its finally block, turns failures into negative status codes. Asynchronous requests end by
 * notifying the HttpCallback listener and any registered ResponseHandler. Custom headers set with
 * setHeader are used by the next request only. A GET that fails with a protocol error is retried
 * once through a URLConnection-based client.
 */
package com.sollevel.http;

import com.sollevel.http2.HttpClient;
import com.sollevel.http2.HttpClientFactory;
import com.sollevel.http2.HttpHandler;
import com.sollevel.http2.HttpHeaders;
import com.sollevel.http2.HttpResponse2;
import com.sollevel.http2.HttpUtil;
import com.sollevel.http2.ResponseHandler;
import com.sollevel.util.AppConstants;
import com.sollevel.util.NamedThread;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class OMHttpClient extends HttpHandler implements Runnable {
	private static String						logTag				= "OM.OMHttpClient";

	private static String						threadName			= "OM.OMHttpClient";
	private static String						contentTypeHeader	= "Content-Type";
	private static String						formUrlEncodedType	= "application/x-www-form-urlencoded";
	/**
	 * Indexed by HttpRequest2.getRequestMethod(): 0 is GET, 1 is POST, 2 is HEAD and 3 is PUT.
	 */
	private static String[]						httpMethods			= { "GET", "POST", "HEAD", "PUT" };
	private static String						acceptEncodingHeader = "Accept-Encoding";
	private static String						contentEncodingHeader = "Content-Encoding";

	private String								targetUri;
	/**
	 * Replaced by every sendHttpRequest call and read by sendRequest and the handshake listener,
	 * so one instance serves one request at a time.
	 */
	private HttpRequest2						requestInfo			= null;
	/** 0 while a request is being sent, 1 otherwise */
	private int									requestState		= 1;

	/**
	 * this variable used to print stack trace in sendRequest method
	 */
	private boolean								printStackTrace		= true;

	/** Apache Http client */
	DefaultHttpClient							httpClient			= null;
	/** the HTTP request currently sent via current http client */
	HttpUriRequest								currentRequest;
	/**
	 * Flags for the current send that the finally block of sendRequest turns into a negative
	 * status code.
	 */
	private boolean								aborted				= false;
	private boolean 							timedOut			= false;
	private boolean 							connectionReset		= false;
	private boolean								sslError			= false;

	/** HTTP status code */
	private int									statusCode;
	/** HTTP response data */
	private String								responseData;
	/**
	 * Holds the helper that installs the certificates and the handshake listener on httpClient.
	 */
	private AllowAllSSLSetup					sslHelper;
	/** message from last exception */
	private String								exceptionMessage;
	/* HTTP content type - x-www-form-urlencoded by default */
	private String								contentType			= formUrlEncodedType;
	/* HTTP request headers */
	private Map<String, String>					requestHeaders				= new HashMap<String, String>();
	/* HTTP accept encoding - set to gzip if you want to make an gzip http request */
	private String								acceptEncodingValue = null;
	
	/** flag that enables/disables dumping cookies into log */
	private boolean								logCookies			= false;
	/** flag that enables/disables logging HTTP URLs into log */
	private boolean								logUrl				= true;
	/** flag that enables/disables logging POST data into log */
	private boolean								logPostData			= false;

	private boolean								logResponseData 	= true;

	private boolean								allowHtmlRedirect 	= false;
	private String[] certificates;

	/**
	 * Logs the TLS protocol of each completed handshake; the URL is read from requestInfo when the
	 * callback runs and stays hidden unless logUrl is set.
	 */
	private HandshakeCompletedListener handshakeListener = new HandshakeCompletedListener() {

		@Override
		public void handshakeCompleted(HandshakeCompletedEvent event) {
			if(event == null) return;

			try {
				SSLSession sslSession = event.getSession();
				String requestedUrl = "##hidden##";

				if(logUrl)
					requestedUrl = requestInfo.getRequestUrl();

				if(sslSession != null) {
					String protocol = sslSession.getProtocol();
					OmLogger.info(logTag, new Object[] { String.format("Tls protocol version used for url => %s =  %s", requestedUrl, protocol )});
				}

			} catch (Exception e) {
				if(e!= null) {
					OmLogger.error(logTag, "Exception ocurred: " + e.getMessage());
				}
			}
		}
	};

	private HttpCallback listener;
	/** user agent to be used by HTTP requests */
	private String							userAgent;

	/**
	 * Each constructor stores its arguments before initHttpClient, because the user agent and
	 * certificates are read while the client is built.
	 */
	public OMHttpClient(HttpCallback listener, String userAgent) {
		this.listener = listener;
		this.userAgent = userAgent;
		this.certificates = null;
		initHttpClient();
	}

	public OMHttpClient(HttpCallback listener, String userAgent, boolean printStackTrace) {
		this.listener = listener;
		this.userAgent = userAgent;
		this.certificates = null;
		this.printStackTrace = printStackTrace;
		initHttpClient();
	}
	
	public OMHttpClient(HttpCallback listener, String userAgent, String certficates[]) {
		this.listener = listener;
		this.userAgent = userAgent;
		this.certificates = certficates;
		initHttpClient();
	}

	/**
	 * Fallback GET through the URLConnection client. It copies every header of currentRequest
	 * after a user-agent holding the app name, asks for Apache-style headers so they can go
	 * straight into headers, and returns null if anything throws.
	 */
	private HttpResponse2 getUrlConnectionResponse(String url) {
		HttpResponse2 response = null;
		try {
			HttpClient httpClientHandler = new HttpClientFactory().getURLConnectionInstance();
			Header[] allHeaders = currentRequest.getAllHeaders();
			HttpHeaders headers = new HttpHeaders();
			headers.addHeader("user-agent", AppConstants.appName);
			if (allHeaders != null) {
				for (Header h : allHeaders) {
					headers.addHeader(h.getName(), h.getValue());
				}
			}

			httpClientHandler.setConvertToApacheHeaders(true);
			response = httpClientHandler.get(url, headers);

		} catch (Exception ex) {
			if (ex != null) {
				OmLogger.error(logTag, ex.getMessage());
				if (ex.getCause() != null) {
					OmLogger.error(logTag, ex.getCause());
				}
			}
		}
		return response;
	}

	/**
	 * With printStackTrace on, the trace goes into the error line; otherwise the error line holds
	 * only the message and the trace is logged at verbose level.
	 */
	private void logException(Exception ex) {
		OmLogger.error(logTag, "SendRequest: " + ex.getMessage()
				+ (printStackTrace ? "\n" + OmLogger.getStackTraceString(ex) : ""));
		if (!printStackTrace) {
			OmLogger.verbose(logTag, OmLogger.getStackTraceString(ex));
		}
	}

	private void initHttpClient() {
		// Create and initialize HTTP parameters
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setUserAgent(params, userAgent);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		// Stale checking is off and no connection is reused, so each request opens a new
		// connection.
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		// Without Expect: 100-continue, a POST or PUT body is sent at once instead of waiting for
		// an interim reply.
		params.setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
		httpClient = new DefaultHttpClient(params);
		httpClient.setReuseStrategy(new NoConnectionReuseStrategy());

        sslHelper = new AllowAllSSLSetup();
        sslHelper.httpClientAllowAllSSL(httpClient, this.certificates, this.handshakeListener);

       
        // Apache passes the number of executions so far, so a failure on the third execution
        // stops: at most three attempts. A dropped response is retried for any method, and other
        // IO errors only for requests without a body (GET, HEAD).
        HttpRequestRetryHandler retryHttpRequestHandler = new HttpRequestRetryHandler() {
			
			@Override
			public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
				if (executionCount >= 3) {
					// Do not retry if over max retry count
					return false;
				}
				if (exception instanceof NoHttpResponseException) {
					// Retry if the server dropped connection on us
					return true;
				}
				if (exception instanceof SSLHandshakeException) {
					// Do not retry on SSL handshake exception
					OmLogger.error(logTag, exception.getMessage());
					return false;
				}
				HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
				boolean idempotent = !((request instanceof HttpEntityEnclosingRequest));
				if (idempotent) {
					// Retry if the request is considered idempotent
					return true;
				}
				return false;
			}
		};
		httpClient.setHttpRequestRetryHandler(retryHttpRequestHandler);
	}
	
	/**
	 * A new thread per request; it calls run, which calls sendRequest.
	 */
	private void startThread() {
		Thread thread = new NamedThread(this, threadName);
		thread.start();
	}

	private void sendRequest() {
		boolean exceptionRaised = false;
		// Logs how long the request waited since the timestamp stored in requestInfo.
		OmLogger.info(logTag, String.format("sendRequest started after %d ms", (System.currentTimeMillis() - requestInfo.getTS())));
		aborted = false;
		// requestState stays 0 until the finally block sets it back to 1.
		requestState = 0;
		// An index outside 0..3 throws here, before the try block.
		String requestMethod = httpMethods[requestInfo.getRequestMethod()];
		exceptionMessage = "";
		sslError = false;
		connectionReset = false;
		responseData = null;
		targetUri = "";
		String requestUrl = null;
		URI uri = null;
		try {
			requestUrl = requestInfo.getRequestUrl().trim();
			try {
				if (logUrl) {
					OmLogger.info(logTag, "requestUrl:" + requestUrl);
				}
				uri = new URI(requestUrl);
			} catch (URISyntaxException u) {
				// Set before the retry so that, if the encoded URL still fails to parse, the outer
				// URISyntaxException handler runs with the flag already true.
				exceptionRaised = true;
				OmLogger.info(logTag, "requestUrl:" + u.getMessage());
				requestUrl = new IPassURLEncoder().encodeUrl(requestUrl);	
				OmLogger.info(logTag, "encoded requestUrl:" + requestUrl);
				uri = new URI(requestUrl);
				exceptionRaised = false;
			}

			if (httpMethods[1].equals(requestMethod)) {
				HttpPost request = new HttpPost(uri);
				// The content type is set before the custom headers, so a custom Content-Type
				// header replaces it.
				request.setHeader(contentTypeHeader, contentType);
				
				Iterator<Entry<String, String>> it = requestHeaders.entrySet().iterator();
				while (it.hasNext()) {
					Entry<String, String> pairs = it.next();  
					request.setHeader(pairs.getKey(), pairs.getValue());
					// Each custom header is removed once copied, so it applies to this request
					// only.
					it.remove();
				}

				String postData = requestInfo.getPostData();
				if (postData != null) {
					// getBytes() uses the platform default charset.
					HttpEntity entity = new ByteArrayEntity(postData.getBytes());
					request.setEntity(entity);
					if (logPostData) {
						OmLogger.debug(logTag, "POST data: " + postData);
					}
				}
				currentRequest = request;
			} else if (httpMethods[3].equals(requestMethod)) {
				HttpPut request = new HttpPut(uri);
				request.setHeader(contentTypeHeader, contentType);
				
				Iterator<Entry<String, String>> it = requestHeaders.entrySet().iterator();
				while (it.hasNext()) {
					Entry<String, String> pairs = it.next();  
					request.setHeader(pairs.getKey(), pairs.getValue());
					it.remove();
				}
				
				// A regular file takes priority as the PUT body, sent with contentType; otherwise
				// the post data is used if present.
				File file = requestInfo.getFile();
				if ((file != null) && (file.isFile())) {
					HttpEntity entity = new FileEntity(file, contentType);
					request.setEntity(entity);
					if (logPostData) {
						OmLogger.debug(logTag, "File uploading using PUT. filename is " + file.getAbsolutePath());
					}
				} else {
					String postData = requestInfo.getPostData();
					if (postData != null) {
						HttpEntity entity = new ByteArrayEntity(postData.getBytes());
						request.setEntity(entity);
						if (logPostData) {
							OmLogger.debug(logTag, "PUT data: " + postData);
						}
					}
				}
				currentRequest = request;
			} else {
				HttpRequestBase request = httpMethods[2].equals(requestMethod) ? new HttpHead(uri) : new HttpGet(uri);
				request.setHeader(contentTypeHeader, contentType);
				Iterator<Entry<String, String>> it = requestHeaders.entrySet().iterator();
				while (it.hasNext()) {
					Entry<String, String> pairs = it.next();  
					request.setHeader(pairs.getKey(), pairs.getValue());
					it.remove();
				}
				
				// Accept-Encoding is only added to GET and HEAD, and only when the value is
				// exactly "gzip" (case-sensitive).
				if(acceptEncodingValue!=null && acceptEncodingValue.equals("gzip")){
					request.setHeader(acceptEncodingHeader, acceptEncodingValue);
				}
				currentRequest = request;
			}
			
			// getPort() returns -1 when the URL has no port, so the scheme's default port is used.
			HttpHost targetHost = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
			if (logUrl) {
				OmLogger.info(logTag, "sendRequest user-agent:"
						+ httpClient.getParams().getParameter(CoreProtocolPNames.USER_AGENT) + " "
						+ currentRequest.getMethod() + " " + uri);
			}
			HttpResponse response = null;
			if (logCookies) {
				logCookies();
			}
			// Redirects and timeouts are set on the request's own parameters, so they apply to
			// this request only.
			HttpClientParams.setRedirecting(currentRequest.getParams(), followRedirects);
			HttpConnectionParams.setConnectionTimeout(currentRequest.getParams(), connectTimeout);
			HttpConnectionParams.setSoTimeout(currentRequest.getParams(), readTimeout);

			if (allowHtmlRedirect) {
				OmLogger.info(logTag, "FollowHtmlRedirect is", allowHtmlRedirect);
				// The context records the host that was finally contacted after redirects; toURI
				// gives scheme, host and port only, no path.
				HttpContext context = new BasicHttpContext();
				response = httpClient.execute(targetHost, currentRequest, context);
				String uriTargetTemp = ((HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST)).toURI();
				if(!StringUtil2.isNullOrEmpty(uriTargetTemp)) {
					targetUri = uriTargetTemp;
				}
			} else {
				response = httpClient.execute(targetHost, currentRequest);
			}
			if (response != null) {
				headers = response.getAllHeaders();
				statusCode = response.getStatusLine().getStatusCode();
			} else {
				OmLogger.error("Response is null");
			}

			// No body is read for a 404 or for a HEAD request, so responseData stays null there.
			if (statusCode != HttpStatus.SC_NOT_FOUND && !(currentRequest instanceof HttpHead)) {
				HttpEntity entity = response.getEntity();

				// isGzipResponse looks up Content-Encoding in the headers just stored from this
				// response.
				if (isGzipResponse()) {
					InputStream stream = entity.getContent();
					responseData = HttpUtil.convertStreamToString(new GZIPInputStream(stream));
				} else {
					responseData = EntityUtils.toString(entity, HTTP.UTF_8);
				}

				// Closing the input stream will trigger connection release
				if (entity != null) {
					// Consuming the rest of the entity releases the connection.
					entity.consumeContent();
				}
			}

		} catch (URISyntaxException e) {
			exceptionRaised = true;
			exceptionMessage = e.getMessage();
			OmLogger.error(logTag, "URISyntaxException in SendRequest: " + e.getMessage());
		} catch (ClientProtocolException e) {
			exceptionRaised = true;
			exceptionMessage = e.getMessage();
			OmLogger.error(logTag, "ClientProtocolException in SendRequest: " + e.getMessage());
			if (e.getCause() != null) {
				OmLogger.error(logTag, "ClientProtocolException in SendRequest: " + e.getCause().getMessage());
			}
			// Only a GET has a fallback. On success exceptionRaised is cleared, so the finally
			// block keeps the status code from the fallback.
			if (httpMethods[0].equals(requestMethod)) {
        		OmLogger.info(logTag, "Trying alternate connection using URLConnection");
        		HttpResponse2 alternateResponse = getUrlConnectionResponse(requestUrl);
        		if (alternateResponse != null) {
                    OmLogger.info(logTag, "Received response using URLConnection");
                    exceptionRaised = false;
                    responseData  = alternateResponse.getResponseBody();
                    statusCode = alternateResponse.getResponseCode();
                    headers = (Header[]) alternateResponse.getApacheHeaders();
                }else {
                    OmLogger.info(logTag, "Tried alternate connection using URLConnection, received null response");
                }
        	}else {
                OmLogger.error(logTag, "Yet, No alternate API for HTTP post available");
            }
		} catch (SSLException se) {
			exceptionRaised = true;
			sslError = true;
			exceptionMessage = se.getMessage();
			logException(se);
		} catch (IOException io) {
			exceptionRaised = true;
			exceptionMessage = io.getMessage();
			// A timeout is recognised only by its message text; the flag is cleared again in the
			// finally block when it is turned into -3.
			if ((io.getMessage() != null) && (io.getMessage().contains("timed out"))) {
				timedOut = true;
			}
			if((io.getMessage() != null) 
					&& (io.getMessage().contains("The connection was reset") 
							|| io.getMessage().contains("Connection reset by peer") 
							|| io.getMessage().toLowerCase().contains("connection reset"))) {
				connectionReset = true;
			}
			logException(io);
		} catch (Exception e) {
			exceptionRaised = true;
			exceptionMessage = e.getMessage();
			logException(e);
		} finally {
			requestState = 1;

			// Codes after a failure: aborted gives -2, a timeout -3, an SSL error -4, and other
			// errors -1; a connection reset leaves statusCode unchanged. For example, an
			// SSLException during the handshake sets sslError, so statusCode becomes -4.
			if (aborted) {
				aborted = false;// reset to false
				statusCode = -2;
				OmLogger.error(logTag, "Http request aborted" + " ");
			} else if (exceptionRaised) {
				OmLogger.error(logTag, "Encountered exception");
				// check if the exception is timeout
				if (timedOut) {
					timedOut = false;
					statusCode = -3;
				} else {
					if (sslError)
						statusCode = -4;
					else {
						if (!connectionReset)
							statusCode = -1;
					}
				}
			}

			// canceled requests are not reported
			if (statusCode != -2) {
				if (!requestInfo.getSync()) {
					// check if the listener is set
					if (listener != null) {
						listener.httpInterfaceCallback(requestInfo);
					}
					// execute any handlers registered by an implementation
					if (handler != null) {
						super.onResponsehandler(requestInfo);
					}
				}
			}
		}
		// Logs the total time since the request's timestamp, with the URI only when logUrl is set.
		String endMsg = String.format("sendRequest end after %d ms", (System.currentTimeMillis() - requestInfo.getTS()));
		if (logUrl) {
			endMsg += " url=" + uri;
		}
		OmLogger.info(logTag, endMsg);
	}

    /**
     * True only when Content-Encoding is gzip, in any letter case; with no response headers it is
     * false.
     */
    private boolean isGzipResponse() {
        String encoding = this.getResponseHeader(contentEncodingHeader);
        return encoding != null && encoding.equalsIgnoreCase("gzip");
    }

	private void logCookies() {
		List<Cookie> cookies = httpClient.getCookieStore().getCookies();
		if (cookies != null) {
			for (int i = 0; i < cookies.size(); i++) {
				Cookie cookie = cookies.get(i);
				OmLogger.info(logTag, "cookie: " + cookie.toString());
			}
		}

	}

	/**
	 * Clears cookies from the client's cookie store, which is shared by every request this
	 * instance sends.
	 */
	public void clearCookies() {
		httpClient.getCookieStore().clear();
	}

	public String getExceptionMessage() {
		return exceptionMessage;
	}

	/**
	 * Turns every redirect code into 302; for example, 308 comes back as 302, while 200 or a
	 * negative error code is returned unchanged.
	 */
	public int getMappedStatusCode() {
		int result = statusCode;
		// Map HTTP server redirection codes to 302 HTTP status
		switch (result) {
		case HttpStatus.SC_MOVED_PERMANENTLY: // Fall Through
		case HttpStatus.SC_MOVED_TEMPORARILY: // moved, permanently moved
		case HttpStatus.SC_SEE_OTHER: // see other, temporary redirection
		case 307: /* HttpStatus.SC_TEMPORARY_REDIRECT */
		case 308: /* HttpStatus.SC_PERMANENT_REDIRECT */
			result = HttpStatus.SC_MOVED_TEMPORARILY;
			break;
		default:
		}
		return result;
	}

	public String getResponseData() {
		if(logResponseData) {
			OmLogger.info(logTag, "got Http Response Data: "  + responseData);
		}
		return responseData;
	}
	
	/**
	 * Case-insensitive match where the last matching header wins; returns null when no response
	 * headers are stored.
	 */
	public String getResponseHeader(String tag) {
		String result = null;
		if (headers != null) {
			for (int i = 0; i < headers.length; i++) {
				Header h = headers[i];
				if (h.getName().compareToIgnoreCase(tag) == 0) {
					result = h.getValue();
				}
			}
			OmLogger.info(logTag, "got Header name:" + tag + "value:" + result+" end");
		}
		return result;
	}

	public int getStatusCode() {
		OmLogger.info(logTag, "got Http Response Code: " + String.valueOf(statusCode));
		return statusCode;
	}

	public String getTargetUri() {
		return targetUri;
	}

	public String getUserAgent() {
		return userAgent;
	}

	/**
	 * Sets the same flag as the three-argument constructor, which logException reads.
	 */
	public void printStackTrace(boolean printStackTrace) {
		this.printStackTrace = printStackTrace;
	}

	@Override
	public void run() {
		sendRequest();
	}

	/**
	 * Sends the given request on a new thread; whether it is synchronous only affects the
	 * callbacks.
	 */
	public void sendHttpRequest(HttpRequest2 requestInfo) {
			this.requestInfo = requestInfo;
			startThread();

	}

	public void sendHttpRequest(String targetUrl, int requestMethod, String postData) {
		sendHttpRequest(targetUrl, requestMethod, postData, 0);
	}

	/**
	 * Builds an asynchronous HttpRequest2 with id 1 and starts a thread for it.
	 */
	public void sendHttpRequest(String targetUrl, int requestMethod, String postData, int totalAttempts) {
			OmLogger.info(logTag, "HttpInterface::sendHttpInterface starting the thread...");
			this.requestInfo = new HttpRequest2(1, targetUrl, requestMethod, postData, totalAttempts,false);
			startThread();
	}

	/**
	 * The handler is set before the send, so the finally block of sendRequest can call it.
	 */
	public void sendHttpRequest(String targetUrl, int requestMethod, String postData, ResponseHandler hndlr) {
		setHandler(hndlr);
		sendHttpRequest(targetUrl, requestMethod, postData,  0);
	}

	public void sendHttpRequest(String targetUrl, int requestMethod, String postData, ResponseHandler hndlr, boolean sync, int timeoutSecs) {
		setHandler(hndlr);
		sendHttpRequest(targetUrl, requestMethod, postData, sync, timeoutSecs);
	}

	/**
	 * The timeout is given in seconds and only sets the connect timeout, for example 30 gives
	 * 30000 ms. With sync true the request runs on the calling thread. The return value is true in
	 * every case.
	 */
	public boolean sendHttpRequest(String targetUrl, int requestMethod, File file, boolean sync, int timeoutSec) {
		setConnectTimeout(timeoutSec * 1000);
		requestInfo = new HttpRequest2(1, targetUrl, requestMethod, file, 0, sync);
		if (sync)
			sendRequest();
		else
			startThread();
		return true;
	}

	/**
	 * Same as the file overload but sends postData as the body; it also returns true in every
	 * case.
	 */
	public boolean sendHttpRequest(String targetUrl, int requestMethod, String postData, boolean sync, int timeoutSec) {
		setConnectTimeout(timeoutSec * 1000);
		requestInfo = new HttpRequest2(1, targetUrl, requestMethod, postData, 0, sync);
		if (sync)
			sendRequest();
		else
			startThread();
		return true;
	}

	/**
	 * When set, sendRequest runs with a context and stores the last contacted host in targetUri.
	 */
	public void setAllowHtmlRedirect(boolean allowHtmlRedirect) {
		this.allowHtmlRedirect = allowHtmlRedirect;
	}

	/**
	 * sets HTTP content type
	 * @param contentType - HTTP content type
	 */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	
	/**
	 * sets custom HTTP header
	 * @param key - HTTP header key
	 * @param value - HTTP header value
	 */
	public void setHeader(String key, String value) {
		// Stored until the next sendRequest copies and removes it; setting the same key again
		// overwrites the value.
		this.requestHeaders.put(key, value);
	}
	
	/**
	 * Sets flag that enables/disables logging HTTP POST data 
	 * @param logPostData - flag that enables/disables logging HTTP POST data
	 */
	public void setLogPostData(boolean logPostData) {
		this.logPostData = logPostData;
	}

	/**
	 * Controls whether getResponseData writes the whole body to the info log.
	 */
	public void setLogResponseData(boolean logResponseData) {
		this.logResponseData = logResponseData;
	}

	/**
	 * Sets flag that enables/disables logging HTTP URLs (e.g. GET/POST targets)
	 * @param logUrl - flag that enables/disables logging HTTP URLs (e.g. GET/POST targets)
	 */
	public void setLogUrl(boolean logUrl) {
		this.logUrl = logUrl;
	}

	/**
	 * Returns the flag set by setAllowHtmlRedirect.
	 */
	public boolean isFollowHtmlRedirect() {
		return allowHtmlRedirect;
	}
}
