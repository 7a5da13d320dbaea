package com.sollevel.util;

/**
 * Version of a configuration item as sent to the update server: its id, the delimiter and the
 * version, e.g. "1234.V5" for id 1234, delimiter ".V" and version 5.
 */
public class VersionInfo {

    private final String id;
    private final String delimiter;
    private final String version;

    public VersionInfo(String id, String delimiter, String version) {
        this.id = id;
        this.delimiter = delimiter;
        this.version = version;
    }

    public String getString() {
        return id + delimiter + version;
    }

    @Override
    public String toString() {
        return getString();
    }
}
