/*
 * Hands out OkHttpClient builders derived from one shared base client, optionally with a caller's
 * plain SocketFactory. createBuilder also loads the platform's default trust managers and installs
 * a private SSLSocketFactory wrapper. That wrapper limits its sockets to one protocol list and
 * logs the negotiated protocol after each handshake. The list is fixed when the wrapper is built,
 * from the Android SDK level and the caller's protocols.
 */
package com.sollevel.http2;

import com.sollevel.util.DeviceInfo;
import com.sollevel.util.OmLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.SocketFactory;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * Utility class to create common OkHttpClient objects
 */
class OkHttpUtil
{
    private static final String TAG = "SMC.OkHttpUtil";

    /**
     * Built once per instance. Builders from newBuilder copy its settings, and their clients share
     * its connection pool and dispatcher, while changes made on a builder leave this client
     * untouched.
     */
    private final OkHttpClient client = new OkHttpClient.Builder().build();
    private static OkHttpUtil instance;

    /**
     * private default constructor
     */
    private OkHttpUtil() {}

    /**
     * Returns the singleton instance of OkHttpUtil
     *
     * @return the singleton instance of OkHttpUtil
     */
    public static OkHttpUtil getInstance() {
        // Created on the first call; later calls return the same object and so the same base
        // client.
        if (instance == null) {
            instance = new OkHttpUtil();
        }

        return instance;
    }

    /**
     * Create OkHttpClient.Builder with specified socketFactory and hostUrl
     *
     * @param hostUrl url of the request
     * @param socketFactory SocketFactory implementation to be set to the builder
     * @param tlsProtocols TLS protocols to enable, defaults are used when null or empty
     * @return OkHttpClient.Builder with specified socketFactory and hostUrl
     */
    OkHttpClient.Builder createBuilder(String hostUrl, SocketFactory socketFactory, String[] tlsProtocols) {
        OkHttpClient.Builder builder = client.newBuilder();
        // A null socketFactory keeps OkHttp's default plain socket factory.
        if(socketFactory != null) {
            builder.socketFactory(socketFactory);
        }
            try {
                // validate server certificates against the platform's trusted CAs
                TrustManagerFactory trustManagerFactory =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init((KeyStore) null);
                TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
                // OkHttp's sslSocketFactory call needs an X509TrustManager next to the factory;
                // the same array goes to the wrapper so both check certificates alike.
                X509TrustManager trustManager = (X509TrustManager) trustManagers[0];

                TlsSocketFactory tlsSocketFactory = null;
                // If the wrapper cannot be built, the error is only logged, tlsSocketFactory stays
                // null and the builder keeps OkHttp's default TLS setup.
                try {
                    tlsSocketFactory = new TlsSocketFactory(hostUrl, trustManagers, tlsProtocols);
                } catch (Exception e) {
                    OmLogger.error(TAG, "Cannot create TLSSocketFactory : ", e.getMessage());
                }

                if (tlsSocketFactory != null) {
                    builder.sslSocketFactory(tlsSocketFactory, trustManager);
                }
            } catch (Exception e) {
                // Other failures, such as no default trust algorithm or a first trust manager that
                // is not an X509TrustManager, are rethrown unchecked, so no builder is returned.
                throw new RuntimeException(e);
            }

        return builder;
    }

    /**
     * Creates a new OKhttp Builder object with specified SocketFactory
     *
     * @param socketFactory SocketFactory to be set to the OKHttp Builder object
     * @return returns a new OKhttp Builder object with specified SocketFactory
     */
    OkHttpClient.Builder newBuilderWithSocketFactory(SocketFactory socketFactory) {
        // Same as createBuilder but without the TLS wrapper, so HTTPS uses OkHttp's default SSL
        // setup.
        OkHttpClient.Builder builder = client.newBuilder();
        if(socketFactory != null) {
            builder.socketFactory(socketFactory);
        }

        return builder;
    }

    /**
     * Each createSocket overload delegates to the wrapped factory and passes the result through
     * configureSocket, so every TLS socket gets the same enabled protocols and handshake logging;
     * host only labels the log line and may be null.
     */
    private static class TlsSocketFactory extends SSLSocketFactory
    {
        private final String host;
        private SSLSocketFactory socketFactory;
        /**
         * Stays the only enabled protocol when the SDK level is below 17.
         */
        private String[] protocols = new String[] {"TLSv1"};


        TlsSocketFactory(String host, TrustManager[] trustManagers, String[] tlsProtocols) throws Exception
        {
            this.host = host;
            SSLContext context = null;
            try {
                context = SSLContext.getInstance("TLS");
                // No key managers are supplied, so no client certificate is offered; servers are
                // checked with the given trust managers.
                context.init(null, trustManagers, new SecureRandom());
            } catch (NoSuchAlgorithmException e) {
                OmLogger.error(TAG, "Cannot create SSLContext", e.getMessage());
            } catch (KeyManagementException e) {
                OmLogger.error(TAG, "Cannot create SSLContext", e.getMessage());
            }

            // When SSLContext.getInstance fails, context stays null and construction aborts with
            // an Exception that createBuilder logs.
            if (context == null) {
                throw new Exception("Cannot create socketFactory");
            }

            socketFactory = context.getSocketFactory();

            // Android 4.2 (API 17) and later
            if (DeviceInfo.getAndroidSdkVersion() >= 17) {
                // A non-empty caller list wins: on SDK 21, null gives TLSv1, TLSv1.1 and TLSv1.2,
                // while {"TLSv1.2"} enables only TLSv1.2; on SDK 16 the caller's list is ignored.
                if (tlsProtocols != null && tlsProtocols.length > 0) {
                    protocols = tlsProtocols;
                }
                else {
                    protocols = new String[] {"TLSv1", "TLSv1.1", "TLSv1.2"};
                }
            }
        }

        /**
         * Sets the Tls protocols to socket
         *
         * @param socket the Socket object whose Tls protocols are being set.
         * @return the updated socket with Tls protocols set
         */
        private Socket configureSocket(Socket socket)
        {
            // Null or non-SSL sockets pass through unchanged. A protocol name the platform does
            // not support makes setEnabledProtocols throw IllegalArgumentException out of
            // createSocket.
            if(socket != null && (socket instanceof SSLSocket)) {
                SSLSocket sslSocket = (SSLSocket) socket;
                sslSocket.setEnabledProtocols(protocols);
                sslSocket.addHandshakeCompletedListener(new HandshakeCompletedListener() {
                    @Override
                    public void handshakeCompleted(HandshakeCompletedEvent handshakeCompletedEvent) {
                        // Reads the negotiated protocol from the session and logs it, with host
                        // when one was given; any exception here is logged instead of escaping the
                        // callback.
                        if(handshakeCompletedEvent != null) {
                            try {
                                SSLSession session = handshakeCompletedEvent.getSession();
                                if(session != null) {
                                    String message;
                                    if(host != null) {
                                        message = String.format("Tls protocol version used for url %s =  %s", host, session.getProtocol());
                                    }
                                    else {
                                        message = String.format("Tls protocol version used = %s", session.getProtocol());
                                    }
                                    OmLogger.info(TAG, message);
                                }
                            }
                            catch (Exception e) {
                                OmLogger.error(TAG, "Exception occurred : " + e.getMessage());
                            }
                        }
                    }
                });
            }

            return socket;
        }

        @Override
        public Socket createSocket() throws IOException
        {
            // The socket is unconnected, so protocols are set before the caller connects and
            // starts the handshake.
            return configureSocket(socketFactory.createSocket());
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException
        {
            return configureSocket(socketFactory.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return configureSocket(socketFactory.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException
        {
            return configureSocket(socketFactory.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return configureSocket(socketFactory.createSocket(address, port, localAddress, localPort));
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            // Layers TLS over the already connected socket s; autoClose decides whether closing
            // the TLS socket also closes s.
            return configureSocket(socketFactory.createSocket(s, host, port, autoClose));
        }

        @Override
        public String[] getDefaultCipherSuites()
        {
            // Cipher suites pass through unchanged; only protocols are customised.
            return socketFactory.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites()
        {
            return socketFactory.getSupportedCipherSuites();
        }
    }

}
