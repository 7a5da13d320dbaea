/*
 * Carries the credentials the user entered for verification, split into prefix, user name, domain
 * and password, plus whether to remember the password. All values are fixed at construction and
 * returned exactly as passed.
 */
package com.sollevel.events;


/**
 * The user asks to verify new credentials.
 */
public class OMVerifyAccountEvent extends OMEvent {

    private final String prefix;
    private final String userName;
    private final String domain;
    private final String password;
    private final boolean rememberPassword;

    public OMVerifyAccountEvent(String prefix, String userName, String domain, String password, boolean rememberPassword) {
        this.prefix = prefix;
        this.userName = userName;
        this.domain = domain;
        this.password = password;
        this.rememberPassword = rememberPassword;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getUserName() {
        return userName;
    }

    public String getDomain() {
        return domain;
    }

    public String getPassword() {
        return password;
    }

    /**
     * This is only a flag, and this class does nothing with the password based on it.
     */
    public boolean getRememberPassword() {
        return rememberPassword;
    }
}
