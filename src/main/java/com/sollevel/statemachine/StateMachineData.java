package com.sollevel.statemachine;

/**
 * Base of the payloads that events carry into states (StateMachineEvent.getPayload, handed to
 * State.setPayload on a transition).
 */
public abstract class StateMachineData {
}
