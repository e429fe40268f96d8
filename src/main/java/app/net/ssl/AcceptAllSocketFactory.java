/*
 * Plugs into commons-httpclient as its SSL socket factory. Every socket comes from one shared
 * SSLContext, which by default has a trust manager that accepts any chain. Each socket passes
 * through prepare() before it is returned. A subclass can therefore supply its own context through
 * the protected constructor and adjust each socket in prepare().
 */
package app.net.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * SSL socket factory for commons-httpclient that trusts any server certificate.
 */
public class AcceptAllSocketFactory implements SecureProtocolSocketFactory {

    private final SSLContext context;

    public AcceptAllSocketFactory() {
        this(acceptAllContext());
    }

    protected AcceptAllSocketFactory(SSLContext context) {
        this.context = context;
    }

    private static SSLContext acceptAllContext() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers and a null random source leave the JDK defaults; the checks return
            // without throwing, so no chain is refused.
            context.init(null, new TrustManager[] { new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            } }, null);
            return context;
        } catch (Exception e) {
            // Turned into an unchecked error so that the public constructor needs no throws
            // clause.
            throw new IllegalStateException(e);
        }
    }

    public Socket createSocket(String host, int port) throws IOException {
        return prepare(context.getSocketFactory().createSocket(host, port));
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        return prepare(context.getSocketFactory().createSocket(host, port, localAddress, localPort));
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
            HttpConnectionParams params) throws IOException {
        int timeout = params == null ? 0 : params.getConnectionTimeout();
        // Null params or a zero timeout fall back to the plain call, which connects without a
        // timeout.
        if (timeout == 0) {
            return createSocket(host, port, localAddress, localPort);
        }
        // Created unconnected so that the timeout can be passed to connect().
        Socket socket = context.getSocketFactory().createSocket();
        socket.bind(new InetSocketAddress(localAddress, localPort));
        socket.connect(new InetSocketAddress(host, port), timeout);
        return prepare(socket);
    }

    /**
     * Layers TLS over a socket that is already open; autoClose decides whether closing the TLS
     * socket also closes that one.
     */
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return prepare(context.getSocketFactory().createSocket(socket, host, port, autoClose));
    }

    /** Called on each socket before its handshake; this factory leaves it as it is. */
    protected Socket prepare(Socket socket) {
        return socket;
    }
}
