package com.sollevel.analytics;

/**
 * An EventHandlerThread that subscribes its own event receivers: registerReceivers runs once,
 * when the thread is first started, after the handler exists, so every event the receivers post
 * is queued on this thread.
 */
public abstract class EventService extends EventHandlerThread {

    /**
     * The name given at construction, also the thread name.
     */
    protected String serviceName;

    public EventService(String name) {
        super(name);
        serviceName = name;
    }

    @Override
    public void start() {
        boolean firstStart = !isAlive();
        super.start();
        if (firstStart) {
            registerReceivers();
        }
    }

    /**
     * Subscribes the receivers whose events this service handles.
     */
    protected abstract void registerReceivers();
}
