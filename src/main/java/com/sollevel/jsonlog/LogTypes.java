package com.sollevel.jsonlog;

/**
 * Defines the type of logs that can be captured
 */
public class LogTypes {
    /**
     * toString() yields the short code, so NETWORK_CHARACTERIZATION prints as "NC".
     */
    public enum LogType {
        ACTIVATION("A"),
        CONNECTION("C"),
        NETWORK_CHARACTERIZATION("NC");

        private final String _typeValue;

        LogType(String value) {
            this._typeValue = value;
        }

        @Override
        public String toString() {
            return _typeValue;
        }
    }
}
