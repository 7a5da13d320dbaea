/*
 * Callback that receives an upload's integer code together with its UploadStatus.
 */
package com.fendatro.smartconnect.upload;

public interface UploadStatusListener {
	void onUploadStatus(int code, UploadStatus status);
}
