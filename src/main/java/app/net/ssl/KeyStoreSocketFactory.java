package app.net.ssl;

import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * SSL socket factory whose keys and trusted certificates come from the given key stores; a
 * missing store (null URL) leaves the JDK's default for that part.
 */
public class KeyStoreSocketFactory extends AcceptAllSocketFactory {

    public KeyStoreSocketFactory(URL keyStore, String keyStorePassword, URL trustStore, String trustStorePassword) {
        super(storeContext(keyStore, keyStorePassword, trustStore, trustStorePassword));
    }

    private static SSLContext storeContext(URL keyStore, String keyPassword, URL trustStore, String trustPassword) {
        try {
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(load(keyStore, keyPassword), keyPassword == null ? null : keyPassword.toCharArray());
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(load(trustStore, trustPassword));
            SSLContext context = SSLContext.getInstance("TLS");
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
            in.close();
        }
        return store;
    }
}
