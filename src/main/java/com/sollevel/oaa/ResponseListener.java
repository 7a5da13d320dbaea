/*
 * Callback interface through which OAA request results are reported.
 */
package com.sollevel.oaa;

public interface ResponseListener {
    void onResponse(String errCode, String errMessage, String sessionId, String requestData, int requestCode, int currentAttempt, int maxAttempts);
}
