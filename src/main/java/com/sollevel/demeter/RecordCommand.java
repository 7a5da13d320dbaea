/*
 * The four record command values: START, STOP, MERGE and RESTART.
 */
package com.sollevel.demeter;

public enum RecordCommand
{
    START,
    STOP,
    MERGE,
    RESTART
};
