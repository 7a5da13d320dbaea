package com.sollevel.auth.nai;

/**
 * A credential definition of the profile (e.g. the inner tunnel identity of an EAP network): an NAI format whose
 * label words are turned into NaiBuilder tokens.
 */
public class CredentialDefinition extends NaiFormat {

    public CredentialDefinition(String nai) {
        authFormat = normalizeToNaiFormat(nai);
    }
}
