package com.sollevel.auth.fhis.db;

import java.io.Serializable;

/**
 * Class that represents the FhisActionResponse specified in the FhisDB.
 * FhisActionResponse contains the following fields:
 * <ul> 
 * <li>Response Type   -- specified in the FhisDb</li>
 * <li>Response Regex  -- specified in the FhisDb</li>
 * <li>SuccessActionId -- specified in the FhisDb</li>
 * <li>FailedActionId  -- specified in the FhisDb</li>
 * </ul>
 *
 */
public final class FhisActionResponse implements Serializable {

    /**
     * Set only in the constructor. When built by FhisDbHelper, at least one of the success and
     * failure action ids is non-empty; a missing one is "".
     */
    private String responseType;
    private String responseRegex;
    private String responseSuccessActionId;
    private String responseFailureActionId;
    /**
     * Constructor for FhisActionResponse.
     * 
     * @param responseType
     * @param responseRegex
     * @param responseSuccessActionId
     * @param responseFailureActionId
     */
    public FhisActionResponse(String responseType, String responseRegex, 
            String responseSuccessActionId, String responseFailureActionId) {
        
        this.responseType = responseType;
        this.responseRegex = responseRegex;
        this.responseSuccessActionId = responseSuccessActionId;
        this.responseFailureActionId = responseFailureActionId;
    }
    
    public String getmResponseRegex() {
        return responseRegex;
    }
    
    public String getmResponseSuccessActionId() {
        return responseSuccessActionId;
    }
    
    public String getmResponseType() {
        return responseType;
    }
    

    @Override
    public String toString() {
        
        return "FhisActionResponse [mResponseType=" + responseType
                + ", mResponseRegex=" + responseRegex
                + ", mResponseSuccessActionId=" + responseSuccessActionId
                + ", mResponseFailureActionId=" + responseFailureActionId
                + "]";
    }
}
