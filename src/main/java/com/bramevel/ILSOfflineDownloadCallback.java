package com.bramevel;

import com.bramevel.db.entity.LSOfflineLocationEntity;

/**
 * Receives the progress of saving an area for offline use: 111 started, 112 saved, 110 already
 * saved, 113 failed, 114 limit of saved areas reached, 102 no name found for the area.
 */
public interface ILSOfflineDownloadCallback {

	void onDownloadStatus(int status, LSOfflineLocationEntity offlineLocationEntity);
}
