/*
 * Pairs a session key with a file name; both are final and neither has a getter.
 */
package com.fendatro.smartconnect.upload;

public class UploadStatus {
	private final String sessionKey;
	private final String fileName;

	public UploadStatus(String sKey, String fName) {
		sessionKey = sKey;
		fileName = fName;
	}
}
