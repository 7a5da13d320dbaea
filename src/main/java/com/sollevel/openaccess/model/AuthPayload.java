package com.sollevel.openaccess.model;

import java.util.ArrayList;

/**
 * POJO class for making json data for authentication in Open Access.
 *
 */

public class AuthPayload {
    public String nai = "";
    public String password = "";
    public boolean usidEnabled = false;
    public String authFormat = "";
    /**
     * Starts as an empty list, so records can be appended without a null check.
     */
    public ArrayList<AuthDetails> records = new ArrayList<AuthDetails>();

    public AuthPayload() {
    }
}
