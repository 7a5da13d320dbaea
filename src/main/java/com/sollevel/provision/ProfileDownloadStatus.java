package com.sollevel.provision;

/**
 * <b>Title:</b> ProfileDownloadStatus<br>
 * <b>Description:</b> Defines the results of the profile download command.
 * 
 */
public interface ProfileDownloadStatus
{

    /**
     * 
     * Possible values of the result of a profile download
     * 
     */
    enum Result
    {
        /**
         * Only DOWNLOAD_SUCCESSFUL means a usable profile; the other two report failure causes.
         */
        DOWNLOAD_SUCCESSFUL, //Download is successful.
        DOWNLOAD_FAILED, // Failed to download profile. Please check logs and profile id.
        DOWNLOAD_INTERNAL_ERROR // Unable to download profile.
    }

    /**
     * Reports how the download of the listed resources ended.
     */
    void onDownloadStatusNotify(Result result);
}
