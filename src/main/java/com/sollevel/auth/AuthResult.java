/*
 * Carries the outcome of an authentication step, an HTTP response and a list of AmIOnEntry values,
 * as passed to AuthController.login; each constructor sets only the fields it takes.
 */
package com.sollevel.auth;

import com.sollevel.http2.HttpResponse2;
import com.sollevel.util.AmIOnEntry;

import java.util.ArrayList;

/**
 * Auth result from the authentication object
 */
public class AuthResult
{
    private HttpResponse2 response;       // the full http response to check
    private ArrayList<AmIOnEntry> amIOnList;

    public AuthResult()
    {
        super();
    }
    
    public AuthResult(HttpResponse2 response, ArrayList<AmIOnEntry> amIOnList)
    {
        this.response = response;
        this.amIOnList = amIOnList;
    }

    /**
     * Leaves the response null, so callers of getResponse must handle null.
     */
    public AuthResult(ArrayList<AmIOnEntry> amIOnList)
    {
        this.amIOnList = amIOnList;
    }
    
    public ArrayList<AmIOnEntry> getAmIOnList()
    {
        return amIOnList;
    }

    public HttpResponse2 getResponse()
    {
        return response;
    }
    
}
