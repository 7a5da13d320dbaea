package com.sollevel.conn;

/**
 * The user's credentials for a connection: customer prefix, user name, password and domain, and
 * whether they came from the API (SmartConnect credentials) rather than the stored preferences.
 * The two-argument form holds a ready NAI (prefix/user@domain) and its password.
 */
public class Credentials
{
    private final String customerPrefix;
    private final String username;
    private final String password;
    private final String domain;
    private final boolean credentialsFromAPI;

    public Credentials(String customerPrefix, String username, String password, String domain, boolean fromApi)
    {
        this.customerPrefix = customerPrefix;
        this.username = username;
        this.password = password;
        this.domain = domain;
        this.credentialsFromAPI = fromApi;
    }

    public Credentials(String nai, String password)
    {
        this("", nai, password, "", false);
    }

    public String getCustomerPrefix()
    {
        return customerPrefix;
    }

    public String getUsername()
    {
        return username;
    }

    public String getPassword()
    {
        return password;
    }

    public String getDomain()
    {
        return domain;
    }

    public boolean isCredentialsFromAPI()
    {
        return credentialsFromAPI;
    }
}
