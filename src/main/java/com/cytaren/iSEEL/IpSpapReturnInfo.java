package com.cytaren.iSEEL;

/**
 * Result of one SPAP encryption: the return code of the SPAP library and, on success, the ECC string (null on
 * failure).
 */
public class IpSpapReturnInfo
{
    private int retCode;
    private String eccString;

    public IpSpapReturnInfo()
    {
        this(-1, null);
    }

    public IpSpapReturnInfo(int retCode, String eccString)
    {
        this.retCode = retCode;
        this.eccString = eccString;
    }

    public int getRetCode()
    {
        return retCode;
    }

    public String getEccString()
    {
        return eccString;
    }
}
