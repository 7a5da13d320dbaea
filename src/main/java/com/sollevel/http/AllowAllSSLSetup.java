package com.sollevel.http;

import com.sollevel.util.OmLogger;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

/**
 * Sets up the https scheme of an Apache client: the server certificate and its host name are checked against the
 * platform's trusted CAs, only the given TLS protocol names are enabled (all the platform supports when none are
 * given), and a listener hears of each completed handshake.
 */
public class AllowAllSSLSetup
{
    private static final String TAG = "OM.AllowAllSSLSetup";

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
            sslContext.init(null, null, null);
            ConfiguredSocketFactory factory = new ConfiguredSocketFactory(sslContext.getSocketFactory(), tlsProtocols,
                    listener);
            client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", factory, 443));
        }
        catch (Exception e)
        {
            OmLogger.error(TAG, "https setup failed: " + e.getMessage());
        }
    }

    /**
     * TLS sockets of the platform-trusting context, with the chosen protocols, the handshake listener and the
     * platform's host name check.
     */
    private static class ConfiguredSocketFactory implements LayeredSocketFactory
    {
        private final javax.net.ssl.SSLSocketFactory sockets;
        private final String[] tlsProtocols;
        private final HandshakeCompletedListener listener;

        ConfiguredSocketFactory(javax.net.ssl.SSLSocketFactory sockets, String[] tlsProtocols,
                                HandshakeCompletedListener listener)
        {
            this.sockets = sockets;
            this.tlsProtocols = tlsProtocols;
            this.listener = listener;
        }

        @Override
        public Socket createSocket() throws IOException
        {
            return prepare((SSLSocket) sockets.createSocket());
        }

        @Override
        public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
                                    HttpParams params) throws IOException
        {
            SSLSocket socket = (SSLSocket) (sock != null ? sock : createSocket());
            if (localAddress != null || localPort > 0)
                socket.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
            socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
            try
            {
                socket.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
            }
            catch (SocketTimeoutException e)
            {
                throw new ConnectTimeoutException("Connect to " + host + ":" + port + " timed out");
            }
            socket.startHandshake();
            verify(socket, host);
            return socket;
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
        {
            SSLSocket ssl = prepare((SSLSocket) sockets.createSocket(socket, host, port, autoClose));
            ssl.startHandshake();
            verify(ssl, host);
            return ssl;
        }

        @Override
        public boolean isSecure(Socket sock)
        {
            return sock instanceof SSLSocket && !sock.isClosed();
        }

        private void verify(SSLSocket socket, String host) throws IOException
        {
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, socket.getSession()))
            {
                socket.close();
                throw new SSLPeerUnverifiedException("host name " + host + " does not match the certificate");
            }
        }

        private SSLSocket prepare(SSLSocket socket)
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
            return socket;
        }
    }
}
