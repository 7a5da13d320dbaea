/*
 * Base class for the states of a StateMachine. StateMachine sets the payload, context and
 * accumulator from the event that caused entry, toggles the active flag, and calls the empty
 * onEnter, onExit and onTimeout hooks that subclasses override. postEvent forwards to the owning
 * machine, and states compare equal by name alone.
 */
package com.sollevel.statemachine;

import android.content.Context;

import com.sollevel.accumulator.GroupAccumulator;
import com.sollevel.accumulator.LeafAccumulator;

public abstract class State {

    private StateContext context;
    private boolean active;
    protected StateMachineData payload;
    protected final Context appContext;
    protected final String name;
    protected final String ownerName;
    protected final StateMachine stateMachine;

    protected final String baseName;

    protected GroupAccumulator accumulator;

    public State(String baseName, StateMachine machine) {
        this.appContext = machine.getAppContext();
        this.name = baseName;
        // Falls back to baseName when the machine reports no owner name.
        this.ownerName = (machine.getOwnerName() != null) ? machine.getOwnerName() : baseName;

        this.baseName = baseName;

        this.stateMachine = machine;
    }

    /**
     * Adds only when an accumulator was set on this state (StateMachine copies it from the
     * triggering event) and the argument is non-null; otherwise nothing is added and false is
     * returned.
     */
    protected boolean addAccumulator(GroupAccumulator accumulator) {
        if (this.accumulator != null && accumulator != null) {
            this.accumulator.addAccumulator(accumulator);
            return true;
        } else return false;
    }

    protected boolean addLeafAccumulator(LeafAccumulator accumulator) {
        if (this.accumulator != null && accumulator != null) {
            this.accumulator.addLeafAccumulator(accumulator);
            return true;
        } else return false;
    }

    final void setActive(boolean isActive) {
        this.active = isActive;
    }

    /**
     * Equality uses only the name, so two different State subclasses with the same name are equal;
     * StateMachine.setNewState relies on this to skip a move to the current state.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o != null && o instanceof State) {
            State state = (State) o;
            result = name.equals(state.name);
        }
        return result;
    }

    public GroupAccumulator getAccumulator() {
        return accumulator;
    }

    public final String getName() {
        return name;
    }

    public StateMachineData getPayload() {
        return payload;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Called by setNewState after the state is marked active and its timer started, and for the
     * initial state by enterInitialState.
     */
    public void onEnter() {
    }

    public void onExit() {
    }

    /**
     * Invoked from the java.util.Timer thread that StateMachine starts for this state, not from
     * the machine's handler thread.
     */
    public void onTimeout() {

    }

    /**
     * false when no machine is attached, otherwise the machine's result, which is false while it
     * is not running.
     */
    protected boolean postEvent(StateMachineEvent smEvent) {
        return (stateMachine != null) ? stateMachine.postEvent(smEvent) : false;
    }

    protected boolean postEvent(StateMachineEvent smEvent, long delayMillis) {
        return (stateMachine != null) ? stateMachine.postEvent(smEvent, delayMillis) : false;
    }

    public void setAccumulator(GroupAccumulator accumulator) {
        this.accumulator = accumulator;
    }

    public void setContext(StateContext context) {
        this.context = context;
    }

    public void setPayload(StateMachineData data) {
        this.payload = data;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
