/*
 * Thread subclass that passes a runnable, a thread name, or both straight to the matching Thread
 * constructor.
 */
package com.sollevel.util;

/**
 * A simple class for identifying threads.
 *
 */
public class NamedThread extends Thread {

    public NamedThread(Runnable r) {
        super(r);
    }

    public NamedThread(String name) {
        super(name);
    }

    public NamedThread(Runnable r, String name) {
        super(r, name);
    }
}
