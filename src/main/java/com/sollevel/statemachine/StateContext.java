package com.sollevel.statemachine;

/**
 * Context an event hands to the state it leads to (StateMachineEvent.getContext, passed to
 * State.setContext on a transition).
 */
public class StateContext {
}
