package com.sollevel.util;

import com.sollevel.usage.AppUsage;
import com.sollevel.usage.ConnectionLocation;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Storage class for connection logging.
 */
public class ConnectionRecord implements Serializable
{
    /**
     * When did the connection start.
     */
    public long startTime;

    /**
     * When did the connection end.
     */
    public long endTime;

    /**
     * The signal strength.
     */
    public double[][] rssiSamples;

    /**
     * The SNR.
     */
    public double[][] snrSamples;

    /**
     * The throughput samples.
     */
    public double[][] throughputSamples;

    /**
     * The label.
     */
    public String label = "";

    /**
     * The description.
     */
    public String description = "";

    public String tag = "";

    /**
     * Connection quality score.
     */
    public double score = 0.0;

    /**
     * Location where we connected.
     */
    public ConnectionLocation startLocation;

    /**
     * Location where we disconnected.
     */
    public ConnectionLocation endLocation;

    public ArrayList<AppUsage> events;

    /**
     * Fully qualified because this list holds com.sollevel.config.ConnectionRecord, a different
     * class that shares this class's simple name.
     */
    public ArrayList<com.sollevel.config.ConnectionRecord> details;

    public ConnectionRecord()
    {
        // All sample rows are copies of one zero-filled array.
        double[] zeroSamples = {0, 0, 0, 0, 0, 0, 0};
        // Each array has two rows of seven samples. Every row is its own copy, so writing
        // one element changes only that row.
        rssiSamples = new double[][] {zeroSamples.clone(), zeroSamples.clone()};
        snrSamples = new double[][] {zeroSamples.clone(), zeroSamples.clone()};
        throughputSamples = new double[][] {zeroSamples.clone(), zeroSamples.clone()};
        startLocation = new ConnectionLocation("", "", 0, 0);
        endLocation = new ConnectionLocation("", "", 0, 0);
        events = new ArrayList<AppUsage>();
        details = new ArrayList<com.sollevel.config.ConnectionRecord>();
    }

    public ConnectionRecord(long startTime, long endTime,
            double[][] rssiSamples, double[][] snrSamples,
            double[][] throughputSamples,
            String label, String description, String tag, double score,
            ConnectionLocation startLocation, ConnectionLocation endLocation,
            ArrayList<AppUsage> events,
            ArrayList<com.sollevel.config.ConnectionRecord> details)
    {
        // Arrays, locations and lists are kept as passed, not copied, so later changes by the
        // caller show up in this record.
        this.startTime = startTime;
        this.endTime = endTime;
        this.rssiSamples = rssiSamples;
        this.snrSamples = snrSamples;
        this.throughputSamples = throughputSamples;
        this.label = label;
        this.description = description;
        this.tag = tag;
        this.score = score;
        this.startLocation = startLocation;
        this.endLocation = endLocation;
        this.events = events;
        this.details = details;
    }
}
