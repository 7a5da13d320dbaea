/*
 * Pairs an NAI format, normalized into percent tokens when constructed, with the configuration
 * source it came from.
 */
package com.sollevel.auth.nai;

public class NaiCredential extends NaiFormat {
    private ConfigSource credentialType;

    public ConfigSource getCredentialType() {
        return credentialType;
    }

    public NaiCredential(ConfigSource ctype, String nai) {
        authFormat = normalizeToNaiFormat(nai);
        credentialType = ctype;
    }
}
