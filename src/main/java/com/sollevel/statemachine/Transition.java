/*
 * Immutable pair of source and target State held in the transition table. dispatchEvent takes
 * getToState as the next state, and toString prints both names.
 */
package com.sollevel.statemachine;

final class Transition {
    private State fromState;
    private State toState;

    public Transition(State startState, State endState) {
        this.fromState = startState;
        this.toState = endState;
    }

    public State getFromState() {
        return fromState;
    }

    public State getToState() {
        return toState;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("from: ").append(fromState.getName());
        buf.append(" to: ").append(toState.getName());

        return buf.toString();
    }
}
