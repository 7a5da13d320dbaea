/*
 * Holds one named value, either a string or any object, which a group writes into its JSON.
 */
package com.sollevel.accumulator;

public class LeafAccumulator extends Accumulator {
    private String name;
    private String value;      // Accumulator Value
    /**
     * Stays at -999999999 when the String constructor is used, and that tells
     * GroupAccumulator.resolveValue to write value instead.
     */
    private Object objectValue = -999999999;    // Value for non-string data
    
    public LeafAccumulator(String name, Object objValue) {
        super();
        this.name = name;
        this.objectValue = objValue;
    }

    public LeafAccumulator(String name, String value) {
        super();
        this.name = name;
        this.value = value;
    }

    /**
     * Copies the name and the string value, but shares the same objectValue reference with the
     * copy.
     */
    @Override
    public LeafAccumulator clone() {
        LeafAccumulator clone = new LeafAccumulator(name, value);
        clone.objectValue = objectValue;
        return clone;
    }
    
    @Override
    public String getName() {
        return name;
    }

    public Object getObjectValue() {
        return objectValue;
    }
    
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "";
    }
}
