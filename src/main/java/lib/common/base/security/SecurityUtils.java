/*
 * Two static helpers. One hashes the signing certificate bytes to a hex string. The other builds a
 * TLS socket factory whose certificate check goes through PlatformX509TrustManager.
 */
package lib.common.base.security;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import app.fetch.PlatformX509TrustManager;

/**
 * Signature digest sent to the store, and the socket factory for the download connections.
 */
public class SecurityUtils {

    /**
     * MD5 of the signing certificate as lower-case hex, e.g. 32 characters for any certificate.
     */
    public static String encodeSignature(byte[] signature) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(signature)) {
                // Masking with 0xff keeps negative bytes from sign-extending. For example, byte -1
                // becomes "ff" and 10 becomes "0a".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            // Every Java platform must provide MD5, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * TLS sockets whose server check is the platform's, through PlatformX509TrustManager.
     */
    public static SSLSocketFactory sslSocketFactory() throws GeneralSecurityException {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered.
        context.init(null, new TrustManager[]{new PlatformX509TrustManager()}, new SecureRandom());
        return context.getSocketFactory();
    }
}
