package com.sollevel.jsonlog;

/**
 * The engine's name for the activation JSON log: OmJsonLog.ActivationLog.* are the static methods
 * of {@link com.sollevel.jsonlog.activation.ActivationLog}, inherited.
 */
public final class OmJsonLog {

    private OmJsonLog() {
    }

    public static class ActivationLog extends com.sollevel.jsonlog.activation.ActivationLog {
    }
}
