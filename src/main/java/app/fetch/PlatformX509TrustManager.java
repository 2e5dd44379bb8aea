/*
 * X509 trust manager that forwards client and server checks to the first X509TrustManager of a
 * freshly initialised default TrustManagerFactory. The lookup runs on every check. A setup
 * failure, or a factory with no such manager, surfaces as CertificateException, so callers deal
 * with one exception type.
 */
package app.fetch;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Both checks delegate to the platform default trust manager, so a chain it rejects throws
 * CertificateException.
 */
public class PlatformX509TrustManager implements X509TrustManager {
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        platformTrustManager().checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        platformTrustManager().checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Reports no accepted issuers, whatever the delegate would list.
        return new X509Certificate[0];
    }

    /**
     * 获取系统默认的证书校验器
     */
    private static X509TrustManager platformTrustManager() throws CertificateException {
        // A new factory is built on each call; a null KeyStore loads the system trust store.
        // Failures are wrapped so callers see only CertificateException.
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            // The factory may return other kinds of trust manager; the first X509 one found is
            // used.
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        // Reached only when the factory's list holds no X509TrustManager at all.
        throw new CertificateException("No default X509TrustManager");
    }
}
