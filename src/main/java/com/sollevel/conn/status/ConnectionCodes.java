package com.sollevel.conn.status;

/**
 * Extra of a connected status: why the Wi-Fi connection was made or kept (the QoE action code)
 * and, for an inherited connection, where it was inherited from.
 */
public class ConnectionCodes
{
    private int qoeActionCode = 0;
    private int inheritSource = 0;

    public int getQoeActionCode()
    {
        return qoeActionCode;
    }

    public void setQoeActionCode(int qoeActionCode)
    {
        this.qoeActionCode = qoeActionCode;
    }

    public int getInheritSource()
    {
        return inheritSource;
    }

    public void setInheritSource(int inheritSource)
    {
        this.inheritSource = inheritSource;
    }
}
