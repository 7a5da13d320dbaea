/*
 * Holds one retry rule: a retry type number and its login error codes.
 */
package com.sollevel.config;

import java.util.ArrayList;
import java.util.List;

public class LoginErrorRetry
{

    public int retryType;
    public List<Integer> errorCodes;

    public LoginErrorRetry()
    {
        errorCodes = new ArrayList<Integer>();
    }
}
