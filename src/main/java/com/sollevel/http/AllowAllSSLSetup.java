package com.sollevel.http;

import com.sollevel.util.OmLogger;

import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Sets up the https scheme of an Apache client the way hotspot gateways need it: any server certificate is
 * accepted (captive portals often present self-signed ones), optionally any host name, only the given TLS
 * protocol names are enabled (all the platform supports when none are given), and a listener hears of each
 * completed handshake.
 */
public class AllowAllSSLSetup
{
    private static final String TAG = "OM.AllowAllSSLSetup";

    private X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

    /**
     * Host names in certificates are no longer compared with the requested host.
     */
    public void allowAllHostname()
    {
        hostnameVerifier = SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER;
    }

    /**
     * Registers the https scheme (port 443) on the client's connection manager.
     *
     * @param client       the Apache client
     * @param tlsProtocols TLS protocol names to enable (e.g. "TLSv1.2"), or null for the platform's
     * @param listener     told of each completed handshake, may be null
     */
    public void httpClientAllowAllSSL(DefaultHttpClient client, String[] tlsProtocols, HandshakeCompletedListener listener)
    {
        try
        {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[] { new TrustAllManager() }, null);
            SSLSocketFactory factory = new ConfiguredSocketFactory(sslContext, hostnameVerifier, tlsProtocols, listener);
            client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", 443, factory));
        }
        catch (Exception e)
        {
            OmLogger.error(TAG, "https setup failed: " + e.getMessage());
        }
    }

    private static class TrustAllManager implements X509TrustManager
    {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
        {
            // every client certificate is accepted
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
        {
            // every server certificate is accepted
        }

        @Override
        public X509Certificate[] getAcceptedIssuers()
        {
            return new X509Certificate[0];
        }
    }

    private static class ConfiguredSocketFactory extends SSLSocketFactory
    {
        private final String[] tlsProtocols;
        private final HandshakeCompletedListener listener;

        ConfiguredSocketFactory(SSLContext context, X509HostnameVerifier verifier, String[] tlsProtocols,
                                HandshakeCompletedListener listener)
        {
            super(context, verifier);
            this.tlsProtocols = tlsProtocols;
            this.listener = listener;
        }

        @Override
        protected void prepareSocket(SSLSocket socket) throws IOException
        {
            if (tlsProtocols != null && tlsProtocols.length > 0)
            {
                List<String> supported = Arrays.asList(socket.getSupportedProtocols());
                List<String> enabled = new ArrayList<String>();
                for (String protocol : tlsProtocols)
                {
                    if (protocol != null && supported.contains(protocol.trim()))
                        enabled.add(protocol.trim());
                }
                if (!enabled.isEmpty())
                    socket.setEnabledProtocols(enabled.toArray(new String[0]));
                else
                    OmLogger.error(TAG, "none of the TLS protocols " + Arrays.toString(tlsProtocols) + " is supported");
            }
            if (listener != null)
                socket.addHandshakeCompletedListener(listener);
        }
    }
}
