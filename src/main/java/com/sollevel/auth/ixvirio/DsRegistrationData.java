package com.sollevel.auth.ixvirio;

/**
 * The data a device registers with at the DS registration server: what the DS hotspot library reports about the
 * device (type, uuid, key or encrypted key, locale, model, country code, signature) with the account's e-mail and
 * password.
 */
public class DsRegistrationData
{
    public final String type;
    public final String uuid;
    public final String encKey;
    public final String key;
    public final String locale;
    public final String model;
    public final String countryCode;
    public final String email;
    public final String password;
    public final String sig;

    public DsRegistrationData(String type, String uuid, String encKey, String key, String locale, String model,
                              String countryCode, String email, String password, String sig)
    {
        this.type = type;
        this.uuid = uuid;
        this.encKey = encKey;
        this.key = key;
        this.locale = locale;
        this.model = model;
        this.countryCode = countryCode;
        this.email = email;
        this.password = password;
        this.sig = sig;
    }
}
