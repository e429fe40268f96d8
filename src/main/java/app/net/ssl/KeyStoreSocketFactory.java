/*
 * Builds the shared SSLContext from key stores read from URLs and hands it to the parent factory.
 * It then turns on host-name checking for every socket through the prepare() hook, which all
 * createSocket variants call. Any failure while loading the stores or building the context is
 * thrown from the constructor as an IllegalStateException.
 */
package app.net.ssl;

import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * SSL socket factory whose keys and trusted certificates come from the given key stores; a
 * missing store (null URL) leaves the JDK's default for that part. The server's certificate must
 * name the host connected to.
 */
public class KeyStoreSocketFactory extends AcceptAllSocketFactory {

    public KeyStoreSocketFactory(URL keyStore, String keyStorePassword, URL trustStore, String trustStorePassword) {
        super(storeContext(keyStore, keyStorePassword, trustStore, trustStorePassword));
    }

    protected Socket prepare(Socket socket) {
        // Sockets from the SSLContext's factory are SSLSockets, so the cast holds for every socket
        // the parent passes in.
        SSLParameters params = ((SSLSocket) socket).getSSLParameters();
        params.setEndpointIdentificationAlgorithm("HTTPS");
        ((SSLSocket) socket).setSSLParameters(params);
        return socket;
    }

    private static SSLContext storeContext(URL keyStore, String keyPassword, URL trustStore, String trustPassword) {
        try {
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(load(keyStore, keyPassword), keyPassword == null ? null : keyPassword.toCharArray());
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null trust store makes the factory use the JDK's default trusted certificates.
            trust.init(load(trustStore, trustPassword));
            SSLContext context = SSLContext.getInstance("TLS");
            // Key managers are null when no key store is given, so the result of the keys factory
            // goes unused in that case.
            context.init(keyStore == null ? null : keys.getKeyManagers(), trust.getTrustManagers(), null);
            return context;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static KeyStore load(URL url, String password) throws Exception {
        if (url == null) {
            return null;
        }
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        InputStream in = url.openStream();
        try {
            store.load(in, password == null ? null : password.toCharArray());
        } finally {
            // Closed even when the password is wrong and load throws.
            in.close();
        }
        return store;
    }
}
