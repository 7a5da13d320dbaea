package com.sollevel.accumulator;

/**
 * A node of an accumulator tree: a LeafAccumulator holds one named value, a GroupAccumulator a
 * named list of child nodes.
 */
public abstract class Accumulator {

    public abstract String getName();

    @Override
    public abstract Accumulator clone();
}
