/*
 * A base for configuration objects that look up each setting first in a system property, then in
 * an environment variable, then in the supplied properties. It also builds the TLS settings used
 * when calling the OAuth server. The constructor stores the properties before doing any lookup,
 * because getValue reads them, and derives the socket factory and the hostname verifier once.
 */
package com.mivorio.kafka.oauth.common;

import com.mivorio.kafka.oauth.http.SSLUtils;

import java.util.Locale;
import java.util.Properties;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

public abstract class Config {

    public static final String OAUTH_SSL_TRUSTSTORE_LOCATION = "oauth.ssl.truststore.location";
    public static final String OAUTH_SSL_TRUSTSTORE_PASSWORD = "oauth.ssl.truststore.password";
    public static final String OAUTH_SSL_TRUSTSTORE_TYPE = "oauth.ssl.truststore.type";
    public static final String OAUTH_SSL_RND_IMPLEMENTATION = "oauth.ssl.rnd.implementation";
    public static final String OAUTH_SSL_ENDPOINT_IDENTIFICATION_ALGORITHM = "oauth.ssl.endpoint.identification.algorithm";

    protected final Properties properties;
    protected final SSLSocketFactory sslSocketFactory;
    protected final HostnameVerifier hostnameVerifier;

    public Config(Properties properties) {
        this.properties = properties;

        String location = getValue(OAUTH_SSL_TRUSTSTORE_LOCATION);
        String password = getValue(OAUTH_SSL_TRUSTSTORE_PASSWORD);
        String type     = getValue(OAUTH_SSL_TRUSTSTORE_TYPE, "JKS");
        String rnd      = getValue(OAUTH_SSL_RND_IMPLEMENTATION);

        SSLSocketFactory sslSocketFactory = null;
        // A custom socket factory is created only when both the truststore location and the
        // password are given; otherwise it stays null.
        if (location != null && password != null) {
            sslSocketFactory = SSLUtils.createSSLFactory(location, password, type, rnd);
        }
        this.sslSocketFactory = sslSocketFactory;

        String algorithm = getValue(OAUTH_SSL_ENDPOINT_IDENTIFICATION_ALGORITHM, "HTTPS");
        // Only an explicitly empty algorithm selects the verifier that accepts any host. The
        // default HTTPS, and any other value, leave the verifier null.
        this.hostnameVerifier = "".equals(algorithm) ? SSLUtils.createAnyHostHostnameVerifier() : null;
    }

    public SSLSocketFactory getSslSocketFactory() {
        return this.sslSocketFactory;
    }

    public HostnameVerifier getHostnameVerifier() {
        return this.hostnameVerifier;
    }

    protected String getValue(String name) {
        return getValue(name, null);
    }

    protected String getValue(String name, String defaultValue) {

        String value;
        if ((value = System.getProperty(name, null)) != null) {
            return value;
        }

        // Maps a key to its environment variable name; for example, oauth.ssl.truststore.type
        // becomes OAUTH_SSL_TRUSTSTORE_TYPE.
        String envName = name.toUpperCase(Locale.ENGLISH).replace('-', '_').replace('.', '_');
        if ((value = System.getenv(envName)) != null) {
            return value;
        }

        if ((value = this.properties.getProperty(name, null)) != null) {
            return value;
        }

        // The default is returned only when none of the three sources defines the key.
        return defaultValue;
    }
}
