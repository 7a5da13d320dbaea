package com.sollevel.statemachine;

/**
 * A timeout set on one state: after timeout seconds in the state, its onTimeout runs.
 */
public class StateTimeout {

    private final int timeout;
    private final State state;

    public StateTimeout(int timeout, State state) {
        this.timeout = timeout;
        this.state = state;
    }

    public State getState() {
        return state;
    }

    /**
     * @return the timeout in seconds
     */
    public int getTimeout() {
        return timeout;
    }
}
