package com.sollevel.statemachine;

/**
 * The catch-all state of a machine. Its name is "AnyState", the name under which TransitionTable
 * looks up a transition when the current state has none of its own for an event, so transitions
 * added from this state apply from every state.
 */
public class GisExitState extends State {

    public GisExitState(StateMachine machine) {
        super("AnyState", machine);
    }
}
