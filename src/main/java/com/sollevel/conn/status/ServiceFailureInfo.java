package com.sollevel.conn.status;

/**
 * Extra of a service wait: which inflight service check failed (0 or 1 by the inflight status
 * code; -1 when none was set).
 */
public class ServiceFailureInfo
{
    private int serviceFailureStatus = -1;

    public void setServiceFailureStatus(int serviceFailureStatus)
    {
        this.serviceFailureStatus = serviceFailureStatus;
    }

    public int getServiceFailureStatus()
    {
        return serviceFailureStatus;
    }
}
