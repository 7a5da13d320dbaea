package com.sollevel.auth.fhis.db;

import java.io.Serializable;

/**
 * Class that represents the actions information in the FhisDb.
 * FhisAction contains the following fields:
 * <ul> 
 * <li>Action Type -- type of the action specified in the FhisDB</li>
 * <li>Action      -- specified in FhisDb</li>
 * <li>FhisActionResponse -- optional action data, provide the action response</li>
 * <li>Method      -- specified in FhisDb</li>
 * <li>Response    -- specified in FhisDb</li>
 * </ul>
 *
 */
public final class FhisAction implements Serializable {

    /**
     * Fields are set only in the constructor. When parsed from the FHIS JSON, method and
     * responseRegex are "" rather than null if absent, and fhisActionResponse is null when the
     * action has no response object.
     */
    private String actionType;
    private String action;
    private FhisActionResponse fhisActionResponse;
    private String method;
    private String responseRegex;
    /**
     * Constructor for FhisAction.
     * 
     * @param actionType
     * @param action
     * @param fhisActionResponse
     * @param method
     * @param responseRegex
     */
    public FhisAction(String actionType, String action, FhisActionResponse fhisActionResponse,
            String method, String responseRegex) {
        this.actionType = actionType;
        this.action = action;
        this.fhisActionResponse = fhisActionResponse;
        this.method = method;
        this.responseRegex = responseRegex;
    }
    
    /**
     * Gets the action.
     * @return the action
     */
    public String getAction() {
        return action;
    }
    
    /**
     * Gets the action type.
     * @return the action type
     */
    public String getActionType() {
        return actionType;
    }
    
    /** 
     * Gets the FHIS action response object.
     * @return the FhisActionResponse object
     */
    public FhisActionResponse getFhisActionResponse() {
        return fhisActionResponse;
    }
    
    /**
     * Gets the method.
     * @return the method
     */
    public String getMethod() {
        return method;
    }
    
    /**
     * Gets the response regular expression.
     * @return the response regular expression
     */
    public String getResponseRegex() {
        return responseRegex;
    }
    
    /**
     * Appears in FhisData.toString, which is written to the debug log.
     */
    @Override
    public String toString() {
       
        return "FhisAction [mActionType=" + actionType + ", mAction="
                + action + ", mFhisActionResponse=" + fhisActionResponse
                + ", mMethod=" + method + ", mResponseRegex=" + responseRegex
                + "]";
    }
}
