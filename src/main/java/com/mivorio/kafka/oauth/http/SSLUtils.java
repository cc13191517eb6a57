package com.mivorio.kafka.oauth.http;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS set-up for the connections to the OAuth server.
 */
public class SSLUtils {

    /**
     * Socket factory of a TLS context that trusts the given truststore. A null rnd leaves the
     * default SecureRandom. Any failure is thrown as IllegalArgumentException.
     */
    public static SSLSocketFactory createSSLFactory(String location, String password, String type, String rnd) {
        try {
            KeyStore truststore = KeyStore.getInstance(type);
            try (InputStream in = new FileInputStream(location)) {
                truststore.load(in, password.toCharArray());
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(truststore);

            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), rnd == null ? null : SecureRandom.getInstance(rnd));
            return context.getSocketFactory();
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to set up SSL with truststore " + location, e);
        }
    }

    public static HostnameVerifier createAnyHostHostnameVerifier() {
        return (hostname, session) -> true;
    }
}
