package com.sollevel.http2;

import android.os.Handler;
import android.os.Message;

import com.sollevel.http.AllowAllSSLSetup;
import com.sollevel.http.IPassURLEncoder;
import com.sollevel.util.AppConstants;
import com.sollevel.util.OmLogger;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.message.BasicHeader;
import org.apache.http.util.ByteArrayBuffer;

/**
 * Runs each request synchronously on the calling thread and returns the filled HttpResponse2.
 */
public class HttpClient extends HttpHandler
{
	// vars and constants
	private static final String logTag = "OM. " + HttpClient.class.getSimpleName();
	public enum HttpMethod { GET, POST };
	private final HttpConfig config = new HttpConfig();
	private AllowAllSSLSetup sslConfig;
	private int requestCounter = 0;
	// set by openStreamFollowingRedirects to the connection that answered last, read on the same thread
	private static final ThreadLocal<URLConnection> finalConnection = new ThreadLocal<URLConnection>();
	/**
	 * Keyed by request ID. ResponseHandler removes an entry when success, error or cancel arrives.
	 */
	protected ConcurrentHashMap<Integer, WeakReference<Handler>> handlers = new ConcurrentHashMap<Integer, WeakReference<Handler>>();
	
	// used to query and increment the requestCounter atomically
    private synchronized int nextRequestId() 
    {
        // Returns the value from before the increment, so the first ID is 0.
        return requestCounter++;
    }
    
    /**
     * @param conn
     * 				an instance of either HttpURLConnection or HttpsURLConnection
     * @return
     * 				This returns the final input stream with redirects followed, or null for a 4xx or 5xx response
     * @throws IOException
     */
    private static InputStream openStreamFollowingRedirects(URLConnection conn) throws IOException
    {
       // Up to five redirects are followed. The sixth one throws.
       int redirectCount = 0;
       do
       {   
            // Automatic redirects are turned off so that each hop's protocol can be checked below.
            if (conn instanceof HttpURLConnection)
            {
                ((HttpURLConnection) conn).setInstanceFollowRedirects(false);
            }
            InputStream stream = null;

            boolean redirect = false;

            // 3xx is a redirect, except 304 and 306
            if (conn instanceof HttpURLConnection)
            {
                int status = ((HttpURLConnection) conn).getResponseCode();
                if (status >= HttpURLConnection.HTTP_MULT_CHOICE 
                		&& status <= 307
                        && status != 306 
                        && status != HttpURLConnection.HTTP_NOT_MODIFIED)
                {
                   redirect = true;
                }
            }

            if (redirect)
            {
                // get redirect url from "location" header field
                URL url = ((HttpURLConnection) conn).getURL();
                String newRawUrl = conn.getHeaderField("Location");
                // this hop is done once its Location has been read
                ((HttpURLConnection) conn).disconnect();

                // A relative Location such as /next is resolved against the current URL.
                URL newUrl = (newRawUrl != null)
                		? new URL(url, newRawUrl) 
                		: null;

                // A missing Location, a protocol other than http or https, or a count already at 5
                // throws SecurityException. Because of short-circuiting, the count is checked and
                // increased only for http and https targets.
                if (newUrl == null 
                		|| (!newUrl.getProtocol().equals("http") 
                				&& !newUrl.getProtocol().equals("https")
                        || redirectCount++ >= 5))
                {
                    throw new SecurityException("illegal URL redirect");
                }

                conn = newUrl.openConnection();
            }
            else
            {
                // 4xx and 5xx have no input stream; the caller reads the error stream instead
                if (!(conn instanceof HttpURLConnection)
                        || ((HttpURLConnection) conn).getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST)
                {
                    stream = conn.getInputStream();
                }
                finalConnection.set(conn);
                return stream;
            }
        } while (true);
    }

	/**
	 * Internal request method, accessible to subclasses
	 */
	protected HttpResponse2 doRequest(HttpMethod method, String url, HttpHeaders params, BodyParams body)
	{
		// ensure headers and body arent null; new headers get the user agent
		final HttpHeaders headers;
		// Caller headers are used as given, without a user agent added. POST then adds its headers
		// to that same object.
		if (params != null)
		{
			headers = params;
		}
		else
		{
			headers = new HttpHeaders();
			headers.addHeader("user-agent", AppConstants.appName);
		}
		final BodyParams bParams = (body != null) 
				? body 
				: new BodyParams();
		
		final int requestId = nextRequestId();
		
		// With a null handler, every notify call below does nothing, and the returned response is
		// the only result.
		final RequestTask request = new RequestTask(method, 
				url, 
				headers, 
				bParams, 
				null);

		request.requestId = requestId;
		return request.execute();
	}
	
	public HttpResponse2 get(String url, HttpHeaders headers)
	{	
		return doRequest(HttpMethod.GET, url, headers, null);
	}
	
	@Override
	public void setConnectTimeout(int timeout)
	{
		config.connectTimeout = timeout;
	}
	
	public void setConvertToApacheHeaders(boolean convert)
	{
		config.convertToApacheHeaders = convert;
	}
	
	@Override
	public void setReadTimeout(int timeout)
	{
		config.readTimeout = timeout;
	}
	
	// subclass that handles individual requests
	class RequestTask
	{
		private final HttpMethod method;
		private String url;
		private final HttpHeaders params;
		private final BodyParams body;
		private HttpResponse2 response;
		private ResponseHandler handler;
		private boolean cancelled = false;
		private int retryCount = 0;
		private int requestId;
		
		protected RequestTask(HttpMethod method, String url, HttpHeaders params, BodyParams body, ResponseHandler handler)
		{
			this.method = method;
			this.url = url;
			this.params = params;
			this.body = body;
			this.response = null;			
			this.handler = handler;
		}
		
		// internal request execution method
		private HttpResponse2 execute()
		{ 
			this.response = new HttpResponse2(requestId, method, url);
			
			HttpURLConnection conn = null;
			
			try
			{
				// setup URL parameters for POST or GET request
				// including multipart / plaintext post
				if (method == HttpMethod.GET && retryCount == 0)
				{
					String fullUrl = url;
					// The query string is appended only when URL params exist. url is replaced so
					// that later steps use the full form.
					if (!this.body.urlParams.isEmpty())
					{
						fullUrl += "?" + this.body.getParamString();
					}	
					
					this.url = fullUrl;
				}
				else if (method == HttpMethod.POST && retryCount == 0)
				{
					// These headers must be added before the loop below copies params onto the
					// connection.
					this.params.addHeader("Accept-Charset", config.charset);
				    if (this.body.hasMultipartParams())
				    {
				    	Multipart multipart = this.body.getMultipart();
				        this.params.addHeader("Content-Type", multipart.getContentType());
				    }
				    else
				    {
				        this.params.addHeader("Content-Type", 
				        		"application/x-www-form-urlencoded;charset=" + config.charset);
				    }
				}
				
				// have we been cancelled?
				if (this.cancelled)
				{
					notifyCancel();
					return this.response;
				}
				
				// new URI is used only as a parse test. A string it rejects is encoded before URL
				// is built from it.
				String requestUrl = null;
    		    // the URL is encoded if it cannot be parsed
		        try 
		        {
		        	requestUrl = this.url.trim();
		        	
		        	OmLogger.i(logTag, "requestUrl:" + requestUrl);
		        	new URI(requestUrl);
                } catch(URISyntaxException e)
                {
                    OmLogger.i(logTag, "requestUrl:" + e.getMessage());
                    requestUrl = (new IPassURLEncoder()).encodeUrl(requestUrl);
                    OmLogger.i(logTag, "encoded requestUrl:" + requestUrl);
                }
		        
				// MalformedURLException is an IOException, so a bad URL goes through the retry
				// path below.
				URL httpUrl = new URL(requestUrl); 
				// The cast needs an http or https URL. Any other scheme throws ClassCastException,
				// which the generic catch reports as an error without a retry.
				conn = (HttpURLConnection) httpUrl.openConnection();

				// general connection setup
				notifyStart();
				
				if (method == HttpMethod.GET)
				{
					conn.setRequestMethod("GET");
				}
				else if (method == HttpMethod.POST)
				{
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setDoInput(true); 
   				 	conn.setUseCaches(false); 
				}

				conn.setAllowUserInteraction(false);				
				conn.setReadTimeout(config.readTimeout);
		    	conn.setConnectTimeout(config.connectTimeout); 
				
				// apply request headers
				for (Map.Entry<String, List<String>> header : 
					this.params.getHeaders().entrySet())
				{
					for (String param : header.getValue())
					{
						conn.addRequestProperty(header.getKey(), 
								param);
					}
				}
				
				// have we been cancelled?
				if (this.cancelled)
				{
					try
					{
						conn.disconnect();
					}
					catch (Exception e)
					{
						// ignored, the request is cancelled anyway
					}
					notifyCancel();
					return this.response;
				}

				// write out our supplied body params for post
				// data into the output stream
				InputStream input = null;
				
				// pull our request headers back from the connection
				Map<String, List<String>> requestHeaders = conn.getRequestProperties();
				this.response.setRequestHeaders(requestHeaders);
				
				if (method == HttpMethod.POST)
				{
					if (this.body.hasMultipartParams())
					{
						Multipart multipart = body.getMultipart();
						input = multipart.getContent();
					}
					else
					{
						String postStr = this.body.getParamString();
						input = new ByteArrayInputStream(postStr.getBytes());
					}
					
					// Getting the output stream opens the connection.
					OutputStream output = conn.getOutputStream();
					copyStream(output, input);
				}
				else if (followRedirects)
				{
					// read headers and follow redirects
					input = openStreamFollowingRedirects(conn);
					// status and headers are read from the last connection in the chain
					conn = (HttpURLConnection) finalConnection.get();
					finalConnection.remove();
				}
				else
				{
					// else connect normally with no redirects
					conn.connect();
				}
				
				// have we been cancelled?
				if (this.cancelled)
				{
					try
					{
						conn.disconnect();
					}
					catch (Exception e)
					{
						OmLogger.e(logTag, "Exception:", e.getMessage());
					}
					notifyCancel();
					return this.response;
				}

				// get the connection response headers back
				// and store them into our response model
				this.response.setInputStream(input);
				
				String contentEncoding = conn.getContentEncoding();
				this.response.setContentEncoding(contentEncoding);
				int contentLength = conn.getContentLength();
				this.response.setContentLength(contentLength);
				String contentType = conn.getContentType();
				this.response.setContentType(contentType);
				long date = conn.getDate();
				this.response.setDate(date);
				long expiration = conn.getExpiration();
				this.response.setExpiration(expiration);
				
				// get all response header fields here
				Map<String, List<String>> headerFields = conn.getHeaderFields();
				this.response.setHeaderFields(headerFields);
				
				// convert to apache header fields
				if (config.convertToApacheHeaders)
				{
					applyHeaders(conn, headerFields);
				}
				
				// more info about the connection and response
				long lastModified = conn.getLastModified();
				this.response.setLastModified(lastModified);
				long timestamp = conn.getLastModified();
				this.response.setTimestamp(timestamp);
				int responseCode = conn.getResponseCode();
				this.response.setResponseCode(responseCode);
				String responseMsg = conn.getResponseMessage();
				this.response.setResponseMessage(responseMsg);
				
				String responseBody = null;
				// A code from 0 to 399 reads the normal stream. Codes of 400 or more, and -1 when
				// no valid status was read, read the error stream.
				if (responseCode >= 0 &&
					responseCode < HttpURLConnection.HTTP_BAD_REQUEST)
				{					
					if (!followRedirects || method == HttpMethod.POST)
					{
						input = conn.getInputStream();
					}
					responseBody = readStream(input);
					this.response.setResponseBody(responseBody);
				}
				else
				{
					InputStream error = conn.getErrorStream();
					responseBody = readStream(error);
					this.response.setResponseBody(responseBody);
					Exception e = new Exception(this.response.getResponseMessage());
					this.response.setThrowable(e);
				}
			}
			catch (IOException e)
			{
				OmLogger.e(logTag, "IOException in SendRequest: " + e.getMessage() + "\n" + OmLogger.getStackTraceString(e));
				Throwable cause = e.getCause();
				OmLogger.e(logTag, cause);
				
				// a connection reset is reported as an error without a retry
				if (e.getMessage() != null &&
                        (e.getMessage().contains("The connection was reset") ||
                                e.getMessage().contains("Connection reset by peer")))
				{
					response.setResponseBody(e.getMessage());
					response.setThrowable(e);
					notifyError();
				}
				else
				{
                    // any other exception is retried up to the configured limit
					if (retryCount < config.maxRetries)
                    {
                        ++retryCount;
                        notifyRetry();
                        execute();
                    }
                    else
                    {
                        String msg = e.getMessage();
                        response.setResponseBody(msg);
                        response.setThrowable(e);
                        notifyError();
                    }
				}
			} 
			catch (Exception e)
			{
				OmLogger.e(logTag, e.getMessage());
				String msg = e.getMessage();
		    	response.setResponseBody(msg);
		    	response.setThrowable(e);
		    	
		    	notifyError();
			}
			finally 
			{
		    	// Runs on every path, including the early returns for cancellation.
		    	if (conn != null) conn.disconnect();
			}			
		    
		    // return the full http response
		    return this.response;
		}
		
		// internal method to read a InputStream into a String object and return it
		private String readStream(InputStream in) throws IOException
		{
			// Reads until end of stream or until cancelled. After a cancel, only the bytes read so
			// far are returned.
			String result = null;
			BufferedInputStream buf = new BufferedInputStream(in);						
			ByteArrayBuffer baf = new ByteArrayBuffer(50);
			byte[] block = new byte[8192];
			int n = 0;
			while (!cancelled && (n = buf.read(block)) != -1)
			{
				 baf.append(block, 0, n);
			}
			
			try
			{
				buf.close(); 
			}
			catch (IOException exp)
			{
				OmLogger.e(logTag, "IOException: ", exp.getMessage());
			}
			try
			{
				in.close();
			}
			catch (IOException exp)
			{
				OmLogger.e(logTag, "IOException: ", exp.getMessage());
			}
			
			// Decoded with the platform default charset, which is UTF-8 on Android.
			result = new String(baf.toByteArray());			
			return result;
		}
		
		// utlity to queue a handler request message from a response
		private void sendMessage(int what)
		{
			if (handler != null)
	    	{
	    		Message msg = handler.obtainMessage();
	    		msg.what = what;
	    		// arg1 is the key ResponseHandler uses to remove the entry from handlers.
	    		msg.arg1 = requestId;
	    		msg.obj = response;
	    		handler.sendMessage(msg);
	    	}
		}
	
		// utility to copy a stream to another
		private void copyStream(OutputStream out, InputStream input) throws IOException
		{
			BufferedInputStream in = new BufferedInputStream(input);
			byte[] data = new byte[8192];
			int bytesRead;
			// A cancel stops the copy mid-body. The flush is skipped, but all streams are still
			// closed.
			while (!cancelled && (bytesRead = in.read(data)) != -1) 
			{
				out.write(data, 0, bytesRead);
			}
			
			if (!cancelled)
			{
				out.flush();
			}
			
			try
			{
				out.close();
			}
			catch (IOException exp)
			{
				OmLogger.e(logTag, "IOException: ", exp.getMessage());
			}
			try
			{
				in.close();
			}
			catch (IOException exp)
			{
				OmLogger.e(logTag, "IOException: ", exp.getMessage());
			}
			try
			{
				input.close();
			}
			catch (IOException exp)
			{
				OmLogger.e(logTag, "IOException: ", exp.getMessage());
			}
		}
		
		// utility to apply response headers
		// convert to apache header format for compatibility
		private void applyHeaders(HttpURLConnection conn, Map<String, List<String>> headerFields)
		{
			BasicHeader[] headers = null;
			// map from the java response headers and convert to apache header format
			Set<String> keys = headerFields.keySet();
			// A null key is skipped. getHeaderField returns only the last value of a repeated
			// header name.
			if (keys != null && keys.size() > 0)
			{
				headers = new BasicHeader[keys.size()];
				
				int count = 0;
				for (String key : keys)
				{
					if (key != null)
					{
						String value = conn.getHeaderField(key);
						BasicHeader header = new BasicHeader(key, value);
						headers[count] = header;
						count++;
					}
				}
				if (count < headers.length)
				{
					headers = Arrays.copyOf(headers, count);
				}
			}
			
			if (headers != null)
			{
				this.response.setApacheHeaders(headers);
			}
		}
		
		// notify success
		private void notifySuccess()
	    {
	    	// These codes must match the switch in ResponseHandler.handleMessage.
	    	sendMessage(1);
	    }
		
		// notify error
	    private void notifyError()
	    {
	    	sendMessage(2);
	    }
	    
	    // notify cancel
	    private void notifyCancel()
	    {
	    	sendMessage(3);
	    }
	    
	    // notify start
	    private void notifyStart()
	    {
	    	sendMessage(5);
	    }
	    
	    // notify retry
	    private void notifyRetry()
	    {
	    	sendMessage(4);
	    }
	}
	
	/**
	 * Defaults: 10 s read timeout, 15 s connect timeout, 2 retries and UTF-8. The timeouts are in
	 * milliseconds, as HttpURLConnection expects.
	 */
	private class HttpConfig
	{	
		public int readTimeout;
		public int connectTimeout;
		public int maxRetries;
		public String charset;
		private boolean convertToApacheHeaders;

		public HttpConfig()
		{
			readTimeout = 10 * 1000;
			connectTimeout = 15 * 1000;
			maxRetries = 2;
			charset = "UTF-8";
			convertToApacheHeaders = false;
		}		
	}
}
