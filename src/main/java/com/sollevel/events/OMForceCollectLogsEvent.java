package com.sollevel.events;

import com.fendatro.smartconnect.upload.UploadStatusListener;

/**
 * Collect the logs of the given type at once (for the given reason) and upload them.
 */
public class OMForceCollectLogsEvent extends OMEvent {

    private final UploadStatusListener logUploadCallback;
    private final String logType;
    private final String reason;

    public OMForceCollectLogsEvent(UploadStatusListener logUploadCallback, String logType, String reason) {
        this.logUploadCallback = logUploadCallback;
        this.logType = logType;
        this.reason = reason;
    }

    public UploadStatusListener getLogUploadCallback() {
        return logUploadCallback;
    }

    public String getLogType() {
        return logType;
    }

    public String getReason() {
        return reason;
    }
}
