/*
 * Abstract base whose Builder can be subclassed only from within this package.
 */
package com.sollevel.demeter.records;

public abstract class TimedRecord extends BaseRecord {

  public TimedRecord(Builder builder) {
    super(builder);
  }

  public static abstract class Builder extends RecordBuilder {
    Builder() {}
  }
}
