/*
 * Holds one HTTP request's settings: type, URL, method code, id, sync flag and either post text or
 * a file, plus its creation time and a retry counter. Both constructors stamp the time and zero
 * the counter; incrementRetryCount raises it, so two calls make getRetryCount return 2.
 */
package com.sollevel.http;

import java.io.File;

public class HttpRequest2 {

    private int requestType;
	private String requestUrl = null;
	/**
	 * Both constructors overwrite this default with their posttype argument.
	 */
	private int requestMethod = 4;
	private int requestId = 0;
	private String postData = null;

	private boolean sync = false;
	private long timestamp;
	private int retryCount;
	private File file;
    
	public HttpRequest2(int requestType, String requestUrl, int posttype, String postData, int id, boolean sync) {
		this.requestType = requestType;
		this.requestUrl = requestUrl;
		this.requestMethod = posttype;
		this.postData = postData;
		this.requestId = id;
		this.timestamp = System.currentTimeMillis();
		this.retryCount = 0;
		this.sync = sync;
	}
	public HttpRequest2(int requestType, String requestUrl, int posttype, File file, int id, boolean sync){
		this.requestType = requestType;
		this.requestUrl = requestUrl;
		this.requestMethod = posttype;
		// postData stays null here, just as file stays null in the other constructor.
		this.file = file;
		this.requestId = id;
		this.timestamp = System.currentTimeMillis();
		this.retryCount = 0;
		this.sync = sync;
		
	}
	
	public File getFile() {
		return file;
	}

	public String getPostData() {
		return postData;
	}
	
        public int getRequestId() {
		return requestId;
    }
	public int getRequestMethod() {
		return requestMethod;
	}

	public String getRequestUrl() {
		return requestUrl;
	}
	
	public int getRetryCount() {
		return retryCount;
	}
	
	public boolean getSync() {
		return sync;
	}

	public long getTS() {
		return timestamp;
	}
	
	public void incrementRetryCount() {
		this.retryCount += 1;
	}
	
}
