package com.cytaren.iSEEL;

/**
 * JNI wrapper of the SPAP library (libspap-jni), which encrypts credentials for iSEEL networks with the network's
 * public key.
 */
public class SpapJniHelper
{
    static
    {
        // As for the other native wrappers, a missing library makes the first use of this class fail.
        System.loadLibrary("spap-jni");
    }

    private static SpapJniHelper instance;

    private static native int nativeSetLogConfig(String logDir, int logLevel);

    /**
     * @return {return code as a decimal string, ECC string or null}
     */
    private static native String[] nativeSpapEncrypt(String algorithm, String publicKey, String password,
                                                     String domain, String counter, String extra1, String extra2);

    private SpapJniHelper()
    {
    }

    public static synchronized SpapJniHelper getInstance()
    {
        if (instance == null)
            instance = new SpapJniHelper();
        return instance;
    }

    /**
     * Points the library's log at a directory, at the given level.
     *
     * @return the library's return code (0 = done)
     */
    public int setLogConfigParams(String logDir, int logLevel)
    {
        return nativeSetLogConfig(logDir, logLevel);
    }

    public IpSpapReturnInfo spapEncrypt(String algorithm, String publicKey, String password, String domain,
                                        String counter, String extra1, String extra2)
    {
        String[] result = nativeSpapEncrypt(algorithm, publicKey, password, domain, counter, extra1, extra2);
        if (result == null || result.length < 2)
            return new IpSpapReturnInfo();
        return new IpSpapReturnInfo(Integer.parseInt(result[0]), result[1]);
    }
}
