package com.sollevel.auth.nai;

/**
 * Where a network's credential comes from: typed in by the user as it is, or built from the profile's
 * definition (the NAI format).
 */
public enum ConfigSource {
    USER_SPECIFIED,
    DEFINED_SOURCE
}
