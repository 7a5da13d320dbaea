/*
 * Pairs an event class with the Transition it triggers, in an immutable package-private holder.
 * toString prints the event class name followed by the transition's from and to names.
 */
package com.sollevel.statemachine;

final class EventTransition {
    final Class<? extends StateMachineEvent> eventType;
    final Transition transition;

    public EventTransition(Class<? extends StateMachineEvent> smEventType,
                           Transition transition) {
        this.eventType = smEventType;
        this.transition = transition;
    }

    public Transition getTransition() {
        return transition;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("Evt: ").append(eventType.getName());
        buf.append(" ").append(transition.toString());

        return buf.toString();
    }
}
