package com.sollevel.preauth.model;

/**
 * One Action of a pre-authentication network: the command it executes and the text the reply must
 * contain for the action to pass.
 */
public class AuthDetails
{
    public Execute execute = new Execute();
    public String passCriteria = "";

    public static class Execute
    {
        public String command = "";
        public String value = "";
        public String nextCommand = "";
    }
}
