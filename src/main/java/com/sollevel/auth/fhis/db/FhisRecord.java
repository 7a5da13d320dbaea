package com.sollevel.auth.fhis.db;

/**
 * Abstract class for Fhis records.
 *
 */
public abstract class FhisRecord {
}
