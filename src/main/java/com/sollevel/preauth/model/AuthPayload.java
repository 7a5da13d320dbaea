package com.sollevel.preauth.model;

import java.util.ArrayList;

/**
 * One Network of the pre-authentication file: the network name and how it is matched, whether
 * HTML redirects are followed, the user agent to send, and the actions to run.
 */
public class AuthPayload
{
    public String name = "";
    public String matchType = "";
    public boolean followHtmlRedirect;
    public String userAgent = "";
    public ArrayList<AuthDetails> actions = new ArrayList<AuthDetails>();
}
