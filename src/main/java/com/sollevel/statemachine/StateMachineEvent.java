/*
 * Base event carrying a name, a payload, a context and an accumulator; dispatchEvent copies the
 * last three into the target State. Only the accumulator has a setter here, and subclasses can
 * assign the protected payload.
 */
package com.sollevel.statemachine;

import com.sollevel.accumulator.GroupAccumulator;
import com.sollevel.events.OMEvent;

public abstract class StateMachineEvent extends OMEvent {

    private GroupAccumulator accumulator;
    protected StateMachineData payload;
    protected final String name;
    private StateContext context;

    public StateMachineEvent(String name) {
        this.name = name;
    }

    public GroupAccumulator getAccumulator() {
        return accumulator;
    }

    public StateContext getContext() {
        return context;
    }

    public final String getName() {
        return name;
    }

    public StateMachineData getPayload() {
        return payload;
    }

    public void setAccumulator(GroupAccumulator accumulator) {
        this.accumulator = accumulator;
    }
}
