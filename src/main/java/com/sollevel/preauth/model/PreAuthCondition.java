package com.sollevel.preauth.model;

/**
 * One Condition of the pre-authentication file: its id, the state and type it applies to, the
 * value expected and the path the value is read from.
 */
public class PreAuthCondition
{
    public String id;
    public String state;
    public String type;
    public String value;
    public String path;
}
